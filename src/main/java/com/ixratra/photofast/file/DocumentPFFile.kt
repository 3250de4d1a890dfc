/*
 * Wraps a Storage Access Framework DocumentFile as a PFFile so that folders reached through a
 * document tree can be listed, sorted, copied into and given memos. Listing goes through
 * getChildList, which reads the provider's child cursor once and fills each child's cached name,
 * size, MIME type and modify time, so the getters read those fields instead of asking the provider
 * for each file. getChildFileList and sortChildFileList both store their result in
 * currentChildList, and refreshChildList clears it so the next listing queries again. Copies
 * create the target entry with createFile or createFolder on this folder and then stream bytes
 * into it; copyFileRecursive repeats this down a source tree.
 */
package com.ixratra.photofast.file

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.util.Log

import androidx.documentfile.provider.DocumentFile

import com.ixratra.photofast.base.ArchLifecycleApp
import com.ixratra.photofast.data.FileExploreSortData
import com.ixratra.photofast.data.MemoTextData
import com.ixratra.photofast.file.NSFileSystem.CustomizeApplication
import com.ixratra.photofast.utility.FileUtil
import com.ixratra.photofast.utility.OTGUtility
import com.ixratra.photofast.utility.PrefHelper

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.util.Locale

/**
 * Only the file property takes part in the generated equals, hashCode and copy, so two wrappers of
 * the same DocumentFile compare equal whatever their cached fields hold.
 */
data class DocumentPFFile(val file:DocumentFile):PFFile() {
    /**
     * The cached fields are filled only by getChildList; an empty string or 0 means nothing is
     * cached, and the getters then query file directly.
     */
    private var cachedFileName = ""
    private var cachedFileSize = 0L
    private var fileType = ""
    private var cachedLastModify = 0L
    override fun getChildFileListAsync() {
    }

    /**
     * A directory source is recreated here as a folder and each of its children is copied into
     * that new folder, depth first; a file source goes to copyFile.
     */
    override fun copyFileRecursive(context: Context, pfFile: PFFile): PFFile? {
        return if (pfFile.isDirectory){
            val newFile = this.createFolder(pfFile.fileName!!)
            // If the folder comes back with the source's own URI, null is returned, so the loop
            // never copies a folder into itself.
            if (newFile.uri==pfFile.uri){
                return null
            }
            // Child copies that fail return null and are ignored, so the folder is still returned
            // after a partial copy.
            for (sourceFile:PFFile in pfFile.getChildFileList(context)){
                newFile?.copyFileRecursive(context,sourceFile)
            }

            return newFile
        }else{
            copyFile(context,pfFile)
        }
    }

    override fun canReadAndWrite(): Boolean {
        return file.canWrite() && file.canRead()
    }

    /**
     * Directories return the path resolved from the tree URI, and files get File.separator and
     * their name added to it.
     */
    override fun getFilePath(context: Context): String {
        return if (file.isDirectory){
            String.format(
                "%s",
                FileUtil(context).getFullPathFromTreeUri(file.uri)
            )
        }else{
            String.format(
                "%s%s%s",
                FileUtil(context).getFullPathFromTreeUri(file.uri),
                File.separator,
                file.name
            )
        }

    }

    /**
     * Errors from the provider that surface as NullPointerException are swallowed. The URI
     * returned by renameDocument is not kept, so file still refers to the URI it held before.
     */
    override fun rename(fileName: String) {
        try {
            DocumentsContract.renameDocument(
                CustomizeApplication.getAppContext().contentResolver,
                file.uri,
                fileName
            )
        }catch (e:NullPointerException){}
    }

    override fun createBackupNote(context: Context, memoTextData: MemoTextData) {
        // Creates a text document named after the memo title in this folder and writes the memo
        // content with the platform default charset. If no URI is obtained, nothing is written.
        val createUri = DocumentsContract.createDocument(
            CustomizeApplication.getAppContext().contentResolver,
            file.uri,
            "text/*",
            String.format(
                "%s",
                memoTextData.title
            )
        )

            val newFile = DocumentFile.fromSingleUri(context, createUri!!)
            if (newFile?.uri != null) {
                val outputStream = context.contentResolver.openOutputStream(
                    newFile.uri
                )
                val outputStreamWriter = OutputStreamWriter(outputStream)
                outputStreamWriter.write(memoTextData.content)
                outputStreamWriter.close()
        }
    }

