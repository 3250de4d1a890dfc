/*
 * Runs a backup of one kind per call (contacts, calendar, photos, Facebook, SD card, audio or
 * documents) on a background thread while a loading dialog shows its progress. Every start method
 * follows the same pattern: refuse if the target storage is full, lock landscape orientation and
 * raise the shared busy flags, wire the backup object's finish, progress and cancel callbacks to
 * the dialog, start a worker thread holding a partial wake lock, and finally show the dialog.
 * Finishing or cancelling clears the flags, unlocks orientation and calls the caller's matching
 * callback. Progress updates always reach the dialog on the UI thread, and photo and Facebook runs
 * also push throttled notifications while the app is in the background.
 */
package com.ixratra.photofast.utility

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.view.WindowManager
import com.ixratra.photofast.R
import com.ixratra.photofast.audio.BackupAudio
import com.ixratra.photofast.base.ArchLifecycleApp
import com.ixratra.photofast.base.BaseActivity
import com.ixratra.photofast.base.BaseFileActivity
import com.ixratra.photofast.base.PushHelper
import com.ixratra.photofast.calendar.BackupCalendar
import com.ixratra.photofast.data.LoadingData
import com.ixratra.photofast.document.BackupDocument
import com.ixratra.photofast.facebook.BackupFacebook
import com.ixratra.photofast.file.DocumentPFFile
import com.ixratra.photofast.file.NSPFile
import com.ixratra.photofast.file.PFFile
import com.ixratra.photofast.photo.BackupPhoto
import com.ixratra.photofast.sdcard.SDCardHelper
import com.ixratra.photofast.view.LoadingDialog
import java.util.Calendar

/**
 * Bound to one activity, which supplies the UI thread, system services, string resources and the
 * space-full alert.
 */
class BackupAllHelper(val activity: Activity) {

    companion object {
        /**
         * Shared by all instances. It is set true when any start method gets past the space check
         * and set false by that run's finish or cancel callback, so it tracks the latest run
         * rather than counting runs.
         */
        var isBackupIng: Boolean = false
    }

    /**
     * Invoked from every start method's finish callback after the dialog is dismissed. Only the
     * last callback set is kept.
     */
    private var onBackFinished: (() -> Unit)? = null

    /**
     * Invoked after a cancel from the dialog, once the backup object has been told to stop.
     */
    private var onBackCancel: (() -> Unit)? = null


    /**
     * Written only when a photo backup finishes, from that run's new photo count. Other backup
     * kinds leave it unchanged, so it stays 0 until the first photo run completes.
     */
    var totalPhotoBackupCnt = 0

    /**
     * Returns this so the finish and cancel setters can be chained after construction.
     */
    fun setOnBackupFinish(callback: () -> Unit): BackupAllHelper {
        onBackFinished = callback
        return this
    }

    fun setOnBackCancel(callback: () -> Unit): BackupAllHelper {
        this.onBackCancel = callback
        return this
    }

    /**
     * Created in init through runOnUiThread. When the helper is constructed off the UI thread, the
     * creation is posted, so until it runs every dialog?. call in this class does nothing.
     */
    var dialog: LoadingDialog? = null

    private var subRootFolder = Build.MODEL

    init {
        activity.runOnUiThread {
            dialog = LoadingDialog(activity)
        }
    }


    /**
     * Contact backup is the one kind whose source object receives the target file in its
     * constructor and whose worker call, exportVcard, takes no argument.
     */
    fun startBackupContact(pfFile: PFFile) {
        // Returns before any state changes when the target is full, so no flag is raised and
        // nothing needs undoing; the alert is shown inside the check.
        if (checkMemory(pfFile)) return
        OrientationUtils.lockOrientationLandscape(activity)
        isBackupIng = true
        BaseActivity.autoBackupData.isStartBackup = true

        dialog?.setType("typeContact")
        // Callbacks are registered before the worker thread starts, so a run that finishes or
        // reports progress quickly still reaches the dialog and the caller.
        val cb = ContactBackup(activity, pfFile)
        cb.setOnBackupFinish {
            isBackupIng = false
            BaseActivity.autoBackupData.isStartBackup = false
            OrientationUtils.unlockOrientation(activity)
            dialog?.dismiss()
            onBackFinished?.invoke()
        }
        cb.setOnProgressUpdate {
            activity.runOnUiThread {
                dialog?.updateView(it)
            }
        }

        // Cancel only asks the backup object to stop via setCancel(true). The worker thread stays
        // in the export call until that object returns, and only then is the wake lock released.
        dialog?.setOnCancelClickListener {
            isBackupIng = false
            BaseActivity.autoBackupData.isStartBackup = false
            OrientationUtils.unlockOrientation(activity)
            cb.setCancel(true)
            onBackCancel?.invoke()
        }

        // The wake lock keeps the CPU running with the screen off for the length of the blocking
        // export call. It is released right after that call returns, if it is still held.
        Thread {
            val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
            val wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag")
            val timeInMins = 24 * 60L
            // 24 * 60 = 1440 minutes, and times 60 * 1000 that gives 86,400,000 ms, so the lock
            // times out by itself after one day even if it is never released.
            wakeLock.acquire(timeInMins * 60L * 1000L)
            cb.exportVcard()
            if (wakeLock.isHeld) {
                wakeLock.release()
            }
        }.start()

        allShowDialog()
    }

