package com.ixratra.photofast

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.appcompat.widget.AppCompatCheckBox
import com.facebook.AccessToken
import com.facebook.FacebookActivity
import com.facebook.FacebookSdk
import com.ixratra.photofast.base.BaseActivity
import com.ixratra.photofast.drive.alertMessage
import com.ixratra.photofast.drive.connectDrive
import com.ixratra.photofast.drive.driveFile
import com.ixratra.photofast.drive.latestAlert
import com.ixratra.photofast.drive.setUpPhoneAndDrive
import com.ixratra.photofast.drive.settle
import com.ixratra.photofast.drive.stopPolls
import com.ixratra.photofast.drive.waitFor
import com.ixratra.photofast.simple_mode.SimpleModeActivity
import com.ixratra.photofast.utility.PrefHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.DriveProvider
import stubs.FacebookServer
import stubs.UsbDrive
import java.util.function.Consumer

@RunWith(RobolectricTestRunner::class)
class FacebookTest {
    @get:Rule
    val media = TemporaryFolder()

    @After
    fun tearDown() {
        FacebookServer.onServe = null
        stopPolls()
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
        assertEquals(activity.getString(R.string.st_internet_unavailable), alertMessage())
        assertFalse(switch.isChecked)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertFalse(PrefHelper(activity).isAutoBackupFacebook())
    }

    /** Files uploaded to the signed-in user's account. */
    private fun upload(vararg paths: String) = paths.forEach { path ->
        media.root.resolve(path).apply { parentFile!!.mkdirs(); writeText("bytes of $path") }
    }

    /** A fresh drive with only the Facebook step switched on; network and a signed-in user. */
    private fun setUpFacebookAndDrive() {
        PrefHelper(setUpPhoneAndDrive()).setAutoBackupFacebook(true)
        FacebookServer.serve(media.root)
        network(true)
        signIn()
    }

    /** Runs the auto backup [connect] starts; the Facebook step must end once and the chain end. */
    private fun backUp(connect: () -> Unit): List<String> {
        val before = latestAlert()
        connect()
        val completed = RuntimeEnvironment.getApplication().getString(R.string.st_contact_backup_completed)
        waitFor("the chain's end") { latestAlert() !== before && alertMessage() == completed }
        settle()
        assertEquals(1, BaseActivity.autoBackupData.currentBackupCount)
        return driveFile("Facebook").list()!!.filter { it != "BackupNote" }.map { it.substringAfter('_') }.sorted()
    }

    private lateinit var home: SimpleModeActivity

    private fun reconnect() {
        UsbDrive.detach(home)
        UsbDrive.attach(home)
    }

    @Test
    fun autoBackupSavesEachUploadOnceThenOnlyTheNewOnes() {
        setUpFacebookAndDrive()
        upload("photos/1.jpg", "photos/2.jpg", "videos/3.mp4")
        assertEquals(listOf("1.jpg", "2.jpg", "3.mp4"), backUp { home = connectDrive() })
        assertEquals("bytes of videos/3.mp4",
            driveFile("Facebook/3.mp4").readText())

        upload("photos/4.jpg")
        assertEquals(listOf("1.jpg", "2.jpg", "3.mp4", "4.jpg"), backUp { reconnect() })
    }

    @Test
    fun aCopyTheDriveRefusesIsLeftForTheNextRunAndTheRestAreSavedOnce() {
        setUpFacebookAndDrive()
        upload("photos/1.jpg", "photos/2.jpg", "videos/3.mp4")
        // The drive drops out while 2.jpg is fetched and is back for 3.mp4.
        FacebookServer.onServe = Consumer { path ->
            if (path == "photos/2.jpg") DriveProvider.volumes.remove(UsbDrive.DRIVE)
            else DriveProvider.volumes[UsbDrive.DRIVE] = UsbDrive.driveDir
        }
        assertEquals(listOf("1.jpg", "3.mp4"), backUp { home = connectDrive() })
        FacebookServer.onServe = null
        assertEquals(listOf("1.jpg", "2.jpg", "3.mp4"), backUp { reconnect() })
    }
}
