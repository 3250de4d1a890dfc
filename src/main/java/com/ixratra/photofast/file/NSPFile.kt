/*
 * Presents files and folders on a storage device reached through NS108XFSManager as PFFile
 * objects, so the app's browsing, copying and memo code can treat them like other sources. Each
 * NSPFile wraps one FileInfo and a link to its parent. It builds child NSPFile objects from
 * listDir results and caches them in currentChildList until a refresh or re-sort replaces that
 * list. File contents move through numeric handles in a fixed order: openFile, then readFile or
 * writeFile, then closeFile. New entries are then found again by name to be returned. Copies from
 * device files, Dropbox and other NSPFile objects all enter through copyFile, which can first pick
 * a free name with a " (n)" suffix.
 */
package com.ixratra.photofast.file

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import android.webkit.MimeTypeMap
import com.qualerex.ns108xalib.Model.FileInfo
import com.qualerex.ns108xalib.NS108XFSManager
import com.ixratra.photofast.base.BaseFileActivity
import com.ixratra.photofast.data.FileExploreSortData
import com.ixratra.photofast.data.MemoTextData
import com.ixratra.photofast.utility.BackupAllHelper
import com.ixratra.photofast.utility.FileUtil
import com.ixratra.photofast.utility.PrefHelper
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream

/**
 * Wraps one device entry. Most getters apply !! to fileInfo, so they throw when it is null.
 * fileManager is passed unchanged to every child, so one manager serves a whole tree.
 */
class NSPFile(val fileManager: NS108XFSManager?, val fileInfo: FileInfo?, fileParent: NSPFile?) : PFFile() {
    /**
     * Set in init from the constructor argument and returned by getParentFile; a root built with
     * null has no parent.
     */
    val fileParent: NSPFile?

    override fun getLastModify(): Long = fileInfo?.lastModifyTime!!

    override fun getFileName(): String?{
        return fileInfo?.name
    }

    /**
     * Lists this folder once and keeps the result in currentChildList; later calls return the
     * cached list until refreshChildList or sortChildFileList replaces it. Folders come first
     * because false sorts before true in !isFolder, and names then compare in lower case, so "a",
     * "B", "c" keep that order. Entries rejected by isKept are never wrapped.
     */
    override fun getChildFileList(context: Context): ArrayList<PFFile> {
        val filePath = nsFilePath

        if (currentChildList == null) {
            val tmpList = ArrayList<PFFile>()
            fileManager?.listDir(filePath)
                ?.sortedWith(compareBy({ !it.isFolder }, { it.name.toLowerCase() }))
                ?.filter { isKept(it, context) }
                ?.forEach {
                    tmpList.add(NSPFile(fileManager, it, this))
                }

            currentChildList = tmpList
        }

        if (currentChildList == null) {
            return ArrayList()
        }
        return currentChildList as ArrayList<PFFile>
    }

    /**
     * Has no body; children are loaded only synchronously by getChildFileList.
     */
    override fun getChildFileListAsync() {

    }

    /**
     * Reports every entry as readable and writable without asking the device.
     */
    override fun canReadAndWrite(): Boolean {
        return true
    }

    override fun isDirectory(): Boolean {
        return fileInfo?.isFolder!!
    }

    override fun getParentFile(): PFFile? = fileParent

    /**
     * Names ending in .jpg, .jpeg or .png, in any case, give "IMAGE". Other names give the MIME
     * type from getMimeType, such as "video/mp4" for clip.MP4, or "OTHER" when the extension is
     * unknown.
     */
    override fun getType(): String {
        val fileName = fileInfo?.name
        return if (fileName!!.endsWith(".jpg", true)
                    || fileName.endsWith(".jpeg", true)
                    || fileName.endsWith(".png", true)
        ) ("IMAGE") else getMimeType(fileInfo?.path!!) ?: "OTHER"
    }

    /**
     * Entries here have no content Uri; callers reach them through paths and handles instead.
     */
    override fun getUri(): Uri? = null

