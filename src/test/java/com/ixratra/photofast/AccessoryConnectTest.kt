/*
 * Robolectric tests of the accessory connection's life on a screen. The first test follows the
 * home screen: it opens the accessory, shows the free space and runs one auto backup per
 * connection. After acc.fs.closeAccessory it reopens the accessory and backs up again, but it
 * stays closed after closeAOAByUser. The second test makes reopening fail by removing the attached
 * accessory, and checks that the retry work stops once SimpleModeActivity is destroyed.
 */
package com.ixratra.photofast

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.hardware.usb.UsbManager
import android.view.View
import android.widget.TextView
import com.ixratra.photofast.drive.phoneFile
import com.ixratra.photofast.simple_mode.SimpleModeActivity
import com.ixratra.photofast.utility.PrefHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AccessoryConnectTest {
    @get:Rule
    val acc = AccessoryRule()

    /**
     * Counts every AlertDialog shown so far with the contact-backup-completed message, so the
     * count rises by one with each finished auto backup.
     */
    private fun backupsDone() = ShadowDialog.getShownDialogs().count {
        it is AlertDialog && shadowOf(it).message == acc.app.getString(R.string.st_contact_backup_completed)
    }

    @Test
    fun opensShowsCapacityBacksUpOnceAndReopensUnlessTheUserClosedIt() {
        // Only document auto backup is left on, so Documents/n.txt is the single file expected on
        // the accessory.
        PrefHelper(acc.app).apply { setAutoBackupContact(false); setAutoBackupCalendar(false); setAutoBackupPhoto(false); setAutoBackupDoc(true) }
        shadowOf(acc.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        phoneFile("Documents/n.txt")
        val home = acc.home()
        // The free space shows only once tv_otg_percent is visible. The regex then accepts text
        // such as "<st_gbavailable> : 12.5 GB" or "<st_gbavailable> : 512 B", because the unit
        // prefix is optional.
        idleUntil("capacity") { home.findViewById<View>(R.id.tv_otg_percent).visibility == View.VISIBLE }
        assertTrue(home.findViewById<TextView>(R.id.tv_available_space).text
            .matches(Regex("${home.getString(R.string.st_gbavailable)} : [0-9.,]+ [KMGT]?B")))
        idleUntil("auto backup") { backupsDone() == 1 }
        assertEquals("Documents/n.txt", acc.backupFile("Document/n.txt").readText())
        // Still exactly one completed backup after 2.5 s plus idling means the auto backup does
        // not repeat while the same connection is open.
        Thread.sleep(2500)
        idle()
        assertEquals(1, backupsDone())

        // Closes the accessory while the home screen stays up. The screen must reopen it by itself
        // and count a second auto backup for the new connection.
        acc.fs.closeAccessory() // as the library does when the accessory goes away
        idleUntil("reopened") { home.isAoAAttached() }
        idleUntil("auto backup of the new connection") { backupsDone() == 2 }

        // After a close by the user, idling, waiting 1.5 s and idling again must still leave the
        // accessory detached, which means no reopen was attempted.
        home.closeAOAByUser()
        idle()
        Thread.sleep(1500)
        idle()
        assertFalse(home.isAoAAttached())
    }

    /**
     * Reopen attempts are spotted as live threads whose stack holds a frame from a class whose
     * name contains fsFileSystemReceiver.
     */
    private fun reconnects() = Thread.getAllStackTraces().values.count { stack -> stack.any { it.className.contains("fsFileSystemReceiver") } }

    /** Once the accessory is unplugged, the screen tries to reopen it until the screen is destroyed. */
    @Test
    fun reopeningAnUnpluggedAccessoryEndsWithTheScreen() {
        val screen = Robolectric.buildActivity(SimpleModeActivity::class.java).setup()
        idleUntil("mount") { screen.get().isAoAAttached() }
        // With no accessory attached any more, every reopen attempt fails, so the attempts keep
        // going and their threads remain visible to reconnects().
        shadowOf(acc.app.getSystemService(Context.USB_SERVICE) as UsbManager).setAttachedUsbAccessory(null)
        acc.fs.closeAccessory()
        idleUntil("reopening") { reconnects() > 0 }
        // Once the screen is destroyed, the running reopen threads must end.
        screen.pause().stop().destroy()
        idleUntil("reopening to end", 5) { reconnects() == 0 }
    }
}
