/*
 * Wraps a MediaStore files cursor so its columns can be read as typed properties. Each getter
 * looks up its column and reads whatever row the cursor is on, so callers move the cursor first
 * and then read. Nothing is cached.
 */
package com.ixratra.photofast.data

import android.database.Cursor
import android.provider.MediaStore
import com.ixratra.photofast.file.DevicePFFile
import java.io.File

class MediaData(val cursor: Cursor){
    companion object{
        /**
         * These match the MediaStore media-type codes for images (1) and videos (3).
         */
        const val typeImage = 1
        const val typeVideo = 3
    }
    val takenDate:Long
        get() = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_TAKEN))
    val mediaType:String?
        get() = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE))
    val mimeType:String?
        get() = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE))
    val mediaName:String?
        get() = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.TITLE))
    val displayName:String?
        get() = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME))
    /**
     * A new DevicePFFile is built on every access, from the row's file path.
     */
    val deviceFile:DevicePFFile
        get() = DevicePFFile(File(cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA))))
    val ID:String?
        get() = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID))
}
