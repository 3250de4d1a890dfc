/*
 * String constants naming the file explorer modes, kept in a companion object so no instance is
 * needed.
 */
package com.ixratra.photofast.data

class FileExploreModeData{

    companion object{
        const val enginerMode="enginerMode"
        const val selectFile="selectFile"
        const val sortFile="sortFile"
        const val addFile="addFile"
    }

}
