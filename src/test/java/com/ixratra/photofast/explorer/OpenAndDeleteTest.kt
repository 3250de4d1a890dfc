/*
 * Checks opening a file with a tap and deleting one with a swipe, on the phone and on the granted
 * drive. The shared routine checks the viewer intent's action and its URI authority. The authority
 * is the app's file-provider name on the phone and DriveProvider's on the drive. It then reads the
 * content back through that URI to confirm it serves the right file. The other tests add two
 * cases: an extension no app handles, which must show the alert, and drive names with '#' and '%',
 * where only the swiped file may go.
 */
package com.ixratra.photofast.explorer

import android.content.Intent
import android.view.View
import com.daimajia.swipe.SwipeLayout
import com.ixratra.photofast.FileExploreActivity
import com.ixratra.photofast.R
import com.ixratra.photofast.drive.alertMessage
import com.ixratra.photofast.drive.settle
import com.ixratra.photofast.names
import com.ixratra.photofast.open
import com.ixratra.photofast.pressYes
import com.ixratra.photofast.row
import com.ixratra.photofast.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.DriveProvider
import stubs.UsbDrive
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OpenAndDeleteTest {
    @Before fun setUp() = setUpExplorer()

    /**
     * On the phone the viewer gets a URI under this provider authority rather than a file path.
     */
    @Test fun onPhone() = openAndDelete(FileExploreActivity.typeDevice, phone, "com.ixratra.photofast.my.package.name.provider")

    @Test fun onDrive() {
        grantDrive()
        openAndDelete(FileExploreActivity.typeOTG, UsbDrive.driveDir, DriveProvider.AUTHORITY)
    }

    /** A tap opens the file in a viewer through [authority]; a swipe deletes one after the confirmation. */
    private fun openAndDelete(type: String, dir: File, authority: String) {
        make(dir, "a.txt" to "text a", "b.txt" to "text b")
        val explorer = explorer(type)
        explorer.open("a.txt")
        settle()
        // The viewer is started for a result, so the intent is taken from the pending result
        // requests.
        val view = shadowOf(explorer).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(authority, view.data!!.authority)
        assertEquals("text a", explorer.contentResolver.openInputStream(view.data!!)!!.reader().use { it.readText() })

        val row = explorer.row("b.txt") as SwipeLayout
        // open(false) reveals the row's delete button without an animation.
        row.open(false)
        tap(row.findViewById<View>(R.id.img_delete_file))
        // Tapping delete only asks. The file must still be there until pressYes confirms.
        assertTrue(File(dir, "b.txt").exists())
        pressYes()
        assertEquals(listOf("a.txt"), explorer.names())
        assertEquals(listOf("a.txt"), dir.list()!!.toList())
    }

    /** A file no installed app can open shows the alert in place of a viewer. */
    @Test fun aFileNoAppOpensShowsTheAlert() {
        make(phone, "a.xyz" to "text a")
        // With checkActivities on, Robolectric's startActivity throws when no activity matches the
        // intent, as on a phone with no app for the type.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val explorer = explorer(FileExploreActivity.typeDevice)
        explorer.open("a.xyz")
        settle()
        assertEquals(explorer.getString(R.string.st_pf_file_not_supported), alertMessage())
    }

    /** Files named with '#' or '%' on the drive (which the app won't open): a swipe deletes that file and no other. */
    @Test fun onDriveNamesWithHashAndPercent() {
        grantDrive()
        // '#' and '%' have their own meaning inside a URI. The loop checks that each name still
        // reaches its own file and no other.
        make(UsbDrive.driveDir, "#1.txt" to "one", "50%.txt" to "half", "a.txt" to "text a")
        val explorer = explorer(FileExploreActivity.typeOTG)
        for (name in listOf("#1.txt", "50%.txt")) {
            val row = explorer.row(name) as SwipeLayout
            row.open(false)
            tap(row.findViewById<View>(R.id.img_delete_file))
            pressYes()
        }
        assertEquals(listOf("a.txt"), explorer.names())
        // The disk check shows both files are gone and a.txt is untouched.
        assertEquals(listOf("a.txt"), UsbDrive.driveDir.list()!!.toList())
    }
}