    /**
     * The new folder is found again by listing this folder, and !! throws if no entry with that
     * name appears.
     */
    override fun createFolder(folderName: String): PFFile {
        fileManager?.createDir(nsFilePath, folderName)
        return getNSFileByName(folderName)!!
    }

    /**
     * Scans this folder's live listing, not the cache, and returns the first entry whose name
     * matches exactly, case included. An ArrayIndexOutOfBoundsException from the listing is
     * swallowed and treated as not found.
     */
    private fun getNSFileByName(fileName: String) : NSPFile?{
        try {
            fileManager?.listDir(nsFilePath)?.forEach {
                if (fileName == it.name) {
                    return NSPFile(fileManager, it, this)
                }
            }
        }catch (e :ArrayIndexOutOfBoundsException){

        }
        return null
    }

    /**
     * A free name is picked first, so "a.txt" becomes "a (1).txt" when taken. Opening in "w" mode
     * and closing at once leaves an empty file, which is then looked up by its final name.
     */
    override fun createFile(fileName: String): NSPFile {
        Log.d("cacaca","ns createFile:$fileName")

        var filePathAndName: String = checkDuplicateAndRename(fileName, "$nsFilePath/$fileName")

        val fd = fileManager?.openFile(filePathAndName, "w")
        fileManager?.closeFile(fd!!)
        return findFile(filePathAndName.substringAfterLast("/"))!!
    }

    /**
     * Folders are removed together with their contents by path; files are deleted through a handle
     * opened in "a" mode.
     */
    override fun deleteFile() {
        if (fileInfo?.isFolder!!) {
            fileManager?.forceDeleteDir(nsFilePath)
        } else {
            val fd = fileManager?.openFile(fileInfo.path, "a")

            // a zero handle means the file could not be opened
            if (fd!! != 0L) {
                fileManager?.deleteFile(fd)
                fileManager?.closeFile(fd)
            }
        }
    }

    override fun findFile(fileName: String): NSPFile? {
        return getNSFileByName(fileName)
    }

    /**
     * Folders are renamed by path and files through a handle; fileName is the new name only, not a
     * path.
     */
    override fun rename(fileName: String) {
        if (fileInfo?.isFolder!!) {
            fileManager?.renameDir(nsFilePath, fileName)
        } else {
            val fd = fileManager?.openFile(fileInfo.path, "a")
            if (fd != null) {
                fileManager?.renameFile(fd, fileName)
                fileManager?.closeFile(fd)
            }
        }
    }

    /**
     * Returns the raw device path, which may be blank for the root; nsFilePath maps that case to
     * "/".
     */
    override fun getFilePath(context: Context): String? {
        return fileInfo?.path
    }

    override fun getFileSize(): Long = fileInfo?.size!!

    /**
     * Lists the folder again, orders it by the chosen mode and direction, filters it with isKept,
     * and stores the result as the new cached child list. A descending name sort puts files before
     * folders and then reverses the whole list, so folders still lead and names run from Z to A.
     * An unknown sortMode yields null, so both the cache and the returned list become empty.
     */
    override fun sortChildFileList(context: Context, sort: FileExploreSortData): MutableList<PFFile>? {
        val sortList = ArrayList<PFFile>()

        when (sort.sortMode) {
            "modify" ->
                if (sort.isModifyAsc) {
                    fileManager?.listDir(nsFilePath)?.sortedBy { it.lastModifyTime }
                } else {
                    fileManager?.listDir(nsFilePath)?.sortedByDescending { it.lastModifyTime }
                }
            "name" ->
                if (sort.isNameAsc) {
                    fileManager?.listDir(nsFilePath)?.sortedWith(compareBy({ !it.isFolder }, { it.name.toLowerCase() }))
                } else {
                    fileManager?.listDir(nsFilePath)?.sortedWith(compareBy({ it.isFolder }, { it.name.toLowerCase() }))?.reversed()
                }
            "size" ->
                if (sort.isSizeAsc) {
                    fileManager?.listDir(nsFilePath)?.sortedBy { it.size }
                } else {
                    fileManager?.listDir(nsFilePath)?.sortedByDescending { it.size }
                }
            "type" ->
                if (sort.isTypeAsc) {
                    fileManager?.listDir(nsFilePath)?.sortedBy { it.attribute }
                } else {
                    fileManager?.listDir(nsFilePath)?.sortedByDescending { it.attribute }
                }
            else -> null
        }?.filter { isKept(it, context) }
            ?.forEach {
                sortList.add(NSPFile(fileManager, it, this))
            }
        currentChildList = sortList
        return sortList

    }

