/*
 * Robolectric tests of FileExploreActivity working on the accessory's storage. Files written
 * straight into acc.card appear in the explorer's list, and the assertions read acc.card back.
 * acc.card is therefore the accessory's file tree as the tests see it. The tests cover listing,
 * sorting, opening and sharing through a cache copy, new folders and text files, rename and
 * delete, and the zip and lock buttons reporting not supported. They also cover copy and move,
 * including copies into the accessory from Dropbox, from the phone and from a document provider.
 * Name clashes are settled by inserting " (n)" before the last dot, counting up past every
 * existing namesake.
 */
package com.ixratra.photofast

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.provider.DocumentsContract
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.ixratra.photofast.drive.alertMessage
import com.ixratra.photofast.file.DevicePFFile
import com.ixratra.photofast.file.NSPFile
import com.ixratra.photofast.utility.PrefHelper
import com.ixratra.photofast.view.FileFolderActionView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.DriveProvider
import stubs.DropboxServer
import stubs.UsbDrive
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AccessoryExplorerTest {
    @get:Rule
    val acc = AccessoryRule()

    /** Bigger than NSPFile's 39 MB copy buffer, so it goes over in two reads. */
    private val big = ByteArray(39 * 1024 * 1024 + 7) { (it % 251).toByte() }

    /**
     * Seeds a folder "Photos" holding a.txt and a root file b.txt, then reaches the explorer
     * through the home screen's external-page tile.
     */
    private fun explorer(): FileExploreActivity {
        File(acc.card, "Photos").mkdir()
        File(acc.card, "Photos/a.txt").writeText("a")
        File(acc.card, "b.txt").writeText("b")
        val home = acc.home()
        tap(home.findViewById(R.id.ll_external_page))
        return home.started()
    }

    /**
     * Taps the child of container whose tv_item_name text equals the label's string, so menu items
     * are found by their text and not by their position.
     */
    private fun FileExploreActivity.menu(container: Int, label: Int) =
        tap(findViewById<ViewGroup>(container).kids().first { it.findViewById<TextView>(R.id.tv_item_name).text == getString(label) })


    @Test
    fun browseSortAndOpenALargeFile() {
        File(acc.card, "clip.v1.mp4").writeBytes(big)
        val explorer = explorer()
        // The default listing puts folders first and then files in ascending name order.
        assertEquals(listOf("Photos", "b.txt", "clip.v1.mp4"), explorer.names())
        explorer.open("Photos")
        assertEquals(listOf("a.txt"), explorer.names())
        assertEquals("Photos", explorer.findViewById<TextView>(R.id.tv_file_title).text)
        // img_left_icon leaves "Photos" and returns to the root listing.
        tap(explorer.findViewById(R.id.img_left_icon))
        tap(explorer.findViewById(R.id.fl_sort_file))
        explorer.menu(R.id.ll_sort_container, R.string.st_name)
        // Choosing Name from the default order gives files in descending order, clip.v1.mp4 before
        // b.txt, while the folder stays first.
        idleUntil("sorted") { explorer.names() == listOf("Photos", "clip.v1.mp4", "b.txt") }

        explorer.open("clip.v1.mp4")
        idleUntil("viewer") { shadowOf(explorer).peekNextStartedActivityForResult()?.intent?.action == Intent.ACTION_VIEW }
        // Opening a file copies it into the cache subfolder 1234cccc, and the viewer intent points
        // at that copy. The full byte comparison shows that both reads of the big file arrived in
        // order.
        assertEquals("/cache/1234cccc/clip.v1.mp4", shadowOf(explorer).nextStartedActivityForResult.intent.data!!.path)
        assertTrue(File(explorer.cacheDir, "1234cccc/clip.v1.mp4").readBytes().contentEquals(big))
    }

    @Test
    fun newFolderAndTextFile() {
        val explorer = explorer()
        tap(explorer.findViewById(R.id.fl_add_file))
        explorer.menu(R.id.ll_add_file_container, R.string.st_new_folder)
        explorer.answer {
            it.findViewById<EditText>(R.id.et_column_1).setText("Trip")
            it.findViewById<View>(R.id.btn_action).performClick()
        }
        // The folder name typed into et_column_1 becomes a real directory on the card.
        assertTrue(File(acc.card, "Trip").isDirectory)

        explorer.menu(R.id.ll_add_file_container, R.string.st_new_text)
        explorer.answer {
            it.findViewById<EditText>(R.id.et_title).setText("todo")
            it.findViewById<EditText>(R.id.et_content).setText("milk")
            it.findViewById<View>(R.id.img_okay).performClick()
        }
        assertEquals("milk", File(acc.card, "todo.txt").readText())
        assertEquals(listOf("Photos", "Trip", "b.txt", "todo.txt"), explorer.names())
    }

    @Test
    fun bottomBarRenamesAndDeletesButLeavesZipAndLockToThePhone() {
        val explorer = explorer()
        explorer.select("b.txt")
        tap(explorer.findViewById(R.id.fl_engineer_zip))
        // Zip and lock leave the file alone for accessory files and only show the not-supported
        // alert.
        assertEquals(explorer.getString(R.string.st_function_not_supported), alertMessage())
        tap(explorer.findViewById(R.id.fl_engineer_lock))
        assertEquals(explorer.getString(R.string.st_function_not_supported), alertMessage())

        tap(explorer.findViewById(R.id.fl_engineer_rename))
        explorer.answer {
            it.findViewById<EditText>(R.id.et_column_1).setText("c")
            it.findViewById<View>(R.id.btn_action).performClick()
        }
        // Renaming keeps the extension, so typing "c" for b.txt gives c.txt with unchanged
        // contents.
        assertEquals("b", File(acc.card, "c.txt").readText())
        assertEquals(listOf("Photos", "c.txt"), explorer.names())

        explorer.select("c.txt", "Photos")
        tap(explorer.findViewById(R.id.fl_engineer_delete))
        idleUntil("deleted") { explorer.names().isEmpty() }
        // Deleting the folder "Photos" removes its file a.txt as well, so the card ends up empty.
        assertEquals(0, acc.card.list()!!.size)
    }

    @Test
    fun shareSendsACopyOfTheAccessoryFile() {
        val explorer = explorer()
        explorer.select("b.txt")
        tap(explorer.findViewById(R.id.fl_engineer_share))
        val share = shadowOf(explorer).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        // Sharing sends ACTION_SEND whose EXTRA_STREAM points at a cache copy, not at the
        // accessory file itself.
        assertEquals("/cache/1234cccc/b.txt", share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.path)
        assertEquals("b", File(explorer.cacheDir, "1234cccc/b.txt").readText())
    }

    @Test
    fun copyLargeFileBesideItsNamesakeAndMoveAnother() {
        File(acc.card, "Videos").mkdir()
        File(acc.card, "Videos/clip.v1.mp4").writeText("old")
        File(acc.card, "clip.v1.mp4").writeBytes(big)
        val explorer = explorer()
        // The first round copies the big file into Videos, which already holds a clip.v1.mp4, and
        // the second round moves b.txt there.
        for ((name, button) in listOf("clip.v1.mp4" to R.id.fl_engineer_copy, "b.txt" to R.id.fl_engineer_move)) {
            explorer.select(name)
            tap(explorer.findViewById(button))
            // ll_external picks the accessory as the destination, recycler_folder opens Videos in
            // the picker, and tv_folder_action_move confirms for both copy and move.
            explorer.answer { it.findViewById<View>(R.id.ll_external).performClick() }
            explorer.open("Videos", R.id.recycler_folder)
            tap(explorer.findViewById(R.id.tv_folder_action_move))
            // Each round must finish before the next selection; otherwise the move would start
            // while the copy is still running.
            idleUntil("$name done") { explorer.mLoadData.isFinished() }
        }
        assertFalse(File(acc.card, "b.txt").exists())
        assertEquals("old", File(acc.card, "Videos/clip.v1.mp4").readText())
        // Only the last dot separates the extension: "clip.v1.mp4" becomes "clip.v1 (1).mp4", and
        // the namesake already there keeps its text "old".
        assertTrue(File(acc.card, "Videos/clip.v1 (1).mp4").readBytes().contentEquals(big))
        assertEquals("b", File(acc.card, "Videos/b.txt").readText())
        // Copy keeps its source, while move removes it, as the assertion on b.txt above shows.
        assertTrue(File(acc.card, "clip.v1.mp4").exists())
    }

    @Test
    fun aNamesakeIsMadeAndReturnedUnderItsNewNameWithItsParent() {
        // Drives NSPFile directly with no screen involved: the accessory is opened and initialised
        // before a root NSPFile is built on acc.fs.
        acc.fs.openAccessory()
        acc.fs.fsInit(2)
        val root = NSPFile(acc.fs, null, null)
        val dir = root.createFolder("d")
        // The folder's parentFile is the very root object that created it, not an equal copy.
        assertSame(root, dir.parentFile)
        dir.createFile("a.txt")
        assertEquals("a (1).txt", dir.createFile("a.txt").fileName)
        // The source is written beside the card directory, so it lies outside the accessory's
        // tree.
        val src = File(acc.card.parentFile, "a.txt").apply { writeText("x") }
        // Numbering counts past existing namesakes: after a.txt and "a (1).txt", the copied a.txt
        // becomes "a (2).txt".
        assertEquals("a (2).txt", dir.copyFile(acc.app, DevicePFFile(src))!!.fileName)
    }

    /** From the phone's or Dropbox's explorer, [name] is copied to the accessory's root. */
    private fun copyToAccessory(type: String, name: String, listed: () -> Unit = {}): FileExploreActivity {
        acc.home()
        val explorer = Robolectric.buildActivity(FileExploreActivity::class.java,
            Intent().putExtra(FileExploreActivity.keyFileType, type)).setup().get()
        idleUntil("listed") { name in explorer.names() }
        listed()
        explorer.select(name)
        tap(explorer.findViewById(R.id.fl_engineer_copy))
        explorer.answer { it.findViewById<View>(R.id.ll_external).performClick() }
        // The picker is confirmed without opening any folder, as soon as its top folder is known,
        // so the copy lands in the accessory's root.
        idleUntil("picker") { explorer.findViewById<FileFolderActionView>(R.id.file_folder_action_view).pfChooseFolderFileViewModel?.currentTopPFFile?.value != null }
        tap(explorer.findViewById(R.id.tv_folder_action_move))
        idleUntil("copied") { explorer.mLoadData.isFinished() }
        return explorer
    }

    @Test
    fun aDropboxFileIsCopiedOnceUnderItsOwnName() {
        val box = File(acc.card.parentFile, "dropbox").apply { mkdir() }
        File(box, "a.txt").writeText("a")
        DropboxServer.serve(box)
        PrefHelper(acc.app).setDropboxToken("test-token")
        val phoneFile = File(Environment.getExternalStorageDirectory(), "a.txt").apply { writeText("phone") }
        copyToAccessory(FileExploreActivity.typeDropbox, "a.txt")
        // The card holds exactly one a.txt, and it has the Dropbox text "a".
        assertEquals(listOf("a.txt"), acc.card.list()!!.toList())
        assertEquals("a", File(acc.card, "a.txt").readText())
        // The phone's own a.txt, same name but different text, stays alone and unchanged, so the
        // Dropbox copy leaves no duplicate beside it.
        assertEquals(listOf("a.txt"), phoneFile.parentFile!!.list()!!.filter { it.startsWith("a") })
        assertEquals("phone", phoneFile.readText())
    }

    @Test
    fun aPhoneFileGoneBeforeItsCopyLeavesNoEmptyFile() {
        shadowOf(acc.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val gone = File(Environment.getExternalStorageDirectory(), "gone.txt").apply { writeText("g") }
        // The phone file is deleted after it is listed and before the copy starts.
        copyToAccessory(FileExploreActivity.typeDevice, "gone.txt") { gone.delete() }
        // The failed copy must leave no file on the card, not even an empty one.
        assertEquals(listOf<String>(), acc.card.list()!!.toList())
    }

    @Test
    fun aLibraryImageBesideItsNamesakeKeepsBoth() {
        UsbDrive.install()
        val pic = File(UsbDrive.sdCardDir, "DCIM/pic.jpg").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(3000) { it.toByte() }) }
        File(acc.card, "pic.jpg").writeText("old")
        val explorer = explorer()
        tap(explorer.findViewById(R.id.fl_add_file))
        // The fourth item of the add menu starts a picker for a result. The test answers it with a
        // document Uri for DCIM/pic.jpg on the UsbDrive card.
        explorer.findViewById<ViewGroup>(R.id.ll_add_file_container).getChildAt(3).performClick()
        val picker = shadowOf(explorer).nextStartedActivityForResult
        shadowOf(explorer).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().setData(DocumentsContract.buildDocumentUri(DriveProvider.AUTHORITY, UsbDrive.SD_CARD + ":DCIM/pic.jpg")))
        // The test waits for the full 3000 bytes and not just for the file to exist, because the
        // copy may still be writing.
        idleUntil("imported") { File(acc.card, "pic (1).jpg").length() == 3000L }
        // The existing pic.jpg keeps its text "old", and the import is saved as "pic (1).jpg".
        assertEquals("old", File(acc.card, "pic.jpg").readText())
        assertTrue(File(acc.card, "pic (1).jpg").readBytes().contentEquals(pic.readBytes()))
    }
}
