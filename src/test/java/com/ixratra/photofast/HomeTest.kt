/*
 * Robolectric tests for the home screens: the simple-mode home, its backup-info screen, the
 * normal-mode MainActivity, the notification posted on going to the background, and the storage
 * poll's thread. Each test clicks real views, then reads what the click started from the activity
 * shadow's queue of started intents and idles the main looper so posted work lands in the views.
 * The screens share the Robolectric application and its preferences through app and pref. Screens
 * start background poll threads, so stopPolls runs after every test to keep one test's threads out
 * of the next.
 */
package com.ixratra.photofast

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.viewpager.widget.ViewPager
import com.ixratra.photofast.base.ArchLifecycleApp
import com.ixratra.photofast.base.BaseActivity
import com.ixratra.photofast.drive.setUpPhoneAndDrive
import com.ixratra.photofast.drive.stopPolls
import com.ixratra.photofast.drive.waitFor
import com.ixratra.photofast.simple_mode.SimpleModeActivity
import com.ixratra.photofast.simple_mode.SimpleModeBackupInfoActivity
import com.ixratra.photofast.utility.BackupAllHelper
import com.ixratra.photofast.utility.PrefHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.util.ReflectionHelpers
import stubs.UsbDrive
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * The application the screens under test also use, so values written through pref are the ones
     * they read.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val pref = PrefHelper(app)

    /**
     * Runs every task now queued on the main looper, so work posted by a click or a background
     * thread reaches the views before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Without this, a poll thread from one test keeps running into the next; the last test counts
     * those threads and would see them.
     */
    @After
    fun end() = stopPolls()

    /**
     * Each call takes one intent off the shadow's queue, so a leftover intent from an earlier
     * start would be returned in place of this click's; null means the click started nothing.
     */
    private fun started(activity: BaseActivity, id: Int): Intent? {
        activity.findViewById<View>(id).performClick()
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun simpleHomeOpensSettingsAndBackupInfoAndStartBackupNeedsADrive() {
        setUpPhoneAndDrive()
        val simple = Robolectric.buildActivity(SimpleModeActivity::class.java).setup().get()
        shadowOf(simple).clearNextStartedActivities() // the permission request
        assertEquals(SettingActivity::class.java.name, started(simple, R.id.img_setting)!!.component!!.className)
        assertEquals(SimpleModeBackupInfoActivity::class.java.name,
            started(simple, R.id.ll_simple_backup_mode)!!.component!!.className)
        // With no drive attached, the start-backup button starts nothing and shows the
        // not-connected alert instead.
        assertNull(started(simple, R.id.ll_start_backup))
        assertEquals(app.getString(R.string.st_device_not_connected_3),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        // A drive whose folder was granted before is plugged in.
        app.contentResolver.takePersistableUriPermission(UsbDrive.driveTree,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // Stores the same tree URI that just got the persisted read and write grant, so the
        // preference and the grant agree.
        pref.setUriTree(UsbDrive.driveTree.toString())
        val drive = UsbDrive.attach(app)
        // The finally detaches the drive even when an assertion fails, so later code sees no OTG
        // drive, as the check after it asserts.
        try {
            val backup = started(simple, R.id.ll_start_backup)!!
            assertEquals(BackupActivity::class.java.name, backup.component!!.className)
            assertEquals(BackupActivity.typeAll, backup.getStringExtra(BackupActivity.keyType))
            // The same constant serves as both the extra's key and its expected value.
            assertEquals(BackupActivity.keySimpleModeBackupAll, backup.getStringExtra(BackupActivity.keySimpleModeBackupAll))
        } finally {
            UsbDrive.detach(app, drive)
        }
        assertFalse(BaseActivity.isOtgAttached())
    }

    @Test
    fun backupInfoShowsStoredCountsAndDatesAndResetClearsThem() {
        pref.setInternalBackupCount(12)
        pref.setLastBackupPhoto("2026/01/02 10:00:00")
        pref.setLastRestoreContact("2026/01/03 11:00:00")
        val info = Robolectric.buildActivity(SimpleModeBackupInfoActivity::class.java).setup().get()
        fun text(id: Int) = info.findViewById<TextView>(id).text.toString()
        val na = app.getString(R.string.txt_na)
        assertEquals("12", text(R.id.tv_backup_photo_cnt))
        assertEquals("2026/01/02 10:00:00", text(R.id.tv_last_modify))
        // The restore-contact text is a label, a line break, then the stored date, so only its end
        // is compared.
        assertTrue(text(R.id.tv_last_restore_contact).endsWith("\n2026/01/03 11:00:00"))
        // A date that was never stored shows the not-available text.
        assertEquals(na, text(R.id.tv_last_restore_audio))

        // The reset dialog is an appcompat AlertDialog, which the shadow's getLatestAlertDialog
        // does not return, so the latest dialog is taken and cast instead.
        info.findViewById<View>(R.id.tv_reset).performClick()
        (ShadowAlertDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
            .getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The views are refreshed by work posted to the main looper after the positive button, so
        // they are read only after idling.
        idle()
        assertEquals(listOf(na, na, na), listOf(text(R.id.tv_backup_photo_cnt), text(R.id.tv_last_modify),
            text(R.id.tv_last_restore_contact)))
        assertEquals(0, pref.getInternalBackupCount())
        assertEquals("", pref.getLastRestoreContact())
    }

    @Test
    fun normalHomeShortcutsCarouselAndPhoneCapacity() {
        // Worked numbers: 100 blocks with 25 free means 75 of 100 are used, so the bar should read
        // 75; the 25 free blocks at 4096 bytes are 102,400 bytes, the 100 KB the text ends with.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 25, 25)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // The first page of the bottom pager holds the shortcut views, whose ids backup_1 to
        // backup_7 are looked up by name.
        val page = main.findViewById<ViewPager>(R.id.vp_main_bottom_item).getChildAt(0)
        // One click per shortcut in id order, each paired with the intent it started, so an index
        // in opened matches a shortcut number minus one.
        val opened = (1..7).map { n ->
            page.findViewById<View>(main.resources.getIdentifier("backup_$n", "id", main.packageName)).performClick()
            shadowOf(main).nextStartedActivity
        }
        assertEquals(listOf(BackupActivity.typeContact, BackupActivity.typeCalendar, BackupActivity.typePhoto,
            BackupActivity.typeAudio, BackupActivity.typeDocument, BackupActivity.typeAll),
            opened.take(6).map { it.getStringExtra(BackupActivity.keyType) })
        assertEquals(BackupActivity::class.java.name, opened[0].component!!.className)
        assertEquals(DropboxLoginActivity::class.java.name, opened[6].component!!.className)

        val ads = main.findViewById<ViewPager>(R.id.vp_ad)
        // The ad carousel has four pages, and its first page opens a web address with ACTION_VIEW.
        assertEquals(4, ads.adapter!!.count)
        ads.getChildAt(0).performClick()
        val ad = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, ad.action)
        assertEquals("https://example.com/products/drives", ad.dataString)

        // The memory poll's thread measures the phone's storage: 100 blocks, 25 free, 4096 bytes each.
        val bar = main.findViewById<ProgressBar>(R.id.pb_device_space)
        // Waits up to 50 rounds of 100 ms for the poll's thread; the bar stays at 0 until its
        // result is posted, and each round idles so that post runs.
        for (i in 0 until 50) {
            if (bar.progress != 0) break
            Thread.sleep(100)
            idle()
        }
        assertEquals(75, bar.progress)
        assertTrue(main.findViewById<TextView>(R.id.tv_device_space).text.endsWith(": 100 KB"))
    }

    @Test
    fun goingToTheBackgroundDuringABackupPostsANotification() {
        // ProcessLifecycleOwner is one per JVM: screens of earlier tests still count as started.
        listOf("mStartedCounter", "mResumedCounter").forEach {
            // Zeroing the counters by reflection lets the stop below bring the count to zero, so
            // the process is seen as gone to the background.
            ReflectionHelpers.setField(ProcessLifecycleOwner.get(), it, 0)
        }
        val screen = Robolectric.buildActivity(AboutActivity::class.java).setup()
        // The flag is static, so the finally clears it again even if the stop throws, keeping
        // later tests from seeing a running backup.
        BackupAllHelper.isBackupIng = true
        try {
            screen.pause().stop()
            // ProcessLifecycleOwner posts its stop event with a delay, so a plain idle would not
            // reach it; this runs the main looper's tasks due within one second of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        } finally {
            BackupAllHelper.isBackupIng = false
        }
        assertTrue(ArchLifecycleApp.isAppInBackground())
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single fails unless exactly one notification was posted.
        val n = shadowOf(nm).allNotifications.single()
        assertEquals(app.getString(R.string.st_keep_foreground), n.extras.getString("android.text"))

        // Starting the screen again brings the process back to the foreground.
        screen.start()
        idle()
        assertFalse(ArchLifecycleApp.isAppInBackground())
    }

    /**
     * Counts live threads whose current stack holds a frame whose method name contains
     * checkAppMemory.
     */
    private fun storagePolls() = Thread.getAllStackTraces().values.count { stack -> stack.any { it.methodName.contains("checkAppMemory") } }

    /** The home's storage poll runs once however often its views are built, and ends with the screen. */
    @Test
    fun theStoragePollRunsOnceAndEndsWithTheScreen() {
        setUpPhoneAndDrive()
        stopPolls()
        // Starts from zero, so threads left by earlier tests cannot raise the count.
        waitFor("earlier polls to end") { storagePolls() == 0 }
        val screen = Robolectric.buildActivity(SimpleModeActivity::class.java).setup()
        // A configuration change rebuilds the activity, so its views are built a second time, the
        // case the test's own comment names.
        screen.configurationChange(Configuration(app.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        // Each pass hands over to a new thread, so a moment's count can be off by one: the median counts the polls.
        val seen = (1..50).map { Thread.sleep(50); storagePolls() }.sorted()
        // 50 sorted samples, so index 25 is the median.
        assertEquals(1, seen[seen.size / 2])
        screen.pause().stop().destroy()
        // After destroy the poll must end; waitFor retries until no such thread is left.
        waitFor("the poll to end") { storagePolls() == 0 }
    }
}
