/*
 * Backs up document files listed in the device's MediaStore into a target folder, and restores
 * selected documents into a local Restored/Document folder. The constructor runs the MediaStore
 * query into a cursor, which startBackup reads through and then closes. Both flows report progress
 * with LoadingData objects, sent to the progress callback and posted to the loading view model.
 * stop or setCancel sets a flag that both loops check before each file. A backup finishes when
 * addCount brings the position up to the total, which calls onBackupFinished.
 */
package com.ixratra.photofast.document

import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.provider.MediaStore
import androidx.loader.content.CursorLoader
import com.ixratra.photofast.R
import com.ixratra.photofast.base.BaseActivity
import com.ixratra.photofast.base.BaseFileActivity
import com.ixratra.photofast.data.InternalImageData
import com.ixratra.photofast.data.LoadingData
import com.ixratra.photofast.data.MediaData
import com.ixratra.photofast.data.ViewModel.LoadingViewModel
import com.ixratra.photofast.file.DevicePFFile
import com.ixratra.photofast.file.FileType
import com.ixratra.photofast.file.PFFile
import com.ixratra.photofast.utility.OrientationUtils
import com.ixratra.photofast.utility.PrefHelper
import com.ixratra.photofast.utility.Utility
import java.io.File
import java.io.FileNotFoundException

