/*
 * Robolectric tests for the backup that runs by itself when the drive is connected, and for the SD
 * card settings and the SD card copy step. Tests switch categories on through PrefHelper before
 * connectDrive, then settle waits until the app's worker threads have ended before the drive's
 * backup folder is checked. Detach and attach on the UsbDrive stub replay a second connection to
 * the same home screen. DriveProvider.beforeWrite can hold or change each write, so a test can act
 * while a copy is under way.
 */
package com.ixratra.photofast.drive

import android.app.Application
import android.app.NotificationManager
import android.content.DialogInterface
import android.view.View
import android.widget.RadioButton
import androidx.core.app.NotificationCompat
import com.ixratra.photofast.R
import com.ixratra.photofast.base.ArchLifecycleApp
import com.ixratra.photofast.base.BaseActivity
import com.ixratra.photofast.sdcard_setting.SDCardBackupSettingActivity
import com.ixratra.photofast.sdcard_setting.SDCardBackupSettingDetailActivity
import com.ixratra.photofast.utility.PrefHelper
import com.ixratra.photofast.view.LoadingDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.DriveProvider
import stubs.UsbDrive
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DriveAutoBackupTest {
    /**
     * Set in setUp from setUpPhoneAndDrive, which also resets the static backup state for each
     * test.
     */
    private lateinit var app: Application

    @Before fun setUp() { app = setUpPhoneAndDrive() }
    @After fun tearDown() = stopPolls()

    @Test
    fun categoriesSwitchedOnRunOneAfterAnotherOnConnect() {
        PrefHelper(app).apply { setAutoBackupPhoto(true); setAutoBackupAudio(true); setAutoBackupDoc(true) }
        phoneFile("DCIM/a.jpg")
        phoneFile("Music/s.mp3")
        phoneFile("Documents/notes.txt")
        val home = connectDrive()
        settle()
        // Photos go into year and month folders taken from the last-modified time phoneFile sets,
        // while audio and documents go straight into their own folders.
        listOf("Photo/2021/03/a.jpg", "Audio/s.mp3", "Document/notes.txt").forEach { assertTrue(it, driveFile(it).exists()) }
        assertEquals(home.getString(R.string.st_contact_backup_completed), alertMessage())
    }

    @Test
    fun inTheBackgroundTheSummaryCountsTheNewPhotos() {
        val home = connectDrive()
        UsbDrive.detach(home)
        phoneFile("DCIM/a.jpg")
        phoneFile("DCIM/b.jpg")
        PrefHelper(app).setAutoBackupPhoto(true)
        (app as ArchLifecycleApp).onAppBackgrounded()
        UsbDrive.attach(home)
        settle()
        val last = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
        assertEquals(app.getString(R.string.st_bb_completed_summary, 2), last.extras.getString(NotificationCompat.EXTRA_TEXT))
    }

    @Test
    fun sdCardSettingAsksForTheCardsTreeAndStoresIt() {
        UsbDrive.insertSdCard(app)
        val screen = Robolectric.buildActivity(SDCardBackupSettingActivity::class.java).setup().get()
        screen.findViewById<View>(R.id.switch_sdcard).performClick()
        latestAlert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        UsbDrive.pick(screen, UsbDrive.sdCardTree)
        assertEquals(UsbDrive.sdCardTree.toString(), PrefHelper(app).sdCardUriTree)
        assertTrue(PrefHelper(app).isAutoBackupSDcard())
    }

    @Test
    fun sdCardDetailShowsAndStoresSkipOrOverwrite() {
        PrefHelper(app).setSDCardSkip(false)
        val screen = Robolectric.buildActivity(SDCardBackupSettingDetailActivity::class.java).setup().get()
        assertTrue(screen.findViewById<RadioButton>(R.id.radioBtnOverWrite).isChecked)
        screen.findViewById<RadioButton>(R.id.radioBtnSkip).performClick()
        assertTrue(PrefHelper(app).isSDCardSkip())
    }

    /**
     * Gives each card file an explicit last-modified time, so the test controls which side, card
     * or drive, is newer.
     */
    private fun sdCardFile(path: String, text: String, modified: Long) =
        File(UsbDrive.sdCardDir, path).apply { parentFile!!.mkdirs(); writeText(text); setLastModified(modified) }

    /**
     * The tree URI and the switch are stored directly, as if the settings screen had been used,
     * because inserting the card alone does not set them.
     */
    private fun switchSdCardOn() {
        UsbDrive.insertSdCard(app)
        PrefHelper(app).apply { setSDCardUriTree(UsbDrive.sdCardTree.toString()); setAutoBackupSDcard(true) }
    }

    /**
     * New files are copied; a newer card file replaces the drive's copy with Overwrite chosen, and not after the
     * user chooses Skip and plugs the drive in again.
     */
    @Test
    fun sdCardStepCopiesNewFilesAndReplacesNewerOnesOnlyWithOverwrite() {
        switchSdCardOn()
        PrefHelper(app).setSDCardSkip(false)
        // Card files are stamped now or 86,400,000 ms (one day) earlier. So newer.txt is newer
        // than the drive's day-old copy, and older.txt is older than the drive copy written now.
        val now = System.currentTimeMillis()
        sdCardFile("DCIM/new.jpg", "card", now)
        sdCardFile("newer.txt", "card", now)
        sdCardFile("older.txt", "card", now - 86_400_000)
        // The drive's SD Card folder is made before connecting so the existing copies can be
        // placed in it first.
        File(UsbDrive.driveDir, "Backup/$MODEL/SD Card").mkdirs()
        // Kept as a lambda so the day-old drive copy can be put back before the second connection.
        val driveCopy = { driveFile("SD Card/newer.txt").apply { writeText("drive"); setLastModified(now - 86_400_000) } }
        driveCopy()
        driveFile("SD Card/older.txt").writeText("drive")
        val home = connectDrive()
        settle()
        // new.jpg is copied, newer.txt is replaced because the card's copy is newer, and older.txt
        // is kept because the drive's copy is newer.
        assertEquals("card", driveFile("SD Card/DCIM/new.jpg").readText())
        assertEquals("card", driveFile("SD Card/newer.txt").readText())
        assertEquals("drive", driveFile("SD Card/older.txt").readText())
        assertEquals(home.getString(R.string.st_contact_backup_completed), alertMessage())

        UsbDrive.detach(home)
        // With Skip chosen, the same newer card file must no longer replace the drive copy that
        // was put back.
        PrefHelper(app).setSDCardSkip(true)
        driveCopy()
        UsbDrive.attach(home)
        settle()
        assertEquals("drive", driveFile("SD Card/newer.txt").readText())
    }

    @Test
    fun stopInTheSdCardStepEndsItOnceAndMakesNoFoldersAhead() {
        switchSdCardOn()
        sdCardFile("A/x.jpg", "card", 0)
        sdCardFile("B/y.jpg", "card", 0)
        val writing = CountDownLatch(1)
        val release = CountDownLatch(1)
        // Counts the writing latch down to tell the test a copy has begun, then holds the write
        // for up to 5 s until release.
        DriveProvider.beforeWrite = { writing.countDown(); release.await(5, TimeUnit.SECONDS) }
        connectDrive()
        waitFor("the first copy") { writing.count == 0L }
        (ShadowDialog.getLatestDialog() as LoadingDialog).findViewById<View>(R.id.btn_action_stop).performClick()
        release.countDown()
        settle()
        assertTrue(driveFile("SD Card/A/x.jpg").exists())
        assertFalse(driveFile("SD Card/B").exists())
        // The running count records exactly one file copied.
        assertEquals(1, BaseActivity.autoBackupData.currentBackupCount)
    }
}
