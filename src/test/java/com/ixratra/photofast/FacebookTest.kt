package com.ixratra.photofast

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.appcompat.widget.AppCompatCheckBox
import com.facebook.AccessToken
import com.facebook.FacebookActivity
import com.facebook.FacebookSdk
import com.facebook.internal.FacebookInitProvider
import com.ixratra.photofast.utility.PrefHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class FacebookTest {
    /** Android starts the manifest's providers with the app; Robolectric leaves that to the test. */
    @Before
    fun startSdk() {
        Robolectric.setupContentProvider(FacebookInitProvider::class.java)
    }

    private fun network(on: Boolean) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        if (on) shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** The plain sign-in stand-in: a current token, as a finished login leaves it. */
    private fun signIn() = AccessToken.setCurrentAccessToken(AccessToken("token", FacebookSdk.getApplicationId(), "1",
        listOf("user_photos", "user_videos"), null, null, null, null, null, null))

    @Test
    fun switchLogsInWhenTurnedOnAndOutWhenTurnedOff() {
        network(true)
        val activity = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        val switch = activity.findViewById<AppCompatCheckBox>(R.id.switch_facebook)
        switch.performClick()
        val login = shadowOf(activity).nextStartedActivityForResult
        assertEquals(FacebookActivity::class.java.name, login.intent.component!!.className)
        assertTrue(PrefHelper(activity).isAutoBackupFacebook())

        signIn()
        switch.performClick()
        assertNull(AccessToken.getCurrentAccessToken())
        assertFalse(PrefHelper(activity).isAutoBackupFacebook())
    }

    @Test
    fun switchWithoutNetworkShowsTheAlert() {
        network(false)
        val activity = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        val switch = activity.findViewById<AppCompatCheckBox>(R.id.switch_facebook)
        switch.performClick()
        shadowOf(activity.mainLooper).idle()
        assertEquals(activity.getString(R.string.st_internet_unavailable),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertFalse(switch.isChecked)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertFalse(PrefHelper(activity).isAutoBackupFacebook())
    }
}
