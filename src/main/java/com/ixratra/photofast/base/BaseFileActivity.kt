/*
 * Tracks free and used storage for the phone and for an attached USB drive, and publishes
 * snapshots through two view models that subclasses can observe. onCreate creates the view models,
 * and checkAppMemory then runs a one-second poll on background threads. Each pass fills both view
 * models and sets the screen orientation from the backup state. The OTG path reads capacity with
 * statvfs on the drive's root document and caches it in companion fields that the static space
 * checks read. The AoA path reads 512-byte sector counts from fsManager and can also trigger a
 * push and the first auto-backup.
 */
package com.ixratra.photofast.base

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.StatFs
import android.provider.OpenableColumns
import android.system.ErrnoException
import android.system.Os
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import com.ixratra.photofast.FileExploreActivity
import com.ixratra.photofast.R
import com.ixratra.photofast.data.FileSpaceData
import com.ixratra.photofast.data.ViewModel.DeviceFileSpaceViewModel
import com.ixratra.photofast.data.ViewModel.OTGFileSpaceViewModel
import com.ixratra.photofast.file.NSFileSystem.CustomizeApplication
import com.ixratra.photofast.file.NSFileSystem.NSFileSystemUtility
import com.ixratra.photofast.utility.BackupAllHelper
import com.ixratra.photofast.utility.FileUtil
import com.ixratra.photofast.utility.OrientationUtils
import com.ixratra.photofast.utility.Utility
import java.io.File
import java.io.FileNotFoundException
import java.text.DecimalFormat
import kotlin.math.log10
import kotlin.math.pow

open class BaseFileActivity : BaseActivity() {

    var fileUtility: FileUtil? = null

