/*
 * Binds one PFFile, whether a device, Dropbox or accessory (NSPFile) file, to a swipeable list row
 * and turns taps on that row into navigation, deletion or opening. The adapter sets engineer mode,
 * the skip folder and the selection callback before bind runs, because bind and the click handlers
 * read those fields. Navigation works by posting a PFFile to the currentTopPFFile LiveData of
 * PFFileViewModel or PFChooseFolderFileViewModel. Opening runs through openFile: lock and zip
 * files start FileActionActivity, and Dropbox files are downloaded and then passed back into
 * openFile as device files. Any other file goes to an ACTION_VIEW intent built on a worker thread.
 */
package com.ixratra.photofast.view.view_holder

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.daimajia.swipe.SwipeLayout
import com.dropbox.core.v2.files.FileMetadata
import com.ixratra.photofast.FileActionActivity
import com.ixratra.photofast.FileExploreActivity
import com.ixratra.photofast.R
import com.ixratra.photofast.RestoreListActivity
import com.ixratra.photofast.base.BaseFileActivity
import com.ixratra.photofast.data.LoadingData
import com.ixratra.photofast.data.ViewModel.FileExploreModeViewModel
import com.ixratra.photofast.data.ViewModel.PFChooseFolderFileViewModel
import com.ixratra.photofast.data.ViewModel.PFFileViewModel
import com.ixratra.photofast.dropbox.DownloadFileTask
import com.ixratra.photofast.file.DevicePFFile
import com.ixratra.photofast.file.DropboxPFFile
import com.ixratra.photofast.file.FileType
import com.ixratra.photofast.file.NSPFile
import com.ixratra.photofast.file.PFFile
import com.ixratra.photofast.utility.DateFormatUtility
import com.ixratra.photofast.utility.Utility
import java.io.File
import java.io.IOException
import java.util.Timer
import java.util.TimerTask

/**
 * Rows are recycled, so every bind resets each view's visibility, text and listeners instead of
 * relying on what an earlier file left behind.
 */
class PFileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * A blank value turns the skip behaviour off. When it is set, tapping a folder opens the child
     * with this name if one exists, and a "BackupNote" entry is hidden while it equals "Photo".
     */
    private var skipContainFolder = ""
    /**
     * In engineer mode the checkbox is shown and surface taps do nothing, so rows can only be
     * selected, not opened.
     */
    private var isEngineerMode = false
    var pfChooseFolderFileViewModel: PFChooseFolderFileViewModel? = null
    /**
     * Called with the checkbox's new state, and called with true just before a lock or zip action
     * starts.
     */
    var onFileSelected: ((Boolean) -> Unit)? = null
    /**
     * Binds with no view models, so taps on the row post nothing and only the open and delete side
     * effects remain.
     */
    fun bind(file: PFFile){
        bind(file, null, null)
    }
    /**
     * isClickOpenFile false lets a tap post the clicked file without opening it.
     */
    @SuppressLint("SetTextI18n")
    fun bind(
        file: PFFile,
        pfFileViewModel: PFFileViewModel?,
        fileExploreModeViewModel: FileExploreModeViewModel?,
        isClickOpenFile: Boolean = true
    ) {
        if(file is DevicePFFile){
            PFFile.updateFileIndex(file.file)
        }

        // The checkbox appears only in engineer mode, and never on the "BackupNote" entry, so that
        // entry cannot be selected.
        itemView.findViewById<CheckBox>(R.id.cb_selected).visibility = if(isEngineerMode && file.fileName != "BackupNote")View.VISIBLE else View.GONE
        // The else branch matters: a holder hidden for "BackupNote" must become visible again when
        // it is rebound to another file.
        if(skipContainFolder == "Photo" && file.fileName == "BackupNote"){
            itemView.visibility = View.GONE
        }else{
            itemView.visibility = View.VISIBLE
        }

        itemView.findViewById<CheckBox>(R.id.cb_selected).isChecked = file.isFileSelected

        // CompoundButton toggles its state before the click listener runs, so isChecked here is
        // already the new value.
        itemView.findViewById<CheckBox>(R.id.cb_selected).setOnClickListener {
            onFileSelected?.invoke(itemView.findViewById<CheckBox>(R.id.cb_selected).isChecked)
        }
        itemView.findViewById<TextView>(R.id.tv_file_name).text = file.fileName
        itemView.findViewById<TextView>(R.id.tv_last_modify).text =
            DateFormatUtility.getFormattedFileDate(file.lastModify)
        // Directories and zero-byte entries show no size. A 0-byte file shows a blank, not "0 B".
        itemView.findViewById<TextView>(R.id.tv_file_size).text =
            if (file.fileSize == 0L || file.isDirectory) "" else BaseFileActivity.getFileSizeFormat(
                file.fileSize
            )
        // Both views start hidden, and setIcon reveals exactly one of them: the thumbnail for type
        // "IMAGE", the icon otherwise.
        itemView.findViewById<ImageView>(R.id.img_file_image).visibility = View.GONE
        itemView.findViewById<ImageView>(R.id.img_file_icon).visibility = View.GONE

        // Hide date when it is not set
        if (file.lastModify == 0L) {
            itemView.findViewById<TextView>(R.id.tv_last_modify).visibility = View.GONE
        } else {
            itemView.findViewById<TextView>(R.id.tv_last_modify).visibility = View.VISIBLE
        }

        setIcon(file)

        // The delete confirmation is formatted with a count of 1 because a swipe deletes only this
        // row's file.
        itemView.findViewById<ImageView>(R.id.img_delete_file).setOnClickListener {
            Utility(itemView.context).showConfirmAlert(
                String.format(
                    itemView.context.getString(
                        R.string.st_delete_items
                    ), 1
                ),
                DialogInterface.OnClickListener { _, _ ->
                    // Delete dropbox file
                    if (file is DropboxPFFile) {
                        // The callback is registered before deleteFile runs, so the parent folder
                        // is posted again once the file reports its fetch as finished, not right
                        // away.
                        file.setOnFetchChildFinished {
                            pfFileViewModel?.currentTopPFFile?.postValue(file.parentFile)
                            pfChooseFolderFileViewModel?.currentTopPFFile?.postValue(file.parentFile)
                        }

                        file.deleteFile()
                    } else {
                        (itemView.context as Activity).apply {
                            if (this is FileExploreActivity) {
                                this.showLoading()
                            }
                        }
                        file.deleteFile()
                        // Posting the parent folder as the current top sends it again to anything
                        // observing currentTopPFFile.
                        pfFileViewModel?.currentTopPFFile?.postValue(file.parentFile)
                        pfChooseFolderFileViewModel?.currentTopPFFile?.postValue(file.parentFile)
                    }
                }
            )
        }

        itemView.findViewById<SwipeLayout>(R.id.swipeLayout).surfaceView.apply {
            setOnClickListener {
                if(isEngineerMode)
                    return@setOnClickListener
                // Names with forbidden characters only get an alert listing the illegal
                // characters, so such files can never be opened or navigated from the list.
                if (Utility.isIllegalFileNameChar(file.fileName.toString())) {
                    Utility(itemView.context).showConfirmAlert(
                        itemView.context.getString(R.string.st_forbidden_characters) + Utility.illegalFileChar
                    )
                } else {
                    // Posting null to fileModelLiveData comes before the clicked file is posted.
                    // LiveData.postValue hands each value to the main thread, in the order it was
                    // posted.
                    fileExploreModeViewModel?.fileModelLiveData?.postValue(null)
                    pfFileViewModel?.clickedPFFile?.postValue(file)
                    pfChooseFolderFileViewModel?.run {
                        // The folder-choosing model receives the parent folder, not the file that
                        // was tapped.
                        clickedPFFile?.postValue(file.parentFile)
                    }
                    // Open file
                    if (isClickOpenFile) {
                        openFile(file, pfFileViewModel, fileExploreModeViewModel)
                    }
                }
            }
        }
    }

    /**
     * The icon is picked by the first matching test, in this order: directory, document, photo,
     * audio, video, fallback. A folder named "a.jpg" therefore still gets the folder icon.
     */
    private fun setIcon(file: PFFile) {
        val fileType = file.type
        val fileName = file.fileName
        // Marks which file this recycled holder now shows, so a late thumbnail can tell whether
        // the row was rebound to another file.
        itemView.tag = file.fileName
        if (fileType == null || fileName == null) {
            itemView.findViewById<ImageView>(R.id.img_file_image)
                .setImageResource(R.drawable.common_image_005)
            return
        }
        if (file.isDirectory) {
            itemView.findViewById<ImageView>(R.id.img_file_icon)
                .setImageResource(R.drawable.common_button_016)
        } else if (FileType.isShowDocumentIcon(fileName)) {
            itemView.findViewById<ImageView>(R.id.img_file_icon)
                .setImageResource(R.drawable.common_image_003)
        } else if (FileType.isPhoto(fileName)) {
            itemView.findViewById<ImageView>(R.id.img_file_icon)
                .setImageResource(R.drawable.common_image_002)
        } else if (FileType.isAudio(fileName)) {
            itemView.findViewById<ImageView>(R.id.img_file_icon)
                .setImageResource(R.drawable.common_image_001)
        } else if (FileType.isVideo(fileName)) {
            itemView.findViewById<ImageView>(R.id.img_file_icon)
                .setImageResource(R.drawable.common_image_004)
        } else {
            itemView.findViewById<ImageView>(R.id.img_file_icon)
                .setImageResource(R.drawable.common_image_005)
        }
        // Only type "IMAGE" gets a loaded thumbnail. The source depends on the file class: a
        // Dropbox link, the accessory cache, or the file's uri.
        if (file.type == "IMAGE") {
            itemView.findViewById<ImageView>(R.id.img_file_image).visibility = View.VISIBLE
            if (file is DropboxPFFile) {
                // The link may arrive off the main thread, and Glide's into() must run on the UI
                // thread, so the load goes through runOnUiThread.
                file.getFileUrl { link: String ->
                    (itemView.context as Activity).apply {
                        runOnUiThread {
                            // Drops the result unless the link still matches the file's current
                            // cached URL and the row still shows this file.
                            if (file.cacheFileUrl != link || itemView.tag != file.fileName) {
                                return@runOnUiThread
                            }
                            // The application context ties the request to the app, not to an
                            // activity, so it still completes after the activity ends.
                            Glide.with(this.applicationContext).load(link)
                                .into(itemView.findViewById(R.id.img_file_image))
                        }
                    }

                }
            } else if (file is NSPFile) {
                (itemView.context as Activity).apply {
                    // Accessory thumbnails are decoded at 100x100 to limit the bitmap held in
                    // memory for a list row.
                    val myOptions = RequestOptions()
                        .override(100, 100)

                    // A file that already has a local copy in this cache folder under the same
                    // name is shown right away, without reading from the accessory.
                    val imgFile =
                        File(itemView.context.cacheDir.absolutePath + "/1234cccc/" + file.fileName)
                    if (imgFile.exists())
                        Glide.with(this)
                            .asBitmap()
                            .apply(myOptions)
                            .load(imgFile)
                            .into(itemView.findViewById(R.id.img_file_image))
                    else {
                        // Loading an empty model clears any thumbnail left over from the file this
                        // holder showed before.
                        Glide.with(this).load("").into(itemView.findViewById(R.id.img_file_image))
                        val timer = Timer("WaitForLoadImage", false)
                        // The delay grows with the file size, one millisecond per 1000 bytes. A
                        // 2,500,000-byte file waits 2500 ms, and anything under 1000 bytes starts
                        // at once.
                        var len = file.fileSize / 1000
                        timer.schedule(object : TimerTask() {
                            override fun run() {
                                // The timer serves this one task, so its thread ends with it.
                                timer.cancel()
                                // Only load if this holder still shows the same file
                                if (itemView.tag == file.fileName) {
                                    // Getting the device file can block, so it runs on its own
                                    // thread. Only the Glide call returns to the UI thread.
                                    Thread(Runnable {
                                        // A copy that cannot be made leaves the thumbnail empty.
                                        val filePath = try { file.getDeviceFile(this@apply, true) } catch (ex: IOException) { null }
                                        // Skips the Glide load once the activity is finishing.
                                        if (!this@apply.isFinishing) {
                                            this@apply.runOnUiThread {
                                                Glide.with(this@apply)
                                                    .asBitmap()
                                                    .apply(myOptions)
                                                    .load(filePath?.getFilePath(itemView.context))
                                                    .into(itemView.findViewById(R.id.img_file_image))
                                            }
                                        }
                                    }).start()
                                }
                            }
                        }, len)
                    }
                }
            } else {
                // Device files load straight from their uri, and Glide reads them in the
                // background.
                Glide.with(itemView.context).load(file.uri)
                    .into(itemView.findViewById(R.id.img_file_image))
            }
        } else {
            itemView.findViewById<ImageView>(R.id.img_file_icon).visibility = View.VISIBLE
        }
    }

    /**
     * The order of the when branches decides the action. A name containing ".lock" wins over
     * everything else, even on a directory, and directories come before the ".zip" and Dropbox
     * checks. A null fileName throws at the first branch.
     */
    @SuppressLint("SimpleDateFormat")
    internal fun openFile(
        file: PFFile,
        pfFileViewModel: PFFileViewModel?,
        fileExploreModeViewModel: FileExploreModeViewModel?
    ) {
        when {
            file.fileName!!.contains(".lock") -> {
                // Unlock starts only from FileExploreActivity. Elsewhere nothing happens.
                if (itemView.context !is FileExploreActivity) return
                // Outside device storage, unlocking needs zip support from the current source.
                // Without it only an alert is shown.
                if (activity.getFileType() != "typeDevice" && !activity.isCanZipOperation()) {
                    Utility(activity).showConfirmAlert(activity.getString(R.string.st_function_not_supported))
                    return
                }
                onFileSelected?.invoke(true)
                fileExploreModeViewModel?.fileModelLiveData?.postValue(null)
                val intent = Intent()
                intent.setClass(
                    itemView.context,
                    FileActionActivity::class.java
                )
                // FileActionActivity gets only the source type and action name, not the file, and
                // its result comes back to FileExploreActivity under requestUnLock.
                intent.putExtra("keyFileType", activity.getFileType())
                intent.putExtra("keyAction", "actionUnLock")
                activity.startActivityForResult(intent, FileExploreActivity.requestUnLock)
            }
            file.isDirectory -> {
                if(itemView.context is FileExploreActivity){
                    // The activity property may be used only after this type check, because it
                    // casts the context to FileExploreActivity.
                    activity.showLoading()
                }

                if(itemView.context is RestoreListActivity){
                    (itemView.context as RestoreListActivity).showFolderLoading()
                }
                // For example, with "Photo" set, tapping folder X that contains a Photo child
                // shows X/Photo. Without such a child, X itself is shown.
                if (skipContainFolder.isNotBlank()) {
                    val findFile =
                        file.findFile(skipContainFolder)
                    if (findFile != null) {
                        pfFileViewModel?.currentTopPFFile?.postValue(findFile)
                        pfChooseFolderFileViewModel?.currentTopPFFile?.postValue(findFile)
                    } else {
                        pfFileViewModel?.currentTopPFFile?.postValue(file)
                        pfChooseFolderFileViewModel?.currentTopPFFile?.postValue(file)
                    }
                } else {
                    pfFileViewModel?.currentTopPFFile?.postValue(file)
                    pfChooseFolderFileViewModel?.currentTopPFFile?.postValue(file)
                }
            }
            file.fileName!!.endsWith(".zip") -> {
                // Zip files are refused under the same rule as lock files. In other activities the
                // check is skipped, but the unzip screen is started only from FileExploreActivity.
                if (itemView.context is FileExploreActivity && activity.getFileType() != "typeDevice" && !activity.isCanZipOperation()) {
                    Utility(activity).showConfirmAlert(activity.getString(R.string.st_function_not_supported))
                    return
                }
                onFileSelected?.invoke(true)
                // This LoadingData is posted through the activity's loadViewModel so the unzip
                // progress display appears before FileActionActivity opens.
                val loadingData = LoadingData().apply {
                    type = "dataActionTypeUnZip"
                    isNeedShow = true
                }
                if(itemView.context is FileExploreActivity) {
                    activity.loadViewModel.loadingData.postValue(
                        loadingData
                    )
                    val intent = Intent()
                    intent.setClass(
                        itemView.context,
                        FileActionActivity::class.java
                    )
                    intent.putExtra("keyFileType", activity.getFileType())
                    intent.putExtra("keyAction", "actionUnZip")
                    // The unzip result is delivered under the same requestUnLock code as the
                    // unlock branch.
                    activity.startActivityForResult(intent, FileExploreActivity.requestUnLock)
                }
            }
            file is DropboxPFFile -> {
                val activity = itemView.context as Activity
                if (activity is FileExploreActivity) {
                    activity.showLoading();
                }
                // The download runs as an async task on the file's metadata, so loading stays
                // visible until one of the callbacks hides it.
                DownloadFileTask(
                    itemView.context,
                    file.dxClient,
                    object : DownloadFileTask.Callback {
                        override fun onDownloadComplete(result: File?) {
                            if (activity is FileExploreActivity) {
                                activity.hideLoading();
                            }
                            if (result == null) return
                            // The downloaded file goes through openFile again as a DevicePFFile. A
                            // downloaded ".zip" therefore reaches the zip branch, and a photo
                            // reaches the viewer intent.
                            openFile(DevicePFFile(result), pfFileViewModel, fileExploreModeViewModel)
                        }

                        override fun onError(e: Exception?) {
                            // A failure logs the exception and shows a fixed English toast, not a
                            // string resource.
                            Log.e(ContentValues.TAG, "Failed to download file.", e)
                            if (activity is FileExploreActivity) {
                                activity.hideLoading();
                            }
                            Toast.makeText(
                                itemView.context,
                                "An error has occurred",
                                Toast.LENGTH_SHORT
                            ).show()

                        }
                    }).execute((file.metadata as FileMetadata))

            }
            else -> {
                // Restored contacts, calendars, audio and documents are not opened from the list
                if (skipContainFolder.isNotBlank() && itemView.context is RestoreListActivity) {
                    // The type check applies only while a skip folder is set. Otherwise restore
                    // lists open every file type.
                    val restoreListActivity = itemView.context as RestoreListActivity
                    if (restoreListActivity.type == "typeContact"
                        || restoreListActivity.type == "typeCalendar"
                        || restoreListActivity.type == "typeAudio"
                        || restoreListActivity.type == "typeDocument"
                    ) {
                        return
                    }
                }
                val activity = itemView.context as Activity
                // The test is contains, not endsWith, so any name with ".apk" anywhere in it is
                // refused.
                if(file.fileName!!.contains(".apk")){
                    if (activity is FileExploreActivity) {
                        activity.showAlert(R.string.st_pf_file_not_supported)
                    }
                    return
                }
                if (activity is FileExploreActivity) {
                    activity.showLoading();
                }
                // The URI is resolved on a worker thread because an accessory file must first be
                // copied to the device, which can block.
                Thread(Runnable {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW)
                        // Setting the flags this way replaces any existing ones. Read permission
                        // lets the viewer app open the granted content URI.
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                        // Accessory files are opened through their local device copy, and the !!
                        // turns a null copy into a NullPointerException.
                        if (file is NSPFile) {
                            intent.setData(
                                Utility(itemView.context).getRightUri(
                                    file.getDeviceFile(
                                        itemView.context
                                    )!!
                                )
                            )
                        } else
                            intent.setData(
                                Utility(itemView.context).getRightUri(file)
                            )
                        // The start and the later hideLoading are both queued on the UI thread and
                        // run in that order.
                        activity.runOnUiThread {
                            // The start runs on the UI thread, so its failure is caught there.
                            try {
                                (itemView.context as Activity).startActivityForResult(
                                    intent,
                                    11112
                                )
                            } catch (ex: NullPointerException) {
                            } catch (ex: ActivityNotFoundException) {
                                if (activity is FileExploreActivity) {
                                    activity.showAlert(R.string.st_pf_file_not_supported)
                                }
                            }
                        }

                        // Loading is hidden whether or not a viewer app was found, because this is
                        // queued no matter how the start turns out.
                        if (activity is FileExploreActivity) {
                            activity.runOnUiThread {
                                activity.hideLoading();
                            }
                        }
                    } catch (ex: ActivityNotFoundException) {
                        if (activity is FileExploreActivity) {
                            activity.runOnUiThread {
                                activity.hideLoading()
                                activity.showAlert(R.string.st_pf_file_not_supported)
                            }
                        }
                    } catch (ex: IOException) {
                        // The accessory file's local copy could not be made.
                        if (activity is FileExploreActivity) {
                            activity.runOnUiThread {
                                activity.hideLoading()
                                activity.showAlert(R.string.st_operation_failed)
                            }
                        }
                    }
                }).start()
            }
        }
    }

    /**
     * A getter, not a stored field, so each access casts the current context again. In any other
     * activity the cast throws ClassCastException.
     */
    private val activity: FileExploreActivity
        get() = itemView.context as FileExploreActivity

    /**
     * Read during bind and on every tap, so set it before binding so the checkbox and click
     * behaviour match.
     */
    fun setIsEngineerMode(engineerMode: Boolean) {
        isEngineerMode = engineerMode
    }

    /**
     * Replaces any earlier callback. The checkbox listener and openFile call whichever one is set
     * at that moment.
     */
    fun setOnFileSelectedListener(onFileSelected: (Boolean) -> Unit) {
        this.onFileSelected = onFileSelected
    }

    /**
     * Set it before binding, because bind, the visibility rule and folder navigation all read it.
     */
    fun setSkipContainFolder(skipContainFolder: String){
        this.skipContainFolder = skipContainFolder
    }
}
