/*
 * Backs up images and videos found through MediaStore into dated folders under a PFFile root, and
 * restores chosen files from such a root to two folders on external storage. The constructor runs
 * the MediaStore query synchronously and keeps the cursor. startBackup then reads that cursor from
 * its current position, filters and dates each row, and copies only files whose path is not
 * already a key in a JSON note. The note is saved both as a memo in the root and in PrefHelper.
 * Both flows report progress through onProgressUpdate and loadingViewModel, and check isCancel,
 * set by stop or setCancel, between files.
 */
package com.ixratra.photofast.photo

import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.media.ExifInterface
import android.os.Build
import android.provider.MediaStore
import android.text.format.DateFormat
import android.util.Log

import androidx.loader.content.CursorLoader

import com.ixratra.photofast.R
import com.ixratra.photofast.base.BaseActivity
import com.ixratra.photofast.base.BaseFileActivity
import com.ixratra.photofast.data.InternalImageData
import com.ixratra.photofast.data.LoadingData
import com.ixratra.photofast.data.MediaData
import com.ixratra.photofast.data.MemoTextData
import com.ixratra.photofast.data.ViewModel.LoadingViewModel
import com.ixratra.photofast.file.DevicePFFile
import com.ixratra.photofast.file.FileType
import com.ixratra.photofast.file.PFFile
import com.ixratra.photofast.utility.OrientationUtils
import com.ixratra.photofast.utility.PrefHelper
import com.ixratra.photofast.utility.Utility

import java.io.File
import java.io.FileNotFoundException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

/**
 * context is cast to Activity in startRestore and cancelView, so both restore and any backup path
 * that reaches cancelView need an Activity here.
 */
class BackupPhoto(val context: Context) {
    private var loadingViewModel: LoadingViewModel? = null
    var loadingDataViewModel: LoadingViewModel? = null
    /**
     * Checked before each file in both loops; startBackup clears it on entry, startRestore does
     * not.
     */
    private var isCancel = false
    /**
     * Raised for every file that enters the copy branch, whether or not its copy succeeds, and
     * added to prefHelper.internalBackupCount at the end of startBackup.
     */
    var newBackupPhotoCnt: Int = 0
    var onBackupFinished: (() -> Unit)? = null
    var cursor: Cursor? = null
    val prefHelper = PrefHelper(this.context)

    private var onProgressUpdate: ((LoadingData) -> Unit)? = null

    fun setLoadingViewModel(loadingViewModel: LoadingViewModel) {
        this.loadingViewModel = loadingViewModel
    }