    /**
     * Scans a fresh provider listing, not currentChildList. With duplicate names the last match
     * wins, and null means no child has that name.
     */
    override fun findFile(fileName: String): DocumentPFFile? {
        var result:DocumentPFFile? = null
        for (file:DocumentPFFile in getChildList(CustomizeApplication.getAppContext())){
            if (file.fileName==fileName){
                result = file
            }
        }
        return result
    }

    override fun copyFile(context: Context, pfFile: PFFile): PFFile? {
        Log.d("cacaca","copy file")
        // Sources that cannot be read are not copied, and null is returned. Only read access is
        // needed, so a read-only source is copied.
        val canRead = when (pfFile) {
            is DocumentPFFile -> pfFile.file.canRead()
            is DevicePFFile -> pfFile.file.canRead()
            else -> pfFile.canReadAndWrite()
        }
        if (!canRead){
            return null
        }
        // The target is created in this folder under the source's display name, so any rename done
        // by createFile decides the final name.
        val newFile = this.createFile(pfFile.fileName!!)
        if (pfFile is DropboxPFFile){
            // Dropbox sources are streamed by the Dropbox client straight into the new document's
            // output stream instead of through the byte loop below.
            pfFile.dxClient.files().download(pfFile.metadata.pathLower).download(FileUtil(context).getOutputStream(newFile))
        }else{
            var inputStream: InputStream? = null
            var outputStream: OutputStream? = null
            try {
                inputStream = FileUtil(context).getInputStream(pfFile)
                outputStream = FileUtil(context).getOutputStream(newFile)
                // Copies in 1 KB chunks until read returns -1. A null stream counts as end of
                // data, so the target is left empty.
                var read = ByteArray(1024)
                var count = inputStream?.read(read) ?: -1
                while (count != -1) {
                    outputStream?.write(read, 0, count)
                    count = inputStream?.read(read) ?: -1
                }
            }catch (e:IOException){
                // A read or write error means the copy is incomplete, so null is returned.
                e.printStackTrace()
                return null
            }finally {
                try {
                    // Each stream is closed even after a failed copy; an error while closing is
                    // only logged.
                    inputStream?.close()
                    outputStream?.close()
                }catch (e:IOException){
                    e.printStackTrace()
                }
            }
        }
        return newFile
    }

    override fun createFile(fileName: String): PFFile {
        Log.d("cacaca","createFile")
        // A provider that finds the name taken may return an entry such as "photo.jpg (1)". The
        // code then creates "photo(1).jpg" instead and deletes the first entry.
        return try {
            val uri = DocumentsContract.createDocument(
                CustomizeApplication.getAppContext().contentResolver,
                this.file.uri,
                "*/*",
                fileName
            )
            val createFile =
                DocumentFile.fromSingleUri(CustomizeApplication.getAppContext(), uri!!)!!
            //重命名.. 為 (1).
            val fileType = createFile.name!!.split(".").let { if (it.size > 1) String.format(".%s", it[(it.size-1)]) else "" }
            // The base name before the last dot is "a.b" for "a.b.jpg", and "" when the name has
            // no dot.
            val fileFirstName = createFile.name!!.substringBeforeLast('.', "")

            // A space inside the extension marks a provider suffix. ".jpg (1)" splits into
            // [".jpg", "(1)"], while ".jpg" gives a single part and the first document is kept.
            val result = fileType?.split(" ")
            if (result?.size!!>1){
                val temp = result[1]
                val docUri = DocumentsContract.createDocument(
                    CustomizeApplication.getAppContext().contentResolver,
                    this.file.uri,
                    "*/*",
                    String.format("%s%s%s",fileFirstName,temp,result[0])
                )
                createFile.delete()
                return DocumentPFFile(DocumentFile.fromSingleUri(CustomizeApplication.getAppContext(),docUri!!)!!)
            }else{
                return DocumentPFFile(DocumentFile.fromSingleUri(CustomizeApplication.getAppContext(),uri)!!)
            }
        }catch (e:KotlinNullPointerException){
            // When a URI or DocumentFile comes back null, a wrapper of a File built from the
            // DIRECTORY_PICTURES constant is returned instead of a null.
            return DocumentPFFile(DocumentFile.fromFile(File(Environment.DIRECTORY_PICTURES)))
        }catch (e:IllegalStateException){
            return DocumentPFFile(DocumentFile.fromFile(File(Environment.DIRECTORY_PICTURES)))
        }
    }

