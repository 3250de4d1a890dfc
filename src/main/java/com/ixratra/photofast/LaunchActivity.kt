package com.ixratra.photofast

import android.content.Intent
import android.os.Bundle
import com.ixratra.photofast.base.BaseActivity
import com.ixratra.photofast.simple_mode.SimpleModeActivity

/**
 * The launcher. It opens the root screen of the mode chosen in settings (simple mode unless it
 * is turned off), hands on the launching intent's action and extras (a USB attach) and finishes.
 * On the first run the permission preview is shown above that screen.
 */
class LaunchActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pref = prefHelper!!
        val home = Intent(this, if (pref.isLaunchInSimpleMode()) SimpleModeActivity::class.java else MainActivity::class.java)
        home.action = intent.action
        intent.extras?.let { home.putExtras(it) }
        // A root screen already running (under the unlock screen) is replaced, not doubled.
        home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        if (pref.isReadPreviewPermission()) {
            startActivity(home)
        } else {
            pref.setReadPreviewPermission(true)
            // The last intent is on top; the root screen is created when the preview closes.
            startActivities(arrayOf(home, Intent(this, PermissionPreviewActivity::class.java)))
        }
        finish()
    }
}