class BackupDocument(val context: Context) {
    /**
     * Filled once in init and closed by startBackup; null when the query gives no cursor.
     */
    var cursor: Cursor?
    val externalDocumentPath: String = BaseFileActivity.getExternalFolder(context).absolutePath + "/PhotoFast ONE/Restored/Document"
    var onBackupFinished: (() -> Unit)? = null
    private var onProgressUpdate: ((LoadingData) -> Unit)? = null
    /**
     * Reset at the start of each backup, and checked before every file in both backup and restore.
     */
    private var isCancel = false // 默认未取消
    var loadingDataViewModel : LoadingViewModel? = null
    /**
     * Set through setLoadingViewModel; every progress and cancel state is posted to its
     * loadingData.
     */
    private var loadingViewModel : LoadingViewModel? = null
    val prefHelper = PrefHelper(context)
    init {
        val projection = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns.DATE_TAKEN,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.TITLE
        )
        val uri = MediaStore.Files.getContentUri("external")
        // loadInBackground runs the query right away on the constructing thread, with rows sorted
        // newest-added first.
        cursor = CursorLoader(context, uri, projection, "", null, MediaStore.Files.FileColumns.DATE_ADDED + " DESC").loadInBackground()
    }

    fun setLoadingViewModel(loadingViewModel: LoadingViewModel) {
        this.loadingViewModel = loadingViewModel
    }

    fun startBackup(rootFile: PFFile) {
        isCancel = false
        val loadingData = LoadingData()
        // With no rows, the result is marked both finished and cancelled, and the finish callback
        // still fires.
        if(cursor == null ||cursor!!.count == 0) {
            loadingData.isFinished = true
            loadingData.isCancel = true
            cursor?.close()
            onBackupFinished?.invoke()
            loadingViewModel?.loadingData?.postValue(loadingData)
        }else{
            var internalImageDataList = mutableListOf<InternalImageData>()
            rootFile.getChildFileList(context)
            while (cursor!!.moveToNext()){
                val mediaData = MediaData(cursor!!)
                // Keeps only files whose path starts with the external folder path, compared
                // ignoring case.
                if(mediaData.deviceFile.getFilePath(context)?.startsWith(BaseFileActivity.getExternalFolder(context).absolutePath,true)!!){
                    val internalImageData = InternalImageData()
                    internalImageData.file = mediaData.deviceFile
                    internalImageData.takenDate = mediaData.takenDate
                    if(FileType.isDocument(internalImageData.file?.fileName.toString())){
                        internalImageDataList.add(internalImageData)
                    }
                }
            }
            cursor!!.close()
            loadingData.totalCount = internalImageDataList.size
            // An empty document list is reported as cancelled and finished, and then the method
            // returns.
            if(internalImageDataList.size == 0){
                cancelView()
                onBackupFinished?.invoke()
            }
            val total = internalImageDataList.size
            if (total <= 0) return // 列表为空，直接返回

            // Free space is checked before every file, so a full target stops the backup partway,
            // and files already copied stay on the target.
            for (i in 0 until total) {
                // 检查手机空间
                if(BaseActivity.isOtgAttached()){
                    if(BaseFileActivity.isOTGSpaceFull(context)) {
                        Utility(context).showConfirmAlert(context.getString(R.string.st_task_exceed_free_memory))
                        cancelView()
                        onBackupFinished?.invoke()
                        break
                    }
                }
                if(context is BaseActivity){
                    if(BaseFileActivity.isNSFileSpaceFull(context)) {
                        // A full NS space stops the backup only while an AoA device is attached.
                        if (context.isAoAAttached()) {
                            Utility(context).showConfirmAlert(context.getString(R.string.st_task_exceed_free_memory))
                            cancelView()
                            onBackupFinished?.invoke()
                            break
                        }
                    }
                }
                if(isCancel){
                    cancelView()
                    break
                }

                val element = internalImageDataList[i]
                // Files with illegal name characters, and sources that can no longer be read, are
                // skipped but still counted, so the progress count can reach the total and report
                // finished, and the copy already on the target is kept.
                if (!(Utility.isIllegalFileNameChar(element.file!!.fileName.toString())) && element.file!!.file.canRead()) {
                    // A same-named file on the target is deleted first, so the new copy replaces
                    // it.
                    var existFile = rootFile.findFile(element.file?.fileName.toString())//判断文件是否存在
                    if (existFile != null) {
                        existFile.deleteFile()
                    }
                    // A copy that fails to find its file is ignored and still counted as done.
                    try {
                        rootFile.copyFile(context, element.file!!)
                    }catch (e: FileNotFoundException){

                    }
                    addCount(loadingData)
                }else{
                    addCount(loadingData)
                }
            }
        }
    }

    /**
     * Locks the screen to landscape for the whole restore and unlocks it at the end or through
     * cancelView. The context must be an Activity.
     */
    fun startRestore(selectFile: List<PFFile>) {
        OrientationUtils.lockOrientationLandscape(context as Activity)
        val loadingData = LoadingData()
        val allSelectFile = mutableListOf<PFFile>()
        val file = File(externalDocumentPath)
        val saveTo = DevicePFFile(file)
        file.mkdirs()

        for (i in selectFile) {
            if(isCancel) {
                cancelView()
                return
            }
            addSelectedFile(i,allSelectFile)
        }

        // The total is sent before any copy, so the progress view knows its range from the start.
        loadingData.totalCount = allSelectFile.size
        onProgressUpdate?.invoke(loadingData)
        loadingViewModel?.loadingData?.postValue(loadingData)
        for (i in allSelectFile) {
            if(isCancel) {
                cancelView()
                return
            }
            saveTo.copyFile(context,i)
            // Restore only advances currentPosition; it never sets isFinished or calls
            // onBackupFinished.
            loadingData.currentPosition++
            loadingViewModel?.loadingData?.postValue(loadingData)
        }
        OrientationUtils.unlockOrientation(context as Activity)

    }

    /**
     * Flattens the selection into document files. A directory that has a child named "Document" is
     * searched only through that child; any other directory is searched through all of its
     * children. Files that are not documents are dropped.
     */
    private fun addSelectedFile(selected: PFFile, allSelectFile:  MutableList<PFFile>){
        if(selected.isDirectory) {
            val doc = selected.findFile("Document")
            if(doc != null){
                for (i in doc.getChildFileList(context)) {
                    addSelectedFile(i, allSelectFile)
                }
            }else {
                for (i in selected.getChildFileList(context)) {
                    addSelectedFile(i, allSelectFile)
                }
            }
        }else if(FileType.isDocument(selected.fileName.toString())){
            allSelectFile.add(selected)
        }
    }

    // 取消时的 UI 更新
    private fun cancelView() {
        // The cast requires the context to be an Activity, even when a backup is cancelled.
        OrientationUtils.unlockOrientation(context as Activity)
        // A fresh LoadingData is used, so the cancel state carries no progress counts.
        val loadingData = LoadingData()
        loadingData.isCancel = true
        onProgressUpdate?.invoke(loadingData)
        loadingViewModel?.loadingData?.postValue(loadingData)
    }

    // 进度更新
    private fun addCount(loadingData: LoadingData) {
        // Called once per file, whether it was copied or skipped, so the count can reach the
        // total.
        loadingData.currentPosition++

        loadingData.isFinished = (loadingData.currentPosition == loadingData.totalCount)
        onProgressUpdate?.invoke(loadingData)
        loadingViewModel?.loadingData?.postValue(loadingData)
        if(loadingData.isFinished) onBackupFinished?.invoke()
    }

    fun stop() {
        // Only sets the flag; a running loop stops before its next file, not during a copy.
        isCancel = true
    }
    fun setOnBackupFinish(callback: () -> Unit) {
        onBackupFinished = callback
    }
    fun setOnProgressUpdate(callback: (LoadingData) -> Unit) {
        onProgressUpdate = callback
    }
    fun setCancel(isCancel: Boolean) {
        this.isCancel = isCancel
    }
}
