/*
 * Checks two settings entries reached from the home screen, with an accessory whose serial begins
 * with "B". One test formats the card through a chosen file system and checks that the card was
 * wiped and its type changed. The other checks that the password entry only reports that the
 * function is not supported.
 */
package com.ixratra.photofast

import android.view.View
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AccessorySettingsTest {
    @get:Rule
    val acc = AccessoryRule("B12340000001")

    private fun settings(): SettingActivity {
        val home = acc.home()
        home.findViewById<View>(R.id.img_setting).performClick()
        return home.started()
    }

    @Test
    fun formatTheAccessoryAsFat32() {
        // A folder on the card shows whether the format wiped it.
        File(acc.card, "Backup").mkdir()
        val settings = settings()
        settings.findViewById<View>(R.id.title_format).performClick()
        pressYes()
        // After confirming, a list dialog offers file system types; the item at index 1 is picked,
        // and the file system manager then reports type 1.
        val list = (latestDialog() as AlertDialog).listView
        shadowOf(list).performItemClick(1)
        // The format runs off the main thread, and a toast reading exactly "Success" ends the
        // wait.
        idleUntil("format") { ShadowToast.getTextOfLatestToast() == "Success" }
        assertFalse(File(acc.card, "Backup").exists())
        assertEquals(1.toByte(), acc.fs.currentFsType)
        acc.fs.exfatFormat("PhotoCube", 1)
    }

    @Test
    fun lockEntrySaysNotSupportedOnOtherSerials() {
        val settings = settings()
        settings.findViewById<View>(R.id.rl_password_setting).performClick()
        assertEquals(settings.getString(R.string.st_function_not_supported), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }
}
