/*
 * Tests the settings screen: each switch writes its preference and a newly opened screen shows it,
 * and the clear-cache, report, version, about and reminder-interval rows act as asserted. Every
 * check reads the stored preferences through pref and compares them with the views. Screens opened
 * from a row are built from the intent that row started.
 */
package com.ixratra.photofast

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import com.ixratra.photofast.utility.PrefHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SettingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pref = PrefHelper(app)

    /**
     * Each call builds a new SettingActivity that reads the stored preferences afresh.
     */
    private fun open() = Robolectric.buildActivity(SettingActivity::class.java).setup().get()

    @Test
    fun eachSwitchStoresItsValueAndShowsItOnTheNextOpen() {
        // Maps each switch id to the getter of the preference it stores.
        val switches = mapOf<Int, () -> Boolean>(R.id.switch_background_backup to pref::isBackgroundBackup,
            R.id.switch_calendar to pref::isAutoBackupCalendar, R.id.switch_contact to pref::isAutoBackupContact,
            R.id.switch_photo to pref::isAutoBackupPhoto, R.id.switch_audio to pref::isAutoBackupAudio,
            R.id.switch_doc to pref::isAutoBackupDoc, R.id.switch_locked to pref::isShowLockFile,
            R.id.switch_renameext to pref::isCanModifyExtension, R.id.switch_awake to pref::isAwakeMode,
            R.id.switch_launch_in_simple_mode to pref::isLaunchInSimpleMode)
        val first = open()
        // A click flips the switch; the state after the click is recorded per id.
        val flipped = switches.keys.associateWith { id ->
            first.findViewById<CheckBox>(id).apply { performClick() }.isChecked
        }
        // The stored values must equal the flipped states.
        assertEquals(flipped, switches.mapValues { it.value() })
        val again = open()
        // A second screen must show those same states.
        assertEquals(flipped, switches.keys.associateWith { again.findViewById<CheckBox>(it).isChecked })
    }

    @Test
    fun clearCacheReportVersionAboutAndReminderInterval() {
        // Photo is off and the preview flag on beforehand; after clearing the cache the test
        // expects both on and the photo switch checked.
        pref.setAutoBackupPhoto(false)
        pref.setReadPreviewPermission(true)
        val setting = open()
        // Clicks a row and returns the intent it started, or null.
        fun click(id: Int): Intent? {
            setting.findViewById<View>(id).performClick()
            return shadowOf(setting).nextStartedActivity
        }
        click(R.id.title_clearcache)
        assertTrue(pref.isAutoBackupPhoto() && pref.isReadPreviewPermission())
        assertTrue(setting.findViewById<CheckBox>(R.id.switch_photo).isChecked)
        assertEquals(app.getString(R.string.st_clear_cache_data_done),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        val mail = click(R.id.title_report)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // The mail's scheme-specific part is the support address.
        assertEquals("support@vendor.example", mail.data!!.schemeSpecificPart)
        // The subject starts with the app name, version 1.0 and a space.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT)!!.startsWith("PhotoFast 1.0 "))
        assertEquals("Version 1.0", setting.findViewById<TextView>(R.id.title_version).text.toString())

        val about = Robolectric.buildActivity(AboutActivity::class.java, click(R.id.title_about)).setup().get()
        assertEquals("1.0", about.findViewById<TextView>(R.id.tv_version).text.toString())

        val interval = Robolectric.buildActivity(TimeIntervalSettingActivity::class.java,
            click(R.id.title_backup_reminder_interval)).setup().get()
        val items = interval.findViewById<ViewGroup>(R.id.ll_item_container)
        // The third row (index 2) stores 1800 seconds, and only that row's check mark is shown.
        items.getChildAt(2).performClick()
        assertEquals(1800, pref.getTimeIntervalInSec())
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE, View.GONE),
            (0 until 4).map { items.getChildAt(it).findViewById<View>(R.id.img_check).visibility })
    }

    @Test
    fun instagramSwitchShowsItsStoredValueAndKeepsBackgroundBackupOn() {
        // Every other auto-backup source is turned off so that Instagram is the only one left on.
        listOf(pref::setAutoBackupCalendar, pref::setAutoBackupContact, pref::setAutoBackupPhoto, pref::setAutoBackupAudio,
            pref::setAutoBackupDoc, pref::setAutoBackupSDcard, pref::setAutoBackupFacebook).forEach { it(false) }
        pref.setAutoBackupIG(true)
        pref.setBackgroundBackup(true)
        val setting = open()
        assertTrue(setting.findViewById<CheckBox>(R.id.switch_ig).isChecked)
        // Turning the doc switch on and off again must leave background backup on while Instagram
        // backup is still on.
        setting.findViewById<CheckBox>(R.id.switch_doc).apply { performClick(); performClick() }
        assertTrue(pref.isBackgroundBackup())
    }
}