    override fun deleteFile() {
        file.delete()
    }

    /**
     * The memo is created as a text document from its title, filled with its content, and then
     * renamed to its current name plus ".txt".
     */
    override fun createMemo(context: Context, memoTextData: MemoTextData):PFFile {
        val createUri = DocumentsContract.createDocument(
            CustomizeApplication.getAppContext().contentResolver,
            this.file.uri,
            "text/*",
            String.format("%s", memoTextData.title)
        )
        val createFile = DocumentFile.fromSingleUri(CustomizeApplication.getAppContext(), createUri!!)
        val outputStream =
            context.contentResolver.openOutputStream(createFile?.uri!!)
        val outputStreamWriter = OutputStreamWriter(outputStream)
        outputStreamWriter.write(memoTextData.content)
        outputStreamWriter.close()

        // The rename may give the memo a new URI (document IDs that are paths), so the wrapper
        // returned is built from the renamed URI when there is one.
        var renamedFile = createFile
        try{
            DocumentsContract.renameDocument(CustomizeApplication.getAppContext().contentResolver,createFile?.uri,String.format("%s.txt",createFile?.name))?.let {
                renamedFile = DocumentFile.fromSingleUri(CustomizeApplication.getAppContext(), it)
            }
        }catch (e:NullPointerException){}

        return DocumentPFFile(renamedFile!!)
    }

    override fun readMemo(context: Context,pfFile: PFFile): String {
        var inputStream: InputStream? = null
        try {
            inputStream = context.contentResolver.openInputStream(pfFile.uri!!)
        }catch (e:FileNotFoundException){
            e.printStackTrace()
        }
        val byteArrayOutputStream = ByteArrayOutputStream()
            try {
                // The memo is read one byte at a time and decoded with the platform default
                // charset. A memo that cannot be opened reads as empty.
                var read = inputStream?.read() ?: -1
                while(read!=-1){
                    byteArrayOutputStream.write(read)
                    read = inputStream?.read() ?: -1
                }
                inputStream?.close()
            }catch (e:IOException){
                e.printStackTrace()
            }

        return byteArrayOutputStream.toString()
    }

    override fun createImage(
        context: Context,
        imageUri: Uri,
        fileName: String
    ): PFFile? {
        // The source image is wrapped as a single document and copied into this folder under its
        // own display name.
        val photoFile = DocumentFile.fromSingleUri(CustomizeApplication.getAppContext(), imageUri)!!
        return copyFile(context,DocumentPFFile(photoFile))
    }

    override fun createFolder(folderName: String):DocumentPFFile {
        Log.d("createFolder","folderName:$folderName")
        // For the fixed names Backup, Calendar, Contact and Photo, an existing child folder with
        // that name is reused instead of creating a second one.
        if (folderName=="Backup"||
            folderName=="Calendar"||
            folderName=="Contact"||
            folderName=="Photo"){
            findFile(folderName)?.let {
                return it
            }
        }
        try {


            val uri = DocumentsContract.createDocument(
                CustomizeApplication.getAppContext().contentResolver,
                this.file.uri,
                DocumentsContract.Document.MIME_TYPE_DIR,
                folderName
            )
            var newFile:DocumentFile? = DocumentFile.fromSingleUri(CustomizeApplication.getAppContext(), uri!!)
            if (folderName!="Backup"&&
                folderName!="Calendar"&&
                folderName!="Contact"&&
                folderName!="Photo")
            {
                // For any other name, while no DocumentFile is obtained, creation is retried with
                // a numbered suffix, for example "Trip (1)" and then "Trip (2)".
                var i = 1
                while (newFile==null||i>100){
                    val ss = String.format(" (%s)",i.toString())

                    val tempUri = DocumentsContract.createDocument(
                        CustomizeApplication.getAppContext().contentResolver,
                        this.file.uri,
                        DocumentsContract.Document.MIME_TYPE_DIR,
                        String.format("%s%s",folderName,ss)
                    )
                    newFile = DocumentFile.fromSingleUri(CustomizeApplication.getAppContext(), tempUri!!)
                    i++
                }
            }
            if (newFile != null) {
                return DocumentPFFile(newFile)
            }
        }catch (e:IllegalStateException){
        }
        // When the provider throws IllegalStateException or yields no folder, this folder itself
        // is returned, which is the case copyFileRecursive checks for.
        return DocumentPFFile(this.file)
    }