    /**
     * True only for a DocumentPFFile whose OTG space is full, or for an NSPFile when
     * checkAOASpaceIsFull reports full; any other PFFile subtype always passes.
     */
    private fun checkMemory(pfFile: PFFile): Boolean {
        if (pfFile is DocumentPFFile && checkOTGSpaceIsFull(activity)) {
            return true
        } else if (pfFile is NSPFile && checkAOASpaceIsFull(activity)) {
            return true
        } else {
            return false
        }
    }

    /**
     * Same sequence as the contact backup, except the calendar object gets the target file when
     * startBackup runs on the worker thread.
     */
    fun startBackupCalendar(pfFile: PFFile) {
        if (checkMemory(pfFile)) return
        OrientationUtils.lockOrientationLandscape(activity)
        isBackupIng = true
        BaseActivity.autoBackupData.isStartBackup = true

        dialog?.setType("typeCalendar")
        val cb = BackupCalendar(activity)
        cb.setOnBackupFinish {
            isBackupIng = false
            BaseActivity.autoBackupData.isStartBackup = false
            OrientationUtils.unlockOrientation(activity)
            dialog?.dismiss()
            onBackFinished?.invoke()
        }
        cb.setOnProgressUpdate {
            activity.runOnUiThread {
                dialog?.updateView(it)
            }
        }

        dialog?.setOnCancelClickListener {
            isBackupIng = false
            BaseActivity.autoBackupData.isStartBackup = false
            OrientationUtils.unlockOrientation(activity)
            cb.setCancel(true)
            onBackCancel?.invoke()
        }
        Thread {
            val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
            val wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag")
            val timeInMins = 24 * 60L
            wakeLock.acquire(timeInMins * 60L * 1000L)
            cb.startBackup(pfFile)
            if (wakeLock.isHeld) {
                wakeLock.release()
            }
        }.start()
        allShowDialog()
    }

    /**
     * Called last by each start method, after the dialog type and listeners are set, so the dialog
     * appears already configured.
     */
    fun allShowDialog() {
        try {
            if (!activity.isFinishing) {
                activity.runOnUiThread {
                    // The null test comes first, so isShowing!! is only reached on an existing
                    // dialog. A dialog already on screen is left as it is rather than shown twice.
                    if (dialog != null && dialog?.isShowing!! == false) {
                        dialog?.show()
                    }
                }
            }
        } catch (e: WindowManager.BadTokenException) {

        }
    }

