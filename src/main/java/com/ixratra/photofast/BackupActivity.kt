/*
 * Shows the backup screen for one data category, chosen by the keyType intent extra, and runs
 * backups through BackupAllHelper to an OTG volume (wrapped in DocumentPFFile) or to AoA targets
 * otherwise. onCreate inflates the layout and calls init, which binds the LoadingViewModel
 * observer, the theme texts and the button listeners. The backup button checks the connection and
 * permissions, then goBackupByType dispatches by type. The "all" type chains contact, calendar,
 * photo, audio and document backups, each started from the previous step's finish callback.
 * Completion timestamps go to prefHelper and are read back into the last-backup label.
 */
package com.ixratra.photofast

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.ixratra.photofast.base.ArchLifecycleApp
import com.ixratra.photofast.base.BaseFileActivity
import com.ixratra.photofast.data.LoadingData
import com.ixratra.photofast.data.ViewModel.LoadingViewModel
import com.ixratra.photofast.file.DocumentPFFile
import com.ixratra.photofast.photo.BackupPhoto
import com.ixratra.photofast.utility.BackupAllHelper
import com.ixratra.photofast.utility.Utility

/**
 * Relies on BaseFileActivity for prefHelper, currentTimeStamp, rootDocumentFile, the target file
 * getters and the OTG/AoA connection and permission checks.
 */
open class BackupActivity : BaseFileActivity() {
    var loadingViewModel: LoadingViewModel? = null
    var backupPhoto: BackupPhoto? = null

    companion object {

        /**
         * Intent extra key whose string value must equal one of the type constants below; the type
         * getter reads it on every access.
         */
        const val keyType = "keyType"
        const val typePhoto = "typePhoto"
        const val typeAudio = "typeAudio"
        const val typeDocument = "typeDocument"
        const val typeCalendar = "typeCalendar"
        const val typeContact = "typeContact"
        const val typeAll = "typeAll"
        const val typeSDCard = "typeSDCard"
        const val typeContactRestore = "typeContactRestore"
        const val typeFacebook = "typeFacebook"

        const val folderBackUpRoot = "Backup"
        const val folderBackUpPhoto = "Photo"
        const val folderBackUpDocument = "Document"
        const val folderBackUpCalendar = "Calendar"
        const val folderBackUpContact = "Contact"
        const val folderBackUpAudio = "Audio"

        const val folderBackUpFacebook = "Facebook"
        const val folderBackUpSDCard = "SD Card"
        /**
         * Serves as both the extra key and its expected value: isSimpleModeBackupAll is true only
         * when the extra holds this same string.
         */
        const val keySimpleModeBackupAll = "keySimpleModeBackupAll"
        /**
         * Lives in the companion, so one flag is shared by all instances: onCreate sets it and
         * onDestroy of any instance clears it.
         */
        var isInBackupActivity = false
    }

    /**
     * Holds the helper of the step currently running in the backupAll chain, so onNewIntent can
     * reshow its dialog; single-type backups keep local helpers and never set it.
     */
    var currentBackupHelper: BackupAllHelper? = null

    override fun onRestart() {
        super.onRestart()
        // Re-reads the prefHelper timestamps into the labels when the screen comes back, for
        // example after returning from RestoreListActivity.
        setTheme()
    }

    override fun onDestroy() {
        super.onDestroy()
        isInBackupActivity = false
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Does nothing unless a backupAll chain is running, since currentBackupHelper is null
        // otherwise.
        currentBackupHelper?.reshowDialog()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Re-inflating replaces every view, so init must run again to rebind the click listeners,
        // the theme texts and the progress observer on the new views.
        setContentView(R.layout.activity_backup)
        init()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_backup)
        isInBackupActivity = true
        init()

