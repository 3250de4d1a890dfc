package com.ixratra.photofast.data

class FileSpaceData {
    /**
     * -1 means not yet filled in, which is different from a real zero.
     */
    var freeSpace:Long=-1
    var usedSpcase:Long=-1
    var totalSpcase:Long=-1
    var isMount :Boolean =false
}
