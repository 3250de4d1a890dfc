/*
 * Robolectric tests for the manual backup started from the backup screen: one test per category,
 * plus stop, full-drive and vanishing-file cases. Each test makes phone files that hold their own
 * paths, connects the drive through simple mode's home, opens BackupActivity with a type extra and
 * clicks backup. backUp then settles, so all copying has ended before the drive is read. A copy is
 * checked by reading back the path it holds, and the stored last-backup string must equal the
 * screen's label.
 */
package com.ixratra.photofast.drive

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.ixratra.photofast.BackupActivity
import com.ixratra.photofast.R
import com.ixratra.photofast.base.BaseFileActivity
import com.ixratra.photofast.utility.PrefHelper
import com.ixratra.photofast.view.LoadingDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import stubs.DriveProvider
import stubs.ShadowLinuxStatvfs
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DriveBackupTest {
    @Before fun setUp() { setUpPhoneAndDrive() }
    @After fun tearDown() = stopPolls()

    /**
     * Builds the screen from an intent carrying the type extra, or from a given intent, such as
     * one the home screen started.
     */
    private fun open(type: String, intent: Intent? = null) = Robolectric.buildActivity(BackupActivity::class.java,
        intent ?: Intent(RuntimeEnvironment.getApplication(), BackupActivity::class.java).putExtra(BackupActivity.keyType, type))
        .setup().get()

    /**
     * Clicks backup and waits for the app's worker threads to end, then returns the screen so a
     * test can back up again.
     */
    private fun backUp(screen: BackupActivity): BackupActivity {
        screen.findViewById<View>(R.id.btn_backup).performClick()
        settle()
        return screen
    }

    /**
     * The stored last-backup value must exist and match what the screen's label shows.
     */
    private fun lastBackupShown(screen: BackupActivity, stored: String?) {
        assertNotNull(stored)
        assertEquals(stored, screen.findViewById<TextView>(R.id.txt_backup).text.toString())
    }

    @Test
    fun photosAndVideosGoByMonthAndTheNoteSkipsThemNextTime() {
        phoneFile("DCIM/Camera/a.jpg")
        phoneFile("DCIM/Camera/b.mp4", "2022-11-02")
        phoneFile("Music/s.mp3")
        connectDrive()
        val screen = backUp(open(BackupActivity.typePhoto))
        assertEquals("DCIM/Camera/a.jpg", driveFile("Photo/2021/03/a.jpg").readText())
        assertEquals("DCIM/Camera/b.mp4", driveFile("Photo/2022/11/b.mp4").readText())
        // Only the two year folders and BackupNote are at the Photo root.
        assertEquals(listOf("2021", "2022", "BackupNote"), driveFile("Photo").list()!!.sorted())
        assertEquals(screen.getString(R.string.st_photo_backup_completed), alertMessage())
        lastBackupShown(screen, PrefHelper(screen).lastBackupPhoto)

        // A second run must leave the month folder with a single file, so files already backed up
        // are not copied again.
        backUp(screen)
        assertEquals(listOf("a.jpg"), driveFile("Photo/2021/03").list()!!.toList())
    }

    @Test
    fun music() {
        phoneFile("Music/s.mp3")
        phoneFile("DCIM/a.jpg")
        connectDrive()
        val screen = backUp(open(BackupActivity.typeAudio))
        assertEquals(listOf("s.mp3"), driveFile("Audio").list()!!.toList())
        lastBackupShown(screen, PrefHelper(screen).lastBackupMusic)
    }

    @Test
    fun documents() {
        phoneFile("Documents/notes.txt")
        phoneFile("Music/s.mp3")
        connectDrive()
        val screen = backUp(open(BackupActivity.typeDocument))
        assertEquals("Documents/notes.txt", driveFile("Document/notes.txt").readText())
        assertEquals(1, driveFile("Document").list()!!.size)
        lastBackupShown(screen, PrefHelper(screen).lastBackupDoc)
    }

    @Test
    fun allFromTheAllTile() {
        phoneFile("DCIM/a.jpg")
        phoneFile("Music/s.mp3")
        phoneFile("Documents/notes.txt")
        connectDrive()
        val screen = backUp(open(BackupActivity.typeAll))
        listOf("Photo/2021/03/a.jpg", "Audio/s.mp3", "Document/notes.txt").forEach { assert(driveFile(it).exists()) { it } }
        assertEquals(screen.getString(R.string.st_photo_backup_completed), alertMessage())
        lastBackupShown(screen, PrefHelper(screen).lastBackupAll)
    }

    @Test
    fun simpleModeOneTapBacksUpAll() {
        phoneFile("DCIM/a.jpg")
        phoneFile("Documents/notes.txt")
        val home = connectDrive()
        home.findViewById<View>(R.id.ll_start_backup).performClick()
        open(BackupActivity.typeAll, started(home, BackupActivity::class.java))
        settle()
        assert(driveFile("Photo/2021/03/a.jpg").exists() && driveFile("Document/notes.txt").exists())
        assertNotNull(PrefHelper(home).lastBackupAll)
    }

    @Test
    fun stopCancelsBetweenFiles() {
        (1..3).forEach { phoneFile("DCIM/p$it.jpg") }
        connectDrive()
        val writing = CountDownLatch(1)
        val release = CountDownLatch(1)
        DriveProvider.beforeWrite = { writing.countDown(); release.await(5, TimeUnit.SECONDS) }
        val screen = open(BackupActivity.typePhoto)
        screen.findViewById<View>(R.id.btn_backup).performClick()
        waitFor("the first copy") { writing.count == 0L }
        (ShadowDialog.getLatestDialog() as LoadingDialog).findViewById<View>(R.id.btn_action_stop).performClick()
        release.countDown()
        settle()
        assertEquals(1, driveFile("Photo/2021/03").list()!!.size)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun fullDriveShowsTheSpaceAlert() {
        phoneFile("DCIM/a.jpg")
        ShadowLinuxStatvfs.freeBytes = 0
        val home = connectDrive()
        // The free space is read on a worker thread, so the test waits until getOTGFreeSpace
        // returns 0 before backing up.
        waitFor("the drive's capacity") { BaseFileActivity.getOTGFreeSpace(home) == 0L }
        val screen = backUp(open(BackupActivity.typePhoto))
        // The backup stops with the space alert and writes nothing into the Photo folder.
        assertEquals(screen.getString(R.string.st_task_exceed_free_memory), alertMessage())
        assertEquals(0, driveFile("Photo").list()!!.size)
    }

    @Test
    fun aDocumentGoneFromThePhoneDuringTheBackupKeepsItsCopyOnTheDrive() {
        // a.txt gets a later date than b.txt's default date, which sets the copy order described
        // below.
        phoneFile("Documents/a.txt", "2021-03-16")
        val gone = phoneFile("Documents/b.txt")
        connectDrive()
        // Waits for any work begun on connect before the earlier drive copy of b.txt is placed.
        settle()
        // The earlier drive copy of b.txt holds text that differs from the phone file, so an
        // overwrite would show.
        driveFile("Document/b.txt").apply { parentFile!!.mkdirs(); writeText("b, backed up before") }
        // a.txt, the newer, is copied first; as it is written, b.txt is deleted from the phone.
        DriveProvider.beforeWrite = { gone.delete() }
        backUp(open(BackupActivity.typeDocument))
        assertEquals("Documents/a.txt", driveFile("Document/a.txt").readText())
        assertEquals("b, backed up before", driveFile("Document/b.txt").readText())
    }
}