    /**
     * Clearing the cache first forces getChildFileList to list the device again.
     */
    override fun refreshChildList(context: Context) {
        currentChildList = null
        getChildFileList(context)
    }

    /**
     * The title plus ".txt" is opened in "w" mode without a duplicate check, and the content is
     * written as UTF-8 bytes in one call. The result comes from a lookup by name and is null if no
     * entry is found.
     */
    override fun createMemo(context: Context,memoTextData: MemoTextData): PFFile? {
        Log.d("cacaca", "ns create memo")
        val tmpFileName = "${memoTextData.title}.txt"
        val fd = fileManager?.openFile("$nsFilePath/$tmpFileName", "w")
        val bytes : ByteArray = memoTextData.content.toByteArray()
        fileManager?.writeFile(fd!!,bytes, bytes.size)
        fileManager?.closeFile(fd!!)
        return getNSFileByName(tmpFileName)
    }

    /**
     * Unlike createMemo, the title is used as the whole file name with no extension added, and the
     * file is opened in "rw" mode; nothing is returned.
     */
    override fun createBackupNote(context: Context, memoTextData: MemoTextData) {
        val tmpFileName = "${memoTextData.title}"
        val fd = fileManager?.openFile("$nsFilePath/$tmpFileName", "rw")
        val bytes : ByteArray = memoTextData.content.toByteArray()
        fileManager?.writeFile(fd!!,bytes, bytes.size)
        fileManager?.closeFile(fd!!)
    }

