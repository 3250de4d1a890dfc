/*
 * Wraps one Dropbox entry (a Metadata plus the DbxClientV2 that reaches it) as a PFFile, turning
 * file browser operations into Dropbox API v2 calls keyed on the entry's lower-case path. Listing,
 * temporary links, deletes, moves and uploads run on new threads and report back through
 * onFetchChildFinished, while createFolder and copyFile block the caller. A child listing is
 * cached in currentChildList until refreshChildList clears it. Memos and images are first written
 * as local temporary files through DevicePFFile, then streamed up in overwrite mode.
 */
package com.ixratra.photofast.file

import android.content.Context
import android.net.Uri
import com.dropbox.core.DbxException
import com.dropbox.core.v2.DbxClientV2
import com.dropbox.core.v2.files.FileMetadata
import com.dropbox.core.v2.files.FolderMetadata
import com.dropbox.core.v2.files.ListFolderResult
import com.dropbox.core.v2.files.Metadata
import com.dropbox.core.v2.files.WriteMode
import com.ixratra.photofast.base.BaseFileActivity
import com.ixratra.photofast.data.FileExploreSortData
import com.ixratra.photofast.data.MemoTextData
import com.ixratra.photofast.utility.FileUtil
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Locale

class DropboxPFFile(val metadata : Metadata, val dxClient: DbxClientV2) : PFFile() {

    override fun getChildFileListAsync() {
        // Once a listing is cached, the callback fires at once on the caller's thread; otherwise
        // it fires on the background thread after loading. If the listing fails (network or API
        // error), nothing is cached and the callback does not fire.
        if (currentChildList == null){
            // Pages are gathered here and assigned to currentChildList only after the last page,
            // so a listing that fails partway leaves the cache empty.
            var childFileList = arrayListOf<PFFile>()
            val thread = Thread {
                try {
                    var result: ListFolderResult = dxClient.files().listFolder(metadata.pathLower ?: "")
                    // Follows the cursor while hasMore is true, so a folder spread over three
                    // pages takes one listFolder call and two listFolderContinue calls.
                    while (true) {
                        // This loop variable shadows the metadata property, so inside the loop it
                        // names each child entry.
                        for (metadata in result.entries) {
                            childFileList.add(DropboxPFFile(metadata,dxClient))
                        }
                        if (!result.hasMore) {
                            break
                        }
                        result = dxClient.files().listFolderContinue(result.cursor)
                    }
                    currentChildList = childFileList
                    onFetchChildFinished?.invoke()
                } catch (e: DbxException) {
                    e.printStackTrace()
                }
            }
            thread.start()
        }
        else{
            onFetchChildFinished?.invoke()
        }
    }

    override fun getLastModify(): Long {
        // Only file entries carry clientModified, and folders get 0. The value is the Date's epoch
        // milliseconds.
        if (metadata is FileMetadata){
            return metadata.clientModified.time
        }
        return 0
    }

    override fun getFileName(): String {
        return metadata.name
    }

    override fun getChildFileList(context: Context): ArrayList<PFFile> {
        // Returns the cached listing, or a new empty list before any listing has loaded, so
        // callers should read it after the async callback fires.
        return (currentChildList as ArrayList<PFFile>?) ?: arrayListOf()
    }

    override fun isDirectory(): Boolean {
        return metadata is FolderMetadata
    }

    override fun getFileSize(): Long {
        return 0
    }

    override fun getParentFile(): PFFile?{
        val pathLower: String = metadata.pathLower
        // On Android the separator is '/'. For "/photos/2020/a.jpg" the parent path is
        // "/photos/2020" and its name is "2020". For "/photos" the separator is at 0, so the
        // parent gets an empty path and name and a null display path. A path with no separator
        // yields null.
        val lastIndexOfSeparator = pathLower.lastIndexOf(File.separatorChar)
        if (lastIndexOfSeparator >= 0){
            val parentPath = pathLower.substring(0, lastIndexOfSeparator)
            val name = parentPath.substring(parentPath.lastIndexOf(File.separatorChar)+1)
            val metadata = FolderMetadata.newBuilder(name).withPathLower(parentPath).withPathDisplay(parentPath.ifEmpty { null }).build()
            return DropboxPFFile(metadata,dxClient)
        }
        return null
    }

