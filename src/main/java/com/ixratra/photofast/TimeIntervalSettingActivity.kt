/*
 * Shows a single-choice list of notification intervals that is backed by the preference helper.
 * Each tap stores the chosen interval and rebuilds the whole list, so the check mark follows
 * whatever value is stored.
 */
package com.ixratra.photofast

import android.os.Bundle

import com.ixratra.photofast.base.BaseActivity
import com.ixratra.photofast.view.TimeIntervalItem

import kotlinx.android.synthetic.main.activity_time_interval_setting.*

class TimeIntervalSettingActivity: BaseActivity() {
    // The order of this array is the order in which the options appear on screen.
    val intervalArray = arrayOf(TimeIntervalItem.dontNotify, TimeIntervalItem.s90Sec, TimeIntervalItem.m30Min, TimeIntervalItem.m60Min)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_time_interval_setting)

        header_left.setOnClickListener {
            finish()
        }
        createItems()

    }

    private fun createItems() {
        // Clearing the container first stops repeated rebuilds from stacking duplicate rows.
        ll_item_container.removeAllViews()
        for (data in intervalArray) {
            val view = TimeIntervalItem(this)
            // If prefHelper is null, no item is checked and taps store nothing.
            if (prefHelper?.getTimeIntervalInSec() == data) {
                view.check()
            }
            view.setTimeInterval(data)
            view.createView()
            view.setOnClickListener {
                prefHelper?.setTimeIntervalInSec(data)
                createItems()
            }
            ll_item_container.addView(view)
        }


    }
}
