/*
 * Mutable sort settings: sortMode holds one of the companion's key strings, and each key has its
 * own ascending flag.
 */
package com.ixratra.photofast.data

class FileExploreSortData {
    /**
     * Sorting starts by name, whose ascending flag starts off while the other three start on.
     */
    var sortMode: String= name
    var isNameAsc: Boolean = false
    var isSizeAsc: Boolean = true
    var isTypeAsc: Boolean = true
    var isModifyAsc : Boolean =true

    companion object{
        const val name = "name"
        const val modify = "modify"
        const val type = "type"
        const val size = "size"
    }




}
