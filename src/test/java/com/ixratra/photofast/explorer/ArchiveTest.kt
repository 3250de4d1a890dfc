/*
 * Checks the explorer's zip and lock actions and its opening of .zip and .lock files. Each test
 * makes files with make, ticks rows and taps a bottom-bar button through onSelected, then waits
 * before reading the result with java.util.zip or zip4j. The waits are settle, or a poll on the
 * latest dialog. The last test blocks DriveProvider's write with two latches. That holds the
 * archive's copy to the drive at a known point while the progress dialog is checked.
 */
package com.ixratra.photofast.explorer

import android.widget.EditText
import com.ixratra.photofast.FileExploreActivity
import com.ixratra.photofast.R
import com.ixratra.photofast.SettingActivity
import com.ixratra.photofast.answer
import com.ixratra.photofast.drive.alertMessage
import com.ixratra.photofast.drive.settle
import com.ixratra.photofast.idle
import com.ixratra.photofast.idleUntil
import com.ixratra.photofast.names
import com.ixratra.photofast.open
import com.ixratra.photofast.pressYes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import stubs.DriveProvider
import stubs.UsbDrive
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class ArchiveTest {
    /**
     * All three tests grant the drive, the phone-only test included.
     */
    @Before fun setUp() {
        setUpExplorer()
        grantDrive()
    }

    /**
     * Having no dialog yet counts as not shown.
     */
    private fun progressShown() = ShadowDialog.getLatestDialog()?.isShowing == true

    /**
     * Only file entries are kept, each with its uncompressed size, so folder entries that a zipper
     * may or may not write do not change the comparison.
     */
    private fun entries(zip: File) = ZipFile(zip).use { z -> z.entries().toList().filter { !it.isDirectory }.map { it.name to it.size } }

    /** Zip a file and unzip it by a tap; a folder over 300 MB (a sparse file) is zipped, after a confirmation, into a split folder. */
    @Test fun zipAndUnzipOnPhone() {
        make(phone, "a.txt" to "text a")
        // This is one byte over 300 MiB: 300 × 1024 × 1024 + 1 = 314572801.
        val big = 300L * 1024 * 1024 + 1
        // setLength gives the file its length without writing any data.
        RandomAccessFile(File(phone, "Big/big.bin").apply { parentFile!!.mkdirs() }, "rw").use { it.setLength(big) }
        val explorer = explorer(FileExploreActivity.typeDevice)
        explorer.onSelected(R.id.fl_engineer_zip, "a.txt")
        settle()
        // "text a" is 6 bytes, the expected uncompressed size.
        assertEquals(listOf("a.txt" to 6L), entries(File(phone, "a.zip")))

        explorer.open("a.zip")
        // The screen opened for the archive is answered with nothing changed.
        explorer.answer {}
        settle()
        assertEquals("text a", File(phone, "a/a.txt").readText())

        explorer.onSelected(R.id.fl_engineer_zip, "Big")
        // The alert comes before any zipping, and pressYes confirms it.
        assertEquals(explorer.getString(R.string.st_zip_lock_large_file_alert), alertMessage())
        pressYes()
        // A longer limit is passed here, since the 314572801-byte entry takes longer to write.
        idleUntil("the split zip", 60) { !progressShown() }
        // The entry keeps its folder prefix and its full size inside Big.zip, which is placed in
        // the Big_split_files folder.
        assertEquals(listOf("Big/big.bin" to big), entries(File(phone, "Big_split_files/Big.zip")))
    }

    /** Lock a drive file with a password into a .lock archive, hide and show it with the Settings switch, unlock it. */
    @Test fun lockAndUnlockOnDrive() {
        make(UsbDrive.driveDir, "a.txt" to "text a")
        var explorer = explorer(FileExploreActivity.typeOTG)
        explorer.onSelected(R.id.fl_engineer_lock, "a.txt")
        explorer.answer { screen ->
            val (code, again) = listOf(R.id.et_column_1, R.id.et_column_2).map { screen.findViewById<EditText>(it) }
            code.setText("1234")
            // The second field differs from the first (1243 against 1234), so the first tap must
            // be refused with the password alert.
            again.setText("1243")
            screen.click(R.id.btn_action)
            assertEquals(screen.getString(R.string.st_unlock_file_password), alertMessage())
            assertFalse(screen.isFinishing)
            again.setText("1234")
            screen.click(R.id.btn_action)
        }
        settle()
        // The .lock file is read as a zip4j archive and must be encrypted.
        assertTrue(net.lingala.zip4j.core.ZipFile(File(UsbDrive.driveDir, "a.lock")).isEncrypted)

        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        // The first tap hides .lock files; a new explorer is built to see the list that follows.
        settings.click(R.id.switch_locked)
        assertEquals(listOf("a.txt"), explorer(FileExploreActivity.typeOTG).names())
        settings.click(R.id.switch_locked)
        explorer = explorer(FileExploreActivity.typeOTG)
        assertEquals(listOf("a.lock", "a.txt"), explorer.names())

        // Opening the .lock asks for the password, and 1234 unpacks it into a folder "a" beside
        // it.
        explorer.open("a.lock")
        explorer.answer {
            it.findViewById<EditText>(R.id.et_column_1).setText("1234")
            it.click(R.id.btn_action)
        }
        settle()
        assertEquals("text a", File(UsbDrive.driveDir, "a/a.txt").readText())
    }

    /** A drive folder is zipped on the phone and copied back; the progress stays up until the copy is done. */
    @Test fun zipOnDriveKeepsProgressUntilCopiedBack() {
        make(UsbDrive.driveDir, "F/x.txt" to "text x")
        val atDrive = CountDownLatch(1)
        val goOn = CountDownLatch(1)
        // The first drive write counts atDrive down. It then blocks until the test counts goOn
        // down, or for 10 seconds at most.
        DriveProvider.beforeWrite = { atDrive.countDown(); goOn.await(10, TimeUnit.SECONDS) }
        explorer(FileExploreActivity.typeOTG).onSelected(R.id.fl_engineer_zip, "F")
        idleUntil("the archive's copy to the drive") { atDrive.count == 0L }
        // The looper is idled once more, so any queued main-thread work, such as dismissing the
        // progress dialog, runs before the check.
        idle()
        assertTrue(progressShown())
        // Releasing the write lets the copy finish, and settle waits for it before F.zip is read.
        goOn.countDown()
        settle()
        assertEquals(listOf("F/x.txt" to 6L), entries(File(UsbDrive.driveDir, "F.zip")))
    }
}