    fun startBackup(rootFile: PFFile) {
        Log.d("cacaca", "startBackup!")
        isCancel = false
        newBackupPhotoCnt = 0
        val loadingData = LoadingData()

        // With no rows, the run ends here: it posts a finished, cancelled LoadingData and fires
        // the callback without writing the note or prefs.
        if (cursor == null || cursor?.count == 0) {
            loadingData.isFinished = true
            loadingData.cancel = true
            onBackupFinished?.invoke()
            loadingViewModel?.loadingData?.postValue(loadingData)
            return
        }

        var jsonObject = JSONObject()

        // create flat list
        val dataList: MutableList<InternalImageData> = ArrayList()

        // The note maps each copied file path to true. If no note is in the root, jsonObject stays
        // empty and prefs are not read; if the note fails to parse, the copy saved in prefs by the
        // last run is used.
        if (rootFile.findFile(backupNote) != null) {
            try {
                val file: PFFile? = rootFile.findFile(backupNote)
                if (file != null) {
                    val note = rootFile.readMemo(context, file)
                    jsonObject = JSONObject(note)
                } else {
                    jsonObject = JSONObject("{}")
                }
            } catch (jsonException: JSONException) {
                jsonObject = JSONObject(prefHelper.backupNote)
            }
        }

        // Rows that throw IllegalStateException while being read are skipped.
        while (cursor!!.moveToNext())
        {
            try {
                val mediaData = MediaData(cursor!!)
                // internal
                Log.d("cacacaxxxx", "---------------- : ")
                Log.d("cacacaxxxx", "cursor 1:" + mediaData.deviceFile.file.path)

                // Keeps only rows whose path starts with the external folder path, compared
                // case-insensitively, and whose file is not hidden.
                if (mediaData.deviceFile.getFilePath(context)?.startsWith(BaseFileActivity.getExternalFolder(context).absolutePath, true)!!
                    && !mediaData.deviceFile.file.isHidden
                ) {
                    var internalImageData = InternalImageData()
                    internalImageData.file = mediaData.deviceFile
                    // exif data
                    val filePath = mediaData.deviceFile.file.path
                    val myFile = File(filePath)
                    // The taken date comes from the EXIF DateTime tag, parsed as "yyyy:MM:dd
                    // HH:mm:ss" in the default time zone. It falls back to the MediaStore date
                    // when the tag is absent or reading or parsing throws. A missing file skips
                    // this and fails the check below.
                    if (myFile.exists()) {
                        try {
                            val exif = ExifInterface(mediaData.deviceFile.file.path)
                            val dated = exif.getAttribute(ExifInterface.TAG_DATETIME)
                            Log.d("cacacaxxxx", "Dated : $dated")
                            try {
                                if (dated != null) {
                                    internalImageData.takenDate = SimpleDateFormat(
                                        "yyyy:MM:dd HH:mm:ss", Locale.getDefault()
                                    ).parse(dated).time
                                } else {
                                    internalImageData.takenDate = mediaData.takenDate
                                }
                            } catch (e: ParseException) {
                                internalImageData.takenDate = mediaData.takenDate
                            }
                        } catch (e: FileNotFoundException) {
                            internalImageData.takenDate = mediaData.takenDate
                        } catch (e: Exception) {
                            internalImageData.takenDate = mediaData.takenDate
                        }
                    }
                    // check file local file exist
                    if (internalImageData.file!!.file.exists()) {
                        dataList.add(internalImageData)
                    } else {
                        PFFile.updateFileIndex(internalImageData.file?.file)
                    }
                }
            } catch (exception: IllegalStateException) {
                // ignore
            }

        }

        // With no candidates, the loop below is skipped, but the note and prefs at the end are
        // still written.
        if (dataList.size == 0) {
            cancelView()
            onBackupFinished?.invoke()
        }

        // addCount runs once per handled file, so on a list of 3 the positions go 1, 2, 3 and the
        // third call marks the run finished and fires onBackupFinished.
        loadingData.totalCount = dataList.size
        val size = dataList.size
        if (size > 0) {
            var i = 0
            // i steps from 0 to size - 1 through j; the loop ends after index size - 1 or at a
            // break.
            while (true) {
                val j = i + 1

                // Before each file, free space is checked on OTG, or on NS space when an
                // AoA-attached BaseActivity is the context. When full, the note so far is saved,
                // the view is cancelled and the run ends; prefs are still updated after the loop.
                if (BaseActivity.isOtgAttached() && BaseFileActivity.isOTGSpaceFull(context)) {
                    Utility(context).showConfirmAlert(context.getString(R.string.st_task_exceed_free_memory))
                    createNote(rootFile, jsonObject)
                    cancelView()
                    onBackupFinished?.invoke()
                    break
                } else if (context is BaseActivity &&
                    BaseFileActivity.isNSFileSpaceFull(context) &&
                    (context.isAoAAttached())
                ) {
                    Utility(context).showConfirmAlert(context.getString(R.string.st_task_exceed_free_memory))
                    createNote(rootFile, jsonObject)
                    cancelView()
                    onBackupFinished?.invoke()
                    break

                } else {
                    // A cancel stops the loop without firing onBackupFinished; the note and prefs
                    // after the loop are still written.
                    if (isCancel) {
                        cancelView()
                        break
                    }

                    val internalImageData = dataList[i]
                    // Paths already in the note are counted but not copied again.
                    if (jsonObject.has(internalImageData.file?.getFilePath(context))) {
                        addCount(loadingData)

                    } else if (!internalImageData.file?.getFilePath(context)
                            ?.contains(Build.MODEL)!! // skip files whose path contains the device model
                        && !Utility.isIllegalFileNameChar(internalImageData.file?.fileName.toString())
                    ) {
                        newBackupPhotoCnt++
                        var copied = false

                        // A non-zero date files the copy under year/month folders of the root,
                        // named with the "yyyy" and "MM" patterns in the default time zone.
                        if (internalImageData.takenDate.toInt() != 0) {
                            val calendar = Calendar.getInstance(Locale.ENGLISH)
                            calendar.timeInMillis = internalImageData.takenDate
                            val year = DateFormat.format("yyyy", calendar).toString()
                            val month = DateFormat.format("MM", calendar).toString()

                            // Folders are made on first need and looked up again, since
                            // createFolder's result is not used.
                            if (rootFile.findFile(year) == null) {
                                rootFile.createFolder(year)
                            }
                            val yearFolder = rootFile.findFile(year)!!
                            if (yearFolder.findFile(month) == null) {
                                yearFolder.createFolder(month)
                            }
                            val monthFolder: PFFile? = yearFolder.findFile(month)
                            if (monthFolder != null) {
                                try {
                                    // Only a copy made is recorded below; on a FileNotFoundException,
                                    // or with no month folder, that file is tried again next run.
                                    monthFolder.copyFile(context, internalImageData.file!!)
                                    copied = true
                                } catch (e: FileNotFoundException) {
                                    // ignored
                                }
                            }
                        } else {
                            // A zero date sends the copy to an "Unknown" folder in the root.
                            if (rootFile.findFile("Unknown") == null) {
                                rootFile.createFolder("Unknown")
                            }
                            val unknownFolder: PFFile? = rootFile.findFile("Unknown")
                            if (unknownFolder != null) {
                                try {
                                    unknownFolder.copyFile(context, internalImageData.file!!)
                                    copied = true
                                } catch (e: FileNotFoundException) {
                                    // ignored
                                }
                            }
                        }
                        deleteLastCapturedImage()

                        addCount(loadingData)
                        // Only successful copies are recorded, so a failed file is tried again on
                        // the next run.
                        if (copied) jsonObject.put(internalImageData.file?.getFilePath(context), true)
                    } else {
                        addCount(loadingData)
                    }
                    if (j >= size) {
                        break
                    }
                    i = j
                }
            }
        }

        // The note is saved even after a cancel or a full-space stop. Prefs then get the new
        // count, the current time as "yyyy/MM/dd HH:mm:ss" and the note text.
        createNote(rootFile, jsonObject)

        val calendar = Calendar.getInstance(Locale.ENGLISH)
        calendar.timeInMillis = System.currentTimeMillis()
        val date = DateFormat.format("yyyy/MM/dd HH:mm:ss", calendar).toString()
        prefHelper.internalBackupCount = newBackupPhotoCnt + prefHelper.internalBackupCount
        prefHelper.lastBackupPhoto = date
        prefHelper.backupNote = jsonObject.toString()

    }

