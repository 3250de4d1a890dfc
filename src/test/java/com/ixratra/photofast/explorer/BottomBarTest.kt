/*
 * Covers the explorer's bottom-bar actions: share, rename and delete on each storage, and copy and
 * move between the phone and the drive. Each action selects rows with onSelected, answers any
 * screen it opens through answer, and waits with settle where work runs off the main thread. The
 * checks read both the explorer's names and the files on disk. Two settings matter in these tests.
 * The rename-extension switch is flipped through a separately built SettingActivity, and copies
 * into a folder that already holds the name are renamed with " (1)".
 */
package com.ixratra.photofast.explorer

import android.content.Intent
import android.net.Uri
import android.widget.EditText
import com.ixratra.photofast.FileExploreActivity
import com.ixratra.photofast.R
import com.ixratra.photofast.SettingActivity
import com.ixratra.photofast.answer
import com.ixratra.photofast.drive.settle
import com.ixratra.photofast.names
import com.ixratra.photofast.open
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.UsbDrive
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BottomBarTest {
    /**
     * The drive is granted for every test, so copy and move can offer it as a target.
     */
    @Before fun setUp() {
        setUpExplorer()
        grantDrive()
    }

    @Test fun onPhone() = shareRenameDelete(FileExploreActivity.typeDevice, phone)

    @Test fun onDrive() = shareRenameDelete(FileExploreActivity.typeOTG, UsbDrive.driveDir)

    /** Share one file, rename it (the extension kept unless the Settings switch allows changing it), delete two. */
    private fun shareRenameDelete(type: String, dir: File) {
        make(dir, "a.txt" to "text a", "b.txt" to "text b", "c.txt" to "text c")
        val explorer = explorer(type)
        explorer.onSelected(R.id.fl_engineer_share, "a.txt")
        val share = shadowOf(explorer).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        // The shared URI is read back through the content resolver, which shows it serves the
        // selected file's text.
        assertEquals("text a", explorer.contentResolver.openInputStream(share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!)!!.reader().use { it.readText() })

        // The rename helper also checks what the name field shows first, which tells whether the
        // extension was hidden.
        fun rename(from: String, shown: String, typed: String) {
            explorer.onSelected(R.id.fl_engineer_rename, from)
            explorer.answer {
                val name = it.findViewById<EditText>(R.id.et_column_1)
                assertEquals(shown, name.text.toString())
                name.setText(typed)
                it.click(R.id.btn_action)
            }
        }
        // The field shows "a" without ".txt", and the typed "d.md" is kept with ".txt" added,
        // giving d.md.txt.
        rename("a.txt", "a", "d.md")
        // After this tap the field shows the full name, and the typed "e.md" replaces the
        // extension.
        Robolectric.buildActivity(SettingActivity::class.java).setup().get().click(R.id.switch_renameext)
        rename("b.txt", "b.txt", "e.md")
        assertEquals(listOf("c.txt", "d.md.txt", "e.md"), explorer.names())
        assertEquals("text a", File(dir, "d.md.txt").readText())

        // Both ticked files go in one delete.
        explorer.onSelected(R.id.fl_engineer_delete, "c.txt", "e.md")
        settle()
        assertEquals(listOf("d.md.txt"), explorer.names())
        // The disk listing is checked too, so the list cannot simply hide files that are still
        // there.
        assertEquals(listOf("d.md.txt"), dir.list()!!.toList())
    }

    /**
     * Copy a phone file to a new folder made in the drive's folder picker, then move it back to the phone,
     * where a file of that name already is: the copy gets " (1)" before its extension.
     */
    @Test fun copyToDriveAndMoveBack() {
        make(phone, "a.b.jpg" to "photo")
        // The helper ticks a.b.jpg, taps copy or move, and picks the target storage on the screen
        // that opens. With a folder name it creates that folder in the folder picker and opens it.
        // tv_folder_action_move confirms both copy and move.
        fun copyOrMove(explorer: FileExploreActivity, button: Int, storage: Int, into: String?) {
            explorer.onSelected(button, "a.b.jpg")
            explorer.answer { it.click(storage) }
            if (into != null) {
                explorer.click(R.id.tv_action_new_folder)
                explorer.answer {
                    it.findViewById<EditText>(R.id.et_column_1).setText(into)
                    it.click(R.id.btn_action)
                }
                explorer.open(into, R.id.recycler_folder)
            }
            explorer.click(R.id.tv_folder_action_move)
            settle()
        }
        copyOrMove(explorer(FileExploreActivity.typeDevice), R.id.fl_engineer_copy, R.id.ll_external, "Copies")
        assertEquals("photo", File(UsbDrive.driveDir, "Copies/a.b.jpg").readText())

        val drive = explorer(FileExploreActivity.typeOTG)
        drive.open("Copies")
        // into is null, so the move goes straight to the phone root, where the first copy's source
        // a.b.jpg still is.
        copyOrMove(drive, R.id.fl_engineer_move, R.id.ll_inapp_storage, null)
        // The move empties Copies, so the source is removed after the transfer.
        assertEquals(listOf<String>(), File(UsbDrive.driveDir, "Copies").list()!!.toList())
        // " (1)" goes before the last extension only, giving "a.b (1).jpg" and not "a (1).b.jpg".
        assertEquals(listOf("a.b (1).jpg", "a.b.jpg"), phone.list()!!.sorted())
        assertEquals("photo", File(phone, "a.b (1).jpg").readText())
    }

    /** A drive file another app deleted after it was listed: its copy to the phone leaves no empty file there. */
    @Test fun copyOfAFileGoneFromTheDriveLeavesNothing() {
        make(UsbDrive.driveDir, "a.txt" to "text a")
        val drive = explorer(FileExploreActivity.typeOTG)
        // The file is deleted after the explorer has listed it, so its row can still be ticked.
        File(UsbDrive.driveDir, "a.txt").delete()
        drive.onSelected(R.id.fl_engineer_copy, "a.txt")
        drive.answer { it.click(R.id.ll_inapp_storage) }
        drive.click(R.id.tv_folder_action_move)
        settle()
        // Only names starting with "a" are checked, so neither a.txt nor a renamed form of it may
        // appear on the phone.
        assertEquals(listOf<String>(), phone.list()!!.filter { it.startsWith("a") })
    }

    /** Renaming a phone file to the name of another file beside it leaves both as they were. */
    @Test fun renameOnPhoneToATakenName() {
        make(phone, "a.txt" to "text a", "b.txt" to "text b")
        val explorer = explorer(FileExploreActivity.typeDevice)
        explorer.onSelected(R.id.fl_engineer_rename, "a.txt")
        explorer.answer {
            // Typing "b" gets ".txt" added, which gives the name b.txt that is already taken.
            it.findViewById<EditText>(R.id.et_column_1).setText("b")
            it.click(R.id.btn_action)
        }
        // Both files must keep their own text, so neither was overwritten or renamed.
        assertEquals(listOf("text a", "text b"), listOf(File(phone, "a.txt").readText(), File(phone, "b.txt").readText()))
    }
}
