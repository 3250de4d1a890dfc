/*
 * Lets the user browse a backup folder of one data type and restore from it, with the type taken
 * from the inherited `type` string. `getRootFileByType` picks the root folder, from the OTG
 * document tree or the AOA source. `setList` wraps that root in a `FileAdapter`, and the shared
 * view models feed clicks, folder changes and selection mode back into the activity. Photo, audio
 * and document restores copy the selected files on a background thread and show progress through
 * `loadingViewModel`. Contact and calendar restores act on one tapped file instead. The activity
 * finishes once a restore completes or the user stops it.
 */
package com.ixratra.photofast

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixratra.photofast.audio.BackupAudio
import com.ixratra.photofast.data.ViewModel.FileExploreModeViewModel
import com.ixratra.photofast.data.ViewModel.PFFileViewModel
import com.ixratra.photofast.document.BackupDocument
import com.ixratra.photofast.file.DocumentPFFile
import com.ixratra.photofast.file.NSPFile
import com.ixratra.photofast.file.PFFile
import com.ixratra.photofast.photo.BackupPhoto
import com.ixratra.photofast.utility.Utility
import com.ixratra.photofast.vcard.ContactOperations
import com.ixratra.photofast.view.LoadingDialog
import com.ixratra.photofast.view.adapter.FileAdapter
import java.io.File

/**
 * The adapter is replaced whenever `setList` runs, so other code must read `fileAdapter` each time
 * it needs it rather than keep a reference.
 */