    /**
     * When a note already exists it is deleted first only with OTG attached; otherwise
     * createBackupNote is called with the old note left in place.
     */
    private fun createNote(rootFile: PFFile, jsonObject: JSONObject) {
        if (rootFile.findFile(backupNote) == null) {
            createBackupNote(jsonObject, rootFile)
        } else {
            if (BaseActivity.isOtgAttached()) {
                rootFile.findFile(backupNote)?.deleteFile()
            }
            createBackupNote(jsonObject, rootFile)
        }
    }

    /**
     * The context must be an Activity. The orientation lock taken here is released in cancelView or
     * when the last file is copied.
     */
    fun startRestore(selectFile: List<PFFile>) {
        OrientationUtils.lockOrientationLandscape(context as Activity)
        val loadingData = LoadingData()
        val allSelectFile: MutableList<PFFile> = ArrayList()
        val photoFolder = File(externalPhotoPath)
        val videoFolder = File(externalVideoPath)
        photoFolder.mkdirs()
        videoFolder.mkdirs()
        val photoDeviceFile = DevicePFFile(photoFolder)
        val videoDeviceFile = DevicePFFile(videoFolder)
        // Selections are first flattened into a list of photo and video files, with a cancel check
        // per selection.
        for (it in selectFile) {
            if (isCancel) {
                cancelView()
                return
            }
            addSelectedFile(it, allSelectFile)
        }
        // The total is posted before any copy so the progress view knows the count.
        loadingData.totalCount = allSelectFile.size
        onProgressUpdate?.invoke(loadingData)
        loadingViewModel?.loadingData?.postValue(loadingData)

        for (it in allSelectFile) {
            if (isCancel) {
                cancelView()
                return
            }
            // Photos go to the Picture folder and videos to the Video folder; a
            // FileNotFoundException skips the copy, but the file is still counted.
            if (FileType.isPhoto(it.fileName.toString())) {
                try {
                    photoDeviceFile.copyFile(context, it)
                } catch (e: FileNotFoundException) {
                    // ignored
                }
            }
            if (FileType.isVideo(it.fileName.toString())) {
                try {
                    videoDeviceFile.copyFile(context, it)
                } catch (e: FileNotFoundException) {
                    // ignored
                }
            }
            // Unlike addCount, this never sets isFinished.
            loadingData.currentPosition++
            loadingViewModel?.loadingData?.postValue(loadingData)
        }
        OrientationUtils.unlockOrientation(context as Activity)
    }

    /**
     * Declared before init, so both paths are set by the time the query runs.
     */
    val externalPhotoPath = BaseFileActivity.getExternalFolder(context).absolutePath + "/PhotoFast ONE/Restored/Picture"
    val externalVideoPath = BaseFileActivity.getExternalFolder(context).absolutePath + "/PhotoFast ONE/Restored/Video"

