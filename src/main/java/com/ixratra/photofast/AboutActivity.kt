/*
 * Fills the about layout with the app name from string resources and the installed package's
 * version name.
 */
package com.ixratra.photofast

import android.os.Bundle
import android.widget.TextView
import com.ixratra.photofast.base.BaseActivity

/**
 * Opened from Settings: the app's name and version.
 */
class AboutActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        findViewById<TextView>(R.id.tv_app_name).text = getString(R.string.app_name)
        // Flags 0 asks only for the basic package info, which already carries versionName.
        findViewById<TextView>(R.id.tv_version).text = packageManager.getPackageInfo(packageName, 0).versionName
    }
}
