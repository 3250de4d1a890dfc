package stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.os.Looper
import android.view.View
import com.ixratra.photofast.LaunchActivity
import com.ixratra.photofast.PermissionPreviewActivity
import com.ixratra.photofast.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * The start command (a runner, not a stand-in; its name matches no test pattern, so the test run
 * leaves it out): starts the app in Robolectric from LaunchActivity as the launcher does, follows
 * the screens it starts to the one that comes up, prints its name and writes a screenshot of it to
 * target/start-<n>-<screen>.png. On a first run the permission preview comes up first; it is
 * stepped through as a user would, and the home screen under it comes up. Run:
 *   mvn -B test -Dtest=StartApp -DgraphicsMode=NATIVE
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // With a card folder named for the accessory's stand-in, the accessory is plugged in (a lockable one).
        if (System.getProperty("ns108xa.root") != null || System.getenv("NS108XA_ROOT") != null) {
            shadowOf(app.getSystemService(UsbManager::class.java)).setAttachedUsbAccessory(
                UsbAccessory("PhotoFast CO. LTD.", "PhotoCube", "", "1", "", "A12340000001"))
        }
        val pending = ArrayDeque(listOf(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(app, LaunchActivity::class.java.name)))
        var shots = 0
        while (pending.isNotEmpty()) {
            val intent = pending.removeFirst()
            val screen = Robolectric.buildActivity(Class.forName(intent.component!!.className)
                .asSubclass(Activity::class.java), intent).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            // The screens it started, the top one first; a permission request is a dialog, not a screen.
            pending.addAll(0, generateSequence { shadowOf(screen).nextStartedActivity }
                .filter { it.component != null }.toList())
            if (screen.isFinishing) continue
            val png = File("target/start-${++shots}-${screen.javaClass.simpleName}.png")
            val root = screen.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("StartApp: the screen that came up is ${screen.javaClass.name}; screenshot $png")
            if (screen !is PermissionPreviewActivity) break
            screen.findViewById<View>(R.id.btn_backup).performClick()
            while (!screen.isFinishing) screen.findViewById<View>(R.id.btn_skip).performClick()
            println("StartApp: stepped through the permission preview")
        }
    }
}
