/*
 * Runs the explorer's bottom bar: share, copy, move, delete, rename, zip, lock and a "more"
 * toggle, each acting on the selection read from the bound FileAdapter when the button is clicked.
 * Callers bind the adapter, the mode and loading view models and the folder action view, then call
 * createView once to attach the listeners. Copy, move, rename and lock open other activities for a
 * result and store the selection in tmpSelectFile, which lockFile later reads. Delete and zip run
 * on worker threads and report progress by posting LoadingData objects. The host Context must be a
 * FileExploreActivity, since the activity property casts it, and hideAllView closes the bar by
 * posting null.
 */
package com.ixratra.photofast.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.ixratra.photofast.ChooseFolderToActionActivity
import com.ixratra.photofast.FileActionActivity
import com.ixratra.photofast.FileExploreActivity
import com.ixratra.photofast.R
import com.ixratra.photofast.base.BaseActivity
import com.ixratra.photofast.base.BaseFileActivity
import com.ixratra.photofast.data.LoadingData
import com.ixratra.photofast.data.ViewModel.FileExploreModeViewModel
import com.ixratra.photofast.data.ViewModel.LoadingViewModel
import com.ixratra.photofast.file.DevicePFFile
import com.ixratra.photofast.file.DocumentPFFile
import com.ixratra.photofast.file.DropboxPFFile
import com.ixratra.photofast.file.NSPFile
import com.ixratra.photofast.file.PFFile
import com.ixratra.photofast.utility.Utility
import com.ixratra.photofast.view.adapter.FileAdapter
import com.ixratra.photofast.zip4j.CompressOperate_zip4j
import kotlinx.android.synthetic.main.enginner_bottom_bar.view.*

