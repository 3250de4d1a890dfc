/*
 * Three mutable flags, all false when created, with no behavior of their own.
 */
package com.ixratra.photofast.data

class AOAStatusData {
    var isBackuped = false
    var isShowAuthed = false
    var isShowCapacity = false
}
