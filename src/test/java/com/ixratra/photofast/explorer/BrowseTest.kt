package com.ixratra.photofast.explorer

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.ixratra.photofast.FileExploreActivity
import com.ixratra.photofast.MainActivity
import com.ixratra.photofast.R
import com.ixratra.photofast.drive.settle
import com.ixratra.photofast.drive.started
import com.ixratra.photofast.drive.stopPolls
import com.ixratra.photofast.names
import com.ixratra.photofast.open
import com.ixratra.photofast.row
import com.ixratra.photofast.utility.OTGUtility
import com.ixratra.photofast.utility.PrefHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.UsbDrive
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    @Before fun setUp() = setUpExplorer()
    @After fun tearDown() = stopPolls()

    @Test fun phone() = browse(R.id.btn_device_explore, phone, R.string.st_inapp_storage)

    /** The drive, whose folder was granted before, is plugged in while the normal mode's home screen shows. */
    @Test fun drive() {
        PrefHelper(RuntimeEnvironment.getApplication()).setLaunchInSimpleMode(false)
        OTGUtility(RuntimeEnvironment.getApplication()).setKeepableUriTree(UsbDrive.driveTree)
        browse(R.id.btn_external, UsbDrive.driveDir, R.string.st_external_storage)
    }

    /** From the home screen's [button]: the list, the empty-folder text, into a folder, the four sorts, back up and out. */
    private fun browse(button: Int, dir: File, title: Int) {
        File(dir, "Empty").mkdir()
        // Sizes and ages (minutes) differ, so each key gives another order.
        listOf("a.txt" to 2, "b.mp3" to 1, "c.apk" to 4, "d.xml" to 3).forEach { (name, size) ->
            File(dir, "Docs/$name").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size)); setLastModified(1_600_000_000_000 + "dacb".indexOf(name[0]) * 60_000L) }
        }
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        if (dir == UsbDrive.driveDir) UsbDrive.attach(home)
        home.click(button)
        val explorer = Robolectric.buildActivity(FileExploreActivity::class.java, started(home, FileExploreActivity::class.java)).setup().get()
        val heading = explorer.findViewById<TextView>(R.id.tv_file_title)
        val noFiles = explorer.findViewById<View>(R.id.tv_no_data)
        assertEquals(listOf("Docs", "Empty"), explorer.names())
        assertEquals(explorer.getString(title), heading.text)
        // The row's name is laid out and shown inside the list (480 px wide in rows()).
        val name = explorer.row("Docs").findViewById<TextView>(R.id.tv_file_name)
        val bounds = Rect().also { name.getDrawingRect(it); explorer.findViewById<ViewGroup>(R.id.recycler).offsetDescendantRectToMyCoords(name, it) }
        assertTrue("$bounds", name.isShown && bounds.left >= 0 && bounds.right <= 480)

        explorer.open("Empty")
        assertEquals(listOf<String>(), explorer.names())
        assertEquals(View.VISIBLE, noFiles.visibility)
        explorer.click(R.id.img_left_icon)
        explorer.open("Docs")
        assertEquals("Docs", heading.text)
        assertEquals(View.GONE, noFiles.visibility)
        // Name, size, type, date modified: each sorts by its key, and a second tap reverses the order.
        val sorts = explorer.findViewById<LinearLayout>(R.id.ll_sort_container)
        listOf("a.txt b.mp3 c.apk d.xml", "b.mp3 a.txt d.xml c.apk", "c.apk b.mp3 a.txt d.xml", "d.xml a.txt c.apk b.mp3").forEachIndexed { key, ascending ->
            val orders = List(2) {
                explorer.click(R.id.fl_sort_file)
                sorts.getChildAt(key).performClick()
                settle()
                explorer.names().joinToString(" ")
            }
            assertEquals(setOf(ascending, ascending.split(" ").reversed().joinToString(" ")), orders.toSet())
        }
        explorer.click(R.id.img_left_icon)
        assertEquals(listOf("Docs", "Empty"), explorer.names())
        assertEquals(explorer.getString(title), heading.text)
        explorer.click(R.id.img_left_icon)
        assertTrue(explorer.isFinishing)
    }

    /** A phone folder another app deleted while it is shown: sorting it ends and hides the loading overlay. */
    @Test fun sortAFolderGoneFromThePhone() {
        make(phone, "Gone/a.txt" to "a")
        val explorer = explorer(FileExploreActivity.typeDevice)
        explorer.open("Gone")
        File(phone, "Gone").deleteRecursively()
        explorer.click(R.id.fl_sort_file)
        explorer.findViewById<LinearLayout>(R.id.ll_sort_container).getChildAt(0).performClick()
        settle()
        assertEquals(View.GONE, explorer.findViewById<View>(R.id.fl_loading).visibility)
    }

    /** A file changed at one in the afternoon shows 13:00, apart from one changed at one in the night. */
    @Test fun rowsShowTheTimeOfDayOnTheTwentyFourHourClock() {
        listOf("night.txt" to 1, "noon.txt" to 13).forEach { (name, hour) ->
            File(phone, name).apply { writeText(name); setLastModified(LocalDateTime.of(2021, 3, 15, hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()) }
        }
        val explorer = explorer(FileExploreActivity.typeDevice)
        settle()
        assertEquals(listOf("2021/03/15 01:00:00", "2021/03/15 13:00:00"),
            listOf("night.txt", "noon.txt").map { explorer.row(it).findViewById<TextView>(R.id.tv_last_modify).text.toString() })
    }
}
