/*
 * Robolectric tests for attaching the drive, granting its folder tree, detaching and attaching
 * again, and formatting the drive from settings. Attaching goes through simple mode's home, whose
 * alert leads to the folder picker. UsbDrive.pick returns a tree URI, which the app stores as
 * uriTree. Format tests click the settings row, confirm the alert and settle, then check the
 * drive's root directory and the latest toast.
 */
package com.ixratra.photofast.drive

import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import com.ixratra.photofast.R
import com.ixratra.photofast.SettingActivity
import com.ixratra.photofast.base.BaseActivity
import com.ixratra.photofast.simple_mode.SimpleModeActivity
import com.ixratra.photofast.utility.PrefHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.DriveProvider
import stubs.UsbDrive
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DriveConnectTest {
    private lateinit var app: Application

    @Before fun setUp() { app = setUpPhoneAndDrive() }
    @After fun tearDown() = stopPolls()

    @Test
    fun attachGrantDetachAndAttachAgain() {
        PrefHelper(app).setAutoBackupPhoto(true)
        val home = Robolectric.buildActivity(SimpleModeActivity::class.java).setup().get()
        val device = UsbDrive.attach(home)
        assertEquals(home.getString(R.string.st_select_usb_path), alertMessage())
        latestAlert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        UsbDrive.pick(home, UsbDrive.driveTree)
        assertEquals(UsbDrive.driveTree.toString(), PrefHelper(app).uriTree)
        // Moves the main looper's clock on by two seconds, so work it has scheduled after the
        // grant gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitFor("the auto backup's end") { alertMessage() == home.getString(R.string.st_contact_backup_completed) }
        // Sorted, because File.list returns names in no fixed order.
        assertEquals(listOf("Audio", "Calendar", "Contact", "Document", "Photo", "SD Card"),
            File(UsbDrive.driveDir, "Backup/$MODEL").list()!!.sorted())

        UsbDrive.detach(home, device)
        assertFalse(BaseActivity.isOtgAttached())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The stored tree is checked after the looper has advanced again following the detach.
        assertNull(PrefHelper(app).uriTree)

        UsbDrive.attach(home)
        assertTrue(BaseActivity.isOtgAttached())
        // Drains every activity started for a result, to show that none asked for a document tree
        // again.
        assertTrue(generateSequence { shadowOf(home).nextStartedActivityForResult }
            .none { it.intent.action == Intent.ACTION_OPEN_DOCUMENT_TREE })
        assertEquals(UsbDrive.driveTree.toString(), PrefHelper(app).uriTree)
    }

    @Test
    fun treeFromAnotherProviderIsRefused() {
        val home = Robolectric.buildActivity(SimpleModeActivity::class.java).setup().get()
        UsbDrive.attach(home)
        latestAlert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        UsbDrive.pick(home, Uri.parse("content://com.android.providers.downloads.documents/tree/downloads"))
        assertEquals(home.getString(R.string.st_select_usb_path_error), alertMessage())
        assertNull(PrefHelper(app).uriTree)
    }

    @Test
    fun formatFromSettingsEmptiesTheDrive() {
        connectDrive()
        File(UsbDrive.driveDir, "DCIM/a.jpg").apply { parentFile!!.mkdirs(); writeText("a") }
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.title_format).performClick()
        latestAlert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals(0, UsbDrive.driveDir.list()!!.size)
        assertEquals("Success", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun formatThatCannotDeleteTheDriveSaysItFailed() {
        connectDrive()
        File(UsbDrive.driveDir, "DCIM/a.jpg").apply { parentFile!!.mkdirs(); writeText("a") }
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.title_format).performClick()
        DriveProvider.volumes.remove(UsbDrive.DRIVE) // the drive's volume goes away before the wipe
        latestAlert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        // With the volume gone, the wipe cannot reach the file, so the file stays and the failure
        // toast is shown.
        assertTrue(File(UsbDrive.driveDir, "DCIM/a.jpg").exists())
        assertEquals(settings.getString(R.string.st_operation_failed), ShadowToast.getTextOfLatestToast())
    }
}