    /**
     * Holds the link fetched by getFileUrl. Once set, it is reused and nothing in this class
     * refreshes it.
     */
    var cacheFileUrl : String? = null
    /**
     * The first call fetches a temporary link on a background thread and caches it; later calls
     * answer at once on the caller's thread. If the request fails (a DbxException, such as a
     * network error), the callback is never invoked.
     */
    fun getFileUrl(callback : ((url : String) -> Unit)?){
        if (cacheFileUrl.isNullOrEmpty()){
            val downloadThread = Thread {
                try {
                    cacheFileUrl = dxClient.files().getTemporaryLink(metadata.pathLower).link
                    callback?.invoke(cacheFileUrl!!)
                } catch (e: DbxException) {
                    return@Thread
                }
            }
            downloadThread.start()
        }
        else{
            callback?.invoke(cacheFileUrl!!)
        }
    }

    override fun getUri(): Uri? {
        return null
    }

    override fun getType(): String {
        // Only names ending in .jpg or .png, in any case, count as IMAGE: "IMG.JPG" gives IMAGE,
        // but "a.jpeg" gives OTHER, which is a narrower test than FileType.isPhoto.
        var name = metadata.name
        return when {
            name.endsWith(".jpg", true) -> FileType.IMAGE
            name.endsWith(".png", true) -> FileType.IMAGE
            else -> FileType.OTHER
        }
    }

    override fun getFilePath(context: Context): String? {
        return metadata.pathDisplay
    }

    override fun createFolder(folderName: String): PFFile? {
        // A null path becomes empty, so the new folder path is "/" plus the name.
        val folderPath = metadata.pathLower ?: ""
        val currentFolderMetadata :FolderMetadata? = try {
            // This runs on the caller's thread. If a DbxException is thrown, currentFolderMetadata
            // stays null and null is returned.
            val result =  dxClient.files().createFolderV2("$folderPath/$folderName")
            result.metadata
        } catch (e: DbxException) {
            null
        }
        // The listener fires whether or not the folder was created, so the view reloads either
        // way.
        onFetchChildFinished?.invoke()
        return currentFolderMetadata?.let { DropboxPFFile(it,dxClient) }
    }

    override fun createFile(fileName: String): PFFile {
        // Only builds metadata locally and makes no Dropbox call. With pathLower "/docs" and
        // "a.txt" the path is "/docs/a.txt", ready for later calls.
        val metaData = FileMetadata.newBuilder(fileName).withPathLower(metadata.pathLower + "/" + fileName).build()
        return DropboxPFFile(metaData,dxClient)
    }

    override fun deleteFile() {
        // Any exception is swallowed, and the listener fires only after a successful delete.
        val deletethread = Thread {
            try {
                dxClient.files().deleteV2(metadata.pathLower)
                onFetchChildFinished?.invoke()
            } catch (e: Exception) {
            }
        }
        deletethread.start()
    }

    override fun rename(fileName: String) {
        var filePath = metadata.pathLower
        // Lower-cases the name to match pathLower, then replaces its last occurrence. For
        // "/photos/old.jpg" and the name "Old.JPG", the match is at 8, giving "/photos/" plus the
        // new name. A match at 0 yields the new name alone, and no match leaves the path
        // unchanged.
        val nameLowerCase = metadata.name.lowercase(Locale.getDefault())
        filePath = if (filePath.lastIndexOf(nameLowerCase) > 0){
            filePath.substring(0,filePath.lastIndexOf(nameLowerCase)) + fileName
        } else if (filePath.lastIndexOf(nameLowerCase) == 0){
            fileName
        } else{
            filePath
        }
        // If making the builder throws a DbxException, renameThread is null and no move starts.
        val renameThread = try {
            val builder = dxClient.files().moveV2Builder(metadata.pathLower,filePath)
            // The builder is made on the caller's thread, but the move runs on the new thread. A
            // failed move (a taken name, a network error) is dropped and the listener is still
            // notified, so the list shows the unchanged name.
            builder.withAllowSharedFolder(true)
            Thread {
                try {
                    builder.start()
                } catch (e: DbxException) {
                    e.printStackTrace()
                }
                onFetchChildFinished?.invoke()
            }
        } catch (e: DbxException) {
            null
        }
        renameThread?.start()
    }

    override fun sortChildFileList(context: Context, sort: FileExploreSortData): List<PFFile> {
        return arrayListOf()
    }

    override fun refreshChildList(context: Context) {
        // Clearing the cache makes the next getChildFileListAsync call list the folder from
        // Dropbox again.
        currentChildList = null
    }

