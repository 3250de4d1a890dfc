package com.ixratra.photofast

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.daimajia.swipe.SwipeLayout
import com.ixratra.photofast.base.BaseActivity
import com.ixratra.photofast.data.AOAStatusData
import com.ixratra.photofast.data.AutoBackupData
import com.ixratra.photofast.drive.MODEL
import com.ixratra.photofast.drive.stopPolls
import com.ixratra.photofast.file.NSFileSystem.CustomizeApplication
import com.ixratra.photofast.lock_page.LockPassSettingActivity
import com.ixratra.photofast.simple_mode.SimpleModeActivity
import com.ixratra.photofast.utility.BackupAllHelper
import org.junit.rules.ExternalResource
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import stubs.MediaProvider
import java.io.File

/**
 * The accessory attached as Android does (UsbManager's accessory list, opened through
 * openAccessory), with the native stand-in serving a fresh folder as its card. Lockable serials
 * are 12 characters starting with "A".
 */
class AccessoryRule(private val serial: String = "B12340000001") : ExternalResource() {
    private val tmp = TemporaryFolder()
    lateinit var card: File
    val pwd get() = File(card.path + ".pwd")
    val app get() = RuntimeEnvironment.getApplication() as CustomizeApplication
    val fs get() = app.fsManager

    override fun before() {
        tmp.create()
        card = tmp.newFolder("card")
        System.setProperty("ns108xa.root", card.path)
        reset()
        ShadowBuild.setModel(MODEL) // Robolectric's own model name is in every path of its phone
        Robolectric.buildContentProvider(MediaProvider::class.java).create(MediaStore.AUTHORITY)
        val usb = app.getSystemService(Context.USB_SERVICE) as UsbManager
        shadowOf(usb).setAttachedUsbAccessory(UsbAccessory("PhotoFast CO. LTD.", "PhotoCube", "", "1", "", serial))
    }

    override fun after() {
        stopPolls()
        fs.fsFree()
        fs.closeAccessory()
        System.clearProperty("ns108xa.root")
        reset()
        tmp.delete()
    }

    /** The home screen, once its poll has mounted the accessory's file system. */
    fun home(): SimpleModeActivity {
        val home = Robolectric.buildActivity(SimpleModeActivity::class.java).setup().get()
        idleUntil("mount") { home.isAoAAttached() }
        return home
    }

    fun backupFile(path: String) = File(card, "Backup/$MODEL/$path")

    private fun reset() {
        BaseActivity::class.java.getDeclaredField("isOTGMounted").apply { isAccessible = true }.setBoolean(null, false)
        BaseActivity.isPhotofastDeviceMount = false
        BaseActivity.autoBackupData = AutoBackupData()
        BaseActivity.aoaStatusData = AOAStatusData()
        BaseActivity.isCanLockProd = false
        BaseActivity.isCanChangeSDCard = false
        BaseActivity.currentFileActivity = null
        BackupAllHelper.isBackupIng = false
        LockPassSettingActivity.isAOACloseByUser = false
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Clicks from the main looper, which then runs on at once with what the click posted, as on a phone. */
fun tap(view: View) {
    Handler(Looper.getMainLooper()).post { view.performClick() }
    idle()
}

/** Runs the screen this one started for a result and hands its result back, as Android does. */
@Suppress("UNCHECKED_CAST")
fun Activity.answer(act: (Activity) -> Unit) {
    val request = shadowOf(this).nextStartedActivityForResult
    val cls = Class.forName(request.intent.component!!.className) as Class<Activity>
    val screen = Robolectric.buildActivity(cls, request.intent).setup().get()
    act(screen)
    shadowOf(this).receiveResult(request.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    idle()
}

/** Runs the main looper until cond holds, letting the app's own threads work meanwhile. */
fun idleUntil(what: String, seconds: Int = 20, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        idle()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(50)
    }
}

/** Creates and resumes the activity this one started last. */
@Suppress("UNCHECKED_CAST")
fun <T : Activity> Activity.started(): T {
    val intent = shadowOf(this).nextStartedActivity
    val cls = Class.forName(intent.component!!.className) as Class<T>
    return Robolectric.buildActivity(cls, intent).setup().get()
}

fun Activity.rows(list: Int = R.id.recycler): List<View> {
    val recycler = findViewById<RecyclerView>(list)
    recycler.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(4000, MeasureSpec.EXACTLY))
    recycler.layout(0, 0, 480, 4000)
    return recycler.kids()
}

fun ViewGroup.kids() = (0 until childCount).map(::getChildAt)

fun Activity.names(list: Int = R.id.recycler) =
    rows(list).filter { it.visibility == View.VISIBLE }.map { it.findViewById<TextView>(R.id.tv_file_name).text.toString() }

fun Activity.row(name: String, list: Int = R.id.recycler) =
    rows(list).first { it.findViewById<TextView>(R.id.tv_file_name).text == name }

fun Activity.open(name: String, list: Int = R.id.recycler) =
    tap(row(name, list).findViewById<SwipeLayout>(R.id.swipeLayout).surfaceView)

/** Turns on selection and ticks the named rows. */
fun Activity.select(vararg names: String) {
    tap(findViewById(R.id.tv_select_action))
    names.forEach { row(it).findViewById<CheckBox>(R.id.cb_selected).performClick() }
}

fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

/** Presses the dialog's yes button; its listener runs from the main looper. */
fun pressYes(dialog: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()) {
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    idle()
}