    /**
     * checkAPPPermission requests all of these together, and isPermissionAllGranted needs every
     * one of them granted.
     */
    var permissionArray: Array<String> = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_CALENDAR,
        Manifest.permission.READ_CALENDAR,
        Manifest.permission.WRITE_CONTACTS,
        Manifest.permission.READ_CONTACTS
    )

    /**
     * Both are assigned in onCreate and scoped to this activity; before that, poll posts through
     * ?. do nothing.
     */
    var deviceFileSpaceViewModel: DeviceFileSpaceViewModel? = null
    var otgFileSpaceViewModel: OTGFileSpaceViewModel? = null

    // The thread of this activity's storage poll, so a later call starts no second poll.
    @Volatile
    private var memoryThread: Thread? = null


    companion object {
        const val requestPermissionResult: Int = 111

        /**
         * Kept in the companion, so it is shared by every activity; checkAppMemory reposts it at
         * the start of each pass, so a screen shows the last OTG reading before its own poll
         * finishes.
         */
        var lastOTGFileSpace = FileSpaceData()
        /**
         * -1 means no OTG reading has been taken yet.
         */
        var lastOTGFreeSpace: Long = -1

        /**
         * Expressed in bytes: 100 * 1024 * 1024 = 104,857,600.
         */
        const val limitInternalMB = 100 * 1024 * 1024L

        const val limitOTGMB = 100 * 1024 * 1024L

        /**
         * Returns the value cached by the last OTG poll; it does not query the drive.
         */
        fun getOTGFreeSpace(context: Context): Long {
            return lastOTGFreeSpace
        }

        fun getExternalFolder(context: Context): File {
            return Environment.getExternalStorageDirectory()
        }

        //true 爆ㄌ
        fun isOTGSpaceFull(context: Context): Boolean {
            // Having no drive counts as full, and an unread value (-1) counts as not full.
            // Otherwise, 50 MB free gives 52,428,800 - 104,857,600 < 0, so the result is true.
            if (!isOtgAttached()) {
                return true
            }

            Log.e(
                "cacacaca",
                "limitOTGMB " + getFileSizeFormat(limitOTGMB)
            )
            Log.e(
                "cacacaca",
                "getOTGFreeSpace(context) - limitOTGMB " + (getOTGFreeSpace(context) - limitOTGMB)
            )
            if (getOTGFreeSpace(context) == -1L) {
                return false
            }
            return getOTGFreeSpace(context) - limitOTGMB < 0
        }

        fun getInternalFreeSpace(context: Context): Long {
            val stat = StatFs(getExternalFolder(context).absolutePath)
            return stat.freeBytes
        }

        //true 爆ㄌ
        fun isInternalSpaceFull(context: Context): Boolean {
            // The same 100 MB margin as the OTG check, measured against the primary external
            // storage root.
            val freeBytes = getInternalFreeSpace(context) - limitInternalMB
            return freeBytes < 0
        }

        //true 爆ㄌ
        fun isNSFileSpaceFull(context: Context): Boolean {
            // The cast requires the application to be a CustomizeApplication. init() runs before
            // capacity is read, and index 1 holds free sectors, which the code multiplies by 512
            // to get bytes.
            val application = context.getApplicationContext() as CustomizeApplication
            application.init()
            val secCapacity = application.fsManager.fsCapacity
            return (secCapacity!![1] * 512) - limitOTGMB < 0
        }

        /**
         * Picks the unit from the base-1024 logarithm. For 1536, log gives 1.058, so digitGroups =
         * 1 and 1536 / 1024 prints "1.5 KB". For 104,857,600, digitGroups = 2 and it prints "100
         * MB". Zero or negative sizes print "0 KB".
         */
        fun getFileSizeFormat(size: Long): String {
            if (size <= 0) return "0 KB"
            val units: Array<String?> = arrayOf<String?>("B", "KB", "MB", "GB", "TB")
            val digitGroups = (log10(size.toDouble()) / log10(1024.0)).toInt()
            return "${DecimalFormat("#,##0.#").format(size / 1024.0.pow(digitGroups.toDouble()))} ${units[digitGroups]}"
        }
    }

    override fun onRestart() {
        super.onRestart()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base_file_actiivty)
        // These must exist before checkAppMemory runs, or its posts are silently skipped.
        fileUtility = FileUtil(this)
        deviceFileSpaceViewModel = ViewModelProviders.of(this).get(
            DeviceFileSpaceViewModel::class.java
        )

        otgFileSpaceViewModel = ViewModelProviders.of(this).get(
            OTGFileSpaceViewModel::class.java
        )

    }


    fun checkAppMemory() {
        if (isOtgAttached()) {
            otgFileSpaceViewModel?.fileSpaceLiveData?.postValue(lastOTGFileSpace)
        }

        // Polls storage state every second on a background thread, one poll per activity
        if (memoryThread?.isAlive == true && memoryThread != Thread.currentThread()) {
            return
        }
        // memoryThread is volatile so that a call on the UI thread sees the newest poll thread.
        memoryThread = Thread {
            checkDeviceMemory()

            checkOTGMemory()

            // Checked on every pass, so landscape is held while a backup runs and is released
            // within about one second after it stops.
            if (autoBackupData.isStartBackup) {
                OrientationUtils.lockOrientationLandscape(this)
            } else {
                OrientationUtils.unlockOrientation(this)
            }
            Thread.sleep(1000)
            // Each pass starts a new thread that calls this method again after one second, so
            // polling continues until the activity is destroyed.
            if (!isDestroyed) {
                checkAppMemory()
            }
        }.apply { start() }
    }

    fun checkAPPPermission() {
        // The result arrives in onRequestPermissionsResult with request code 111.
        ActivityCompat.requestPermissions(this, permissionArray, requestPermissionResult)
    }

    fun isPermissionAllGranted(): Boolean {
        // Returns false at the first permission that is not granted.
        for (permission in permissionArray) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }
        }
        return true
    }

    fun goExternalPage() {
        // An OTG drive needs USB permission first; an AoA connection opens the same "typeOTG"
        // explorer without that check.
        if (isOtgAttached()) {
            if (isOtgPermissionGranted()) {
                val intent = Intent()
                intent.setClass(this, FileExploreActivity::class.java)
                intent.putExtra("keyFileType", "typeOTG")
                startActivity(intent)
            } else {
                showGetOTGPermissionAlert()
            }
        } else if (isAoAAttached()) {
            val intent = Intent()
            intent.setClass(this, FileExploreActivity::class.java)
            intent.putExtra("keyFileType", "typeOTG")
            startActivity(intent)
        } else {
            showAlert(R.string.st_device_not_connected_3)
        }
    }

    fun checkPermissionAndAlert(): Boolean {
        // The return value is inverted: true means the caller should stop, because an alert was
        // shown; false means a usable drive is present.
        if ((isOtgAttached() && isOtgPermissionGranted()) || isAoAAttached()) {
            return false
        } else {
            Utility(this).showConfirmAlert(getString(R.string.st_device_not_connected_3))
            //主要用來阻止
            return true
        }
    }

    private fun checkDeviceMemory() {
        // StatFs throws IllegalArgumentException for a path it cannot read. Catching it keeps the
        // poll alive, and nothing is posted for that pass.
        try {
            var fileSpaceData = FileSpaceData()
            val stat = StatFs(deviceFilePath)
            fileSpaceData.isMount = true
            fileSpaceData.totalSpace = stat.totalBytes
            fileSpaceData.freeSpace = stat.freeBytes
            fileSpaceData.usedSpace = stat.totalBytes - stat.freeBytes
            deviceFileSpaceViewModel?.fileSpaceLiveData?.postValue(fileSpaceData)
        } catch (ex: java.lang.IllegalArgumentException) {
            ex.printStackTrace()
        }
    }


    private fun checkOTGMemory() {
        // Runs only while no drive is recognised. It scans the attached USB devices, and each
        // matching one sets the mount flag, resets canOTGWriteCnt and starts goOTGAuth on the UI
        // thread.
        if (!isPhotofastDeviceMount) {
            val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
            val deviceList = usbManager.deviceList
            deviceList.values.forEach {
                if (!isNotPhotofastOTGDevice(it)) {
                    isPhotofastDeviceMount = true
                    canOTGWriteCnt = 0
                    try {
                        // This normally runs on the poll thread, so goOTGAuth is posted with
                        // runOnUiThread. A RuntimeException retries through the same route.
                        if (isUIThread()) {
                            goOTGAuth()
                        } else {
                            runOnUiThread {
                                goOTGAuth()
                            }
                        }
                    } catch (ex: java.lang.RuntimeException) {
                        runOnUiThread { goOTGAuth() }
                    }
                }
            }
        }

        // Unless AoA is attached, an invalid file system is re-initialised on every pass until it
        // becomes valid.
        if (!isAoAAttached() && !fsManager?.isCurrentFsValid()!!) {
            fsManager?.fsInit(
                NSFileSystemUtility.LUN_NUM
            )
        }


        if (isOtgAttached() && isOtgPermissionGranted()) {
            var descriptor: ParcelFileDescriptor? = null
            try {
                try {
                    // The elvis return leaves the whole method when the root document is
                    // unavailable; the finally block still closes any descriptor.
                    val uri = otgUtility!!.getRootDocFile()?.uri ?: return
                    // Checked again because the drive can be detached while the root URI is
                    // resolved.
                    if (!isOtgAttached()) {
                        return
                    }
                    descriptor = contentResolver.openFileDescriptor(uri, "r")
                    val stats = Os.fstatvfs(descriptor?.fileDescriptor)
                    // A new record is filled and then swapped in, so one already posted is never
                    // changed under its observers.
                    val otgFileSpace = FileSpaceData()
                    otgFileSpace.isMount = true
                    // Blocks times block size, for example 1,000,000 * 4096 = 4,096,000,000 bytes.
                    // f_bavail counts only blocks that ordinary processes may use.
                    otgFileSpace.totalSpace = stats.f_blocks * stats.f_bsize
                    otgFileSpace.freeSpace = stats.f_bavail * stats.f_bsize
                    otgFileSpace.usedSpace = otgFileSpace.totalSpace - otgFileSpace.freeSpace
                    // This branch posts nothing itself; checkAppMemory posts this record at the
                    // start of the next pass.
                    lastOTGFileSpace = otgFileSpace
                    lastOTGFreeSpace = stats.f_bavail * stats.f_bsize
                    descriptor?.close()
                } catch (e: FileNotFoundException) {
                    Log.e("cacacaca", Log.getStackTraceString(e))
                } catch (e: ErrnoException) {
                    Log.e("cacacaca", Log.getStackTraceString(e))
                } catch (e: Exception) {
                    Log.e("cacacaca", Log.getStackTraceString(e))
                } finally {
                    descriptor?.close()
                }
            } catch (e: java.lang.Exception) {
                Log.d("cacaca", "cache ex:" + e.message)
            }

        } else if (isAoAAttached()) {
            // isShowCapacity only becomes true in the capacity block below. Because of that, the
            // push and auto-backup run on a later pass than the first capacity display.
            if (!aoaStatusData.isBackuped &&
                aoaStatusData.isShowCapacity &&
                (isSimpleModeActivity() || isMainActivity()) &&
                isPermissionAllGranted()
            ) {
                // Set before the push and backup so that later passes skip this block while it
                // stays true.
                aoaStatusData.isBackuped = true
                // A push is sent only when the app is in the background and no AoA password is
                // set.
                if (ArchLifecycleApp.isAppInBackground() && isAoAPasswordSet() == false) {
                    sendPush(getString(R.string.st_bb_connected_oem))
                }
                if (autoBackupData.isFromErasePwd == false) {
                    syncAutoBackupFlag()
                    checkAutoBackup()
                }
            }

            // Capacity is shown only when no full backup is running, and only on the simple-mode
            // or main activity.
            if ((BackupAllHelper.isBackupIng == false) &&
                (isSimpleModeActivity() || isMainActivity())
            ) {
                aoaStatusData.isShowCapacity = true
                var fileSpaceData = FileSpaceData()
                fileSpaceData.isMount = true
                // Capacity values are in 512-byte sectors
                fileSpaceData.totalSpace = (fsManager?.fsCapacity!![0]) * 512
                fileSpaceData.freeSpace = (fsManager?.fsCapacity!![1]) * 512
                // Used space equals total sectors minus free sectors; for example, 1,000 total and
                // 400 free gives 600 * 512 = 307,200 bytes.
                fileSpaceData.usedSpace =
                    ((fsManager?.fsCapacity!![0]) -
                            (fsManager?.fsCapacity!![1])) * 512
                otgFileSpaceViewModel?.fileSpaceLiveData?.postValue(fileSpaceData)
            }
        } else {
            // With no drive attached, an unmounted record is posted so that observers can clear
            // their capacity display.
            var fileSpaceData = FileSpaceData()
            fileSpaceData.isMount = false
            otgFileSpaceViewModel?.fileSpaceLiveData?.postValue(fileSpaceData)
        }
    }

    private fun isUIThread(): Boolean {
        return Looper.getMainLooper().thread == Thread.currentThread()
    }

    /**
     * Returns the DISPLAY_NAME of the first row, or "" when the query gives no cursor or no rows.
     * The cursor is closed in every case.
     */
    fun getImageNameFromUri(uri: Uri): String {
        var result = ""
        val cursor = contentResolver.query(uri, null, null, null, null, null)
        try {
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                val colSize = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (!cursor.isNull(colSize)) {
                    val size = cursor.getString(colSize)
                }
            }
        } finally {
            cursor?.close()
        }
        return result
    }


    /**
     * Logs the USB accessories, partitions, root listing and capacity. Because it calls fsInit, it
     * re-initialises the file system as a side effect. It returns false when fsInit gives null,
     * true when there are no partitions, and false otherwise.
     */
    fun test(): Boolean {
        val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
        val accessoryList = usbManager.accessoryList
        accessoryList.forEach {
            Log.d("cacacaca", "manufacturer:" + it.manufacturer)
            Log.d("cacacaca", "model:" + it.model)
            Log.d("cacacaca", "version:" + it.version)
            Log.d("cacacaca", "description:" + it.description)
            Log.d("cacacaca", "serial:" + it.serial)
            Log.d("cacacaca", "uri:" + it.uri)
        }

        var partitionNum = fsManager?.fsInit(NSFileSystemUtility.LUN_NUM)
        if (partitionNum == null) {
            return false
        }
        if (partitionNum.size == 0) {
            Log.d("cacacaca", "error")
            return true
        }
        var partitions = 0
        while (partitions < partitionNum.size) {
            val it = partitionNum.get(partitions++)
            Log.d(
                "cacacaca",
                "it name" + it.lunId.toString() + " " + it.paritionId.toString() + " " + it.valid.toString() + " " + it.type.toInt() + " " + it.offsetSector + " " + it.sectorCount
            )
        }
        val fileList = fsManager?.listDir("/")
        fileList?.forEach {
            Log.d("cacacaca", "it name:" + it.name)
            Log.d("cacacaca", "it path:" + it.path)
            Log.d("cacacaca", "it size:" + it.size)
        }
        Log.d("cacacaca", "fsManager:" + fsManager)
        Log.d(
            "cacacaca",
            "fsManager?.readCapacity():" + fsManager?.readCapacity(NSFileSystemUtility.SD_CARD)
        )
        return false
    }

}
