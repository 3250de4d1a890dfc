package com.ixratra.photofast.explorer

import android.app.Activity
import android.content.Intent
import android.os.Environment
import com.ixratra.photofast.FileExploreActivity
import com.ixratra.photofast.base.BaseActivity
import com.ixratra.photofast.drive.setUpPhoneAndDrive
import com.ixratra.photofast.select
import com.ixratra.photofast.tap
import com.ixratra.photofast.utility.OTGUtility
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowStatFs
import stubs.UsbDrive
import java.io.File

val phone: File get() = Environment.getExternalStorageDirectory()

/** setUpPhoneAndDrive, with room on the phone. */
fun setUpExplorer() {
    setUpPhoneAndDrive()
    ShadowStatFs.registerStats(phone, 1 shl 20, 1 shl 19, 1 shl 19)
}

/** The drive attached and its folder granted, as the connect flow (DriveConnectTest) leaves them. */
fun grantDrive() {
    BaseActivity::class.java.getDeclaredField("isOTGMounted").apply { isAccessible = true }.setBoolean(null, true)
    OTGUtility(RuntimeEnvironment.getApplication()).setRootUriTree(UsbDrive.driveTree)
}

/** The explorer on the phone (typeDevice) or the drive (typeOTG). */
fun explorer(type: String): FileExploreActivity = Robolectric.buildActivity(FileExploreActivity::class.java,
    Intent().putExtra(FileExploreActivity.keyFileType, type)).setup().get()

/** Writes [files] (name to text) under [dir]. */
fun make(dir: File, vararg files: Pair<String, String>) = files.forEach { (name, text) ->
    File(dir, name).apply { parentFile!!.mkdirs() }.writeText(text)
}

fun Activity.click(id: Int) = tap(findViewById(id))

/** The rows [names] ticked in select mode, then the bottom bar's [button]. */
fun Activity.onSelected(button: Int, vararg names: String) {
    select(*names)
    click(button)
}
