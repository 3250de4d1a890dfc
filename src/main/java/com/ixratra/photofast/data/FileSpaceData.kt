/*
 * Storage figures for a volume, where -1 marks a size not yet filled and isMount starts false.
 */
package com.ixratra.photofast.data

class FileSpaceData {
    var freeSpace:Long=-1
    var usedSpace:Long=-1
    var totalSpace:Long=-1
    var isMount :Boolean =false
}
