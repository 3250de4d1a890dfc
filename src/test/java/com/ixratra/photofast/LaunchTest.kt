/*
 * Tests how LaunchActivity routes: on the first run it starts the permission preview above simple
 * mode, later runs start simple mode alone and keep a USB-attach intent's action and extras, and
 * once simple mode's normal-mode button is used, launches open MainActivity. The launch helper
 * builds LaunchActivity with a given intent, asserts it finishes itself, and drains the intents it
 * started.
 */
package com.ixratra.photofast

import android.content.Intent
import android.hardware.usb.UsbManager
import android.view.View
import org.robolectric.RuntimeEnvironment
import com.ixratra.photofast.simple_mode.SimpleModeActivity
import com.ixratra.photofast.utility.PrefHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    /**
     * Reads and writes the same stored preferences that LaunchActivity and SimpleModeActivity use.
     */
    private val pref = PrefHelper(RuntimeEnvironment.getApplication())

    /**
     * Starts LaunchActivity with the intent and gives the intents of the screens it started, the top one first
     * (a permission request that a screen before it left is a dialog, not a screen).
     */
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): List<Intent> {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, intent).setup().get()
        assertTrue(launch.isFinishing)
        // The sequence stops at the first null from the queue; intents with no component are
        // dropped.
        return generateSequence { shadowOf(launch).nextStartedActivity }.filter { it.component != null }.toList()
    }

    @Test
    fun firstRunShowsThePermissionPreviewAboveSimpleModeAndLaterRunsSkipIt() {
        assertEquals(listOf(PermissionPreviewActivity::class.java.name, SimpleModeActivity::class.java.name),
            launch().map { it.component!!.className })
        // The first launch already showed the preview, and single asserts that this launch starts
        // exactly one screen.
        val usb = launch(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra("x", 1)).single()
        assertEquals(SimpleModeActivity::class.java.name, usb.component!!.className)
        assertEquals(UsbManager.ACTION_USB_DEVICE_ATTACHED, usb.action)
        // The extra set on the launch intent must arrive unchanged at simple mode.
        assertEquals(1, usb.getIntExtra("x", 0))
    }

    @Test
    fun simpleModesNormalModeButtonOpensNormalModeNowAndAtLaterLaunches() {
        // Marks the preview as done so the launch at the end yields only MainActivity.
        pref.setReadPreviewPermission(true)
        val simple = Robolectric.buildActivity(SimpleModeActivity::class.java).setup().get()
        simple.findViewById<View>(R.id.btn_simple_to_normal).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(simple).nextStartedActivity.component!!.className)
        // Simple mode finishes itself after starting normal mode.
        assertTrue(simple.isFinishing)
        assertEquals(MainActivity::class.java.name, launch().single().component!!.className)
    }
}
