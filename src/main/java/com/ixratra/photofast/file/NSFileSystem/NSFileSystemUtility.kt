/*
 * Exposes two fixed values, SD_CARD as a Byte and LUN_NUM as an Int, as companion-object
 * constants.
 */
package com.ixratra.photofast.file.NSFileSystem

class NSFileSystemUtility {
    companion object {
        val SD_CARD: Byte = 1
        val LUN_NUM: Int = 2
    }
}
