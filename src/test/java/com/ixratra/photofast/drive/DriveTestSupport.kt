package com.ixratra.photofast.drive

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import com.ixratra.photofast.base.ArchLifecycleApp
import com.ixratra.photofast.base.BaseActivity
import com.ixratra.photofast.base.BaseFileActivity
import com.ixratra.photofast.data.AutoBackupData
import com.ixratra.photofast.data.FileSpaceData
import com.ixratra.photofast.simple_mode.SimpleModeActivity
import com.ixratra.photofast.utility.BackupAllHelper
import com.ixratra.photofast.utility.PrefHelper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import stubs.DriveProvider
import stubs.ShadowLinuxStatvfs
import stubs.UsbDrive
import java.io.File
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId

const val MODEL = "Pixel 7"

/** A fresh phone (model [MODEL], storage permission given, no auto backup switched on) and a fresh drive. */
fun setUpPhoneAndDrive(): Application {
    ShadowBuild.setModel(MODEL)
    BaseActivity::class.java.getDeclaredField("isOTGMounted").apply { isAccessible = true }.setBoolean(null, false)
    BaseActivity.isAutoDialogShowed = false
    BaseActivity.isPhotofastDeviceMount = false
    BaseActivity.canOTGWriteCnt = 0
    BaseActivity.autoBackupData = AutoBackupData()
    BaseFileActivity.lastOTGFreeSpace = -1
    BaseFileActivity.lastOTGFileSpace = FileSpaceData()
    BackupAllHelper.isBackupIng = false
    ShadowLinuxStatvfs.freeBytes = null
    DriveProvider.beforeWrite = null
    UsbDrive.install()
    val app = RuntimeEnvironment.getApplication()
    (app as ArchLifecycleApp).onAppForegrounded()
    shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    PrefHelper(app).apply {
        setAutoBackupContact(false); setAutoBackupCalendar(false); setAutoBackupPhoto(false)
    }
    return app
}

/** Ends the home screens' once-a-second storage polls, which would outlive the test. */
fun stopPolls() {
    Thread.getAllStackTraces().filter { (_, stack) -> stack.any { it.methodName.contains("checkAppMemory") } }
        .keys.forEach { it.setUncaughtExceptionHandler { _, _ -> }; it.interrupt() }
}

/** Runs the main looper until [done] holds, for the app's worker threads (10 s at most). */
fun waitFor(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

fun latestAlert(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

fun alertMessage(): String? = latestAlert()?.let { shadowOf(it).message?.toString() }

/**
 * Runs the main looper until the app's worker threads (all but the storage polls) have ended. The check is made
 * twice, 20 ms apart, since a thread the looper has just started shows no frames until it runs.
 */
fun settle() = waitFor("the app's worker threads") { quiet() && Thread.sleep(20).let { quiet() } }

private fun quiet() = Thread.getAllStackTraces().none { (thread, stack) -> thread != Thread.currentThread() &&
        stack.any { it.className.startsWith("com.ixratra") } && stack.none { it.methodName.contains("checkAppMemory") } } &&
        shadowOf(Looper.getMainLooper()).isIdle

/**
 * The user plugs the drive into the phone showing simple mode's home and picks its root in the folder picker;
 * the auto backup then starts (settle() waits for it).
 */
fun connectDrive(): SimpleModeActivity {
    val home = Robolectric.buildActivity(SimpleModeActivity::class.java).setup().get()
    UsbDrive.attach(home)
    latestAlert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    UsbDrive.pick(home, UsbDrive.driveTree)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    return home
}

/** A file on the phone's shared storage holding its own path, last changed on [date]. */
fun phoneFile(path: String, date: String = "2021-03-15"): File =
    File(Environment.getExternalStorageDirectory(), path).apply {
        parentFile!!.mkdirs()
        writeText(path)
        setLastModified(LocalDate.parse(date).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
    }

/** A file in this phone's backup folder on the drive. */
fun driveFile(path: String) = File(UsbDrive.driveDir, "Backup/$MODEL/$path")

/** The next screen [from] has started that is a [screen]. */
fun started(from: Activity, screen: Class<*>): Intent =
    generateSequence { shadowOf(from).nextStartedActivity }.first { it.component?.className == screen.name }