    init {
        val projection =
            arrayOf(
                MediaStore.Files.FileColumns._ID,
                MediaStore.MediaColumns.DATA,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Images.ImageColumns.DISPLAY_NAME,
                MediaStore.Images.ImageColumns.TITLE
            )

        // Each photo extension other than jpg, png and jpeg, and each video extension, adds a
        // clause such as " _display_name like '%.gif'  OR ", where %% in the format yields a
        // literal %. The clauses are OR-joined ahead of the media_type test for images or videos,
        // so those three extensions match only through media_type.
        var selection = ""
        for (extName in FileType.photoExtensionList) {
            if (extName.endsWith(".jpg", true) || extName.endsWith(".png", true) || extName.endsWith(
                    ".jpeg",
                    true
                )
            ) {
                continue
            }
            val sel: String = String.format(
                " %s like '%%%s' ",
                MediaStore.Images.ImageColumns.DISPLAY_NAME, extName
            )
            selection += "$sel OR "
        }
        for (extName in FileType.videoExtensionList) {
            val sel: String = String.format(
                " %s like '%%%s' ",
                MediaStore.Images.ImageColumns.DISPLAY_NAME, extName
            )
            selection += "$sel OR "
        }
        selection += "media_type=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO

        // Queries the external files table, newest first by date_added; loadInBackground runs on
        // the calling thread, so construction blocks until the cursor is loaded.
        val uri = MediaStore.Files.getContentUri("external")
        val cursorLoader = CursorLoader(
            this.context, uri, projection, selection, null,
            "date_added DESC"
        )

        cursor = cursorLoader.loadInBackground()
    }

    /**
     * Takes effect at the next per-file check of a running backup or restore.
     */
    fun stop() {
        isCancel = true
    }

    fun setOnBackupFinish(callback: () -> Unit) {
        this.onBackupFinished = callback
    }

    fun setOnProgressUpdate(callback: (LoadingData) -> Unit) {
        this.onProgressUpdate = callback
    }

    /**
     * Unlike stop, this can also clear the flag, for example before a restore.
     */
    fun setCancel(isCancel: Boolean) {
        this.isCancel = isCancel
    }

    /**
     * A directory is expanded through its "Photo" child when it has one, else through itself, in
     * both cases with showOnlyFileType set to "typePhoto" before its children are listed. Plain
     * files are added when FileType reports a photo or a video.
     */
    private fun addSelectedFile(
        it: PFFile,
        allSelectFile: MutableList<PFFile>
    ) {
        if (it.isDirectory) {
            val photoFolder: PFFile? = it.findFile("Photo")
            if (photoFolder != null) {
                photoFolder.showOnlyFileType = "typePhoto"
                photoFolder.getChildFileList(context).forEach {
                    addSelectedFile(it, allSelectFile)
                }
            } else {
                it.showOnlyFileType = "typePhoto"
                it.getChildFileList(context).forEach {
                    addSelectedFile(it, allSelectFile)
                }
            }
        } else {
            if (FileType.isPhoto(it.fileName.toString())) {
                allSelectFile.add(it)
            }
            if (FileType.isVideo(it.fileName.toString())) {
                allSelectFile.add(it)
            }
        }
    }

    /**
     * Posts a new LoadingData with only cancel set, so the view gets no counts with it, and
     * releases the orientation lock.
     */
    private fun cancelView() {
        OrientationUtils.unlockOrientation(context as Activity)
        val loadingData = LoadingData()
        loadingData.cancel = true
        onProgressUpdate?.invoke(loadingData)
        loadingViewModel?.loadingData?.postValue(loadingData)
    }

    /**
     * isFinished is true only when the position equals totalCount exactly, and only then is
     * onBackupFinished fired.
     */
    private fun addCount(loadingData: LoadingData) {
        loadingData.currentPosition++
        loadingData.isFinished = (loadingData.currentPosition == loadingData.totalCount)
        onProgressUpdate?.invoke(loadingData)
        loadingViewModel?.loadingData?.postValue(loadingData)

        if (loadingData.isFinished) {
            onBackupFinished?.invoke()
        }
    }

    /**
     * The memo's title is the note name and its content is the JSON text, so startBackup can find
     * and parse it on the next run.
     */
    private fun createBackupNote(jsonObject: JSONObject, rootFile: PFFile) {
        val memoData = MemoTextData()
        memoData.title = (backupNote)
        memoData.content = jsonObject.toString()
        rootFile.createBackupNote(this.context, memoData)
    }

    fun deleteLastCapturedImage() {
    }

    companion object {
        /**
         * Used both as the note's name in the root and as the memo title.
         */
        const val backupNote = "BackupNote"
    }
}
