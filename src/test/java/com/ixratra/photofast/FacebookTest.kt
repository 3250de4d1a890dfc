/*
 * Covers the Facebook switch in settings and the Facebook step of the auto backup onto a USB
 * drive. FacebookServer serves a temporary folder's files as the signed-in user's photos and
 * videos. network() sets what the active network reports, and signIn() sets a current AccessToken.
 * backUp runs a connect action, waits for the chain's completed alert, then returns the names
 * saved in the drive's Facebook folder. Hooks on the server can drop the drive, press stop or
 * reject a token partway through a run. These hooks are reset after each test.
 */
package com.ixratra.photofast

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.widget.Button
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
import com.ixratra.photofast.view.LoadingDialog
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.DriveProvider
import stubs.FacebookServer
import stubs.UsbDrive
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.function.Consumer

@RunWith(RobolectricTestRunner::class)
class FacebookTest {
    @get:Rule
    val media = TemporaryFolder()

    @After
    fun tearDown() {
        // Each test's hooks, page cap and expired tokens would otherwise carry into the next test.
        FacebookServer.onServe = null
        FacebookServer.maxLimit = 100
        FacebookServer.expiredTokens.clear()
        stopPolls()
    }

    private fun network(on: Boolean) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        // Only the online case gets a Wi-Fi transport; capabilities with no transport stand for no
        // network on the active network.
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
        // The preference is already on while the login screen is still open.
        assertTrue(PrefHelper(activity).isAutoBackupFacebook())

        signIn()
        switch.performClick()
        // Switching off with a token logs out and turns the preference off.
        assertNull(AccessToken.getCurrentAccessToken())
        assertFalse(PrefHelper(activity).isAutoBackupFacebook())
    }

    @Test
    fun switchWithoutNetworkShowsTheAlert() {
        network(false)
        val activity = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        val switch = activity.findViewById<AppCompatCheckBox>(R.id.switch_facebook)
        switch.performClick()
        // The alert is posted, so the main looper must run before its message is read.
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
        // The alert that exists before the run is kept, so a completed alert left from an earlier
        // run cannot end the wait.
        val before = latestAlert()
        connect()
        val completed = RuntimeEnvironment.getApplication().getString(R.string.st_contact_backup_completed)
        waitFor("the chain's end") { latestAlert() !== before && alertMessage() == completed }
        settle()
        // One auto backup ran in this run.
        assertEquals(1, BaseActivity.autoBackupData.currentBackupCount)
        // Each name keeps what follows its first underscore, or stays whole if it has none, and
        // the note file is left out.
        return driveFile("Facebook").list()!!.filter { it != "BackupNote" }.map { it.substringAfter('_') }.sorted()
    }

    private lateinit var home: SimpleModeActivity

    private fun reconnect() {
        // Detaching and attaching again starts a new run on the same drive.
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
        // The drive keeps the first run's files, so a list without duplicates shows that only
        // 4.jpg was added.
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
        // The upload that failed to save left no temporary copy behind.
        assertFalse(fetched("2.jpg").exists())
        FacebookServer.onServe = null
        // The next run saves the one that was left.
        assertEquals(listOf("1.jpg", "2.jpg", "3.mp4"), backUp { reconnect() })
    }

    /** The app's temporary copy of a fetched upload. */
    private fun fetched(name: String) = File(RuntimeEnvironment.getApplication().cacheDir, "okhttp/$name")

    /**
     * The note is a JSON object whose keys are the names already saved.
     */
    private fun noted() = JSONObject(driveFile("Facebook/BackupNote").readText())

    @Test
    fun aStopDuringAFetchEndsTheRunAndNotesWhatWasSaved() {
        setUpFacebookAndDrive()
        upload("photos/1.jpg", "photos/2.jpg", "videos/3.mp4")
        // The user taps stop while 2.jpg is fetched.
        FacebookServer.onServe = Consumer { path ->
            if (path == "photos/2.jpg") {
                // The server thread waits up to 5 s for the stop click, which runs only when
                // backUp's wait idles the main looper.
                val tapped = CountDownLatch(1)
                Handler(Looper.getMainLooper()).post {
                    ShadowDialog.getShownDialogs().filterIsInstance<LoadingDialog>().last()
                        .findViewById<Button>(R.id.btn_action_stop).performClick()
                    tapped.countDown()
                }
                tapped.await(5, TimeUnit.SECONDS)
            }
        }
        assertEquals(listOf("1.jpg"), backUp { home = connectDrive() })
        // Only the file saved before the stop is noted.
        assertEquals(listOf("1.jpg"), noted().keys().asSequence().toList())
        assertFalse(fetched("2.jpg").exists())
    }

    @Test
    fun anExpiredTokenEndsTheRunWithNothingSaved() {
        setUpFacebookAndDrive()
        upload("photos/1.jpg", "videos/2.mp4")
        FacebookServer.expiredTokens.add("token")
        assertEquals(listOf<String>(), backUp { home = connectDrive() })
    }

    @Test
    fun uploadsBeyondTheServersPageCapAreAllSaved() {
        setUpFacebookAndDrive()
        // A cap of 2 splits three photos and three videos into more than one page each.
        FacebookServer.maxLimit = 2
        upload("photos/1.jpg", "photos/2.jpg", "photos/3.jpg", "videos/4.mp4", "videos/5.mp4", "videos/6.mp4")
        assertEquals(listOf("1.jpg", "2.jpg", "3.jpg", "4.mp4", "5.mp4", "6.mp4"), backUp { home = connectDrive() })
    }

    @Test
    fun thousandsOfUploadsSavedBeforeAreSkippedAndTheNewOneSaved() {
        setUpFacebookAndDrive()
        // No cap here, and the note lists all 20,000 names, so only the new upload is saved.
        FacebookServer.maxLimit = Int.MAX_VALUE
        val saved = JSONObject()
        media.root.resolve("photos").mkdirs()
        for (i in 0 until 20000) {
            media.root.resolve("photos/%05d.jpg".format(i)).createNewFile()
            saved.put("%05d.jpg".format(i), true)
        }
        driveFile("Facebook").mkdirs()
        driveFile("Facebook/BackupNote").writeText(saved.toString())
        upload("photos/new.jpg")
        assertEquals(listOf("new.jpg"), backUp { home = connectDrive() })
    }

    @Test
    fun aRunWithoutNetworkKeepsTheNote() {
        setUpFacebookAndDrive()
        upload("photos/1.jpg")
        assertEquals(listOf("1.jpg"), backUp { home = connectDrive() })
        network(false)
        backUp { reconnect() }
        // A run without network keeps the earlier entry in the note.
        assertTrue(noted().has("1.jpg"))
    }
}
