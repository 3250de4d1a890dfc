/*
 * Robolectric tests for backing up and restoring contacts as VCF files on a stub drive, and for
 * the permission request that replaces a contact or calendar backup. Each test starts from
 * setUpPhoneAndDrive, which resets the app's static backup state and installs the USB drive stub,
 * and then the contacts stub is installed. connectDrive plugs the drive in through simple mode's
 * home and grants its tree before any backup or restore screen is used. Work done off the main
 * thread is awaited with waitFor or settle before anything is checked.
 */
package com.ixratra.photofast.contacts

import android.Manifest
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Data
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import com.ixratra.photofast.BackupActivity
import com.ixratra.photofast.R
import com.ixratra.photofast.drive.MODEL
import com.ixratra.photofast.drive.connectDrive
import com.ixratra.photofast.drive.driveFile
import com.ixratra.photofast.drive.settle
import com.ixratra.photofast.drive.setUpPhoneAndDrive
import com.ixratra.photofast.drive.stopPolls
import com.ixratra.photofast.drive.waitFor
import com.ixratra.photofast.utility.BackupAllHelper
import com.ixratra.photofast.utility.PrefHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.ContactsProvider
import stubs.DriveProvider
import java.io.FileNotFoundException

@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    @Before fun setUp() {
        setUpPhoneAndDrive()
        ContactsProvider.install()
    }

    /**
     * Interrupts the home screens' storage-poll threads, which would otherwise keep running after
     * the test ends.
     */
    @After fun tearDown() = stopPolls()

    /**
     * A getter, so each use builds a fresh File for the Contact folder inside this phone's backup
     * folder on the drive.
     */
    private val contactDir get() = driveFile("Contact")

    @Test
    fun backupWritesOneVcfWithEveryContactAndStoresTheDate() {
        addContact("Ada", "Lovelace", "+44 20 7946 0001", "ada@example.org")
        addContact("Alan", "Turing", "+44 20 7946 0002", "alan@example.org")
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        connectDrive()
        val activity = start(BackupActivity::class.java, BackupActivity.typeContact)
        activity.findViewById<Button>(R.id.btn_backup).performClick()
        // The label showing the current timestamp is the signal that the backup has ended, since
        // the write runs on a worker thread.
        waitFor("the date") { activity.findViewById<TextView>(R.id.txt_backup).text == activity.currentTimeStamp }
        assertEquals(activity.currentTimeStamp, PrefHelper(app).lastModifyContact)
        // single() fails if the backup wrote no file or more than one, so both contacts have to
        // share one VCF.
        val text = contactDir.listFiles()!!.single().readText()
        // Checks fields from both contacts: the first one's full name, and the second one's cell
        // number and work email. The whole text is passed as the message, so a failure prints the
        // file.
        assertTrue(text, text.contains("FN:Ada Lovelace") && text.contains("TEL;TYPE=CELL:+44 20 7946 0002")
            && text.contains("EMAIL;TYPE=WORK:alan@example.org"))
    }

    @Test
    fun tappingAVcfImportsItsContactsWithProgressAndStoresTheDate() {
        // Writes a two-card VCF straight onto the drive. The second card's name fields are
        // quoted-printable UTF-8, so the import has to decode them.
        contactDir.apply { mkdirs() }.resolve("20240102030405.vcf").writeText(
            "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Lovelace;Ada;;;\r\nFN:Ada Lovelace\r\nTEL;CELL:+44 20 7946 0001\r\n" +
                "EMAIL;WORK:ada@example.org\r\nEND:VCARD\r\nBEGIN:VCARD\r\nVERSION:2.1\r\n" +
                "N;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:=E7=8E=8B;=E5=B0=8F=E6=98=8E;;;\r\n" +
                "FN;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:=E7=8E=8B=E5=B0=8F=E6=98=8E\r\nTEL;HOME:0212345678\r\nEND:VCARD\r\n")
        connectDrive()
        val activity = restoreList(BackupActivity.typeContact)
        // Enters this phone's folder, which is listed under the model name, before the VCF row is
        // tapped.
        tapRow(activity, MODEL)
        tapRow(activity, "20240102030405.vcf")
        // The restore screen finishing is the signal that the import has ended.
        waitFor("the restore's end") { activity.isFinishing }
        // The progress dialog's counter must read two of two, one for each card.
        assertEquals("2/2", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_item_count).text.toString())
        // Reads only the phone rows, sorted by display name, as "name: number" pairs, so the
        // expected list has a fixed order.
        val rows = app.contentResolver.query(Data.CONTENT_URI, arrayOf(Data.DISPLAY_NAME, Phone.NUMBER),
            "${Data.MIMETYPE} = ?", arrayOf(Phone.CONTENT_ITEM_TYPE), Data.DISPLAY_NAME)!!.use {
            generateSequence { if (it.moveToNext()) "${it.getString(0)}: ${it.getString(1)}" else null }.toList()
        }
        assertEquals(listOf("Ada Lovelace: +44 20 7946 0001", "王小明: 0212345678"), rows)
        assertEquals(activity.currentTimeStamp, PrefHelper(app).lastRestoreContact)
    }

    /**
     * Contact and calendar auto backup are switched on but no contacts or calendar permission is
     * granted. Both the connect-time auto backup and each screen's button must open the app's
     * details settings, and nothing is written.
     */
    @Test
    fun withoutContactsOrCalendarPermissionTheBackupAsksForItInstead() {
        PrefHelper(app).apply { setAutoBackupContact(true); setAutoBackupCalendar(true) }
        val home = connectDrive()
        // Drains every activity the home screen started, because the settings request need not be
        // the first one.
        assertTrue(generateSequence { shadowOf(home).nextStartedActivity }.any { it.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS })
        for (type in listOf(BackupActivity.typeContact, BackupActivity.typeCalendar)) {
            val activity = start(BackupActivity::class.java, type)
            activity.findViewById<Button>(R.id.btn_backup).performClick()
            val asked = shadowOf(activity).nextStartedActivity
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, asked.action)
            assertEquals("package:${app.packageName}", asked.dataString)
            // The backup-running flag stays down after each refused attempt.
            assertFalse(BackupAllHelper.isBackupIng)
        }
        // The !! also requires both folders to exist on the drive; the sum of 0 shows they hold no
        // files.
        assertEquals(0, contactDir.list()!!.size + driveFile("Calendar").list()!!.size)
    }

    @Test
    fun aVcfTheDriveCannotTakeLeavesTheBackupDateUnset() {
        addContact("Ada", "Lovelace", "+44 20 7946 0001", "ada@example.org")
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        PrefHelper(app).setAutoBackupContact(true)
        // beforeWrite runs before each write to the drive; throwing here makes each write fail
        // with a missing-file error.
        DriveProvider.beforeWrite = { throw FileNotFoundException("the drive takes no file") }
        connectDrive()
        // Waits until the auto backup that connecting starts has ended, since contact auto backup
        // is switched on.
        settle()
        assertFalse(BackupAllHelper.isBackupIng)
        assertEquals("", PrefHelper(app).lastModifyContact)
    }
}
