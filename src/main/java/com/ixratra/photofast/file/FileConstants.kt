/*
 * Holds shared string constants in a companion object: zip, lock and text extensions, MIME type
 * prefixes for text, audio and video, and a temporary zip folder name.
 */
package com.ixratra.photofast.file

class FileConstants {
    companion object {
        const val extensionFileZip = ".zip"
        const val extensionFileLocked = ".lock"
        const val MIME_TXT_PREFIX = "text/"
        const val MIME_AUDIO_PREFIX = "audio/"
        const val MIME_VIDEO_PREFIX = "video/"
        const val EXT_TXT = ".txt"
        const val EXT_ZIP = ".zip"
        const val tmpZipFolder = "tmpPhotoFastZipFolder"
    }
}
