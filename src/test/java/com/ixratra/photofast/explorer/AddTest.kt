/*
 * Exercises the explorer's add menu, running one routine against the phone's shared storage
 * (typeDevice) and against the granted drive (typeOTG). The routine picks each of the menu's four
 * rows in turn. It fills the screen each row opens through answer, or, for the library row, feeds
 * a document URI back as the picker's result. After settle it checks both the listed names and the
 * files on disk, so each add has to reach storage as well as the list.
 */
package com.ixratra.photofast.explorer

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.provider.DocumentsContract
import android.widget.EditText
import android.widget.LinearLayout
import com.ixratra.photofast.FileExploreActivity
import com.ixratra.photofast.R
import com.ixratra.photofast.answer
import com.ixratra.photofast.drive.alertMessage
import com.ixratra.photofast.drive.settle
import com.ixratra.photofast.names
import com.ixratra.photofast.utility.Utility
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.DriveProvider
import stubs.UsbDrive
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AddTest {
    @Before fun setUp() = setUpExplorer()

    @Test fun onPhone() = add(FileExploreActivity.typeDevice, phone)

    /**
     * The drive test grants the drive before the explorer is built, so that screen starts with the
     * drive marked mounted and its tree set as the root.
     */
    @Test fun onDrive() {
        grantDrive()
        add(FileExploreActivity.typeOTG, UsbDrive.driveDir)
    }

    /** The add menu's four rows: new folder, new text, from clipboard, from library. */
    private fun add(type: String, dir: File) {
        val explorer = explorer(type)
        val menu = explorer.findViewById<LinearLayout>(R.id.ll_add_file_container)
        // Each pick taps the add button first and then the row at that index inside the menu
        // container, so all four rows go through the same path.
        fun pick(row: Int) { explorer.click(R.id.fl_add_file); menu.getChildAt(row).performClick() }

        pick(0)
        explorer.answer {
            val name = it.findViewById<EditText>(R.id.et_column_1)
            // Three names are rejected: a colon, and a dot at the start or the end. The colon's
            // expected alert is the forbidden-characters text with Utility.illegalFileChar
            // appended.
            for ((bad, message) in listOf("a:b" to it.getString(R.string.st_forbidden_characters) + Utility.illegalFileChar,
                    ".a" to it.getString(R.string.st_forbidden_characters_start_end), "a." to it.getString(R.string.st_forbidden_characters_start_end))) {
                name.setText(bad)
                it.click(R.id.btn_action)
                assertEquals(message, alertMessage())
                // A rejected name leaves the screen open, so the next name is typed into the same
                // field.
                assertFalse(it.isFinishing)
            }
            name.setText("New")
            it.click(R.id.btn_action)
        }
        pick(1)
        explorer.answer {
            // Only a title is typed. The final check expects memo.txt, so the extension is added
            // by the app.
            it.findViewById<EditText>(R.id.et_title).setText("memo")
            it.findViewById<EditText>(R.id.et_content).setText("typed")
            it.click(R.id.img_okay)
        }
        // The clip is placed before row 2 is picked. The clip screen only gets a title, yet
        // clip.txt must hold "copied".
        explorer.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", "copied"))
        pick(2)
        explorer.answer {
            it.findViewById<EditText>(R.id.et_title).setText("clip")
            it.click(R.id.img_okay)
        }
        // From library: the user picks an image on the SD card in the system's document picker.
        File(UsbDrive.sdCardDir, "DCIM/pic.jpg").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(3000) { it.toByte() })
        // The 3000 picked bytes differ from one index to the next, so a short or reordered copy
        // fails the byte check.
        pick(3)
        // The pending request is taken whole, because receiveResult needs its intent to route the
        // result back to the explorer.
        val picker = shadowOf(explorer).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        assertEquals("image/*", picker.intent.type)
        shadowOf(explorer).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().setData(DocumentsContract.buildDocumentUri(DriveProvider.AUTHORITY, UsbDrive.SD_CARD + ":DCIM/pic.jpg")))
        // settle waits until the app's threads and the main looper are quiet, which covers copying
        // the picked image.
        settle()

        assertEquals(listOf("New", "clip.txt", "memo.txt", "pic.jpg"), explorer.names())
        assertEquals(listOf(true, "typed", "copied"), listOf(File(dir, "New").isDirectory, File(dir, "memo.txt").readText(), File(dir, "clip.txt").readText()))
        // The bytes are compared as lists, since assertEquals on two arrays would compare them by
        // identity.
        assertEquals(File(UsbDrive.sdCardDir, "DCIM/pic.jpg").readBytes().toList(), File(dir, "pic.jpg").readBytes().toList())
    }
}
