/*
 * Classifies file names by extension. Each check walks one extension list and returns true at the
 * first entry the name ends with, ignoring case. Every entry starts with a dot, so a name without
 * one never matches. IMAGE and OTHER are the type tags that DropboxPFFile.getType returns.
 */
package com.ixratra.photofast.file

class FileType {
   
    companion object {

        const val IMAGE = "IMAGE"
        const val OTHER = "OTHER"
        // Video extensions
        val videoExtensionList = arrayOf(
            ".3gp", ".avi", ".flv", ".m4v", ".mkv",
            ".mov", ".mp4", ".mpg", ".rm", ".rmvb",
            ".vob", ".wmv"
        )
        // Photo extensions
        val photoExtensionList = arrayOf(
            ".jpg", ".jpeg", ".png", ".bmp", ".gif",
            ".tif", ".tiff", ".ico", ".xbm", ".cur",
            ".cr2", ".ref", ".rw2", ".orf", ".nef",
            ".nrw", ".mrw", ".3rf", ".raw", ".ldc",
            ".mos", ".met", ".dag", ".crew", ".paf",
            ".ppm",".HEIC"
        )
        /**
         * Upper-case entries such as ".FLAC" still match "song.flac", because the checks ignore
         * case.
         */
        val audioExtensionList = arrayOf(
            ".mp3",".aac",".aif",".aiff",".wav",
            ".m4a",".caf",".FLAC"
        )
        val documentExtensionList = arrayOf(
            ".doc",".docx",".xls",".xlsx",".ppt",
            ".pptx",".rtf",".txt",".html",".pdf",
            ".key",".pages",".numbers",".htm"
        )
        
        /**
         * This is the document list plus .vcf and .ics, so "card.vcf" gets a document icon while
         * isDocument returns false.
         */
        val documentIconExtensionList = arrayOf(
            ".doc",".docx",".xls",".xlsx",".ppt",
            ".pptx",".rtf",".txt",".html",".pdf",
            ".key",".pages",".numbers",".htm",
            ".vcf",".ics"
        )
        
        // Check if video
        fun isVideo(fileName: String): Boolean {
            for (videoEx in videoExtensionList) {
                // "clip.MP4" matches ".mp4" because the second argument makes the comparison
                // case-insensitive.
                if (fileName.endsWith(videoEx, true))
                    return true
            }
            return false
        }
        
        fun isPhoto(fileName: String): Boolean {
            // Both ".tif" and ".tiff" are listed, since endsWith(".tif") does not match
            // "scan.tiff".
            for (photoEx in photoExtensionList) {
                if (fileName.endsWith(photoEx, true))
                    return true
            }
            return false
        }
        
        fun isAudio(fileName: String): Boolean {
            for (audioEx in audioExtensionList) {
                if (fileName.endsWith(audioEx, true))
                    return true
            }
            return false
        }
        
        fun isDocument(fileName: String): Boolean {
            for (documentEx in documentExtensionList) {
                if (fileName.endsWith(documentEx, true))
                    return true
            }
            return false
        }
        
        fun isShowDocumentIcon(fileName: String): Boolean {
            for (documentIconEx in documentIconExtensionList) {
                if (fileName.endsWith(documentIconEx, true))
                    return true
            }
            return false
        }

    }
}
