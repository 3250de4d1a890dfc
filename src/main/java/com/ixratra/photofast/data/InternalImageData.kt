/*
 * Pairs a device file, null until set, with a taken-date Long that starts at zero.
 */
package com.ixratra.photofast.data

import com.ixratra.photofast.file.DevicePFFile

class InternalImageData {
    var file: DevicePFFile?=null
    var takenDate:Long=0
}
