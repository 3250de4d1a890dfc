/*
 * Drives the accessory's password lock through its screens, on an accessory whose card is a
 * temporary folder and whose password sits in a file beside it. Each screen is built by hand with
 * started() from the intent the screen before it fired, so every click that starts a screen must
 * come before the started() call. Two tests reach the lock settings through home, LockInfoActivity
 * and LockActionActivity, then type PINs and check the password file. The others write that file
 * before the home screen exists, so opening the app asks for the PIN and covers a wrong PIN, the
 * right PIN and the forgot-password erase.
 */
package com.ixratra.photofast

import android.app.AlertDialog
import android.app.ProgressDialog
import android.view.View
import android.widget.TextView
import com.chaos.view.PinView
import com.ixratra.photofast.base.BaseActivity
import com.ixratra.photofast.lock_page.LockActionActivity
import com.ixratra.photofast.lock_page.LockInfoActivity
import com.ixratra.photofast.lock_page.LockPassSettingActivity
import com.ixratra.photofast.simple_mode.SimpleModeActivity
import com.qualerex.ns108xalib.Model.CardStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AccessoryLockTest {
    /**
     * The serial begins with "A", unlike the "B" serial in AccessorySettingsTest, whose lock entry
     * reports that the function is not supported.
     */
    @get:Rule
    val acc = AccessoryRule("A12340000001")

    /**
     * Home's lock icon starts LockInfoActivity, and its settings row starts the lock action
     * screen, which is returned already resumed.
     */
    private fun lockAction(home: SimpleModeActivity): LockActionActivity {
        home.findViewById<View>(R.id.img_locking).performClick()
        val info = home.started<LockInfoActivity>()
        info.findViewById<View>(R.id.ll_go_lock_setting).performClick()
        return info.started()
    }

    /**
     * Each string replaces the PinView's whole text, and the tests rely on the screen acting on
     * every setText as one finished entry. For example, "1234", "1234" is an entry followed by its
     * confirmation.
     */
    private fun LockPassSettingActivity.type(vararg pins: String) =
        pins.forEach { findViewById<PinView>(R.id.pinView).setText(it) }

    @Test
    fun setChangeAndClearPassword() {
        val action = lockAction(acc.home())
        action.findViewById<View>(R.id.switch_lock).performClick()
        // Turning the lock on first asks for confirmation, and the setting screen starts only
        // after yes is pressed.
        pressYes()
        action.started<LockPassSettingActivity>().type("1234", "1234")
        assertEquals("1234", acc.pwd.readText())

        action.findViewById<View>(R.id.ll_change_password).performClick()
        // A change takes the old PIN, then the new one twice.
        action.started<LockPassSettingActivity>().type("1234", "5678", "5678")
        assertEquals("5678", acc.pwd.readText())

        // Turning the switch off while a password is set starts a screen that asks for the current
        // PIN. The right PIN deletes the file and finishes that screen.
        action.findViewById<View>(R.id.switch_lock).performClick()
        val clear = action.started<LockPassSettingActivity>()
        clear.type("5678")
        assertFalse(acc.pwd.exists())
        assertTrue(clear.isFinishing)
    }

    @Test
    fun openingTheAppAsksForThePasswordAndAWrongOneClosesTheAccessory() {
        // The password must exist before the home screen is set up, so that setup starts the
        // unlock screen instead of mounting.
        acc.pwd.writeText("1234")
        val home = Robolectric.buildActivity(SimpleModeActivity::class.java).setup().get()
        val unlock = home.started<LockPassSettingActivity>()
        // If the extra is missing, this reads 0.
        assertEquals(LockPassSettingActivity.actionUnlockApp, unlock.intent.getIntExtra(LockPassSettingActivity.keyAction, 0))

        unlock.type("0000")
        // The alert comes from the app's own work, so the main looper is idled until the alert
        // exists.
        idleUntil("alert") { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(unlock.getString(R.string.st_password_incorrect), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // NOT_EXIST after a wrong PIN shows that the accessory was closed.
        assertEquals(CardStatus.NOT_EXIST, acc.fs.checkCardStatus(1))

        unlock.type("1234")
        unlock.started<LaunchActivity>()
        // After the right PIN, the home screen goes on to mount the accessory.
        idleUntil("mount after unlock") { home.isAoAAttached() }
    }

    @Test
    fun forgotPasswordErasesItAndFormatsTheCard() {
        acc.pwd.writeText("1234")
        // A file on the card shows whether the card was formatted.
        File(acc.card, "old.txt").writeText("old")
        val home = Robolectric.buildActivity(SimpleModeActivity::class.java).setup().get()
        val unlock = home.started<LockPassSettingActivity>()
        val forgot = unlock.findViewById<TextView>(R.id.tv_forgot_password)
        assertEquals(View.VISIBLE, forgot.visibility)
        forgot.performClick()
        pressYes()
        // ProgressDialog is an AlertDialog, so the wait excludes it. It ends only when a plain
        // alert, the result of erase and format, is showing.
        idleUntil("erase and format") { latestDialog().let { it is AlertDialog && it !is ProgressDialog && it.isShowing } }
        assertFalse(File(acc.card, "old.txt").exists())
        assertFalse(acc.pwd.exists())
        // The flag records that the erase came from the forgotten-password path.
        assertTrue(BaseActivity.autoBackupData.isFromErasePwd)
        pressYes(latestDialog() as AlertDialog)
        // Pressing yes on the result alert starts LaunchActivity from the unlock screen.
        assertEquals(LaunchActivity::class.java.name, shadowOf(unlock).nextStartedActivity.component!!.className)
    }

    @Test
    fun aPasswordTheCardDoesNotTakeIsReportedAsFailed() {
        val action = lockAction(acc.home())
        action.findViewById<View>(R.id.switch_lock).performClick()
        pressYes()
        val set = action.started<LockPassSettingActivity>()
        set.type("1234")
        // The first PIN entry has already been taken here.
        System.clearProperty("ns108xa.root") // the card is taken out before the confirmation
        set.type("1234")
        assertEquals(set.getString(R.string.st_operation_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // The property the rule set to the card folder is put back before the last check and the
        // rule's teardown.
        System.setProperty("ns108xa.root", acc.card.path)
        // The failed confirmation left no password file.
        assertFalse(acc.pwd.exists())
    }
}
