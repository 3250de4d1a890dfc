/*
 * Wraps a java.io.File on device storage as a PFFile, so browsing, copying, renaming and note
 * writing work on the local file system. Folder listings hide hidden entries and, unless the
 * preference allows them, ".lock" files. The listing is cached in currentChildList, which
 * refreshChildList clears and sortChildFileList replaces. Copies go through createFile or
 * createFolder, which pick a free name with a " (n)" suffix. Bytes are then pulled from the source
 * by a route chosen from its concrete type: a Dropbox download, NS file handle reads or a plain
 * input stream.
 */
package com.ixratra.photofast.file

import android.content.Context
import android.net.Uri
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.documentfile.provider.DocumentFile
import com.ixratra.photofast.data.FileExploreSortData
import com.ixratra.photofast.data.MemoTextData
import com.ixratra.photofast.file.NSFileSystem.CustomizeApplication
import com.ixratra.photofast.utility.BackupAllHelper
import com.ixratra.photofast.utility.FileUtil
import com.ixratra.photofast.utility.PrefHelper
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter

/**
 * As a data class, equality and hashCode come from the wrapped File, so two wrappers of the same
 * path are equal.
 */
data class DevicePFFile(val file: File) : PFFile() {

    /**
     * Both permissions must hold, so a read-only file reports false.
     */
    override fun canReadAndWrite(): Boolean {
        return file.canWrite() && file.canRead()
    }

    override fun getFileSize(): Long {
        // For a missing file File.length returns 0.
        return file.length()
    }

    override fun getFilePath(context: Context): String {
        return file.absolutePath
    }

    override fun rename(fileName: String) {
        val toFile: File
        // Both branches put the target in the parent folder of the wrapped entry, so a rename
        // never moves it. An entry with no parent throws at the non-null assertion.
        if (file.isDirectory){
            toFile =  File(file.getParentFile()!!.getAbsolutePath(), fileName)
        }else {
            toFile =  File(java.lang.String.format("%s%s%s", file.getParentFile()!!.getAbsolutePath(), File.separator, fileName)
            )
        }
        // A name another entry of the folder already has is left alone, since renameTo would
        // replace that entry; a change of letter case only is still made.
        if (toFile.exists() && !toFile.name.equals(file.name, true)) {
            return
        }
        file.renameTo(toFile)
        // The file index is told about the new path after the rename.
        updateFileIndex(toFile)
    }

    override fun createBackupNote(context: Context, memoTextData: MemoTextData) {
        // The file is named by the title exactly, with no extension, unlike createMemo, which adds
        // ".txt". createNewFile does nothing when the file exists, so the stream then writes into
        // that file.
        val fileDo = File(java.lang.String.format("%s%s%s", file.getAbsolutePath(), File.separator, memoTextData.title))
        fileDo.createNewFile()
        var fos: OutputStream? = null
        fos = context.getContentResolver().openOutputStream(Uri.fromFile(fileDo))
        val outWriter = OutputStreamWriter(fos)
        // The writer uses the platform default charset, and closing it also closes fos.
        outWriter.write(memoTextData.content)
        outWriter.close()
    }

    override fun readMemo(context: Context, pfFile: PFFile): String {
        // Reads the file passed in, found by its path, not the file this wrapper holds. use closes
        // the reader once the whole text has been read.
        val fl = File(pfFile.getFilePath(context))
        fl.bufferedReader().use { return it.readText()  }
    }

    @Throws(java.lang.Exception::class)
    fun convertStreamToString(`is`: InputStream?): String {
        // Each line, the last included, gets "\n" appended, so text without a final newline gains
        // one and "\r\n" endings become "\n". An empty stream gives "".
        val reader = BufferedReader(InputStreamReader(`is`))
        val sb = java.lang.StringBuilder()
        var line: String? = null
        while (reader.readLine().also { line = it } != null) {
            sb.append(line).append("\n")
        }
        reader.close()
        return sb.toString()
    }

    @Throws(java.lang.Exception::class)
    fun getStringFromFile(filePath: String?): String? {
        val fl = File(filePath)
        // A missing path throws FileNotFoundException before any reading starts.
        val fin = FileInputStream(fl)
        val ret = convertStreamToString(fin)
        fin.close()
        return ret
    }

    override fun findFile(fileName: String): PFFile? {
        try{
            // listFiles returns null when the entry is not a listable directory, and the method
            // then returns null. Names must match exactly, letter case included.
            for (mFile in file.listFiles() ?: return null) {
                if (mFile.name.equals(fileName)) {
                    return DevicePFFile(mFile);
                }
            }
        }catch (e: java.lang.IllegalStateException){
        }
        return null
    }