class RestoreListActivity : BackupActivity() {
    private lateinit var pfFileViewModel: PFFileViewModel
    private lateinit var fileExploreModeViewModel: FileExploreModeViewModel
    var fileAdapter: FileAdapter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_restore_list)
        // Must come after `setContentView`, because it writes into views of the inflated layout.
        setRestoringWordingByType()

        // This handler applies only until the first folder is shown; `goChangeFileList` then
        // replaces it with one that walks back through folders.
        findViewById<ImageView>(R.id.img_left_icon).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tv_file_title).text = getTitleByType()
        // Both view models must exist before `setViewModel` and `setList`, which observe them and
        // pass them to the adapter.
        pfFileViewModel = ViewModelProviders.of(this).get(PFFileViewModel::class.java)
        fileExploreModeViewModel =
            ViewModelProviders.of(this).get(FileExploreModeViewModel::class.java)
        setViewModel()
        setList()
        findViewById<Button>(R.id.btn_action_stop).setOnClickListener {
            // Only the photo restore is kept in an inherited field, so only it can be told to
            // stop. Audio and document restores are local to their methods, so for them this
            // button only hides the loading view and closes the activity.
            if (type == "typePhoto") {
                backupPhoto?.stop()

            }
            hideLoading()
            finish()
        }
        findViewById<TextView>(R.id.tv_select_all).setOnClickListener {
            var isSelectMode: Boolean
            // The tap toggles the selection: with nothing selected it selects every file, and with
            // any selection it clears it. For example, with 3 of 10 files selected, a tap clears
            // all 3.
            isSelectMode =
                fileAdapter?.selectedFiles?.size == 0


            if (isSelectMode) {
                fileAdapter?.selectAllFile()
            } else {
                fileAdapter?.unselectAllFile()
            }
        }

    }

    private fun setViewModel() {
        // Only these three types support multi-select, so only they observe the selection-mode
        // value.
        if (type == "typePhoto" || type == "typeAudio" || type == "typeDocument") {
            fileExploreModeViewModel.fileModelLiveData.observe(
                this,
            ) {
                // A null mode means normal browsing. Clear any selection, restore the back icon,
                // and hide the confirm and select-all controls.
                if (it == null) {
                    fileAdapter?.unselectAllFile()
                    findViewById<TextView>(R.id.tv_select_action).text =
                        getString(R.string.st_select)
                    fileAdapter?.disableEngineerMode()
                    findViewById<TextView>(
                        R.id.tv_select_files
                    ).visibility = View.GONE
                    findViewById<ImageView>(R.id.img_left_icon).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_select_all).visibility = View.GONE
                }
                // "enginerMode" is the selection mode. The back icon is hidden while it is active,
                // so the select action, now labelled cancel, is the way out.
                if (it == "enginerMode") {
                    findViewById<ImageView>(R.id.img_left_icon).visibility = View.GONE
                    findViewById<TextView>(R.id.tv_select_action).text =
                        getString(android.R.string.cancel)
                    fileAdapter?.enableEngineerMode()
                    findViewById<TextView>(
                        R.id.tv_select_files
                    ).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_select_all).visibility = View.VISIBLE
                }
            }
        }
        // Fires each time the adapter opens a folder, including the root.
        pfFileViewModel.currentTopPFFile.observe(this) {
            goChangeFileList(it)
        }
        pfFileViewModel.clickedPFFile.observe(this) {
            // Contact and calendar restore from a single tapped file. Only names ending in ".vcf"
            // or ".ics" (any case) start a restore; taps on other entries are ignored here. The
            // `!!` needs a non-null clicked file that has a name.
            if (type == "typeContact") {
                if (it?.fileName?.endsWith(".vcf", true)!!) {
                    goRestore(it)
                }

            } else if (type == "typeCalendar") {
                if (it?.fileName?.endsWith(".ics", true)!!) {
                    goRestore(it)
                }

            }
        }
    }

    fun hideFolderLoading() {
        findViewById<FrameLayout>(R.id.fl_loading).visibility = View.GONE
    }

    fun showFolderLoading() {
        findViewById<FrameLayout>(R.id.fl_loading).visibility = View.VISIBLE
    }

    /**
     * The child list is read three times here, each through `getChildFileList`. A folder whose
     * only child is named "BackupNote" still shows the no-content message, so it looks empty to
     * the user.
     */
    private fun goChangeFileList(it: PFFile?) {
        hideFolderLoading()

        if (it!!.getChildFileList(this).size > 0) {
            findViewById<TextView>(R.id.tv_no_content).visibility = View.GONE
            if (it.getChildFileList(this).size == 1 && it.getChildFileList(this)[0].fileName == "BackupNote") {

                findViewById<TextView>(R.id.tv_no_content).visibility = View.VISIBLE
            }
        } else {
            findViewById<TextView>(R.id.tv_no_content).visibility = View.VISIBLE
        }
        fileAdapter?.currentPFile = it
        // The adapter's current folder is filtered to this type before its children are refreshed;
        // reversing these two steps would list the children before the filter is set.
        fileAdapter?.currentPFile?.showOnlyFileType = "${type}"

        fileAdapter?.currentPFile?.refreshChildList(this)

        fileAdapter?.notifyDataSetChanged()
        if (type != "typeContact" && type != "typeCalendar") {
            // At the root there is nothing to select, so the select action shows only inside a
            // subfolder.
            findViewById<TextView>(R.id.tv_select_action).visibility =
                if (fileAdapter!!.isRoot()) View.GONE else View.VISIBLE
        }
        // From here on, back first tries to leave the subfolder, and only closes the activity when
        // `checkCanGoBack` reports the root.
        findViewById<ImageView>(R.id.img_left_icon)
            .setOnClickListener {
                findViewById<TextView>(R.id.tv_no_content).visibility = View.GONE
                if (checkCanGoBack()) {
                    finish()
                }
            }
    }

    /**
     * Returns true only at the root. Otherwise it moves the browser back and returns false, so the
     * activity stays open.
     */
    private fun checkCanGoBack(): Boolean {

        if (fileAdapter!!.isRoot()) {
            return true
        } else {
            when (type) {
                "typePhoto" -> {
                    // For photos, selection mode is left first and then the adapter steps up one
                    // level. The other types rebuild the list from the root through `setList`,
                    // which resets browsing to the top.
                    fileExploreModeViewModel.fileModelLiveData.postValue(null)
                    fileAdapter!!.goBack()
                }
                "typeAudio" -> {
                    setList()
                }
                "typeDocument" -> {
                    setList()

                }
                "typeContact" -> {
                    setList()

                }
                "typeCalendar" -> {
                    setList()

                }
            }
            return false
        }
    }

    /**
     * The count shows "0/1" for contacts and calendars because each of those restores acts on one
     * chosen file. The other types get their count from the progress observer.
     */
    private fun setRestoringWordingByType() {
        when (type) {
            "typeAll" -> {

            }
            "typeAudio" -> {
                findViewById<TextView>(R.id.tv_backup_item_title).text =
                    getString(R.string.st_audio_restore_progress)
            }
            "typeDocument" -> {
                findViewById<TextView>(R.id.tv_backup_item_title).text =
                    getString(R.string.st_document_restore_progress)
            }
            "typePhoto" -> {
                findViewById<TextView>(R.id.tv_backup_item_title).text =
                    getString(R.string.st_photo_restore_progress)
            }
            "typeContact" -> {
                findViewById<TextView>(R.id.tv_item_count).text =
                    "0/1"
                findViewById<TextView>(R.id.tv_backup_item_title).text =
                    getString(R.string.st_contact_restore_progress)
            }
            "typeCalendar" -> {
                findViewById<TextView>(R.id.tv_item_count).text =
                    "0/1"
                findViewById<TextView>(R.id.tv_backup_item_title).text =
                    getString(R.string.st_calendar_restore_progress)
            }
        }
    }

    /**
     * Returns null for any type not listed, and the title view then shows no text.
     */
    private fun getTitleByType(): CharSequence? {
        when (type) {
            "typeAll" -> return getString(R.string.st_all)
            "typeAudio" -> return getString(R.string.st_music)
            "typeDocument" -> return getString(R.string.st_document)
            "typePhoto" -> return getString(R.string.st_photo)
            "typeContact" -> return getString(R.string.st_contact)
            "typeCalendar" -> return getString(R.string.st_calendar)

        }
        return null
    }

    var currentRestoreThread: Thread? = null
    /**
     * With OTG attached, the restore folder is a `DocumentFile` that must be wrapped in
     * `DocumentPFFile`. Otherwise the AOA getter already returns a `PFFile`. "typeAll" and any
     * unmatched type fall through to the fallback below.
     */
    fun getRootFileByType(): PFFile {
        when (type) {
            "typeAll" -> {}
            "typePhoto" -> {
                return if (isOtgAttached()) {
                    DocumentPFFile(getRestorePhotoFile())
                } else {
                    getRestoreAOAPhotoFile()
                }
            }
            "typeAudio" -> {
                return if (isOtgAttached()) {
                    DocumentPFFile(getRestoreAudioFile())
                } else {
                    getRestoreAOAAudioFile()
                }
            }
            "typeDocument" -> {
                return if (isOtgAttached()) {
                    DocumentPFFile(getRestoreDocumentFile())
                } else {
                    getRestoreAOADocumentFile()
                }
            }
            "typeContact" -> {
                return if (isOtgAttached()) {
                    DocumentPFFile(getRestoreContactFile())
                } else {
                    getRestoreContactAOAFile()
                }
            }
            "typeCalendar" -> {
                return if (isOtgAttached()) {


                    DocumentPFFile(getRestoreCalendarFile())
                } else {
                    getRestoreCalendarAOAFile()
                }
            }
        }
        return DocumentPFFile(DocumentFile.fromFile(File("")))
    }

    /**
     * Each call builds a new adapter from the root, which is why `checkCanGoBack` uses it to
     * return to the top folder. `skipContainFolder` is given the folder name for each type.
     */
    private fun setList() {
        val rootFile = getRootFileByType()
        rootFile.showOnlyFileType = "${type}"
        fileAdapter = FileAdapter(this, rootFile, pfFileViewModel, fileExploreModeViewModel)
        if (type == "typeCalendar") {
            fileAdapter!!.skipContainFolder = "Calendar"
        }

        if (type == "typeContact") {
            fileAdapter!!.skipContainFolder = "Contact"
        }
        if (type == "typeDocument") {
            fileAdapter!!.skipContainFolder = "Document"
            // Selection mode and the restore-selected button are wired only for the multi-select
            // types. `setEngineerModeEvent` hides the select action at first, and
            // `goChangeFileList` shows it once a subfolder is open.
            setEngineerModeEvent()
            setSelectFileEvent()
        }
        if (type == "typeAudio") {
            fileAdapter!!.skipContainFolder = "Audio"
            setEngineerModeEvent()
            setSelectFileEvent()
        }
        if (type == "typePhoto") {
            fileAdapter!!.skipContainFolder = "Photo"
            setEngineerModeEvent()
            setSelectFileEvent()
        }

        findViewById<RecyclerView>(R.id.recycler).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycler).adapter = fileAdapter

    }

    private fun setSelectFileEvent() {
        findViewById<TextView>(R.id.tv_select_files).setOnClickListener {
            // The `!!` requires the adapter to exist, which `setList` ensures before this listener
            // can fire.
            val selectFile = fileAdapter?.selectedFiles!!
            if (selectFile.size > 0) {
                // The loading view is shown before the restore starts. The completion code checks
                // whether it is still showing, to tell a finished restore from one the user
                // stopped.
                showLoading()
                when (type) {
                    "typeAudio" -> {
                        goRestoreAudio(selectFile)
                    }
                    "typePhoto" -> {
                        goRestorePhoto(selectFile)
                    }
                    "typeDocument" -> {
                        goRestoreDoc(selectFile)
                    }
                }
            } else {
                Utility(this).showConfirmAlert(getString(R.string.st_please_select_a_file))
            }
        }
    }


    private fun goRestorePhoto(selectFile: ArrayList<PFFile>) {
        // Once a restore thread has been assigned, further requests return at once, so only one
        // restore runs per activity.
        if (currentRestoreThread != null)
            return
        backupPhoto = BackupPhoto(this)
        backupPhoto?.setLoadingViewModel(loadingViewModel!!)
        loadingViewModel?.loadingData?.observe(this, {
            if (it == null)
                return@observe
            // Progress is shown as a count and a percentage. For example, currentPosition 3 of
            // totalCount 12 gives "3/12" and (3/12)*100 = 25, shown as "25%".
            findViewById<TextView>(R.id.tv_item_count).text = String.format(
                "%s/%s",
                it.currentPosition, it.totalCount
            )
            findViewById<TextView>(R.id.percent).text = String.format(
                "%d%%",
                ((it.currentPosition.toFloat() / it.totalCount) * 100).toInt()
            )


        })
        // `startRestore` blocks on this worker thread, so the UI thread stays free to draw
        // progress. UI work after it is posted back with `runOnUiThread`.
        currentRestoreThread = Thread {
            backupPhoto?.startRestore(selectFile)
            runOnUiThread {
                // If the user pressed stop, the loading view is already hidden, so no completion
                // toast is shown and no restore time is saved. The activity finishes in either
                // case.
                if (isLoadingShowing) {

                    Toast.makeText(this, R.string.st_contact_restore_completed, Toast.LENGTH_LONG)
                        .show()
                    prefHelper?.setLastRestorePhoto(currentTimeStamp)

                }
                finish()
            }

        }
        currentRestoreThread!!.start()
    }


    override fun onDestroy() {
        super.onDestroy()
        // Interrupts any running restore thread when the activity is destroyed. Whether the
        // restore actually halts depends on how `startRestore` reacts to the interrupt.
        currentRestoreThread?.interrupt()
    }

    /**
     * Follows the same steps as `goRestorePhoto`, except that the restorer is a local value the
     * stop button cannot reach, and the saved time is the last music restore.
     */
    private fun goRestoreAudio(it: ArrayList<PFFile>) {
        if (currentRestoreThread != null)
            return
        val backupAudio = BackupAudio(this)
        backupAudio.setLoadingViewModel(loadingViewModel!!)
        loadingViewModel?.loadingData?.observe(this, {
            if (it == null)
                return@observe
            findViewById<TextView>(R.id.tv_item_count).text = String.format(
                "%s/%s",
                it.currentPosition, it.totalCount
            )
            findViewById<TextView>(R.id.percent).text = String.format(
                "%d%%",
                ((it.currentPosition.toFloat() / it.totalCount) * 100).toInt()
            )

        })
        currentRestoreThread = Thread {
            backupAudio.startRestore(it)
            runOnUiThread {
                if (isLoadingShowing) {
                    Toast.makeText(this, R.string.st_contact_restore_completed, Toast.LENGTH_LONG)
                        .show()
                    prefHelper?.setLastRestoreMusic(currentTimeStamp)

                }
                finish()
            }
        }
        currentRestoreThread!!.start()
    }

    /**
     * Follows the same steps as `goRestoreAudio`, with `BackupDocument` doing the work and the
     * last document restore time saved.
     */
    private fun goRestoreDoc(it: ArrayList<PFFile>) {
        if (currentRestoreThread != null)
            return
        val backupDocument = BackupDocument(this)
        backupDocument.setLoadingViewModel(loadingViewModel!!)
        loadingViewModel?.loadingData?.observe(this, {
            if (it == null)
                return@observe
            findViewById<TextView>(R.id.tv_item_count).text = String.format(
                "%s/%s",
                it.currentPosition, it.totalCount
            )
            findViewById<TextView>(R.id.percent).text = String.format(
                "%d%%",
                ((it.currentPosition.toFloat() / it.totalCount) * 100).toInt()
            )

        })
        currentRestoreThread = Thread {
            backupDocument.startRestore(it)
            runOnUiThread {
                if (isLoadingShowing) {
                    Toast.makeText(this, R.string.st_contact_restore_completed, Toast.LENGTH_LONG)
                        .show()
                    prefHelper?.setLastRestoreDoc(currentTimeStamp)

                }
                finish()
            }
        }
        currentRestoreThread!!.start()
    }

    private fun setEngineerModeEvent() {
        findViewById<TextView>(R.id.tv_select_action).visibility = View.GONE
        // Toggles selection mode through the shared view model. The observer in `setViewModel`
        // then updates the adapter and the controls. Because `postValue` applies the change later,
        // the value read on a rapid second tap may still be the old one.
        findViewById<TextView>(R.id.tv_select_action).setOnClickListener {
            if (fileExploreModeViewModel.fileModelLiveData.value == null) {
                fileExploreModeViewModel.fileModelLiveData.postValue("enginerMode")
            } else {
                fileExploreModeViewModel.fileModelLiveData.postValue(null)
            }
        }
    }

    private fun goRestore(it: PFFile?) {
        when (type) {
            "typeContact" -> {

                // Contact restore uses its own `LoadingDialog` instead of the activity's loading
                // view, and completion is judged by whether that dialog is still showing.
                val loadingDialog = LoadingDialog(this)
                loadingDialog.setType("typeContactRestore")
                loadingDialog.show()
                Thread {
                    ContactOperations(this).also { operations ->
                        operations.setOnUpdate {
                            runOnUiThread {
                                loadingDialog.updateView(it)
                            }
                        }
                        operations.startRestore(it)
                    }
                    runOnUiThread {
                        if (loadingDialog.isShowing) {
                            Toast.makeText(
                                this, R.string.st_contact_restore_completed,
                                Toast.LENGTH_LONG
                            ).show()
                            prefHelper?.setLastRestoreContact(currentTimeStamp)
                            loadingDialog.dismiss()
                            finish()
                        }
                    }
                }.start()
            }
            "typeCalendar" -> {
                try {
                    val intent = Intent(Intent.ACTION_VIEW)

                    // The read grant lets the app that opens the calendar file read it through the
                    // URI.
                    intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    // An `NSPFile` is first turned into its device file, and that file's URI is
                    // used. Any other `PFFile` is handed to `getRightUri` directly.
                    if (it is NSPFile) {
                        intent.data = Utility(this).getRightUri(it.getDeviceFile(this)!!)
                    } else {
                        intent.data = Utility(this).getRightUri(it!!)
                    }
                    startActivityForResult(intent, 11112)
                    // The calendar restore time is saved once the viewer app has been launched,
                    // not after it confirms an import.
                    prefHelper?.setLastRestoreCalendar(currentTimeStamp)
                } catch (e: ActivityNotFoundException) {
                    // Raised when no installed app can open the file; the user sees a
                    // not-supported alert instead.
                    showAlert(R.string.st_pf_file_not_supported)
                }

            }
            "typeAll" -> {

            }
        }
    }


}
