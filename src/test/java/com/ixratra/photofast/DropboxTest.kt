/*
 * Exercises the Dropbox side of the file explorer against DropboxServer, which serves a temporary
 * folder, so every result can be checked straight on disk. Being linked only means PrefHelper
 * holds a token. explorer() stores one and opens FileExploreActivity with typeDropbox, while the
 * copy tests open the explorer on the phone or the OTG drive and pick Dropbox as the target. The
 * app works on its own threads, so tests poll with waitFor, which idles the main looper in 20 ms
 * steps for up to 10 s. crashesOf collects what threads started during an action throw uncaught.
 * Polls are stopped after every test.
 */
package com.ixratra.photofast

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.dropbox.core.android.AuthActivity
import com.ixratra.photofast.FileExploreActivity.Companion.keyFileType
import com.ixratra.photofast.FileExploreActivity.Companion.typeDevice
import com.ixratra.photofast.FileExploreActivity.Companion.typeDropbox
import com.ixratra.photofast.FileExploreActivity.Companion.typeOTG
import com.ixratra.photofast.drive.connectDrive
import com.ixratra.photofast.drive.setUpPhoneAndDrive
import com.ixratra.photofast.drive.stopPolls
import com.ixratra.photofast.utility.PrefHelper
import com.ixratra.photofast.view.FileFolderActionView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowStatFs
import stubs.DropboxServer
import stubs.LoopbackRoutes
import stubs.UsbDrive
import java.io.File
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class DropboxTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var box: File
    /**
     * This is Robolectric's external storage folder, which the app treats as the phone's storage.
     */
    private val phone get() = Environment.getExternalStorageDirectory()

    @Before
    fun setUp() {
        box = tmp.newFolder("dropbox")
        // The server must be serving before any activity is built.
        DropboxServer.serve(box)
    }

    @After fun tearDown() = stopPolls()

    @Test
    fun loginStartsSignInWithoutTokenAndOpensExplorerOnRoot() {
        val login = Robolectric.buildActivity(DropboxLoginActivity::class.java).setup().get()
        // With no token, the login screen starts Dropbox's sign-in activity.
        assertEquals(AuthActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)

        File(box, "a.txt").writeText("a")
        link()
        // With a token stored, the same screen forwards to the explorer on the Dropbox root and
        // finishes itself.
        val again = Robolectric.buildActivity(DropboxLoginActivity::class.java).setup().get()
        val next = shadowOf(again).nextStartedActivity
        assertEquals(FileExploreActivity::class.java.name, next.component?.className)
        assertEquals(typeDropbox, next.getStringExtra(keyFileType))
        assertTrue(again.isFinishing)
        val explorer = explore(next)
        waitFor { explorer.names() == listOf("a.txt") }
    }

    @Test
    fun browsesFoldersAndBackUpWithTheParentsName() {
        File(box, "a/b").mkdirs()
        File(box, "a/b/c.txt").writeText("c")
        File(box, "x.txt").writeText("x")
        File(box, "y.txt").writeText("y")   // three entries: two pages (list_folder, then continue)
        val explorer = explorer()
        // Names come back in alphabetical order, and the folder comes first because "a" sorts
        // first.
        waitFor { explorer.names() == listOf("a", "x.txt", "y.txt") }
        explorer.open("a")
        waitFor { explorer.names() == listOf("b") }
        explorer.open("b")
        waitFor { explorer.names() == listOf("c.txt") && title(explorer) == "b" }
        // The left icon goes up one level, and the title follows the folder. At the root, the
        // title is the Dropbox string and the explorer stays open.
        explorer.findViewById<View>(R.id.img_left_icon).performClick()
        waitFor { explorer.names() == listOf("b") }
        assertEquals("a", title(explorer))
        explorer.findViewById<View>(R.id.img_left_icon).performClick()
        waitFor { explorer.names() == listOf("a", "x.txt", "y.txt") }
        assertEquals(explorer.getString(R.string.st_dropbox), title(explorer))
        assertFalse(explorer.isFinishing)
    }

    @Test
    fun makesNewFolder() {
        val explorer = explorer()
        newFolder(explorer, "new")
        waitFor { explorer.names() == listOf("new") }
        assertTrue(File(box, "new").isDirectory)
    }

    @Test
    fun deletesFile() {
        File(box, "x.txt").writeText("x")
        File(box, "y.txt").writeText("y")
        val explorer = explorer()
        waitFor { explorer.names() == listOf("x.txt", "y.txt") }
        // The row's delete icon asks for confirmation, and the file is removed from the served
        // folder.
        explorer.row("x.txt").findViewById<View>(R.id.img_delete_file).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { explorer.names() == listOf("y.txt") }
        assertFalse(File(box, "x.txt").exists())
    }

    @Test
    fun copiesAndMovesFilesFromDropboxToPhone() {
        // The phone's folder is given 1,000,000 total, free and available blocks, so the copy sees
        // room on the phone.
        ShadowStatFs.registerStats(phone, 1_000_000, 1_000_000, 1_000_000)
        // The in-app storage row picks the phone as the destination.
        copyAndMoveOutOfDropbox(phone, R.id.ll_inapp_storage)
        // The copy kept a.txt on Dropbox, and the move removed b.txt.
        assertTrue(File(box, "a.txt").exists())
        assertFalse(File(box, "b.txt").exists())
    }

    @Test
    fun copiesAndMovesFilesFromPhoneToDropbox() {
        File(phone, "c.txt").writeText("c")
        File(phone, "d.txt").writeText("d")
        // Here the explorer lists the phone, and Dropbox is only the target.
        link()
        copyAndMoveIntoDropbox(explore(Intent().putExtra(keyFileType, typeDevice)), phone)
    }

    @Test
    fun copiesAndMovesFilesBetweenDropboxAndDrive() {
        setUpPhoneAndDrive()
        // home is kept so the drive can be detached at the end.
        val home = connectDrive()
        val drive = UsbDrive.driveDir
        File(drive, "c.txt").writeText("c")
        File(drive, "d.txt").writeText("d")
        // The external row picks the USB drive, which also holds c.txt and d.txt for the reverse
        // direction that follows.
        copyAndMoveOutOfDropbox(drive, R.id.ll_external)

        copyAndMoveIntoDropbox(explore(Intent().putExtra(keyFileType, typeOTG)), drive)
        UsbDrive.detach(home)
    }

    @Test
    fun opensFileInViewerAfterDownload() {
        File(box, "x.txt").writeText("hello")
        val explorer = explorer()
        waitFor { explorer.names() == listOf("x.txt") }
        // Opening a file downloads it first, then starts a viewer for a result.
        explorer.open("x.txt")
        waitFor { shadowOf(explorer).peekNextStartedActivityForResult() != null }
        val view = shadowOf(explorer).nextStartedActivityForResult
        assertEquals(Intent.ACTION_VIEW, view.intent.action)
        // The viewer is started with request code 11112.
        assertEquals(11112, view.requestCode)
        // The content URI handed to the viewer gives back the downloaded bytes.
        val text = explorer.contentResolver.openInputStream(view.intent.data!!)!!.use { String(it.readBytes()) }
        assertEquals("hello", text)
    }

    @Test
    fun sharesTemporaryLink() {
        File(box, "x.txt").writeText("shared")
        val explorer = explorer()
        waitFor { explorer.names() == listOf("x.txt") }
        select(explorer, "x.txt")
        // Sharing fetches a temporary link, then sends it as the text of an ACTION_SEND intent.
        // Reading that URL returns the file's bytes from the server.
        explorer.findViewById<View>(R.id.fl_engineer_share).performClick()
        waitFor { shadowOf(explorer).peekNextStartedActivity() != null }
        val share = shadowOf(explorer).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("shared", URL(share.getStringExtra(Intent.EXTRA_TEXT)).readText())
    }

    @Test
    fun thumbnailsLoadFromTheLink() {
        File(box, "p.png").writeBytes(png())
        val explorer = explorer()
        waitFor { explorer.names() == listOf("p.png") }
        // The thumbnail is loaded from the file's link, so the wait ends once the image view has a
        // drawable.
        waitFor { explorer.row("p.png").findViewById<ImageView>(R.id.img_file_image).drawable != null }
    }

    @Test
    fun unlinkInSettingsClearsToken() {
        link()
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.title_dropbox).performClick()
        // Unlinking asks for confirmation; the stored token is then the empty string.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("", PrefHelper(settings).getDropboxToken())
    }

    /** Another device deleted a folder after the list showed it: opening it shows an empty folder, and the app lives on. */
    @Test
    fun opensFolderGoneFromDropboxAsEmpty() {
        File(box, "a").mkdirs()
        val explorer = explorer()
        waitFor { explorer.names() == listOf("a") }
        // The folder disappears after it was listed, so opening it asks the server for a path that
        // no longer exists.
        File(box, "a").delete()
        assertEquals(listOf<Throwable>(), crashesOf { explorer.open("a") })
        idle()
        assertEquals(listOf<String>(), explorer.names())
        // The empty folder shows the no-data view.
        assertEquals(View.VISIBLE, explorer.findViewById<View>(R.id.tv_no_data).visibility)
    }

    /** Renaming to a name Dropbox already has: the move is refused, the file keeps its name and the list comes back. */
    @Test
    fun renameToTakenNameKeepsFile() {
        File(box, "a.txt").writeText("a")
        File(box, "b.txt").writeText("b")
        val explorer = explorer()
        waitFor { explorer.names() == listOf("a.txt", "b.txt") }
        select(explorer, "a.txt")
        val crashes = crashesOf {
            explorer.findViewById<View>(R.id.fl_engineer_rename).performClick()
            // answer builds the rename screen from the started intent, enters "b", and hands the
            // result back to the explorer.
            explorer.answer {
                it.findViewById<EditText>(R.id.et_column_1).setText("b")
                it.findViewById<View>(R.id.btn_action).performClick()
            }
        }
        assertEquals(listOf<Throwable>(), crashes)
        // The wait ends only when loading has finished and both names are back. Then a.txt must
        // still hold its own text.
        waitFor { explorer.findViewById<View>(R.id.fl_loading).visibility == View.GONE && explorer.names() == listOf("a.txt", "b.txt") }
        assertEquals("a", File(box, "a.txt").readText())
    }

    /** With the network gone, sharing a file fetches no link and shares nothing, and the app lives on. */
    @Test
    fun sharingOfflineSharesNothing() {
        File(box, "x.txt").writeText("x")
        val explorer = explorer()
        waitFor { explorer.names() == listOf("x.txt") }
        select(explorer, "x.txt")
        // The route points Dropbox's host at a port taken from a socket that use closes at once.
        ServerSocket(0).use { LoopbackRoutes.route("dropboxapi.com", it.localPort) }   // nothing listens there now
        assertEquals(listOf<Throwable>(), crashesOf { explorer.findViewById<View>(R.id.fl_engineer_share).performClick() })
        idle()
        // No share intent was started.
        assertNull(shadowOf(explorer).peekNextStartedActivity())
    }

    /** A new folder named like one Dropbox already has is refused, and the list comes back. */
    @Test
    fun newFolderWithATakenNameKeepsTheList() {
        File(box, "new").mkdirs()
        val explorer = explorer()
        waitFor { explorer.names() == listOf("new") }
        newFolder(explorer, "new")
        // The refused create must also clear the loading view.
        waitFor { explorer.findViewById<View>(R.id.fl_loading).visibility == View.GONE && explorer.names() == listOf("new") }
    }

    /** Moving a phone folder into Dropbox, which has a folder of that name: nothing is copied, and the phone keeps it. */
    @Test
    fun moveOfAFolderDropboxAlreadyHasKeepsIt() {
        File(phone, "f").mkdirs()
        File(phone, "f/a.txt").writeText("a")
        File(box, "f").mkdirs()
        link()
        // The explorer lists the phone, where "f" shares the list with other entries, so the wait
        // checks only that "f" is present.
        val explorer = explore(Intent().putExtra(keyFileType, typeDevice))
        waitFor { "f" in explorer.names() }
        assertEquals(listOf<Throwable>(), crashesOf { sendTo(explorer, "f", R.id.fl_engineer_move, R.id.ll_type_dropbox) })
        // The move did not remove or change the phone's copy.
        assertEquals("a", File(phone, "f/a.txt").readText())
    }

    /**
     * fl_add_file opens a container whose first child is the new-folder item. Its
     * FileActionActivity is then built and its result handed back by hand.
     */
    private fun newFolder(explorer: Activity, name: String) {
        explorer.findViewById<View>(R.id.fl_add_file).performClick()
        idle()
        explorer.findViewById<android.view.ViewGroup>(R.id.ll_add_file_container).getChildAt(0).performClick()
        val started = shadowOf(explorer).nextStartedActivityForResult
        val action = Robolectric.buildActivity(FileActionActivity::class.java, started.intent).setup().get()
        action.findViewById<EditText>(R.id.et_column_1).setText(name)
        action.findViewById<View>(R.id.btn_action).performClick()
        shadowOf(explorer).receiveResult(started.intent, shadowOf(action).resultCode, shadowOf(action).resultIntent)
    }

    /**
     * Any stored token makes the app count as linked to Dropbox, and the server is not asked to
     * check it.
     */
    private fun link() = PrefHelper(RuntimeEnvironment.getApplication()).setDropboxToken("test-token")

    private fun explorer(): Activity {
        link()
        return explore(Intent().putExtra(keyFileType, typeDropbox))
    }

    private fun explore(intent: Intent): FileExploreActivity {
        // The intents built here carry only extras, so the explorer class is set on them. An
        // intent that already names the explorer is unchanged.
        intent.setClass(RuntimeEnvironment.getApplication(), FileExploreActivity::class.java)
        return Robolectric.buildActivity(FileExploreActivity::class.java, intent).setup().get()
    }

    /** Copy or move one file through the explorer's own bar, picker screen and folder view. */
    /** From [explorer], which lists [from], the user copies c.txt and moves d.txt into Dropbox. */
    private fun copyAndMoveIntoDropbox(explorer: Activity, from: File) {
        waitFor { explorer.names().containsAll(listOf("c.txt", "d.txt")) }
        sendTo(explorer, "c.txt", R.id.fl_engineer_copy, R.id.ll_type_dropbox)
        // The content is checked too, so a file that exists but is still being written does not
        // end the wait.
        waitFor { File(box, "c.txt").exists() && File(box, "c.txt").readText() == "c" }
        sendTo(explorer, "d.txt", R.id.fl_engineer_move, R.id.ll_type_dropbox)
        // A move has finished only when the target exists and the source is gone.
        waitFor { File(box, "d.txt").exists() && !File(from, "d.txt").exists() }
        assertEquals("d", File(box, "d.txt").readText())
        // A copy leaves its source in place.
        assertTrue(File(from, "c.txt").exists())
    }

    /** From Dropbox, which holds a.txt and b.txt, the user copies a.txt and moves b.txt to [to], picked by [destination]. */
    private fun copyAndMoveOutOfDropbox(to: File, destination: Int) {
        File(box, "a.txt").writeText("a")
        File(box, "b.txt").writeText("b")
        val explorer = explorer()
        waitFor { explorer.names() == listOf("a.txt", "b.txt") }
        sendTo(explorer, "a.txt", R.id.fl_engineer_copy, destination)
        // Each copy is checked by its content at the target.
        waitFor { File(to, "a.txt").exists() && File(to, "a.txt").readText() == "a" }
        sendTo(explorer, "b.txt", R.id.fl_engineer_move, destination)
        // The Dropbox list is used to see the move, since a moved file drops out of it.
        waitFor { explorer.names() == listOf("a.txt") && File(to, "b.txt").exists() }
        assertEquals("b", File(to, "b.txt").readText())
    }

    /**
     * The action in the bar starts ChooseFolderToActionActivity for a result, and the destination
     * row picks where the file goes. After the result is handed back, the folder view loads that
     * place. Its move button is pressed for both copy and move, once a top folder is known.
     */
    private fun sendTo(explorer: Activity, name: String, action: Int, destination: Int) {
        select(explorer, name)
        explorer.findViewById<View>(action).performClick()
        val started = shadowOf(explorer).nextStartedActivityForResult
        val chooser = Robolectric.buildActivity(ChooseFolderToActionActivity::class.java, started.intent).setup().get()
        chooser.findViewById<View>(destination).performClick()
        shadowOf(explorer).receiveResult(started.intent, shadowOf(chooser).resultCode, shadowOf(chooser).resultIntent)
        val folders = explorer.findViewById<FileFolderActionView>(R.id.file_folder_action_view)
        waitFor { folders.pfChooseFolderFileViewModel?.currentTopPFFile?.value != null }
        explorer.findViewById<View>(R.id.tv_folder_action_move).performClick()
    }

    private fun select(explorer: Activity, name: String) {
        explorer.findViewById<View>(R.id.tv_select_action).performClick()
        // The checkboxes show only after selection mode redraws the rows, so the click waits for
        // them.
        waitFor { name in explorer.names() && explorer.row(name).findViewById<CheckBox>(R.id.cb_selected).visibility == View.VISIBLE }
        explorer.row(name).findViewById<CheckBox>(R.id.cb_selected).performClick()
    }

    /**
     * Runs [action] and waits for the app's threads it started; returns what they threw uncaught,
     * which on a phone ends the app.
     */
    private fun crashesOf(action: () -> Unit): List<Throwable> {
        // The list is synchronized because the handler runs on whichever thread died.
        val crashes = Collections.synchronizedList(mutableListOf<Throwable>())
        // Threads alive before the action are left out of the join.
        val before = Thread.getAllStackTraces().keys
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            action()
            (Thread.getAllStackTraces().keys - before).filter { it.name.matches(Regex("Thread-\\d+")) }.forEach { it.join(10_000) }
        } finally {
            // The previous handler comes back even if the action throws.
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        return crashes.toList()
    }

    private fun title(a: Activity) = a.findViewById<TextView>(R.id.tv_file_title).text.toString()

    /**
     * Inside this class, this member hides the top-level idle. It advances the looper clock 20 ms
     * and runs whatever became due, so delayed posts move forward between polls.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /**
     * The deadline is 10 s, with 10 ms sleeps between polls, and the condition is checked after
     * each idle.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not met in time")
    }

    /** A 2x2 red PNG. */
    private fun png(): ByteArray {
        val bitmap = android.graphics.Bitmap.createBitmap(2, 2, android.graphics.Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(android.graphics.Color.RED)
        // PNG compression ignores the quality argument of 100.
        return java.io.ByteArrayOutputStream().also { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }
}