    override fun copyFileRecursive(context: Context, pfFile: PFFile): PFFile? {

        Log.d("cacaca","copyFileRecursive")
        // A folder is rebuilt by createFolder, which may add " (n)", and each child is then copied
        // into it by recursion. A plain file goes to copyFile.
        if (pfFile.isDirectory()) {
            val newFolder = createFolder(pfFile.getFileName()!!);
            for (childFile in pfFile.getChildFileList(context)) {
                newFolder.copyFileRecursive(context, childFile)
            }
            return newFolder
        }else {
            return copyFile(context, pfFile)
        }
    }

    override fun copyFile(context: Context, pfFile: PFFile): PFFile? {
        // createFile never reuses a taken name, so a copy never overwrites an existing file. The
        // returned file may carry a "(n)" suffix. A stream copy that fails deletes its partial
        // file and returns null.
        val newFile = createFile(pfFile.getFileName()!!)
        if (pfFile is DropboxPFFile){
            // The Dropbox download writes straight into the output stream of the new file, and use
            // closes that stream afterwards.
            val downloadedFile = pfFile.dxClient.files()
                .download(pfFile.metadata.pathLower)
            FileUtil(context).getOutputStream(newFile).use { downloadedFile.download(it) }
        }else if (pfFile is NSPFile) {
            // The backup flag stays set while the NS file is read and is cleared in the finally
            // block.
            BackupAllHelper.isBackupIng = true
            val nsFileHandle = pfFile.fileManager?.openFile(pfFile.nsFilePath, "r")
            // NSPFile picks the buffer size from the source's size.
            val bufferSize = NSPFile.getBufferSize(pfFile.getFileSize())
            val readBuffer = ByteArray(bufferSize)

            val fileOutput = FileUtil(context).getOutputStream(newFile)
            try {
                var ret: Int? = pfFile.fileManager?.readFile(nsFileHandle!!, readBuffer, bufferSize)
                // The loop stops when readFile returns -1. Any other count is written as that many
                // bytes from the start of the buffer.
                while (ret == null || ret != -1) {
                    fileOutput.write(readBuffer, 0, ret!!)
                    ret = pfFile.fileManager?.readFile(nsFileHandle!!, readBuffer, bufferSize)
                }
            } finally {
                // The finally block closes both ends even when a write throws.
                fileOutput.close()
                pfFile.fileManager?.closeFile(nsFileHandle!!)
                BackupAllHelper.isBackupIng = false
            }
        }else if (pfFile is NSPFile){
            copyFile(context, pfFile.getDeviceFile(context)!!)
        }else {
            // Any other source is copied in 1024-byte chunks. For example, 2500 bytes are read as
            // 1024, 1024 and 452, and the next read returns -1.
            var inputStream: InputStream? = null
            var outputStream: OutputStream? = null
            try {
                inputStream = FileUtil(context).getInputStream(pfFile)
                outputStream = FileUtil(context).getOutputStream(newFile)
                val b = ByteArray(1024)
                var len = inputStream.read(b)
                while (len != -1) {
                    outputStream!!.write(b, 0, len)
                    len = inputStream.read(b)
                }
            } catch (e: IOException) {
                e.printStackTrace()
                newFile.deleteFile()
                return null
            } finally {
                try {
                    inputStream?.close()
                    outputStream?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        return newFile
    }

    override fun createFile(fileName: String): PFFile {
        var fileName = fileName
        var suffix: String
        // Splits at the last dot. For "a.b.jpg" the suffix is ".jpg" and realName is "a.b"; with
        // no dot the suffix is empty.
        val parts1 = fileName.split(".")
        suffix = if (parts1.count() > 1){
            java.lang.String.format(".%s", parts1.last())
        }else{
            ""
        }
        // With no dot, substringBeforeLast returns the whole name, so "notes" keeps realName
        // "notes" and an empty suffix.
        val realName = java.lang.String.format("%s%s", fileName.substringBeforeLast("."), "")


        Log.d("cacaca","create device fileName:"+fileName)
        Log.d("cacaca","create device file:"+file)
        // Name already taken: try "name (n).ext" until a free one is found
        if(findFile(fileName) != null)
        {
            // For a taken "photo.jpg" the loop tries "photo (1).jpg", then "photo (2).jpg", and so
            // on, keeping the first name findFile does not see.
            var i = 1
            while (true)
            {
                fileName = java.lang.String.format("%s%s%s", realName, java.lang.String.format(" (%s)",i.toString()), suffix);
                i++;
                Log.d("cacaca","tmp name:"+fileName)
                if(findFile(fileName) == null)break;
            }
        }
        // When the wrapper holds a plain file, the new file goes beside it in the parent folder.
        // The name check above then finds nothing, because listFiles returns null for a file.
        if (file.isDirectory){
            val newFile = File(file.absolutePath+File.separator+fileName)
            newFile.createNewFile()
            PFFile.updateFileIndex(newFile)
            return DevicePFFile(newFile)
        }else {
            val newFile = File(file.getParentFile()!!.absolutePath+File.separator+fileName)
            newFile.createNewFile()
            PFFile.updateFileIndex(newFile)
            return DevicePFFile(newFile)
        }

    }

    override fun deleteFile(){
        // A directory is deleted with all its contents. deleteRecursively keeps going past entries
        // it cannot delete and returns false, a result this method does not use.
        file.deleteRecursively()
    }

    override fun createMemo(context: Context, memoTextData: MemoTextData):PFFile {
        // The name is title plus ".txt" in this folder, with no free-name search, so an existing
        // file of that name is written into.
        val fileDo = File(java.lang.String.format("%s%s%s.txt", file.getAbsolutePath(), File.separator, memoTextData.title))
        fileDo.createNewFile()
        var fos: OutputStream? = null
        fos = context.getContentResolver().openOutputStream(Uri.fromFile(fileDo))
        val outWriter = OutputStreamWriter(fos)
        outWriter.write(memoTextData.content)
        outWriter.close()
        return DevicePFFile(fileDo)
    }

    @Throws(IOException::class)
    fun createContact(context: Context,contactName: String,contactContent: String):PFFile {
        // The contact name is used as the file name as given, in this folder.
        val fileDo = File(java.lang.String.format("%s%s%s", file.getAbsolutePath(), File.separator, contactName))
        fileDo.createNewFile()
        var fos: OutputStream? = null
        fos = context.getContentResolver().openOutputStream(Uri.fromFile(fileDo))
        val outWriter = OutputStreamWriter(fos)
        outWriter.write(contactContent)
        outWriter.close()
        return DevicePFFile(fileDo)
    }

    override fun createImage(context: Context,uri: Uri, fileName: String): PFFile? {

        val documentFile = DocumentFile.fromSingleUri(CustomizeApplication.getAppContext(),uri)
        // The copy takes its name from the DocumentPFFile, and a taken name gets a " (n)" suffix
        // through createFile.
        return copyFile(context,
            DocumentPFFile(documentFile!!)
        );

    }

    override fun createFolder(folderName: String): PFFile {
        var folderName = folderName
        if (findFile(folderName) != null)
        {
            var i = 1
            while (true)
            {
                // Unlike createFile, the suffix goes after the whole name, so a taken "Photos"
                // becomes "Photos (1)", then "Photos (2)". mkdirs also creates any missing parent
                // folders.
                val tmpFolderName = java.lang.String.format("%s%s", folderName, java.lang.String.format(" (%s)", i))
                Log.d("cacaca", "tmpFolderName:" + tmpFolderName)
                i++
                if (findFile(tmpFolderName) == null)
                {
                    folderName = tmpFolderName
                    break
                }
            }
        }
        val folder =  File(java.lang.String.format("%s%s%s", file.getAbsolutePath(), File.separator,folderName));
        folder.mkdirs()
        return DevicePFFile(folder)
    }

    override fun getChildFileListAsync(){

    }

    override fun refreshChildList(context: Context){
        // Clearing the cache first makes getChildFileList read the disk again and store a fresh
        // list.
        currentChildList = null
        getChildFileList(context)
    }

    override fun getChildFileList(context: Context): ArrayList<PFFile> {

        var childList = currentChildList;

        // This check runs before the cache is used, so a folder that can no longer be listed
        // returns a new empty list even if a list is cached.
        if (file.listFiles() == null){
            return arrayListOf()
        }

        if (childList == null) {
            var children: MutableList<PFFile> = mutableListOf()
            // Folders come first, because false sorts before true for isFile, and then entries
            // follow by name. String comparison makes the name order case sensitive, so "Z" comes
            // before "a".
            for (mFile in file.listFiles()!!.sortedWith(compareBy<File>({ it.isFile }, { it.name })).toList().filter({!it.isHidden && (PrefHelper(context).isShowLockFile() || !it.name.endsWith(".lock"))})) {
                children.add(DevicePFFile(mFile))
            }
            childList = children;
            this.currentChildList = childList
        }
        if (childList == null) {
            return arrayListOf()
        }
        // mutableListOf gives an ArrayList on the JVM, so the cast holds for lists built here and
        // in sortChildFileList.
        return childList as ArrayList<PFFile>
    }

    override fun sortChildFileList(context: Context,sort: FileExploreSortData): List<PFFile> {

        var children: MutableList<PFFile> = mutableListOf()
        // An unlistable directory yields an empty list and leaves the cache untouched, as in
        // getChildFileList.
        if (file.listFiles() == null){
            return arrayListOf()
        }
        // A sortMode other than these four leaves children empty, and that empty list is cached.
        when (sort.sortMode){
            "name" -> {
                if (sort.isNameAsc){
                    for (mFile in file.listFiles()!!.sortedWith(compareBy<File>({ it.isFile }, { it.name })).toList().filter({!it.isHidden&& (PrefHelper(context).isShowLockFile() || !it.name.endsWith(".lock"))})) {
                            children.add(DevicePFFile(mFile!!))

                    }
                }else{
                    // The whole sorted list is reversed, so files come before folders and names
                    // run from Z to A.
                    for (mFile in file.listFiles()!!.sortedWith(compareBy<File>({ it.isFile }, { it.name })).toList().filter({!it.isHidden&& (PrefHelper(context).isShowLockFile() || !it.name.endsWith(".lock"))}).reversed()) {
                        children.add(DevicePFFile(mFile!!))
                    }
                }
            }
            "modify" -> {
                if (sort.isModifyAsc){
                    // The modify, size and type orders do not group folders first. sortedBy is
                    // stable, so entries with equal keys keep their listing order.
                    for (mFile in file.listFiles()!!.sortedBy { it.lastModified() }.toList().filter({!it.isHidden&& (PrefHelper(context).isShowLockFile() || !it.name.endsWith(".lock"))})) {
                        children.add(DevicePFFile(mFile!!))
                    }
                }else{
                    for (mFile in file.listFiles()!!.sortedByDescending { it.lastModified() }.toList().filter({!it.isHidden&& (PrefHelper(context).isShowLockFile() || !it.name.endsWith(".lock"))})){
                        children.add(DevicePFFile(mFile!!))
                    }
                }
            }
            "size" -> {
                if (sort.isSizeAsc){
                    for (mFile in file.listFiles()!!.sortedBy { it.length() }.toList().filter({!it.isHidden&& (PrefHelper(context).isShowLockFile() || !it.name.endsWith(".lock"))})) {
                        children.add(DevicePFFile(mFile!!))
                    }
                }else{
                    for (mFile in file.listFiles()!!.sortedByDescending { it.length() }.toList().filter({!it.isHidden&& (PrefHelper(context).isShowLockFile() || !it.name.endsWith(".lock"))})){
                        children.add(DevicePFFile(mFile!!))
                    }
                }
            }
            "type" -> {
                if (sort.isTypeAsc){
                    // Folders and files without a dot have an empty extension, so ascending order
                    // puts them first.
                    for (mFile in file.listFiles()!!.sortedBy { it.extension }.toList().filter({!it.isHidden&& (PrefHelper(context).isShowLockFile() || !it.name.endsWith(".lock"))})) {
                        children.add(DevicePFFile(mFile!!))
                    }
                }else{
                    for (mFile in file.listFiles()!!.sortedByDescending { it.extension }.toList().filter({!it.isHidden&& (PrefHelper(context).isShowLockFile() || !it.name.endsWith(".lock"))})){
                        children.add(DevicePFFile(mFile!!))
                    }
                }
            }
        }

        // Replacing the cache makes later getChildFileList calls return this order until
        // refreshChildList runs.
        currentChildList = children;
        return children
    }

    override fun getType(): String {

        // The check ignores case, so "A.JPG" is also an "IMAGE". Other files give their MIME type,
        // such as "video/mp4", or "OTHER" when no type is known.
        if (file.name.endsWith(".jpg",true)
            || file.name.endsWith(".png",true)){
            return "IMAGE"
        }else {
            val mimeType = getMimeType(file.absolutePath)
            if (mimeType != null) {
                return mimeType
            }
            return "OTHER"
        }
    }

    override fun getParentFile(): PFFile {
        // The root has no parent, so the non-null assertion throws there.
        return DevicePFFile(file.parentFile!!)
    }

    override fun getUri(): Uri {
        return Uri.fromFile(file)
    }

    override fun isDirectory(): Boolean {
        return file.isDirectory
    }

    override fun getFileName(): String {
        return file.name
    }

    override fun getLastModify(): Long {
        return file.lastModified()
    }

    fun getMimeType(path: String): String? {
        var type: String? = null
        // The extension is the text after the last dot, made lower case. For example, "report.PDF"
        // gives "pdf", which MimeTypeMap maps to "application/pdf". An unknown extension gives
        // null.
        val extension = File(path).extension.toLowerCase()
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        }
        return type
    }

    fun getFileFromUri():File{
        return file
    }
}