    /**
     * Photo backup also stores the current time as the last push timestamp before starting, so the
     * first background notification can come only after one full interval has passed.
     */
    fun startBackupPhoto(pfFile: PFFile) {
        if (checkMemory(pfFile)) return
        OrientationUtils.lockOrientationLandscape(activity)

        isBackupIng = true
        BaseActivity.autoBackupData.isStartBackup = true

        // One PrefHelper is captured by the progress callback and reused for every update of this
        // run.
        val prefHelper = PrefHelper(activity)
        prefHelper.lastPushTimestamp = Calendar.getInstance().time.time

        dialog?.setType("typePhoto")

        val cb = BackupPhoto(activity)
        cb.setOnBackupFinish {
            isBackupIng = false
            BaseActivity.autoBackupData.isStartBackup = false
            OrientationUtils.unlockOrientation(activity)

            // Read inside the finish callback, so the count reflects the completed run before the
            // caller's finish callback sees it.
            totalPhotoBackupCnt = cb.newBackupPhotoCnt

            dialog?.dismiss()
            onBackFinished?.invoke()
        }
        cb.setOnProgressUpdate {
            // Sleeps 10 ms on whatever thread delivers the update before posting it, so each
            // progress callback takes at least that long.
            SystemClock.sleep(10)
            activity.runOnUiThread {
                // While in background, push a progress notification at most once per configured interval
                val currentTime = Calendar.getInstance().time.time
                val lastPushTime = prefHelper.lastPushTimestamp
                // A push happens only when the app is in the background, the interval is not -1,
                // and strictly more than interval * 1000 ms have passed. For example, with 30 s, a
                // last push at 1,000,000 and now at 1,031,000, the gap of 31,000 is more than
                // 30,000, so a notification is sent and the timestamp moves to 1,031,000; at
                // 1,030,000 nothing would be sent.
                if (ArchLifecycleApp.isAppInBackground() && prefHelper.getTimeIntervalInSec() != -1 && (currentTime - lastPushTime) > prefHelper.getTimeIntervalInSec() * 1000) {
                    val pushHelper = PushHelper()
                    val title = activity.getString(R.string.st_photo_backup_progress)
                    val msg = activity.getString(R.string.st_bb_progress)
                    // The progress text is currentPosition/totalCount, for example 12/40,
                    // substituted into the localized message format.
                    val progress = String.format("%s/%s", it.currentPosition, it.totalCount)
                    pushHelper.notification(title, String.format(msg, progress), activity)
                    prefHelper.lastPushTimestamp = currentTime
                }
                dialog?.updateView(it)
            }
        }

        dialog?.setOnCancelClickListener {
            isBackupIng = false
            BaseActivity.autoBackupData.isStartBackup = false
            OrientationUtils.unlockOrientation(activity)
            cb.setCancel(true)

            onBackCancel?.invoke()
        }


        Thread {
            val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
            val wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag")
            val timeInMins = 24 * 60L
            wakeLock.acquire(timeInMins * 60L * 1000L)
            cb.startBackup(pfFile)
            if (wakeLock.isHeld) {
                wakeLock.release()
            }
        }.start()

        allShowDialog()
    }

    /**
     * Mirrors the photo flow, including the throttled background notifications, but records no
     * photo count when it finishes.
     */
    fun startBackupFacebook(pfFile: PFFile) {
        if (checkMemory(pfFile)) return

        OrientationUtils.lockOrientationLandscape(activity)

        isBackupIng = true
        BaseActivity.autoBackupData.isStartBackup = true

        val prefHelper = PrefHelper(activity)
        // Reset here for the same reason as in the photo flow: the throttle window starts at the
        // moment the run begins.
        prefHelper.lastPushTimestamp = Calendar.getInstance().time.time

        dialog?.setType("typeFacebook")

        val fb = BackupFacebook(activity)
        fb.setOnBackupFinish {
            isBackupIng = false
            BaseActivity.autoBackupData.isStartBackup = false
            OrientationUtils.unlockOrientation(activity)

            dialog?.dismiss()
            onBackFinished?.invoke()
        }
        fb.setOnProgressUpdate {
            activity.runOnUiThread {
                // While in background, push a progress notification at most once per configured interval
                val currentTime = Calendar.getInstance().time.time
                val lastPushTime = prefHelper.lastPushTimestamp
                if (ArchLifecycleApp.isAppInBackground() && prefHelper.getTimeIntervalInSec() != -1 && (currentTime - lastPushTime) > prefHelper.getTimeIntervalInSec() * 1000) {
                    val pushHelper = PushHelper()
                    val title = activity.getString(R.string.st_photo_backup_progress)
                    val msg = activity.getString(R.string.st_bb_progress)
                    val progress = String.format("%s/%s", it.currentPosition, it.totalCount)
                    pushHelper.notification(title, String.format(msg, progress), activity)
                    prefHelper.lastPushTimestamp = currentTime
                }
                dialog?.updateView(it)
            }
        }

        dialog?.setOnCancelClickListener {
            isBackupIng = false
            BaseActivity.autoBackupData.isStartBackup = false
            OrientationUtils.unlockOrientation(activity)
            fb.setCancel(true)
            onBackCancel?.invoke()
        }

        Thread {
            val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
            val wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag")
            val timeInMins = 24 * 60L
            wakeLock.acquire(timeInMins * 60L * 1000L)
            fb.startBackup(pfFile)
            if (wakeLock.isHeld) {
                wakeLock.release()
            }
        }.start()
        allShowDialog()
    }

