/*
 * A LinearLayout row from item_time_interval that shows one notification interval, given in
 * seconds. Callers call setTimeInterval and then createView to fill in the label. check only shows
 * the check mark and never hides it.
 */
package com.ixratra.photofast.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ixratra.photofast.R

class TimeIntervalItem @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        inflate(context, R.layout.item_time_interval, this)
    }

    /**
     * The default -1 equals dontNotify, so createView without setTimeInterval shows the
     * do-not-notify label.
     */
    private var timeInterval = -1

    fun setTimeInterval(timeInterval: Int) {
        this.timeInterval = timeInterval
    }

    fun check() {
        findViewById<ImageView>(R.id.img_check).visibility = VISIBLE
    }

    fun createView() {
        // Values other than the four constants leave the label text unchanged.
        when(timeInterval) {
            dontNotify -> findViewById<TextView>(R.id.tv_item_name).text = context.getString(R.string.st_interval_do_not_notify)
            s90Sec -> findViewById<TextView>(R.id.tv_item_name).text = context.getString(R.string.st_interval_90_seconds)
            m30Min -> findViewById<TextView>(R.id.tv_item_name).text = context.getString(R.string.st_interval_1800_seconds)
            m60Min -> findViewById<TextView>(R.id.tv_item_name).text = context.getString(R.string.st_interval_3600_seconds)
        }
    }

    companion object {
        const val dontNotify = -1
        const val s90Sec = 90
        /**
         * Values are seconds: 1800 for 30 minutes and 3600 for 60 minutes.
         */
        const val m30Min = 60 * 30
        const val m60Min = 60 * 60
    }
}
