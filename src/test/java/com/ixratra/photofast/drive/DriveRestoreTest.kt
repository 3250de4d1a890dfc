/*
 * Robolectric tests for restoring photos, music and documents from the drive to the phone, each
 * reached from a different screen. Drive files are seeded holding their own relative paths, and
 * the screen that leads to RestoreListActivity is clicked. started() hands the resulting intent to
 * restoreAll, which works the list UI and waits for the copy. Restored files are read back from
 * the restore folder on external storage, and the stored last-restore value must be set.
 */
package com.ixratra.photofast.drive

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.daimajia.swipe.SwipeLayout
import com.ixratra.photofast.BackupActivity
import com.ixratra.photofast.R
import com.ixratra.photofast.RestoreListActivity
import com.ixratra.photofast.names
import com.ixratra.photofast.open
import com.ixratra.photofast.simple_mode.SimpleModeBackupInfoActivity
import com.ixratra.photofast.utility.PrefHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DriveRestoreTest {
    private lateinit var app: Application

    @Before fun setUp() { app = setUpPhoneAndDrive() }
    @After fun tearDown() = stopPolls()

    /**
     * Creates the parent folders and writes the relative path as the content, so a restored file
     * shows which drive file it came from.
     */
    private fun onDrive(path: String) = driveFile(path).apply { parentFile!!.mkdirs(); writeText(path) }

    /**
     * The folder on the phone's external storage that restored files are expected in, by category.
     */
    private fun restored(path: String) = File(Environment.getExternalStorageDirectory(), "PhotoFast ONE/Restored/$path")

    /** Opens this phone's folder in the list, selects everything in it and restores it. */
    private fun restoreAll(intent: Intent): RestoreListActivity {
        val screen = Robolectric.buildActivity(RestoreListActivity::class.java, intent).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.recycler)
        // Lets the adapter bind its rows before the children are read.
        shadowOf(Looper.getMainLooper()).idle()
        // Only rows already bound are scanned; the row titled with the model name is this phone's
        // folder.
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_file_name).text == MODEL }
        // The click goes to the swipe layout's surface view, the part of the row that takes taps.
        row.findViewById<SwipeLayout>(R.id.swipeLayout).surfaceView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Enters selection mode, then selects all and confirms. The idle before select-all lets
        // the selection UI appear first.
        screen.findViewById<View>(R.id.tv_select_action).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        screen.findViewById<View>(R.id.tv_select_all).performClick()
        screen.findViewById<View>(R.id.tv_select_files).performClick()
        settle()
        assertTrue(screen.isFinishing)
        // The restore's orientation lock is released when it ends.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, screen.requestedOrientation)
        return screen
    }

    @Test
    fun photosAndVideosFromSimpleModesViewPhoto() {
        onDrive("Photo/2021/03/a.jpg")
        onDrive("Photo/2022/11/b.mp4")
        onDrive("Photo/BackupNote")
        val home = connectDrive()
        home.findViewById<View>(R.id.ll_view_photo).performClick()
        restoreAll(started(home, RestoreListActivity::class.java))
        assertEquals("Photo/2021/03/a.jpg", restored("Picture/a.jpg").readText())
        assertEquals("Photo/2022/11/b.mp4", restored("Video/b.mp4").readText())
        assertNotNull(PrefHelper(app).lastRestorePhoto)
    }

    @Test
    fun musicFromTheMusicScreen() {
        onDrive("Audio/s.mp3")
        connectDrive()
        // Opens the music screen with the audio type; its restore button starts the list.
        val screen = Robolectric.buildActivity(BackupActivity::class.java,
            Intent(app, BackupActivity::class.java).putExtra(BackupActivity.keyType, BackupActivity.typeAudio)).setup().get()
        screen.findViewById<View>(R.id.btn_restore).performClick()
        restoreAll(started(screen, RestoreListActivity::class.java))
        assertEquals("Audio/s.mp3", restored("Audio/s.mp3").readText())
        assertNotNull(PrefHelper(app).lastRestoreMusic)
    }

    @Test
    fun documentsFromSimpleModesBackupInfo() {
        onDrive("Document/notes.txt")
        val home = connectDrive()
        val info = Robolectric.buildActivity(SimpleModeBackupInfoActivity::class.java).setup().get()
        info.findViewById<View>(R.id.tv_doc_restore).performClick()
        restoreAll(started(info, RestoreListActivity::class.java))
        assertEquals("Document/notes.txt", restored("Document/notes.txt").readText())
        assertNotNull(PrefHelper(home).lastRestoreDoc)
    }

    /** A photo whose name holds ".lock" is listed, and a tap on it leaves the list as it is. */
    @Test
    fun aPhotoNamedLikeALockedFileInTheList() {
        onDrive("Photo/a.lock.jpg")
        val home = connectDrive()
        home.findViewById<View>(R.id.ll_view_photo).performClick()
        val screen = Robolectric.buildActivity(RestoreListActivity::class.java, started(home, RestoreListActivity::class.java)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        screen.open(MODEL)
        assertEquals(listOf("a.lock.jpg"), screen.names())
        // Tapping the file itself changes neither the list nor the screen; nothing finishes it.
        screen.open("a.lock.jpg")
        assertEquals(listOf("a.lock.jpg"), screen.names())
        assertFalse(screen.isFinishing)
    }
}