    /**
     * Same sequence as the others, except the worker calls goBackup on the SD card helper.
     */
    fun startBackupSDCard(pfFile: PFFile) {
        if (checkMemory(pfFile)) return
        isBackupIng = true
        OrientationUtils.lockOrientationLandscape(activity)
        BaseActivity.autoBackupData.isStartBackup = true

        dialog?.setType("typeSDCard")

        val helper = SDCardHelper(activity)
        helper.setOnBackupFinish {
            isBackupIng = false
            BaseActivity.autoBackupData.isStartBackup = false
            OrientationUtils.unlockOrientation(activity)
            dialog?.dismiss()
            onBackFinished?.invoke()
        }

        helper.setOnProgressUpdate {
            activity.runOnUiThread {
                dialog?.updateView(it)
            }
        }

        dialog?.setOnCancelClickListener {
            isBackupIng = false
            BaseActivity.autoBackupData.isStartBackup = false
            OrientationUtils.unlockOrientation(activity)
            helper.setCancel(true)
            onBackCancel?.invoke()
        }
        Thread {
            val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
            val wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag")
            val timeInMins = 24 * 60L
            wakeLock.acquire(timeInMins * 60L * 1000L)
            helper.goBackup(pfFile)
            if (wakeLock.isHeld) {
                wakeLock.release()
            }
        }.start()

        allShowDialog()
    }

    /**
     * Audio backup follows the plain pattern: progress goes straight to the dialog with no
     * notification throttling.
     */
    fun startBackupAudio(pfFile: PFFile) {
        if (checkMemory(pfFile)) return
        OrientationUtils.lockOrientationLandscape(activity)
        BaseActivity.autoBackupData.isStartBackup = true

        isBackupIng = true
        dialog?.setType("typeAudio")

        val audioHelper = BackupAudio(activity)
        audioHelper.setOnBackupFinish {
            isBackupIng = false
            BaseActivity.autoBackupData.isStartBackup = false
            OrientationUtils.unlockOrientation(activity)
            dialog?.dismiss()
            onBackFinished?.invoke()
        }

        audioHelper.setOnProgressUpdate {
            activity.runOnUiThread {
                dialog?.updateView(it)
            }
        }

        dialog?.setOnCancelClickListener {
            isBackupIng = false
            BaseActivity.autoBackupData.isStartBackup = false
            OrientationUtils.unlockOrientation(activity)
            audioHelper.setCancel(true)
            onBackCancel?.invoke()
        }

        Thread {
            val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
            val wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag")
            val timeInMins = 24 * 60L
            wakeLock.acquire(timeInMins * 60L * 1000L)
            audioHelper.startBackup(pfFile)
            if (wakeLock.isHeld) {
                wakeLock.release()
            }
        }.start()

        allShowDialog()
    }

    /**
     * Same plain pattern as audio backup, with the document helper doing the work on the worker
     * thread.
     */
    fun startBackupDocument(pfFile: PFFile) {
        if (checkMemory(pfFile)) return
        OrientationUtils.lockOrientationLandscape(activity)
        BaseActivity.autoBackupData.isStartBackup = true

        isBackupIng = true
        dialog?.setType("typeDocument")

        val helper = BackupDocument(activity)

        helper.setOnBackupFinish {
            isBackupIng = false
            BaseActivity.autoBackupData.isStartBackup = false
            OrientationUtils.unlockOrientation(activity)
            dialog?.dismiss()
            onBackFinished?.invoke()
        }

        helper.setOnProgressUpdate {
            activity.runOnUiThread {
                dialog?.updateView(it)
            }
        }

        dialog?.setOnCancelClickListener {
            isBackupIng = false
            BaseActivity.autoBackupData.isStartBackup = false
            OrientationUtils.unlockOrientation(activity)
            helper.setCancel(true)
            onBackCancel?.invoke()
        }

        Thread {
            val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
            val wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag")
            val timeInMins = 24 * 60L
            wakeLock.acquire(timeInMins * 60L * 1000L)
            helper.startBackup(pfFile)
            if (wakeLock.isHeld) {
                wakeLock.release()
            }
        }.start()

        allShowDialog()
    }

    /**
     * Dismisses and shows again through allShowDialog, which still skips the show when the
     * activity is finishing.
     */
    fun reshowDialog() {
        dialog?.dismiss()
        allShowDialog()
    }


    /**
     * Shows the space-full alert only when the context is a BaseActivity. Any other context always
     * yields false, so the backup proceeds.
     */
    private fun checkOTGSpaceIsFull(context: Context): Boolean {
        if (context is BaseActivity && BaseFileActivity.isOTGSpaceFull(context)) {
            context.showSpaceFullAlert()
            return true
        }
        return false
    }

    /**
     * Same rule as the OTG check, but uses the NS file space test for NSPFile targets.
     */
    private fun checkAOASpaceIsFull(context: Context): Boolean {
        if (context is BaseActivity && BaseFileActivity.isNSFileSpaceFull(context)) {
            context.showSpaceFullAlert()
            return true
        }
        return false
    }

}