        // In simple mode the backup starts with no tap; performClick goes through the same
        // connection and permission checks as a real click.
        if ((isOtgPermissionGranted() || isAoAAttached()) && isSimpleModeBackupAll()) {
            findViewById<Button>(R.id.btn_backup).performClick()
        }
    }

    private fun init() {
        // ViewModelProviders.of(this) gives back the same LoadingViewModel for this activity on
        // repeated init calls, so progress posted before a configuration change stays visible.
        loadingViewModel = ViewModelProviders.of(this).get(LoadingViewModel::class.java)
        setLoadingObserver()

        setTheme()
        setClickListener()
        setBackupEvent()
    }

    private fun isSimpleModeBackupAll(): Boolean {
        // A missing extra falls back to "", and null extras or intent give null; both compare
        // unequal, so the result is false.
        return intent?.extras?.getString(keySimpleModeBackupAll, "") == keySimpleModeBackupAll
    }

    private fun setLoadingObserver() {
        // A configuration change binds again through init(), so the earlier observer goes first.
        loadingViewModel?.loadingData?.removeObservers(this)
        // Null values are ignored. A cancel value only hides the loading view. A finished value
        // stores the timestamp, refreshes the labels, shows the alert and hides the loading view.
        // In simple mode, hideLoading also finishes the activity.
        loadingViewModel?.loadingData?.observe(this, Observer {

            if (it == null) {
                return@Observer
            }

            if (it.isCancel()) {
                hideLoading()
                return@Observer
            }

            // This branch does not return, so the counter and percentage below are also updated
            // with the final values.
            if (it.isFinished()) {

                saveLastBackDateByType()

                setTheme()
                Utility(this).showConfirmAlert(getString(R.string.st_photo_backup_completed))
                hideLoading()
            }


            // Shows the position over the total, e.g. "3/12".
            findViewById<TextView>(R.id.tv_item_count).text =
                String.format("%s/%s", it.getCurrentPosition(), it.getTotalCount())

            // Float division before scaling: position 3 of 12 gives 0.25 × 100, so "25%". A total
            // of 0 with position 0 gives NaN, which toInt turns into 0.
            findViewById<TextView>(R.id.percent).text =
                String.format("%d%%", (it.getCurrentPosition().toFloat() / it.getTotalCount() * 100).toInt())
        })
    }

    /**
     * Only all, photo, calendar and contact record a time here; audio and document store theirs in
     * their own finish callbacks. Contact uses the setLastModifyContact slot.
     */
    private fun saveLastBackDateByType() {

        type?.let {
            when (it) {
                typeAll -> {
                    prefHelper?.setLastBackupAll(currentTimeStamp)
                }
                typePhoto -> {
                    prefHelper?.setLastBackupPhoto(currentTimeStamp)
                }
                typeCalendar -> {
                    prefHelper?.setLastBackupCalendar(currentTimeStamp)
                }
                typeContact -> {
                    prefHelper?.setLastModifyContact(currentTimeStamp)
                }
                else -> {}
            }
        }
    }

    private fun setBackupEvent() {
        // rootDocumentFile is set only if OTG is attached when init runs, so this runs again after
        // each configuration change.
        if (isOtgAttached()) {
            rootDocumentFile = DocumentPFFile(getOtgRootDocumentFile())
        }

        val backupBtn = findViewById<View>(R.id.btn_backup)
        val restoreBtn = findViewById<View>(R.id.btn_restore)

        backupBtn.setOnClickListener {
            // Backup requires either an OTG volume or an AoA connection.
            if (!isOtgAttached() && !isAoAAttached()) {
                Utility(this).showConfirmAlert(getString(R.string.st_device_not_connected_3))
                return@setOnClickListener
            }

            if (!isReadWriteFileGranted()) {
                goPermissionSetting()
                return@setOnClickListener
            }

            // checkFolderExist runs before any backup is dispatched.
            checkFolderExist()

            goBackupByType()
        }

        restoreBtn.setOnClickListener {

	        if (!isOtgAttached() && !isAoAAttached()) {
		        Utility(this).showConfirmAlert(getString(R.string.st_device_not_connected_3))
		        return@setOnClickListener
	        }

            // Restore is not offered for the all type, and setTheme also hides its container.
            if (type == typeAll) {
                return@setOnClickListener
            }

            checkFolderExist()

            // Reuses this activity's own intent, so keyType and the other extras carry over to
            // RestoreListActivity.
            intent.setClass(this, RestoreListActivity::class.java)
            startActivity(intent)
        }
    }

    private fun goStopByType() {

        hideLoading()

        type?.let {
            when (it) {
                typePhoto -> {
                    val data = LoadingData()
                    data.setCancel(true)
                    loadingViewModel?.loadingData?.postValue(data)

                    backupPhoto?.stop()
                }
                typeCalendar -> {
                    hideLoading()
                }
                typeContact -> {
                    hideLoading()
                }
                typeAll -> {
                }
                else -> {}
            }
        }
    }

    /**
     * Calendar and contact also need their runtime permissions; without them the user goes to the
     * permission settings and nothing starts. Types with no branch here, such as typeSDCard or
     * typeFacebook, start nothing.
     */
    private fun goBackupByType() {

        type?.let {
            when (it) {
                typePhoto -> {
                    goBackupPhoto()
                }

                typeCalendar -> {
                    if (!isCalendarGranted()) {
                        goPermissionSetting()
                        return
                    }
                    goBackupCalendar()
                }
                typeContact -> {
                    if (!isContactGranted()) {
                        goPermissionSetting()
                        return
                    }
                    goBackupContact()
                }
                typeAudio -> {
                    // true shows the completion alert; the callback is empty because nothing
                    // follows this backup.
                    goBackupAudio(true) {}
                }
                typeDocument -> {
                    goBackupDocument(true) {}
                }
                typeAll -> {
                    backupAll()
                }
            }
        }
    }

    /**
     * Runs contacts, then calendar, then photos, then audio, then documents. Each finish callback
     * builds the next helper and stores it in currentBackupHelper before starting it. The `?.…!!`
     * chains assume setOnBackupFinish returns the helper it was called on; currentBackupHelper was
     * assigned just before, so the safe call yields null only if setOnBackupFinish returns null.
     */
    private fun backupAll() {

        currentBackupHelper = BackupAllHelper(this)
        if (isOtgAttached()) {
            currentBackupHelper?.setOnBackupFinish {
                runOnUiThread {

                    if (ArchLifecycleApp.isAppInBackground()) {
                        // Sent when contacts finish, using the calendar progress string, because
                        // the calendar step starts next.
                        sendPush(getString(R.string.st_calendar_backup_progress))
                    }

                    currentBackupHelper = BackupAllHelper(this)
                    currentBackupHelper?.setOnBackupFinish {


                        runOnUiThread {

                            if (ArchLifecycleApp.isAppInBackground()) {
                                sendPush(getString(R.string.st_photo_backup_progress))
                            }

                            currentBackupHelper = BackupAllHelper(this)
                            currentBackupHelper?.setOnBackupFinish {

                                if (ArchLifecycleApp.isAppInBackground()) {
                                    // Runs outside runOnUiThread. At this point
                                    // currentBackupHelper is the photo helper, so its photo count
                                    // is reported.
                                    sendPhotoBackupSummary(currentBackupHelper?.totalPhotoBackupCnt!!)
                                }
                                runOnUiThread {
                                    // Audio and document run with their alerts off, so the chain
                                    // ends with the single alert below.
                                    goBackupAudio(false) {
                                        goBackupDocument(false) {
                                            // Clearing currentBackupHelper ends the chain, so
                                            // later onNewIntent calls no longer reshow a dialog.
                                            prefHelper?.setLastBackupAll(currentTimeStamp)
                                            findViewById<TextView>(R.id.txt_backup).text =
                                                prefHelper?.getLastBackupAll()
                                            currentBackupHelper = null
                                            Utility(this).showConfirmAlert(getString(R.string.st_photo_backup_completed))
                                        }
                                    }
                                }
                            }!!.startBackupPhoto(DocumentPFFile(getPhotoFile()))
                        }
                    }!!.startBackupCalendar(DocumentPFFile(getCalendarFile()))

                }
            }!!.startBackupContact(DocumentPFFile(getContactFile()))
        } else {
            // Same order and callbacks as the OTG branch, but the AoA targets are passed directly
            // without a DocumentPFFile wrapper.
            currentBackupHelper?.setOnBackupFinish {

                runOnUiThread {

                    if (ArchLifecycleApp.isAppInBackground()) {
                        sendPush(getString(R.string.st_calendar_backup_progress))
                    }

                    currentBackupHelper = BackupAllHelper(this)
                    currentBackupHelper?.setOnBackupFinish {
                        runOnUiThread {
                            if (ArchLifecycleApp.isAppInBackground()) {
                                sendPush(getString(R.string.st_photo_backup_progress))
                            }

                            currentBackupHelper = BackupAllHelper(this)
                            currentBackupHelper?.setOnBackupFinish {
                                if (ArchLifecycleApp.isAppInBackground()) {
                                    sendPhotoBackupSummary(currentBackupHelper?.totalPhotoBackupCnt!!)
                                }
                                runOnUiThread {
                                    goBackupAudio(false) {
                                        goBackupDocument(false) {
                                            prefHelper?.setLastBackupAll(currentTimeStamp)
                                            Utility(this).showConfirmAlert(getString(R.string.st_photo_backup_completed))
                                            findViewById<TextView>(R.id.txt_backup).text =
                                                prefHelper?.getLastBackupAll()
                                            currentBackupHelper = null
                                        }
                                    }
                                }
                            }!!.startBackupPhoto(getAOAPhotoFile())
                        }
                    }!!.startBackupCalendar(getAOACalendarFile())

                }
            }!!.startBackupContact(getContactAOAFile())
        }
    }

    /**
     * The helper is local and not stored in currentBackupHelper, so onNewIntent cannot reshow its
     * dialog.
     */
    private fun goBackupPhoto() {
        val helper = BackupAllHelper(this)

        helper.setOnBackupFinish {

	        if (ArchLifecycleApp.isAppInBackground()) {
		        // Reports this helper's photo count as a push only while the app is in the
		        // background; the alert and label update still happen on the UI thread.
		        sendPhotoBackupSummary(helper.totalPhotoBackupCnt)
	        }

            runOnUiThread {
                prefHelper?.setLastBackupPhoto(currentTimeStamp)
                Utility(this).showConfirmAlert(getString(R.string.st_photo_backup_completed))
                findViewById<TextView>(R.id.txt_backup)?.text = prefHelper?.getLastBackupPhoto()
            }
        }
        if (isOtgAttached()) {
            helper.startBackupPhoto(DocumentPFFile(getPhotoFile()))
        } else {
            helper.startBackupPhoto(getAOAPhotoFile())
        }
    }

    /**
     * onBackupFinished runs on the UI thread after the document timestamp is saved and the label
     * updated; backupAll uses it as the last link of its chain.
     */
    fun goBackupDocument(isNeedShowFinishedAlert: Boolean, onBackupFinished: () -> Unit) {
        val helper = BackupAllHelper(this)

        helper.setOnBackupFinish {

	        if (ArchLifecycleApp.isAppInBackground()) {
		        sendPush(getString(R.string.st_document_backup_progress))
	        }

            runOnUiThread {
                prefHelper?.setLastBackupDoc(currentTimeStamp)
// false suppresses the alert so that a caller chaining several backups can show one alert at the
// end.
if (isNeedShowFinishedAlert) {
    Utility(this).showConfirmAlert(getString(R.string.st_photo_backup_completed))
}

                findViewById<TextView>(R.id.txt_backup)?.text = prefHelper?.getLastBackupDoc()

                onBackupFinished()
            }
        }
        if (isOtgAttached()) {
            helper.startBackupDocument(DocumentPFFile(getDocFile()))
        } else {
            helper.startBackupDocument(getAOADocFile())
        }
    }

    /**
     * Same contract as goBackupDocument: onBackupFinished runs on the UI thread after the music
     * timestamp is saved.
     */
    fun goBackupAudio(isNeedShowFinishedAlert: Boolean, onBackupFinished: () -> Unit) {
        val helper = BackupAllHelper(this)

	    helper.setOnBackupFinish {

		    if (ArchLifecycleApp.isAppInBackground()) {
			    sendPush(getString(R.string.st_audio_backup_progress))
		    }

        runOnUiThread {
            prefHelper?.setLastBackupMusic(currentTimeStamp)
	        if (isNeedShowFinishedAlert) {
		        Utility(this).showConfirmAlert(getString(R.string.st_photo_backup_completed))
	        }

            findViewById<TextView>(R.id.txt_backup)?.text = prefHelper?.getLastBackupMusic()

            onBackupFinished()
        }
    }
        // The target follows the connection: DocumentPFFile over the OTG audio file, or the AoA
        // audio target otherwise.
        if (isOtgAttached()) {
            helper.startBackupAudio(DocumentPFFile(getAudioFile()))
        } else {
            helper.startBackupAudio(getAOAAudioFile())
        }
    }

    /**
     * Unlike photo, audio and document, no background push is sent when this finishes.
     */
    private fun goBackupCalendar() {
        val helper = BackupAllHelper(this)

        helper.setOnBackupFinish {
            runOnUiThread {
                prefHelper?.setLastBackupCalendar(currentTimeStamp)
                Utility(this).showConfirmAlert(getString(R.string.st_photo_backup_completed))
                findViewById<TextView>(R.id.txt_backup).text = prefHelper?.getLastBackupCalendar()
            }
        }
        if (isOtgAttached()) {
            helper.startBackupCalendar(DocumentPFFile(getCalendarFile()))
        } else {
            helper.startBackupCalendar(getCalendarAOAFile())
        }
    }

    private fun goBackupContact() {
        val helper = BackupAllHelper(this)

        helper.setOnBackupFinish {
            runOnUiThread {
                prefHelper?.setLastModifyContact(currentTimeStamp)
                Utility(this).showConfirmAlert(getString(R.string.st_photo_backup_completed))
                findViewById<TextView>(R.id.txt_backup).text = prefHelper?.getLastModifyContact()
                // Contact backup is the only single-type path that hides the loading view itself,
                // which in simple mode also closes the screen.
                hideLoading()
            }
        }
        if (isOtgAttached()) {
            helper.startBackupContact(DocumentPFFile(getContactFile()))
        } else {
            helper.startBackupContact(getContactAOAFile())
        }
    }

    /**
     * In simple mode, hiding the loading view ends the activity, so a cancelled or finished
     * simple-mode run closes the screen.
     */
    fun hideLoading() {
        findViewById<FrameLayout>(R.id.fl_backup_loading_container).visibility = View.GONE

        if (isSimpleModeBackupAll()) {
            finish()
        }
    }

    fun showLoading() {
        findViewById<FrameLayout>(R.id.fl_backup_loading_container).visibility = View.VISIBLE
    }

    /**
     * isShown is true only while the container and all its ancestors are visible and attached to a
     * window.
     */
    val isLoadingShowing: Boolean get() {
        return findViewById<FrameLayout>(R.id.fl_backup_loading_container).isShown
    }

    private fun setClickListener() {
        findViewById<View>(R.id.btn_back).setOnClickListener {
            finish()
        }
    }

    /**
     * Every view access uses a safe call, so a layout missing one of these ids just skips that
     * label. Only the all type sets the list topic and header texts and hides restore. An empty or
     * unknown type leaves the layout defaults.
     */
    private fun setTheme() {
        val backupImg = findViewById<ImageView>(R.id.img_backup_icon)
        val folder_title = findViewById<TextView>(R.id.backup_option)
        val txt_backup = findViewById<TextView>(R.id.txt_backup)
        val txt_restore = findViewById<TextView>(R.id.txt_restore)
        val ll_restore_container = findViewById<LinearLayout>(R.id.ll_restore_container)
        val list_topic = findViewById<TextView>(android.R.id.title)
        val header_title = findViewById<TextView>(R.id.header_title)
        type?.let {
            when (it) {
                typeAll -> {
                    ll_restore_container?.visibility = View.GONE
                    backupImg?.setImageResource(R.drawable.backup_image_002)
                    folder_title?.text = getString(R.string.st_all)
                    txt_backup?.text = prefHelper?.getLastBackupAll()
                    list_topic?.text = getString(R.string.st_backup_files)
                    header_title?.text = getString(R.string.st_backup)
                }
                typePhoto -> {
                    backupImg?.setImageResource(R.drawable.backup_image_photos)
                    folder_title?.text = getString(R.string.st_photo)
                    txt_backup?.text = prefHelper?.getLastBackupPhoto()
                    txt_restore?.text = prefHelper?.getLastRestorePhoto()
                }
                typeCalendar -> {
                    backupImg?.setImageResource(R.drawable.backup_image_calendar)
                    folder_title?.text = getString(R.string.st_calendar)
                    txt_backup?.text = prefHelper?.getLastBackupCalendar()
                    txt_restore?.text = prefHelper?.getLastRestoreCalendar()
                }
                typeContact -> {
                    backupImg?.setImageResource(R.drawable.backup_image_contacts)
                    folder_title?.text = getString(R.string.st_contact)
                    txt_backup?.text = prefHelper?.getLastModifyContact()
                    txt_restore?.text = prefHelper?.getLastRestoreContact()
                }
                typeAudio -> {
                    backupImg?.setImageResource(R.drawable.group_music)
                    folder_title?.text = getString(R.string.st_music)
                    txt_backup?.text = prefHelper?.getLastBackupMusic()
                    txt_restore?.text = prefHelper?.getLastRestoreMusic()
                }
                typeDocument -> {
                    backupImg?.setImageResource(R.drawable.group_doc)
                    folder_title?.text = getString(R.string.st_document)
                    txt_backup?.text = prefHelper?.getLastBackupDoc()
                    txt_restore?.text = prefHelper?.getLastRestoreDoc()
                }
            }
        }
    }

    /**
     * Read fresh from the current intent each time. A missing extra gives "", which matches no
     * branch in the when blocks, and null extras give null, which skips the let blocks.
     */
    val type: String? get() {
        return intent?.extras?.getString(keyType, "")
    }
}
