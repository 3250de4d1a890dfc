/*
 * Tests calendar backup to the stub drive, stopping it mid-write, opening a backed-up ics from the
 * restore list, and the backup-all and auto-backup chains running past the calendar to their end.
 * Before each test the phone and drive are set up, the contacts and calendar stub providers are
 * installed, and the four contact and calendar permissions are granted. Rows are added with the
 * shared helpers, the drive is connected, then the test waits on files, stored dates or alert text
 * written by background work.
 */
package com.ixratra.photofast.contacts

import android.Manifest
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import com.ixratra.photofast.BackupActivity
import com.ixratra.photofast.R
import com.ixratra.photofast.drive.MODEL
import com.ixratra.photofast.drive.connectDrive
import com.ixratra.photofast.drive.driveFile
import com.ixratra.photofast.drive.alertMessage
import com.ixratra.photofast.drive.settle
import com.ixratra.photofast.drive.setUpPhoneAndDrive
import com.ixratra.photofast.drive.stopPolls
import com.ixratra.photofast.drive.waitFor
import com.ixratra.photofast.utility.PrefHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.CalendarProvider
import org.robolectric.shadows.ShadowDialog
import stubs.ContactsProvider
import stubs.DriveProvider
import java.util.concurrent.Semaphore

@RunWith(RobolectricTestRunner::class)
class CalendarTest {
    @Before fun setUp() {
        setUpPhoneAndDrive()
        ContactsProvider.install()
        CalendarProvider.install()
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
    }

    /**
     * Ends the poll threads each test starts, so they do not reach the next test.
     */
    @After fun tearDown() = stopPolls()

    /**
     * The files in a folder of the stub drive, sorted by name; fails if the folder does not exist.
     */
    private fun backups(folder: String) = driveFile(folder).listFiles()!!.sortedBy { it.name }

    @Test
    fun backupWritesAnIcsPerCalendarWithItsEventsAndStoresTheDate() {
        // The slash in this name becomes an underscore in the file name, which is why the expected
        // name is Home_Family.
        addCalendar("Work", 1718010000000L, "Stand-up", "Review")
        addCalendar("Home/Family", 1718020000000L, "Dentist")
        connectDrive()
        val activity = start(BackupActivity::class.java, BackupActivity.typeCalendar)
        activity.findViewById<Button>(R.id.btn_backup).performClick()
        // The backup runs in the background; the screen shows its time stamp when it ends.
        waitFor("the date") { activity.findViewById<TextView>(R.id.txt_backup).text == activity.currentTimeStamp }
        assertEquals(activity.currentTimeStamp, PrefHelper(app).lastBackupCalendar)
        val files = backups("Calendar")
        // The part after the first underscore is the calendar name, so Home_Family keeps its own
        // underscore; sorted, Home_Family comes before Work.
        assertEquals(listOf("Home_Family", "Work"), files.map { it.name.substringAfter('_').removeSuffix(".ics") })
        // Index 1 is Work after the sort.
        val work = files[1].readText()
        // Two SUMMARY lines for the two events, DTSTART in UTC form from the first event's start,
        // and the 15-minute reminder as a negative TRIGGER.
        assertTrue(work, work.contains("SUMMARY:Stand-up") && work.contains("SUMMARY:Review")
            && work.contains("DTSTART:20240610T090000Z") && work.contains("TRIGGER:-PT15M"))
    }

    @Test
    fun stoppingTheCalendarBackupStoresNoDateAndReportsNoEnd() {
        addCalendar("Work", 1718010000000L, "Stand-up")
        addCalendar("Home", 1718020000000L, "Dentist")
        connectDrive()
        val writing = Semaphore(0)
        val stopped = Semaphore(0)
        // The hook signals the first write and then blocks it until the stop has been pressed, so
        // the stop arrives while exactly one file is being written.
        DriveProvider.beforeWrite = { writing.release(); stopped.acquire() }
        val activity = start(BackupActivity::class.java, BackupActivity.typeCalendar)
        activity.findViewById<Button>(R.id.btn_backup).performClick()
        waitFor("the first file") { writing.tryAcquire() }
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btn_action_stop).performClick()
        // Lets the blocked write finish; the backup should then end without writing Home.
        stopped.release()
        settle()
        assertEquals(listOf("Work"), backups("Calendar").map { it.name.substringAfter('_').removeSuffix(".ics") })
        // A stopped backup must leave the stored date unset.
        assertEquals("", PrefHelper(app).lastBackupCalendar)
        assertNotEquals(app.getString(R.string.st_photo_backup_completed), alertMessage())
    }

    @Test
    fun tappingAnIcsOpensTheViewerOnAReadableUriAndStoresTheDate() {
        val ics = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nSUMMARY:Dentist\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n"
        // Puts an ics file straight into the Calendar folder on the drive before it connects.
        driveFile("Calendar").apply { mkdirs() }.resolve("20240610_Home.ics").writeText(ics)
        connectDrive()
        val activity = restoreList(BackupActivity.typeCalendar)
        // The restore list first shows the device model's folder, which must be opened to reach
        // the file.
        tapRow(activity, MODEL)
        tapRow(activity, "20240610_Home.ics")
        val viewer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        // The viewer gets a read grant on the URI it is handed.
        assertTrue(viewer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading through the URI must give back the exact text that was written.
        assertEquals(ics, app.contentResolver.openInputStream(viewer.data!!)!!.use { it.readBytes().decodeToString() })
        assertEquals(activity.currentTimeStamp, PrefHelper(app).lastRestoreCalendar)
    }

    @Test
    fun backupAllGoesOnPastTheCalendarToTheEnd() {
        addContact("Ada", "Lovelace", "+44 20 7946 0001", "ada@example.org")
        addCalendar("Work", 1718010000000L, "Stand-up")
        connectDrive()
        val activity = start(BackupActivity::class.java, BackupActivity.typeAll)
        activity.findViewById<Button>(R.id.btn_backup).performClick()
        // The backup-all date is stored only when the whole chain ends, so it marks its end.
        waitFor("the chain's end") { PrefHelper(app).lastBackupAll.isNotEmpty() }
        assertEquals(1, backups("Contact").size)
        assertEquals(1, backups("Calendar").size)
        // Documents come after the calendar, so their date proves the chain went past it.
        assertEquals(activity.currentTimeStamp, PrefHelper(app).lastBackupDoc)
    }

    @Test
    fun autoBackupOnConnectGoesOnPastTheCalendarToTheEnd() {
        addContact("Ada", "Lovelace", "+44 20 7946 0001", "ada@example.org")
        addCalendar("Work", 1718010000000L, "Stand-up")
        // Turns on the auto-backup sources that connecting the drive then runs.
        PrefHelper(app).apply { setAutoBackupContact(true); setAutoBackupCalendar(true); setAutoBackupDoc(true) }
        connectDrive()
        // The test waits for the contact-completed alert, then expects one contact file and one
        // calendar file.
        waitFor("the chain's end") { alertMessage() == app.getString(R.string.st_contact_backup_completed) }
        assertEquals(1, backups("Contact").size)
        assertEquals(1, backups("Calendar").size)
    }
}
