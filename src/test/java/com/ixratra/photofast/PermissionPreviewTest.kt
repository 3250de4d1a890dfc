/*
 * Tests the permission preview: a four-page pager whose button first moves from the start page,
 * then asks for one permission group per click and finishes the screen after the third answer.
 * Each request is answered at once through onRequestPermissionsResult, as the system would.
 */
package com.ixratra.photofast

import android.Manifest
import android.widget.Button
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionPreviewTest {
    @Test
    fun buttonsStepThroughPagesAndAskForEachPermission() {
        val activity = Robolectric.buildActivity(PermissionPreviewActivity::class.java).setup().get()
        val pager = activity.findViewById<ViewPager>(R.id.vp_permission)
        val next = activity.findViewById<Button>(R.id.btn_backup)
        // The button starts with the start label on the first page.
        assertEquals(4, pager.adapter!!.count)
        assertEquals(activity.getString(R.string.st_permission_start), next.text)

        // The first click only turns the page and asks for nothing.
        next.performClick()
        assertEquals(1, pager.currentItem)
        val asked = listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.WRITE_CALENDAR).map { first ->
            next.performClick()
            val request = shadowOf(activity).lastRequestedPermission
            // IntArray(2) holds two zeros, and zero is PERMISSION_GRANTED, so two granted results
            // are passed back.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2))
            // Only the first permission of each request is checked against the expected order.
            request.requestedPermissions[0].also { assertEquals(first, it) }
        }
        assertEquals(3, asked.size)
        // After the third answer the screen finishes.
        assertTrue(activity.isFinishing)
    }
}
