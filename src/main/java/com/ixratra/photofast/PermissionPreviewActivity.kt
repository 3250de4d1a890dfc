/*
 * Walks the user through a paged introduction that asks for storage, contact and calendar
 * permissions one page at a time. The selected page sets the button labels and decides which
 * permission group the main button requests. Skipping a page, or getting any permission result
 * back, moves to the next page, and doing either on the adapter's last page finishes the activity.
 */
package com.ixratra.photofast

import android.Manifest
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.viewpager.widget.ViewPager

import com.ixratra.photofast.view.adapter.PermissionPagerAdapter

import kotlinx.android.synthetic.main.activity_permission_preview.*

class PermissionPreviewActivity : AppCompatActivity() {
    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permission_preview)

        vp_permission.adapter = PermissionPagerAdapter(this)
        indicator.setViewPager(vp_permission)
        vp_permission.addOnPageChangeListener(object: ViewPager.OnPageChangeListener{
            override fun onPageScrolled(i: Int, v1: Float, v2:Int) {

            }
            override
            fun onPageSelected(i: Int) {
                // Page 0 is the intro page: it hides Skip and shows a start label on the main
                // button, while every later page shows Skip and an OK label.
                btn_skip.visibility = if (i == 0) View.GONE else View.VISIBLE
                btn_backup.text = if (i == 0) getString(R.string.st_permission_start) else getString(R.string.st_ok)
            }

            override fun onPageScrollStateChanged(i: Int) {

            }
        })

        btn_backup.setOnClickListener {
            val permissionStorage = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
            val permissionContact = arrayOf(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS)
            val permissionCalendar = arrayOf(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR)
            // Page 0 only advances the pager, pages 1 to 3 each request one permission group, and
            // a click on any other page index does nothing.
            val currentItem = vp_permission.currentItem
            if (currentItem == 0) {
                vp_permission.setCurrentItem(1)
            } else if (currentItem == 1) {
                // All three requests share request code 111, and the result handler does not look
                // at the code.
                ActivityCompat.requestPermissions(this, permissionStorage, 111)
            } else if (currentItem == 2) {
                ActivityCompat.requestPermissions(this, permissionContact, 111)
            } else if (currentItem == 3) {
                ActivityCompat.requestPermissions(this, permissionCalendar, 111)
            }
        }

        btn_skip.setOnClickListener {
            checkIsNeedFinish()
            showNextPage()
        }
    }

    // Finishes only when the pager is on the adapter's last page, and both callers still call
    // showNextPage afterwards.
    private fun checkIsNeedFinish() {
        val currentItem = vp_permission.currentItem
        val adapter = (vp_permission!!.adapter as PermissionPagerAdapter)
        if (currentItem == adapter.count - 1) {
            finish()
        }
    }

    private fun showNextPage() {
        vp_permission.setCurrentItem(vp_permission.currentItem + 1)
    }

    override
    // Advances whether or not the permissions were granted, so answering the system dialog always
    // moves the user past the current page.
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        checkIsNeedFinish()
        showNextPage()
    }
}