    /**
     * One buffer is sized to the whole content as reported by the provider. A 3,000,000-byte photo
     * therefore uses a 3,000,000-byte array and usually a single write.
     */
    override fun createImage(context: Context, uri: Uri, fileName: String): PFFile? {
        // A taken name gets a " (n)" suffix, as in copyFile, so an existing file is not emptied.
        val filePathAndName = checkDuplicateAndRename(fileName, "$nsFilePath/$fileName")
        val fd = fileManager?.openFile(filePathAndName, "rw")
        val input: InputStream? = context.contentResolver.openInputStream(uri)
        try {
            // getRealSizeFromUri returns the SIZE column as text, which is converted to an Int
            // here.
            val allSize = getRealSizeFromUri(context, uri).toInt()
            val buff = ByteArray(allSize)
            var readCount = input!!.read(buff)
            do{
                // A read may return fewer bytes than the whole size, so only the count read is
                // written.
                if (readCount > 0) {
                    fileManager?.writeFile(fd!!,buff, readCount)
                }
                readCount = input.read(buff)
            }while ( readCount != -1)

        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                input?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        // The handle is closed after the stream whether or not reading failed.
        fileManager?.closeFile(fd!!)
        return getNSFileByName(filePathAndName.substringAfterLast("/"))

    }

    override fun copyFile(context: Context, pfFile: PFFile): PFFile? {
        return copyFile(context, pfFile,true)
    }
    /**
     * With isCopyNeedRename false, the copy is written under the source's own name, opened in "rw"
     * mode even if that name already exists. The returned entry is looked up by the final name.
     */
    fun copyFile(context: Context, pfFile: PFFile,isCopyNeedRename: Boolean): PFFile? {
        var path = pfFile.getFileName()
        var filePathAndName="$nsFilePath/${pfFile.getFileName()}"

        if(isCopyNeedRename){
            filePathAndName =  checkDuplicateAndRename(path!!,"$nsFilePath/${pfFile.getFileName()}")
        }
        val fd = fileManager?.openFile(filePathAndName, "rw")
        // A Dropbox source is first downloaded to a file in the external folder. The empty file
        // opened above is deleted, the staged file goes through the stream branch, its copy takes
        // the name chosen above, and the staged file is then deleted.
        if(pfFile is DropboxPFFile){
            fileManager?.deleteFile(fd!!)
            fileManager?.closeFile(fd!!)
            val tmpPfFile = DevicePFFile(BaseFileActivity.getExternalFolder(context))
            val oldF = (tmpPfFile.createFile(pfFile.getFileName()!!))
            FileUtil(context).getOutputStream(oldF)!!.use {
                pfFile.dxClient!!.files()!!.download(pfFile.metadata!!.pathLower).download(it)
            }
            copyFile(context, oldF)?.rename(filePathAndName.substringAfterLast("/"))
            oldF.deleteFile()
        }else if (pfFile is NSPFile){
            // Device-to-device copy. The source is read through its own manager in chunks of
            // getBufferSize bytes, and each chunk is written to the new handle until readFile
            // returns -1. An empty source gives a buffer of 0, and the loop stops before writing
            // anything.
            val fd1 = pfFile.fileManager?.openFile(pfFile.nsFilePath, "r")

            var bufferSize = getBufferSize(pfFile.fileInfo!!.size)
            var buffer: ByteArray? = ByteArray(bufferSize)

            var readCount: Int? = 0

            readCount  = pfFile.fileManager?.readFile(fd1!!,buffer,bufferSize)
            while (readCount != -1) {
                if (bufferSize == 0) {
                    break
                }
                pfFile.fileManager?.writeFile(fd!!,buffer,readCount!!)
                readCount = pfFile.fileManager?.readFile(fd1!!,buffer,bufferSize)
            }

            pfFile.fileManager?.closeFile(fd!!)
            pfFile.fileManager?.closeFile(fd1!!)
            // The shared backup flag is cleared after this branch, as it is after the stream
            // branch.
            BackupAllHelper.isBackupIng = false
        }  else{
            // The shared BackupAllHelper flag stays true while the stream is copied and is set
            // false after the handle is closed.
            BackupAllHelper.isBackupIng = true
            var input: InputStream? = null

            try {
                input = FileUtil(context).getInputStream(pfFile)

                // An empty source gives a 0-byte buffer. read then returns 0, and the bufferSize
                // check ends the loop after one pass.
                var  bufferSize = getBufferSize(pfFile.fileSize)
                val buff: ByteArray? = ByteArray(bufferSize)

                var readCount = input!!.read(buff)

                do{
                    if (readCount > 0) {
                        fileManager?.writeFile(fd!!,buff,readCount)
                    }
                    readCount = input!!.read(buff)
                }while (readCount != -1 && bufferSize != 0)

            } catch (e: IOException) {
                // The partial file is deleted, so null is returned below.
                e.printStackTrace()
                fileManager?.deleteFile(fd!!)
            } catch (ex: NullPointerException){
                ex.printStackTrace()
                fileManager?.deleteFile(fd!!)
            } finally {
                try {
                    input?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            fileManager?.closeFile(fd!!)
            BackupAllHelper.isBackupIng = false
        }

        return getNSFileByName(filePathAndName.substringAfterLast("/"))
    }

    /**
     * Returns the path to write to: the given path if fileName is free, otherwise the first "base
     * (n).ext" name, counting n from 1, that findFile does not find. The extension is the text
     * after the last dot, so "archive.tar.gz" tries "archive.tar (1).gz", and a name with no dot
     * such as "notes" tries "notes (1)". Each check lists the folder on the device again.
     */
    private fun checkDuplicateAndRename(fileName: String, filePathAndName: String): String {

        val nameAndPostfix = fileName.split(".")
        var postFix = if (nameAndPostfix.size>1){
            ".${nameAndPostfix.last()}"
        }else{
            ""
        }
        var fileNameWithoutPostfix = fileName.substringBeforeLast(".")

        var i = 1
        var filePathAndName1 = filePathAndName

        if(findFile(fileName) != null){
            var  tmpName = ""

            do {
                tmpName ="${fileNameWithoutPostfix} (${i++})${postFix}"
                Log.d("cacaca","tmp name:$tmpName")
                if(findFile(tmpName) == null){
                    filePathAndName1 = "$nsFilePath/${tmpName}"
                }
            } while (  findFile(tmpName) != null)
        }
        return filePathAndName1
    }

    /**
     * Copies a file or a whole folder into this folder, depth first. A folder is recreated by name
     * and each child is copied into it the same way; a file goes through copyFile and may get a "
     * (n)" name. Child lists come from getChildFileList, so they follow the source's cache and
     * filters.
     */
    override fun copyFileRecursive(context: Context, pfFile: PFFile): PFFile? {
        Log.d("cacaca", "ns copyFileRecursive")
        var oldFolder = pfFile
        var newFolder: PFFile? = null

        if (oldFolder.isDirectory()) {
            newFolder = this.createFolder(oldFolder.getFileName()!!)
            val children = oldFolder.getChildFileList(context)
            for (n in children) {
                newFolder.copyFileRecursive(context, n)
            }
        } else {
            newFolder = this.copyFile(context, oldFolder)
        }

        return newFolder
    }

    /**
     * Copies the memo to a file in the external folder, reads it there through that file's own
     * readMemo, and deletes the copy before returning the text.
     */
    override fun readMemo(context: Context, pfFile: PFFile): String {
        val f = (DevicePFFile(BaseFileActivity.getExternalFolder(context)).copyFile(context,pfFile))
        val result = f!!.readMemo(context,f)
        f.deleteFile()
        return result
    }

    /**
     * Device path of this entry; a null or blank FileInfo path, as for the root, becomes "/".
     */
    val nsFilePath: String
        get() {
            val path = fileInfo?.path
            return if (path.isNullOrBlank()) "/" else path
        }

    /**
     * When a showOnlyFileType filter is set, folders are always kept. The five known types drop
     * names starting with a dot and keep only matching files, while an unknown filter value keeps
     * everything, dot names included. With no filter, isVisible decides.
     */
    private fun isKept(info: FileInfo,context: Context): Boolean {
        if(showOnlyFileType.isNotEmpty()) {
            if (info.isFolder) {
                return true
            }
            val fileName = info.name
            return when (showOnlyFileType) {
                "typeAudio" -> !info.name.startsWith(".") && FileType.isAudio(
                    fileName
                )
                "typePhoto" -> !info.name.startsWith(".") && (FileType.isVideo(
                    fileName
                ) || FileType.isPhoto(fileName))
                "typeCalendar" -> !info.name.startsWith(".") && fileName.endsWith(
                    ".ics",
                    true
                )
                "typeContact" -> !info.name.startsWith(".") && fileName.endsWith(
                    ".vcf",
                    true
                )
                "typeDocument" -> !info.name.startsWith(".") && FileType.isDocument(
                    fileName
                )
                else -> true
            }
        }else{
           return isVisible(info,context)
        }
    }

    /**
     * Hides names starting with a dot. Names ending in ".lock" are hidden unless the
     * isShowLockFile preference is on.
     */
    private fun isVisible(info: FileInfo, context: Context): Boolean {
        val fileName=info.name
         return if (info.name.startsWith(".")) {
            false
        }else
            PrefHelper(context).isShowLockFile || !fileName.endsWith(".lock")
    }

    fun getDeviceFile(context: Context): PFFile {
        return getDeviceFile(context, false)
    }

    /**
     * Returns a local copy of this entry in a fixed folder under the app cache, which is created
     * if missing. A cached file with the same name is returned as it is, without copying again.
     * Otherwise the entry is copied there with copyFile, which renames only when the name is
     * taken.
     */
    fun getDeviceFile(context: Context, isImageCompress: Boolean): PFFile {
        var file: File = File(context.cacheDir.absolutePath + "/1234cccc")
        if (!file.exists()) {
            file.mkdirs()
        }

        val cachedFile = File(file.absoluteFile.absolutePath + "/" + getFileName())

        if (cachedFile.exists()) {
            val result = DevicePFFile(cachedFile)
            return result
        }else{
            var f = DevicePFFile(file).copyFile(context, this)
            return f!!
        }
    }

    companion object {
        /**
         * A byte count, 39 × 1024 × 1024.
         */
        val maxBufferSize = 39 * 1024 * 1024

        /**
         * Buffer size for one read or write, capped at maxBufferSize (40,894,464 bytes). A
         * 1,000-byte file gives 1,000, a 100 MB file gives the cap, and an empty file gives 0.
         */
        fun getBufferSize(size: Long): Int {
            return if (size < maxBufferSize) {
                size.toInt()
            } else {
                maxBufferSize
            }
        }
    }

    /**
     * Looks up the lowercased extension of the path in Android's MimeTypeMap; a path with no
     * extension or an unknown one gives null.
     */
    fun getMimeType(path: String): String? {
        return File(path).extension.toLowerCase().let {
            MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(it)
        }
    }

    /**
     * Queries the provider for OpenableColumns.SIZE and reads the first row as a string. The
     * cursor is closed in finally, even when getColumnIndexOrThrow throws.
     */
    private fun getRealSizeFromUri(context: Context, uri: Uri): String {
        val cursor = context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
        try {

            val index = cursor!!.getColumnIndexOrThrow(OpenableColumns.SIZE)

            cursor.moveToFirst()
            return cursor.getString(index)
        } finally {
            cursor?.close()
        }

    }

    init {
        this.fileParent = fileParent
    }

    /**
     * Writes the whole array to this entry through one handle opened in "rw" mode and a single
     * writeFile call.
     */
    fun copyFileByByteArray(toByteArray: ByteArray) {
        Log.d("cacaca", "getNSFilePath():$nsFilePath")
        val fd = fileManager?.openFile(nsFilePath, "rw")
        fileManager?.writeFile(fd!!, toByteArray, toByteArray.size)
        fileManager?.closeFile(fd!!)
    }

    /**
     * Reads the whole file into memory with one readFile call and wraps the bytes in a stream. The
     * buffer is sized from the FileInfo captured when this object was built.
     */
    fun getInputStreamByteArray(): ByteArrayInputStream {
        val fdInput = fileManager?.openFile(nsFilePath, "r")

        val buf = ByteArray(fileInfo!!.size.toInt())

        fileManager?.readFile(fdInput!!, buf, buf.size)
        fileManager?.closeFile(fdInput!!)
        return ByteArrayInputStream(buf)
    }

    /**
     * Reads the file the same way as getInputStreamByteArray and copies the bytes into a new
     * output stream, so size() equals the file size from FileInfo.
     */
    @Throws(IOException::class)
    fun getOutputStreamByteArray(): ByteArrayOutputStream? {
        val fdInput = fileManager?.openFile(nsFilePath, "r")


        val buf = ByteArray(fileInfo!!.size.toInt())

        fileManager?.readFile(fdInput!!, buf, buf.size)
        fileManager?.closeFile(fdInput!!)
        val baos = ByteArrayOutputStream(buf.size)
        Log.d("cacaca", "buf.size:" + buf.size)
        Log.d("cacaca", "baos1:" + baos.size())
        baos.write(buf)
        Log.d("cacaca", "baos.size:" + baos.size())
        return baos
    }

}
