package com.ixratra.photofast.drive

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.ixratra.photofast.base.BaseActivity
import com.ixratra.photofast.base.BaseFileActivity
import com.ixratra.photofast.data.AutoBackupData
import com.ixratra.photofast.data.FileSpaceData
import com.ixratra.photofast.utility.BackupAllHelper
import com.ixratra.photofast.utility.PrefHelper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import stubs.DriveProvider
import stubs.ShadowLinuxStatvfs
import stubs.UsbDrive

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