    override fun findFile(fileName: String): PFFile? {
        return null
    }

    override fun readMemo(context: Context, pfFile: PFFile): String {
        return ""
    }

    override fun canReadAndWrite(): Boolean {
        return true
    }

    override fun createMemo(context: Context, memoTextData: MemoTextData): PFFile? {
        // All work runs on this thread and the method returns null at once. The uploaded memo
        // appears only after the listener triggers a reload.
        val uploadThread = Thread {
            try {
                try {
                    // The memo is first written through DevicePFFile into the folder given by
                    // BaseFileActivity.getExternalFolder, so it can be read back as a stream for
                    // the upload.
                    val tempMemoPFFile = DevicePFFile(File(BaseFileActivity.getExternalFolder(context).toString()))
                    var tempMemo = tempMemoPFFile.createMemo(context, memoTextData)

                    // The target is the folder path, a slash, the title and EXT_TXT: "/notes" and
                    // "Trip" give "/notes/Trip.txt". Overwrite mode replaces an existing file of
                    // that name.
                    val metaData = FileMetadata.newBuilder(memoTextData.title).withPathLower((metadata.pathLower ?: "") + "/" + memoTextData.title + FileConstants.EXT_TXT).build()
                    val inputStream = FileUtil(context).getInputStream(tempMemo) // inputStream of your file which you want to upload
                    dxClient.files().uploadBuilder(metaData.pathLower ?: "").withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream)

                    tempMemo.deleteFile() // Delete the temporary local memo
                    onFetchChildFinished?.invoke()
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                } catch (e: DbxException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            } finally {

            }
        }
        uploadThread.start()
        return null
    }

    override fun createBackupNote(context: Context, memoTextData: MemoTextData) {
    }

    override fun createImage(context: Context, uri: Uri, fileName: String): PFFile? {
        // Follows the same flow as createMemo: the image is copied locally and uploaded under the
        // given file name with no extension added, and null is returned before the upload ends.
        val uploadThread = Thread {
            try {
                try {
                    val tempImagePFFile = DevicePFFile(File(BaseFileActivity.getExternalFolder(context).toString()))
                    val tempImage = tempImagePFFile.createImage(context, uri, fileName)

                    // Only the lower-case path of this metadata is read, as the upload target.
                    val metaData = FileMetadata.newBuilder("").withPathLower((metadata.pathLower ?: "") + "/" + fileName).build()
                    val inputStream = FileUtil(context).getInputStream(tempImage) // inputStream of your file which you want to upload
                    dxClient.files().uploadBuilder(metaData.pathLower ?: "").withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream)

                    tempImage?.deleteFile()
                    onFetchChildFinished?.invoke()
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                } catch (e: DbxException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            } finally {
            }
        }
        uploadThread.start()
        return null
    }

    override fun copyFile(context: Context, pfFile: PFFile) : PFFile{
        // Runs on the caller's thread and lets DbxException propagate. A null or empty pathLower
        // gives "/" plus the name, while "/docs" gives "/docs/" plus the name.
        val fileDestPath = (if (metadata.pathLower.isNullOrEmpty()) "/" else metadata.pathLower + "/") + pfFile.getFileName()
        if (pfFile is DropboxPFFile){
            // Dropbox-to-Dropbox copies run server side through copyV2, so no bytes pass through
            // the device.
            val metaData = dxClient.files().copyV2(pfFile.metadata.pathLower ?: "",fileDestPath).metadata
            return DropboxPFFile(metaData,dxClient)
        }
        else if (pfFile is NSPFile) {
            // For NSPFile, the content comes from getInputStreamByteArray and is uploaded in
            // overwrite mode.
            val metaData =
                dxClient.files().uploadBuilder(fileDestPath).withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(pfFile.getInputStreamByteArray())
            return DropboxPFFile(metaData, dxClient)
        }
        else{
            // Any other source is opened as a stream through FileUtil and uploaded, replacing an
            // existing file at the target.
            val inputStream = FileUtil(context).getInputStream(pfFile)
            val metaData =
                dxClient.files().uploadBuilder(fileDestPath).withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(inputStream)
            return DropboxPFFile(metaData, dxClient)
        }
    }

    override fun copyFileRecursive(
        context: Context,
        pfFile: PFFile
    ): PFFile ? {
        return null
    }
}
