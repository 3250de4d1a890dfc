// Stands in for plugging a USB OTG drive into the phone and unplugging it (UsbManager's device list
// and the attach/detach broadcasts Android sends), for an SD card in the phone (a StorageManager
// volume), and for the user in the system folder picker. install() puts the drive and SD card
// folders (DriveProvider) and the media provider in place.
package stubs

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ProviderInfo
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.Process
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.provider.MediaStore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.lang.reflect.Proxy

object UsbDrive {
    const val DRIVE = "0A1B-2C3D"
    const val SD_CARD = "5E6F-7A8B"
    const val SERIAL = "000000001234"
    lateinit var driveDir: File
    lateinit var sdCardDir: File
    var device: UsbDevice? = null
    val driveTree: Uri get() = DriveProvider.treeUri(DRIVE)
    val sdCardTree: Uri get() = DriveProvider.treeUri(SD_CARD)

    fun install() {
        driveDir = RuntimeEnvironment.getTempDirectory().create("drive").toFile()
        sdCardDir = RuntimeEnvironment.getTempDirectory().create("sdcard").toFile()
        DriveProvider.volumes.clear()
        DriveProvider.volumes[DRIVE] = driveDir
        DriveProvider.volumes[SD_CARD] = sdCardDir
        Robolectric.buildContentProvider(DriveProvider::class.java).create(ProviderInfo().apply {
            authority = DriveProvider.AUTHORITY
            name = DriveProvider::class.java.name
            exported = true
            grantUriPermissions = true
            readPermission = Manifest.permission.MANAGE_DOCUMENTS
            writePermission = Manifest.permission.MANAGE_DOCUMENTS
        })
        Robolectric.buildContentProvider(MediaProvider::class.java).create(MediaStore.AUTHORITY)
    }

    /** Plugs in a drive: it joins UsbManager's device list and the attach broadcast goes out. */
    fun attach(context: Context, vendorId: Int = 10949): UsbDevice {
        val serial = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IUsbSerialReader::class.java)) { _, m, _ ->
            if (m.name == "getSerial") SERIAL else null } as IUsbSerialReader
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, 0x1000, 0, 0, 0, "PhotoFast", "OTG drive",
            "1.0", arrayOf(), SERIAL, false, false, false, false, false).build(serial)
        shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        shadowOf(Looper.getMainLooper()).idle()
        this.device = device
        return device
    }

    fun detach(context: Context, device: UsbDevice = this.device!!) {
        shadowOf(context.getSystemService(UsbManager::class.java)).removeUsbDevice(device)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Puts an SD card in the phone: a mounted removable volume whose UUID is its volume id. */
    fun insertSdCard(context: Context) {
        shadowOf(context.getSystemService(StorageManager::class.java)).addStorageVolume(StorageVolume("public:179,1",
            sdCardDir, sdCardDir, "SD card", false, true, false, false, false, 0, Process.myUserHandle(), null,
            SD_CARD, Environment.MEDIA_MOUNTED))
    }

    /** The user picks [tree] in the folder picker that [activity] has started. */
    fun pick(activity: Activity, tree: Uri) {
        shadowOf(Looper.getMainLooper()).idle()
        val started = generateSequence { shadowOf(activity).nextStartedActivityForResult }
            .firstOrNull { it.intent.action == Intent.ACTION_OPEN_DOCUMENT_TREE } ?: error("no folder picker started")
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(tree))
        shadowOf(Looper.getMainLooper()).idle()
    }
}
