/*
 * Shows an informational lock screen whose hint and title wording depend on
 * BaseActivity.isCanChangeSDCard, with a back button and an entry to LockActionActivity. That
 * entry opens only when isAoAAttached() is true; otherwise a not-connected alert appears and the
 * user stays here.
 */
package com.ixratra.photofast.lock_page

import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ixratra.photofast.R
import com.ixratra.photofast.base.BaseActivity
import com.ixratra.photofast.base.BaseFileActivity

class LockInfoActivity : BaseFileActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock_setting_info)
        if (BaseActivity.isCanChangeSDCard) {
            findViewById<TextView>(R.id.tv_hint).text = getString(R.string.st_microsd_lock_hint)
            findViewById<TextView>(R.id.title_report).text = getString(R.string.st_microsd_lock)
        } else {
            // In this branch tv_hint keeps the text from the layout.
            findViewById<TextView>(R.id.title_report).text = getString(R.string.st_photocube_lock)
        }

        findViewById<ImageView>(R.id.header_left).setOnClickListener { finish() }
        findViewById<LinearLayout>(R.id.ll_go_lock_setting).setOnClickListener {
            if (isAoAAttached()) {
                intentTo(LockActionActivity::class.java)
            } else {
                showAlert(R.string.st_device_not_connected)
            }
        }
    }
}
