package com.ixratra.photofast.utility

import android.app.Activity
import android.content.pm.ActivityInfo

/**
 * Callable from any thread: the change is posted to the UI thread and made only when the
 * requested orientation differs, so the once-a-second poll costs nothing.
 */
object OrientationUtils {

    @JvmStatic
    fun lockOrientationLandscape(activity: Activity) {
        setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
    }

    @JvmStatic
    fun unlockOrientation(activity: Activity) {
        setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
    }

    private fun setOrientation(activity: Activity, orientation: Int) {
        activity.runOnUiThread {
            if (activity.requestedOrientation != orientation) {
                activity.requestedOrientation = orientation
            }
        }
    }
}