    override fun refreshChildList(context: Context) {
        // Clearing the cache forces getChildFileList to query the provider again and apply the
        // current filter and preferences.
        this.currentChildList = null
        getChildFileList(context)
    }

    override fun getChildFileList(context: Context): ArrayList<PFFile> {
        if (currentChildList == null){
            // Folders come before files (false sorts before true for !isDirectory), and within
            // each group names sort case-insensitively in the default locale.
            currentChildList =
                getChildList(context).sortedWith(
                    compareBy({ !it.isDirectory }, { it.fileName?.lowercase(Locale.getDefault()) })).filter {
                    // A showOnlyFileType value keeps every folder and only the files of that kind,
                    // hiding dot-files. An unknown value keeps everything, dot-files included.
                    if (showOnlyFileType.isNotEmpty()){
                        it.isDirectory || when(showOnlyFileType){
                            "typePhoto"-> {( FileType.isVideo(it.fileName.toString()) || FileType.isPhoto(it.fileName.toString())) && !it.fileName!!.startsWith(".")}
                            "typeContact"->{!it.fileName!!.startsWith(".") && it.fileName!!.endsWith(".vcf",true)}
                            "typeCalendar"->{!it.fileName!!.startsWith(".") && it.fileName!!.endsWith(".ics",true)}
                            "typeAudio"->{ !it.fileName!!.startsWith(".") && FileType.isAudio(it.fileName.toString()) }
                            "typeDocument"->{ !it.fileName!!.startsWith(".") && FileType.isDocument(it.fileName.toString()) }
                            else->{true}
                        }
                    }else{
                        // With no type filter, dot-files are always hidden, and ".lock" files are
                        // hidden unless the preference allows them.
                        if (!PrefHelper(context).isShowLockFile()){
                            !it.fileName!!.startsWith(".") && !it.fileName!!.endsWith(".lock")
                        }else{
                            !it.fileName!!.startsWith(".")
                        }
                    }
                }
        }
        return if (currentChildList==null){ arrayListOf() }else{ currentChildList as ArrayList<PFFile>}
    }