class EngineerModeBottomBar @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    // Every handler reads selectedFiles from here. Share, delete, zip and lock dereference the
    // selection with !!, so the adapter must be bound before any of them is tapped.
    var fileAdapter: FileAdapter? = null
    var fileExploreModeViewModel: FileExploreModeViewModel? = null
    // Copy sets its actionType to "typeCopy" and move sets it to "typeMove" just after the folder
    // chooser is launched; no other code here touches it.
    var file_folder_action_view: FileFolderActionView? = null
    // Holds the selection taken at click time by copy, move, rename and lock. lockFile reads
    // element 0, so the list must still be set and non-empty when it runs.
    var tmpSelectFile: ArrayList<PFFile>? = null
    // Sent as "keyFileType" to the folder chooser. Nothing in this class assigns it, so it carries
    // whatever value the host sets.
    var folderType: String? = null
    var loadingViewModel: LoadingViewModel? = null
    init {
        // Attaches the inflated layout to this view, so the synthetic fl_engineer_* references
        // used below resolve against it.
        LinearLayout.inflate(context, R.layout.enginner_bottom_bar, this)
    }

    fun bindFileAdapter(adapter: FileAdapter) {
        this.fileAdapter = adapter
    }

    fun bindFileModeViewModel(viewModel: FileExploreModeViewModel) {
        this.fileExploreModeViewModel = viewModel
    }

    fun bindLoadingModeViewModel(viewModel: LoadingViewModel){
        this.loadingViewModel = viewModel
    }

    // checkType runs before the listeners are attached, so a Dropbox explorer has zip and lock
    // hidden from the start.
    fun createView() {
        checkType()
        fl_engineer_share.setOnClickListener {
            val selectFile = fileAdapter?.selectedFiles!!
            // Sharing takes exactly one non-directory. Zero files, several files or a single
            // folder all lead to the same alert.
            if (selectFile.size == 1 &&
                            !selectFile[0].isDirectory) {
                val share = Intent(Intent.ACTION_SEND)
                // Dropbox items are shared as a text link. The link is fetched asynchronously, so
                // the chooser is started and the bar hidden only inside the callback.
                if(selectFile[0] is DropboxPFFile){
                    (selectFile[0] as DropboxPFFile).getFileUrl {
                        share.putExtra(Intent.EXTRA_TEXT, it)
                        share.type = "text/plain"
                        context.startActivity(share)
                        hideAllView()
                    }
                }else{
                    // An NSPFile is replaced by its device file when getDeviceFile returns one;
                    // otherwise the selected file itself goes to getRightUri. The result is cast
                    // to Parcelable for EXTRA_STREAM.
                    share.putExtra(Intent.EXTRA_STREAM, Utility(context).getRightUri(
                        (selectFile[0] as? NSPFile)?.getDeviceFile(context) ?: selectFile[0]
                    ) as Parcelable)
                    share.type = "*/*"
                    context.startActivity(share)
                    hideAllView()
                }
            } else {
                Utility(context).showConfirmAlert(
                        context.getString(R.string.st_please_select_a_file))
            }
        }
        fl_engineer_copy.setOnClickListener {
            // Archives are refused only while isBlockAction is true; other files can still be
            // copied in that state.
            if(isBlockAction() && isContainZipFile()){
                Utility(context).showConfirmAlert(
                    context.getString(R.string.st_function_not_supported))
                return@setOnClickListener
            }

            // A null adapter or selection compares unequal to 0, so it passes this check.
            if (fileAdapter?.selectedFiles?.size == 0) {
                Utility(context).showConfirmAlert(
                        context.getString(R.string.st_please_select_a_file))
                return@setOnClickListener
            }
            tmpSelectFile = fileAdapter?.selectedFiles

            // One offending name among the selected files blocks the whole copy, and the alert
            // lists the forbidden characters.
            var have = false
            tmpSelectFile?.forEach { file ->
                if (Utility.isIllegalFileNameChar(file.getFileName().toString())) {
                    have = true
                }
            }
            if (have) {
                Utility(context).showConfirmAlert(context.getString(R.string.st_forbidden_characters)
                        + Utility.illegalFileChar)
                return@setOnClickListener
            }

            val intent = Intent()
            intent.setClass(context, ChooseFolderToActionActivity::class.java)
            intent.putExtra("keyFileType", folderType)
            (context as Activity).startActivityForResult(intent, FileExploreActivity.requestChooseActionFolder)
            tmpSelectFile = fileAdapter?.selectedFiles
            file_folder_action_view?.actionType = "typeCopy"
            hideAllView()
        }

        fl_engineer_move.setOnClickListener {
            if(isBlockAction() && isContainZipFile()){
                Utility(context).showConfirmAlert(
                    context.getString(R.string.st_function_not_supported))
                return@setOnClickListener
            }

            if (fileAdapter?.selectedFiles?.size == 0) {
                Utility(context).showConfirmAlert(
                        context.getString(R.string.st_please_select_a_file))
                return@setOnClickListener
            }
            tmpSelectFile = fileAdapter?.selectedFiles

            var have = false
            tmpSelectFile?.forEach { file ->
                if (Utility.isIllegalFileNameChar(file.getFileName().toString())) {
                    have = true
                }
            }
            if (have) {
                Utility(context).showConfirmAlert(context.getString(R.string.st_forbidden_characters)
                        + Utility.illegalFileChar)
                return@setOnClickListener
            }
            val intent = Intent()
            intent.setClass(context, ChooseFolderToActionActivity::class.java)
            intent.putExtra("keyFileType", folderType)
            (context as Activity).startActivityForResult(intent,
                    FileExploreActivity.requestChooseActionFolder)
            // Same checks and chooser flow as copy; only the actionType tag differs.
            file_folder_action_view?.actionType = "typeMove"
            hideAllView()
        }

        fl_engineer_delete.setOnClickListener {
            val selectedFiles = fileAdapter?.selectedFiles
            if (selectedFiles?.size == 0) {
                Utility(context).showConfirmAlert(
                        context.getString(R.string.st_please_select_a_file))
                return@setOnClickListener
            }
            var have = false
            selectedFiles?.forEach { file ->
                if (Utility.isIllegalFileNameChar(file.getFileName().toString())) {
                    have = true
                }
            }
            if (have) {
                Utility(context).showConfirmAlert(context.getString(R.string.st_forbidden_characters) + Utility.illegalFileChar)
                return@setOnClickListener
            }
            // A single LoadingData object is mutated and posted again after each file. For 3 files
            // the posts read 0/3, then 1/3, 2/3 and 3/3.
            LoadingData().apply {
                needShow = true
                currentPosition = 0
                totalCount = selectedFiles!!.size
                loadingViewModel?.loadingData?.postValue(this)
                // Deletion runs off the main thread. The activity calls go through runOnUiThread,
                // and progress uses postValue so it can be sent from this thread.
                Thread {
                    selectedFiles?.forEach {
                        if(it is DropboxPFFile){
                            // Dropbox deletes asynchronously; progress is reported from the callback
                            it.setOnFetchChildFinished {
                                currentPosition++
                                fileName = it.getFileName()
                                loadingViewModel?.loadingData?.postValue(this)
                                // currentPosition is shared with the non-Dropbox branch. With 2
                                // local files and 1 Dropbox file, the local deletes bring it to 2
                                // and the callback brings it to 3, which equals the size.
                                if(currentPosition == selectedFiles.size){
                                    activity.runOnUiThread {
                                        activity.refreshAdapter()
                                        activity.hideDataActionDialog()
                                    }
                                }
                            }
                            it.deleteFile()
                        }else{
                            it.deleteFile()
                            currentPosition++
                            fileName = it.getFileName()
                            loadingViewModel?.loadingData?.postValue(this)
                        }
                    }
                    // Runs once the loop has issued every delete, independently of the Dropbox
                    // callbacks above.
                    activity.runOnUiThread {
                        activity.refreshAdapter()
                        this@EngineerModeBottomBar.activity.hideDataActionDialog()
                    }
                    // Called from the worker thread; hideAllView only posts a LiveData value.
                    hideAllView()
                }.start()
            }
        }

        fl_engineer_rename.setOnClickListener {
            // Rename needs exactly one selected item. A missing adapter or list falls into the
            // same alert.
            if (!(fileAdapter != null
                            && fileAdapter?.selectedFiles != null
                            && fileAdapter?.selectedFiles?.size == 1)) {
                Utility(context).showConfirmAlert(
                        context.getString(R.string.st_only_one_selected_file_to_be_rename))
                return@setOnClickListener
            }
            tmpSelectFile = fileAdapter?.selectedFiles
            // A forbidden character blocks rename only while BaseActivity.isOtgAttached() is true.
            // The !! throws if the file name is null.
            if (Utility.isIllegalFileNameChar(tmpSelectFile?.get(0)?.getFileName()!!)
                    && BaseActivity.isOtgAttached()) {
                Utility(context).showConfirmAlert(context.getString(R.string.st_forbidden_characters)
                        + Utility.illegalFileChar)
                return@setOnClickListener
            }
            val intent = Intent()
            intent.setClass(context, FileActionActivity::class.java)
            // The file type comes from the activity rather than folderType. The current name is
            // passed as keyFolderName, and the result returns under requestRename.
            intent.putExtra("keyFileType", activity.getFileType())
            intent.putExtra("keyAction", "actionRename")
            intent.putExtra("keyFolderName", tmpSelectFile?.get(0)?.getFileName())
            activity.startActivityForResult(intent, FileExploreActivity.requestRename)
            hideAllView()
        }

        fl_engineer_zip.setOnClickListener {
            // While isBlockAction is true, zip is refused for any file, not just archives as in
            // copy and move.
            if(isBlockAction()){
                Utility(context).showConfirmAlert(
                    context.getString(R.string.st_function_not_supported))
                return@setOnClickListener
            }

            if (!(fileAdapter?.selectedFiles != null && fileAdapter?.selectedFiles?.size == 1)) {
                Utility(context).showConfirmAlert(
                    context.getString(R.string.st_only_one_selected_file_to_zip))
                return@setOnClickListener
            }

            val selectFile: PFFile? = fileAdapter?.selectedFiles?.get(0)
            if (Utility.isIllegalFileNameChar(selectFile?.getFileName().toString())) {
                Utility(context).showConfirmAlert(
                    context.getString(R.string.st_forbidden_characters)
                            + Utility.illegalFileChar)
                return@setOnClickListener
            }

            // A folder's size is the recursive sum from getFolderFileSize. The threshold
            // 300*1024*1024 = 314,572,800 fits in an Int and is compared against the Long size.
            val size = if(selectFile!!.isDirectory) getFolderFileSize(selectFile) else selectFile.getFileSize()
            // more than 300 MB needs a confirmation first
            val tooLarge = size > 300 * 1024 * 1024

            // When the size is over the threshold, compression starts only from the alert's
            // positive callback. Below it, compression starts immediately, and isTooLarge is
            // passed either way.
            if(tooLarge){
                Utility(context).showConfirmAlert(
                    context.getString(R.string.st_zip_lock_large_file_alert),
                    { _, _ ->
                        startCompressed(selectFile, tooLarge)
                    })
            }else{
                startCompressed(selectFile, tooLarge)
            }
        }

        fl_engineer_lock.setOnClickListener {
            if(isBlockAction()){
                Utility(context).showConfirmAlert(
                    context.getString(R.string.st_function_not_supported))
                return@setOnClickListener
            }
            if (!(fileAdapter?.selectedFiles != null && fileAdapter?.selectedFiles?.size == 1)) {
                Utility(context).showConfirmAlert(
                    context.getString(R.string.st_only_one_selected_file_to_be_locked))
                return@setOnClickListener
            }

            tmpSelectFile = fileAdapter?.selectedFiles
            val selectFile: PFFile? = tmpSelectFile?.get(0)
            if (Utility.isIllegalFileNameChar(selectFile?.getFileName().toString())) {
                Utility(context).showConfirmAlert(
                    context.getString(R.string.st_forbidden_characters)
                            + Utility.illegalFileChar)
                return@setOnClickListener
            }
            // Same size rule as zip: a 314,572,800-byte file is not too large, but one byte more
            // is.
            val size = if(selectFile!!.isDirectory) getFolderFileSize(selectFile) else selectFile.getFileSize()
            val tooLarge = size > 300 * 1024 * 1024
            if(tooLarge){
                Utility(context).showConfirmAlert(
                    context.getString(R.string.st_zip_lock_large_file_alert),
                    { _, _ ->
                        goSetLockFile()
                    })
            }else{
                goSetLockFile()
            }
        }

        fl_engineer_more.setOnClickListener {
            // isShown is also false when an ancestor is hidden, in which case a tap sets the
            // container to VISIBLE.
            ll_engineer_mode_more_container.visibility = if(ll_engineer_mode_more_container.isShown) View.GONE else View.VISIBLE
        }
    }

    private fun isBlockAction(): Boolean {
        // True only when the activity disallows zip operations and the explorer type is not
        // "typeDevice". The device explorer is therefore never blocked.
        return !activity.isCanZipOperation() && !isDeviceExplore()
    }

    // The names are matched as substrings anywhere, so "notes.zip.txt" also counts. A null file
    // name throws from !!.
    fun isContainZipFile(): Boolean{
        var contain = false
        fileAdapter?.selectedFiles?.forEach { file ->
            if (file.getFileName()?.contains(".zip")!! || file.getFileName()?.contains(".lock")!!) {
                contain = true
            }
        }
        return contain
    }

    private fun isDeviceExplore(): Boolean {
        return activity.getFileType() == "typeDevice"
    }

    // Opens FileActionActivity in "actionLock" mode with the result under requestLock. lockFile
    // relies on the tmpSelectFile value stored by the lock click before this call.
    private fun goSetLockFile() {
        val intent = Intent()
        intent.setClass(context, FileActionActivity::class.java)
        intent.putExtra("keyFileType", activity.getFileType())
        intent.putExtra("keyAction", "actionLock")
        activity.startActivityForResult(intent, FileExploreActivity.requestLock)
        hideAllView()
    }

    // The Document and NSP branches zip a local copy and then copy the result back; other files
    // are zipped in place next to the source.
    private fun startCompressed(selectFile: PFFile, isTooLarge: Boolean) {
        var compressOperate_zip4j = CompressOperate_zip4j()
        compressOperate_zip4j.loadingViewModel = loadingViewModel
        LoadingData().apply {
            needShow = true
            type = "dataActionTypeZip"
            loadingViewModel?.loadingData?.postValue(this)
            Thread {
                // The copy goes under BaseFileActivity.getExternalFolder, and the archive is
                // written into that copy's parent directory.
                if (selectFile is DocumentPFFile || selectFile is NSPFile) {
                    // zip a local copy, then copy the result back next to the source
                    var newFile: PFFile? = DevicePFFile(BaseFileActivity.getExternalFolder(context)).copyFileRecursive(context, selectFile)
                    var zipFile = compressOperate_zip4j.compressZip4j(newFile?.getFilePath(context)
                        , newFile?.getParentFile()?.getFilePath(context), "", isTooLarge)
                    var dataOnLocalDevice = DevicePFFile(zipFile)
                    // For large inputs, the whole parent folder of the zip output is copied next
                    // to the source and then deleted. Otherwise only the zip file is copied back,
                    // and both local copies are deleted.
                    if(isTooLarge){
                        LoadingData().apply {
                            needShow = true
                            type = "dataActionTypeZip"
                            loadingViewModel?.loadingData?.postValue(this)
                            selectFile.getParentFile()?.copyFileRecursive(context, dataOnLocalDevice.getParentFile())
                            // The deletions come after the copy back, so the result is already
                            // beside the source before the temporary data is removed.
                            dataOnLocalDevice.getParentFile().deleteFile()
                            newFile?.deleteFile()
                            needShow = false
                            loadingViewModel?.loadingData?.postValue(this)
                        }
                    }else {
                        selectFile.getParentFile()?.copyFileRecursive(context, dataOnLocalDevice)
                        newFile?.deleteFile()
                        dataOnLocalDevice.deleteFile()
                    }
                } else {
                    compressOperate_zip4j.compressZip4j(selectFile.getFilePath(context)
                        , selectFile.getParentFile()?.getFilePath(context), "", isTooLarge)
                }

                // A fresh object with finished set signals the end to observers, separately from
                // the progress objects posted above.
                LoadingData().apply {
                    finished = true
                    loadingViewModel?.loadingData?.postValue(this)
                }

                // refreshAdapter touches views, so it is posted to the UI thread; hideAllView
                // could run from either thread.
                activity.runOnUiThread {
                    activity.refreshAdapter()
                    hideAllView()
                }
            }.start()
        }
    }

    // Recurses depth-first through getChildFileList, and an empty folder yields 0. A folder
    // holding a 10-byte file and a subfolder with a 5-byte file sums to 15.
    private fun getFolderFileSize(selectFile: PFFile): Long{
        var totalSize = 0L
        val children = selectFile.getChildFileList(context)
        children.forEach {
            totalSize += if(it.isDirectory) getFolderFileSize(it) else it.getFileSize()
        }
        return totalSize
    }

    // Only "typeDropbox" hides zip and lock. Nothing here shows them again.
    private fun checkType(){
        if(activity.getFileType() == "typeDropbox"){
            fl_engineer_zip.visibility = View.GONE
            fl_engineer_lock.visibility = View.GONE
        }
    }

    // Follows the same copy, compress and copy-back steps as startCompressed, but passes the
    // password and runs on the caller's thread. It posts no finished LoadingData.
    fun lockFile(password: String?) {
        val selectFile = tmpSelectFile?.get(0)
        // Throws if tmpSelectFile is null; get(0) throws on an empty list.
        val size = if(selectFile!!.isDirectory) getFolderFileSize(selectFile) else selectFile.getFileSize()
        val tooLarge = size > 300 * 1024 * 1024
        if (selectFile is DocumentPFFile || selectFile is NSPFile) {
            var newFile: PFFile? = DevicePFFile(BaseFileActivity.getExternalFolder(context)).copyFileRecursive(context, selectFile)
            var compressOperate_zip4j = CompressOperate_zip4j()
            var zipFile = compressOperate_zip4j.compressZip4j(newFile?.getFilePath(context)
                , newFile?.getParentFile()?.getFilePath(context), password, tooLarge)
            var dataOnLocalDevice = DevicePFFile(zipFile)
            if(tooLarge){
                LoadingData().apply {
                    needShow = true
                    type = "dataActionTypeZip"
                    loadingViewModel?.loadingData?.postValue(this)
                    selectFile.getParentFile()?.copyFileRecursive(context, dataOnLocalDevice.getParentFile())
                    dataOnLocalDevice.getParentFile().deleteFile()
                    newFile?.deleteFile()
                    needShow = false
                    loadingViewModel?.loadingData?.postValue(this)
                }
            }else {
                selectFile.getParentFile()?.copyFileRecursive(context, dataOnLocalDevice)
                newFile?.deleteFile()
                dataOnLocalDevice.deleteFile()
            }
        } else {
            var compressOperate_zip4j = CompressOperate_zip4j()
            compressOperate_zip4j.compressZip4j(selectFile.getFilePath(context)
                , selectFile.getParentFile()?.getFilePath(context), password, tooLarge)
        }
        activity.refreshAdapter()
        hideAllView()
    }

    // The cast runs on every access and throws a ClassCastException if the bar is hosted by any
    // other Context.
    val activity: FileExploreActivity
        get() = context as FileExploreActivity

    fun hideAllView() {
        // Observers of fileModelLiveData receive null. postValue lets the worker threads above
        // call this method.
        fileExploreModeViewModel?.fileModelLiveData?.postValue(null)
    }

    fun bindFolderActionView(file_folder_action_view: FileFolderActionView?) {
        this.file_folder_action_view = file_folder_action_view
    }

    // Collapses the container that fl_engineer_more toggles.
    fun hideSecondLayer(){
        ll_engineer_mode_more_container.visibility = View.GONE
    }

}
