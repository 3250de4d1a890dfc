/*
 * Finds audio through a MediaStore query run when the object is built, then either backs up those
 * under the external folder into a given PFFile root, or restores chosen PFFiles into a fixed
 * Restored/Audio folder. The cursor is read once and closed by startBackup. Progress travels in
 * one shared LoadingData, posted to the LoadingViewModel and passed to an optional callback.
 * Cancellation is a flag checked between items, and cancelView posts the cancel state. The context
 * must be an Activity wherever orientation is locked or unlocked.
 */
package com.ixratra.photofast.audio

import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.net.Uri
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

class BackupAudio (
        val context: Context
) {

    /**
     * Restore destination; startRestore creates it with mkdirs before copying.
     */
    val externalAudioPath = BaseFileActivity.getExternalFolder(context).absolutePath + "/PhotoFast ONE/Restored/Audio"

    var onBackupFinished: (() -> Unit)? = null
    private var onProgressUpdate: ((LoadingData) -> Unit)? = null


    /**
     * Filled in init by calling loadInBackground synchronously on the constructing thread; if it
     * is null or empty, startBackup finishes at once.
     */
    var cursor: Cursor? = null

    val prefHelper: PrefHelper
    init {
        val projection = arrayOf(MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.DATE_TAKEN,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.TITLE)

        // Match files by audio extension, or anything MediaStore marks as audio
        var selection = ""

        // Each extension adds a LIKE clause ending in OR, and the MEDIA_TYPE test closes the
        // chain. For extensions ".mp3" and ".m4a" this gives "display_name like '%.mp3' OR
        // display_name like '%.m4a' OR media_type=2", where %% in the format yields a literal %
        // wildcard and 2 is MediaStore's audio media type.
        for (ext in FileType.audioExtensionList) {
            var item = String.format(" %s like '%%%s' ", MediaStore.MediaColumns.DISPLAY_NAME, ext)

            selection+= "$item OR "
        }
        selection += "${MediaStore.Files.FileColumns.MEDIA_TYPE}=2"

        val contentUri : Uri = MediaStore.Files.getContentUri("external")


        // Newest additions are visited first.
        val sortOrder = "${MediaStore.Files.FileColumns.DATE_ADDED} DESC"

        cursor = CursorLoader(context, contentUri, projection, selection, null, sortOrder).loadInBackground()
        prefHelper = PrefHelper(this.context)
    }
    private var isCancel = false
    private var loadingViewModel: LoadingViewModel? = null
    var loadingDataViewModel: LoadingViewModel? = null
    fun setLoadingViewModel(loadingViewModel: LoadingViewModel)
    {
        this.loadingViewModel = loadingViewModel
    }

    fun startBackup(rootFile:PFFile){
        isCancel = false
        val data = LoadingData()
        // With nothing queried, a finished and cancelled state is posted and onBackupFinished
        // fires without copying anything.
        if(cursor == null || cursor!!.count == 0){
            data.isFinished = true
            data.cancel = true
            onBackupFinished?.invoke()
            loadingViewModel?.loadingData?.postValue(data)
            return
        }

        val audioList = ArrayList<InternalImageData>()
        // Listed once before the loop, so files copied during this run are not added to it.
        var childFileList = rootFile.getChildFileList(context)
        while (cursor!!.moveToNext()){

            var mediaData = MediaData(cursor!!)
            val filePath = mediaData.deviceFile.getFilePath(context)

            if(filePath?.startsWith(BaseFileActivity.getExternalFolder(context).absolutePath, true)!!)
            {
                var audioData = InternalImageData()

                audioData.file = mediaData.deviceFile
                audioData.takenDate = mediaData.takenDate

                // Skip files already present in the backup folder
                var isExistFile = false
                // Matching is by file name only, so any root entry with the same name counts as
                // already backed up.
                for(existingFile in childFileList)
                {
                    if(existingFile.getFileName() == audioData.file?.getFileName().toString())
                        isExistFile = true
                }

                if(!isExistFile)
                    audioList.add(audioData)

            }
        }
        cursor!!.close()


        // Counts only files not yet present; addCount compares against this total.
        data.totalCount = audioList.size

        // With no new files, a cancel state is posted and finished fires; the loop below then has
        // nothing to do.
        if(audioList.size==0)
        {
            cancelView()
            onBackupFinished?.invoke()
        }

        for((index, item) in audioList.withIndex()) {



            // Free-space checks run before every file, and either one ends the whole backup with
            // an alert.
            if(BaseActivity.isOtgAttached() && BaseFileActivity.isOTGSpaceFull(context))
            {
                Utility(context).showConfirmAlert(context.getString(R.string.st_task_exceed_free_memory))
                cancelView()
                onBackupFinished?.invoke()
                return
            }
            if(context is BaseActivity && BaseFileActivity.isNSFileSpaceFull(context) && context.isAoAAttached())
            {
                Utility(context).showConfirmAlert(context.getString(R.string.st_task_exceed_free_memory))
                cancelView()
                onBackupFinished?.invoke()
                return
            }

            if (isCancel) {
                cancelView()
                return
            }

            // Files with illegal names are skipped but still counted, so currentPosition can still
            // reach totalCount.
            if(Utility.isIllegalFileNameChar(item.file!!.getFileName().toString())){

                addCount(data)
                continue
            }

            // A FileNotFoundException is ignored and the file still counts toward progress.
            try {
                rootFile.copyFile(context, item.file!!)
            } catch (e : FileNotFoundException){

            }
            addCount(data)
        }
    }

    fun startRestore(selectFile:List<PFFile>){
        // cancelView, or the end of the copy, unlocks the orientation again.
        OrientationUtils.lockOrientationLandscape(context as Activity)
        val data = LoadingData()

        val allSelectFileList = ArrayList<PFFile>()
        val targetFile = DevicePFFile(File(externalAudioPath))

        val targetFilePath = File(externalAudioPath)
        targetFilePath.mkdirs()
        // Files are collected before any copy so totalCount is known up front.
        for(it in selectFile)
        {
            if(isCancel)
            {
                cancelView()
                return
            }
            addSelectedFile(it, allSelectFileList)
        }

        data.totalCount = allSelectFileList.size
        onProgressUpdate?.invoke(data)
        loadingViewModel?.loadingData?.postValue(data)
        // Restore increments currentPosition itself instead of calling addCount, so isFinished
        // stays false and onBackupFinished does not fire from here.
        for(file in allSelectFileList)
        {

            if(isCancel)
            {
                cancelView()
                return
            }
            targetFile.copyFile(context, file)
            data.currentPosition ++
            loadingViewModel?.loadingData?.postValue(data)
        }
        OrientationUtils.unlockOrientation(context as Activity)

    }

    /**
     * Walks depth-first and keeps only audio files. A directory with an "Audio" child is searched
     * only under that child, so selecting X with X/Audio/a.mp3 and X/b.mp3 yields only a.mp3.
     */
    private fun addSelectedFile(it: PFFile, allSelectFile: MutableList<PFFile>) {
        if (it.isDirectory()) {
            // Prefer an "Audio" subfolder when the directory has one
            val audioFolder = it.findFile("Audio")
            if (audioFolder != null) {
                val child = audioFolder.getChildFileList(context)
                for (subIt in child) {
                    addSelectedFile(subIt, allSelectFile)
                }
            } else {
                val child = it.getChildFileList(context)
                for (subIt in child) {
                    addSelectedFile(subIt, allSelectFile)
                }
            }
        } else {
            if (FileType.isAudio(it.getFileName().toString())) {
                allSelectFile.add(it)
            }
        }
    }

    /**
     * Posts a new LoadingData, so observers see cancel with zero counts.
     */
    private fun cancelView() {
        OrientationUtils.unlockOrientation(context as Activity)
        val data = LoadingData()
        data.cancel = true
        onProgressUpdate?.invoke(data)
        loadingViewModel?.loadingData?.postValue(data)
    }

    /**
     * Mutates and reposts the same object on each call. With totalCount 3, the third call sets
     * currentPosition to 3, marks the backup finished and fires onBackupFinished.
     */
    private fun addCount(data:LoadingData)
    {
        data.currentPosition++
        data.isFinished = (data.currentPosition == data.totalCount)
        onProgressUpdate?.invoke(data)
        loadingViewModel?.loadingData?.postValue(data)

        if(data.isFinished)
            onBackupFinished?.invoke()
    }

    /**
     * Takes effect at the next per-item check; a copy already under way runs to its end.
     */
    fun stop(){
        isCancel = true
    }

    fun setOnBackupFinish(callback:() -> Unit) {
        this.onBackupFinished = callback
    }

    fun setOnProgressUpdate(callback:(LoadingData) -> Unit) {
        this.onProgressUpdate = callback
    }

    /**
     * startBackup resets the flag to false, but startRestore does not, so a stop before a restore
     * cancels it at the first check.
     */
    fun setCancel(isCancel:Boolean)
    {
        this.isCancel = isCancel
    }

}