    private fun getChildList(context: Context): ArrayList<DocumentPFFile> {
        val childList = ArrayList<DocumentPFFile>()
        // The children are listed with a single cursor over the tree's child-documents URI for
        // this folder's document ID.
        val childUri = DocumentsContract.buildChildDocumentsUriUsingTree(
            file.uri,
            DocumentsContract.getDocumentId(file.uri)
        )
        val query = context.contentResolver.query(childUri, null, null, null, null,null)
        query?.use {
            while (it.moveToNext()){
                val fileName: String = it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                val fileSize = it.getLong(it.getColumnIndex(OpenableColumns.SIZE))
                val mimeType: String = it.getString(it.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE))
                val modify = it.getLong(it.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED))

                val columnIndex = it.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
                // A row without a document ID gets "Unknown", so it still produces a child URI
                // instead of failing.
                val documentId: String = if (!it.isNull(columnIndex)) {
                   it.getString(
                        columnIndex
                    )
                } else{
                    "Unknown"
                }

                // The root URI comes from rootDocFile when rootUri is null and from rootSDCardFile
                // otherwise.
                val sdCardPath = if (rootUri==null){
                    OTGUtility(context).rootDocFile.uri.toString()
                }else{
                    OTGUtility(context).rootSDCardFile.uri.toString()
                }

                // The child URI is built as the root URI string plus the part of the document ID
                // after the first ':' (all of an ID without one), encoded as a URI path segment.
                // For example, "primary:DCIM/a#1.jpg" becomes root + "DCIM%2Fa%231.jpg".
                val docUri = DocumentFile.fromSingleUri(
                    context,Uri.parse(sdCardPath+ Uri.encode(documentId.substringAfter(":"))))!!

                val dpf = DocumentPFFile(docUri)
                // These values are taken from the same cursor row, so later calls to fileName,
                // fileSize, isDirectory and lastModify need no further provider query.
                dpf.cachedFileName =fileName
                dpf.cachedFileSize = fileSize
                dpf.fileType = mimeType
                dpf.cachedLastModify = modify

                childList.add(dpf)
            }
            // Returning inside use still closes the cursor. A null cursor gives the empty list
            // below.
            return childList
        }

        return childList
    }

    /**
     * Always re-queries the provider, sorts by the chosen mode and stores the result as
     * currentChildList, so a later getChildFileList returns this order until refreshChildList.
     */
    override fun sortChildFileList(context: Context, sort: FileExploreSortData):List<PFFile> {
        var result: List<DocumentPFFile> = getChildList(context)
        result = when (sort.sortMode){
            "modify"->{
                if (sort.isModifyAsc){
                    result.sortedBy { t -> t.lastModify }
                }else{
                    result.sortedByDescending { t -> t.lastModify }
                }
            }
            "name"->{
                 if (sort.isNameAsc){
                     result.sortedWith(
                         compareBy({ !it.isDirectory }, { it.fileName?.lowercase(Locale.getDefault()) }))
                }else{
                    // Descending name order sorts files before folders by name and then reverses
                    // the list. The result has folders first, each group from Z to A.
                    result.sortedWith(
                        compareBy({ it.isDirectory }, { it.fileName?.lowercase(Locale.getDefault()) })).reversed()
                }
            }
            "size"->{
                if (sort.isSizeAsc){
                    result.sortedBy { t -> t.fileSize }
                }else{
                    result.sortedByDescending { t -> t.fileSize }
                }
            }
            "type"->{
                if (sort.isTypeAsc){
                    result.sortedBy { t -> t.type }
                }else{
                    result.sortedByDescending { t -> t.type }
                }
            }
            else->{
                // An unknown sort mode gives an empty list.
                listOf<DocumentPFFile>()
            }
        }

        // Dot-files are always dropped here, even when showOnlyFileType is set, and ".lock" files
        // are kept only when the preference allows them.
        result = result.filter {
                !it.fileName!!.startsWith(".") &&
                        (PrefHelper(context).isShowLockFile() || !(it.fileName!!.endsWith(".lock"))) }

        this.currentChildList = result
        return currentChildList as List<DocumentPFFile>
    }

    override fun isDirectory(): Boolean {
            // Children from getChildList answer from their cached MIME type; other wrappers ask
            // the DocumentFile.
            return if (fileType.isNotBlank()){
                (fileType == DocumentsContract.Document.MIME_TYPE_DIR)
            }else{
                file.isDirectory
            }
        }

    override fun getFileName(): String? {
            return if (cachedFileName.isBlank()){
                file.name
            }else{
                cachedFileName
            }
        }

    /**
     * Folders report 0. A cached size of 0 cannot be told apart from "not cached", so empty files
     * fall back to file.length(), which also gives 0.
     */
    override fun getFileSize(): Long {
            if (isDirectory){
                return 0
            }else{
                return if (cachedFileSize==0L){
                    file.length()
                }else{
                    cachedFileSize
                }
            }
        }

    override fun getType(): String? {
            // A ".jpg" or ".png" name counts as IMAGE whatever its MIME type. Otherwise the MIME
            // type is read from file, not from the cached fileType: a missing type gives OTHER,
            // image types give IMAGE, and any other type is returned as it is.
            if (fileName!=null&&(fileName!!.endsWith(".jpg",true)||fileName!!.endsWith(".png",true))) {
                return "IMAGE"
            }
            else if (file.type==null||file.type=="") {
                return  "OTHER"
            }else if (file.type!!.startsWith("image/")){
                return  "IMAGE"
            }else{
                return  file.type
            }
        }

    override fun getLastModify(): Long {
            return if (cachedLastModify==0L){
                file.lastModified()
            }else{
                cachedLastModify
            }
        }

    override fun getParentFile(): PFFile {
            val path =  file.uri.toString()
            // The parent is found by cutting the URI string at the last encoded '/', so
            // ".../document/primary%3ADCIM%2FCamera" becomes ".../document/primary%3ADCIM".
            val index = path.lastIndexOf("%2F")

            return if (index!=-1){
                val newPath = path.substring(0, index)
                DocumentPFFile(DocumentFile.fromSingleUri(ArchLifecycleApp.sContext!!,
                    Uri.parse(newPath))!!)
            }else{
                // A URI without an encoded '/' is treated as top level, and its parent is the root
                // document file from OTGUtility.
                DocumentPFFile(OTGUtility(ArchLifecycleApp.sContext!!).rootDocFile)
            }

        }

    override fun getUri(): Uri {
            return file.uri
        }
}
