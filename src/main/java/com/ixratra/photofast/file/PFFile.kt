package com.ixratra.photofast.file

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.ixratra.photofast.data.FileExploreSortData
import com.ixratra.photofast.data.MemoTextData
import com.ixratra.photofast.file.NSFileSystem.CustomizeApplication
import java.io.File

/**
 * Common file interface. Subclasses implement every file operation, while this base holds only
 * callbacks, the cached child list and selection state.
 */
abstract class PFFile {
    abstract fun getUri(): Uri
    abstract fun getFileName(): String
    abstract fun getParentFile(): PFFile
    abstract fun getChildFileList(context: Context): ArrayList<PFFile>
    /**
     * Returns nothing, so the list cannot be read from this call itself.
     */
    abstract fun getChildFileListAsync()
    abstract fun refreshChildList(context: Context)
    abstract fun getFileSize(): Long
    abstract fun canReadAndWrite(): Boolean
    abstract fun isDirectory(): Boolean
    abstract fun findFile(fileName: String): PFFile
    abstract fun deleteFile()
    abstract fun rename(fileName: String)
    abstract fun createFile(fileName: String): PFFile
    abstract fun createFolder(folderName: String): PFFile
    abstract fun createImage(context: Context, uri: Uri, fileName: String): PFFile
    abstract fun getType(): String
    abstract fun getFilePath(context: Context): String
    abstract fun getLastModify(): Long
    abstract fun createMemo(context: Context, memoTextData: MemoTextData): PFFile
    abstract fun readMemo(context: Context, memoFile: PFFile): String?
    abstract fun createBackupNote(context: Context, memoDataList: MemoTextData)

    /**
     * Copy one file to current file folder.
     *
     * @param context Context
     * @param srcFile The source file to be copied
     *
     * @return The file object has been copied to
     */
    abstract fun copyFile(context: Context, srcFile: PFFile): PFFile

    /**
     * Copy a folder or file to current directory.
     *
     * @param context Context
     * @param srcFile The source file or folder
     *
     * @return The PFFile object of the folder or file in the target location
     */
    abstract fun copyFileRecursive(context: Context, srcFile: PFFile): PFFile

    var onFetchChildFinished: (() -> Unit)? = null
    var onOnActionFinished: ((Int) -> Unit)? = null
    /**
     * Starts null, and only subclasses can set it.
     */
    protected var currentChildList: MutableList<PFFile>? = null
    abstract fun sortChildFileList(
        context: Context,
        sortType: FileExploreSortData
    ): MutableList<PFFile>

    var rootUri: Uri? = null
    var showOnlyFileType: String = ""
    var isFileSelected = false

    companion object {
        const val SAPCE_FULL = 1000
        /**
         * Asks the media scanner to index the file so that other apps can see it.
         */
        fun updateFileIndex(tmpFile: File?) {
            val scanIntent =
                Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            val contentUri: Uri = Uri.fromFile(tmpFile)
            scanIntent.data = contentUri
            // Sent through the application context, so it does not depend on any activity still
            // being alive.
            CustomizeApplication.getAppContext().sendBroadcast(scanIntent)
        }
    }
}
