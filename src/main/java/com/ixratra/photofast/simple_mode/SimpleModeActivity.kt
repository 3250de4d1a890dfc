/*
 * Shows the simple-mode home screen. It inflates one layout and wires its buttons to the backup,
 * restore, settings, lock and mode-switch screens. It also shows attached USB storage as a
 * branding image and a space gauge. onCreate and onConfigurationChanged both call setContentView
 * before init and checkKitty, because both look up views that exist only after inflation. A
 * device-status callback reruns the USB checks, onResume refreshes the last backup and restore
 * dates from prefHelper, and a LiveData observer keeps the space gauge current.
 */
package com.ixratra.photofast.simple_mode

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Observer
import com.ixratra.photofast.BackupActivity
import com.ixratra.photofast.MainActivity
import com.ixratra.photofast.R
import com.ixratra.photofast.RestoreListActivity
import com.ixratra.photofast.SettingActivity
import com.ixratra.photofast.base.BaseFileActivity
import com.ixratra.photofast.lock_page.LockInfoActivity

class SimpleModeActivity : BaseFileActivity() {


    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Re-inflating replaces every view, so init must run again to reattach click listeners and
        // the space observer to the new views.
        setContentView(R.layout.activity_simple_mode)
        init()
        checkKitty()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_mode)

        init()
        checkKitty()
        checkSerNum()

        setOnDeviceStatusChange {
            checkKitty()
            checkSerNum()
        }

    }

    private fun checkKitty() {
        // Scans every attached USB device; one whose serial matches the fixed string and passes
        // the OTG-device check sets isKittyDevice.
        val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
        val deviceList = usbManager.deviceList
        try {
            for (device in deviceList.values) {
                if (device.serialNumber == "000000002509") {
                    // only a genuine PhotoFast OTG device counts as the Kitty edition
                    if (!isNotPhotofastOTGDevice(device)) {
                        isKittyDevice = true
                    }

                }
            }
        }catch (e: SecurityException){

        }

        // This toggle runs even when the loop above was cut short by a SecurityException from
        // reading a serial number. Exactly one of the two images is visible, chosen by the flag's
        // current value.
        val photfastImage: ImageView = findViewById(R.id.image_photofast)
        val kittyImage: ImageView = findViewById(R.id.image_kitty)
        photfastImage.visibility = if (isKittyDevice) View.GONE else View.VISIBLE
        kittyImage.visibility = if (isKittyDevice) View.VISIBLE else View.GONE

    }

    fun checkSerNum() {

    }

    private fun init() {
        kotlin.run {
            checkAPPPermission()
            startListenerUsbEvent()
            checkAppMemory()
            setMemoryObserver()
        }
        val startBackup = findViewById<LinearLayout>(R.id.ll_start_backup)
        val setting = findViewById<ImageView>(R.id.img_setting)
        val backupInfo = findViewById<LinearLayout>(R.id.ll_simple_backup_mode)
        val externalPage = findViewById<LinearLayout>(R.id.ll_external_page)
        val viewPhoto = findViewById<LinearLayout>(R.id.ll_view_photo)
        val jumpNormal = findViewById<TextView>(R.id.btn_simple_to_normal)
        val img_locking = findViewById<ImageView>(R.id.img_locking)

        img_locking.setOnClickListener {
            // Both the product lock capability and an attached accessory are required; otherwise
            // an unsupported-function alert is shown.
            if (isCanLockProd && isAoAAttached()) {
                intentTo(LockInfoActivity::class.java)
            } else {
                showAlert(R.string.st_function_not_supported)
            }
        }

        //开始备份
        startBackup.setOnClickListener {
            // A true result ends the click without starting a backup.
            if (checkPermissionAndAlert()) return@setOnClickListener
            //备份所有
            val intent = Intent().apply {
                // These extras ask the backup screen for a full backup launched from simple mode.
                putExtra("keyType", "typeAll")
                putExtra("keySimpleModeBackupAll", "keySimpleModeBackupAll")
                setClass(this@SimpleModeActivity, BackupActivity::class.java)
            }
            startActivity(intent)
        }

        setting.setOnClickListener { intentTo(SettingActivity::class.java) }

        backupInfo.setOnClickListener { intentTo(SimpleModeBackupInfoActivity::class.java) }
        externalPage.setOnClickListener { goExternalPage() }
        viewPhoto.setOnClickListener { goRestorePhoto() }
        jumpNormal.setOnClickListener {
            // Clears the simple-mode launch preference before opening the main screen. finish then
            // removes this screen so Back does not return to it.
            prefHelper?.setLaunchInSimpleMode(false)
            intentTo(MainActivity::class.java)
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // When prefHelper is null the safe call yields null, which isNullOrBlank treats as blank,
        // so the label shows the N/A text.
        val backupDate = if (prefHelper?.lastBackupAll.isNullOrBlank()) {
            getString(R.string.txt_na)
        } else {
            prefHelper?.lastBackupAll
        }
        val lastRestoreDate =
            if (prefHelper?.lastRestorePhoto.isNullOrBlank()) {
                getString(R.string.txt_na)
            } else {
                prefHelper?.lastRestorePhoto
            }
        findViewById<TextView>(R.id.tv_backup_all_date).text =
            String.format("%s : %s",getString(R.string.st_previous_backup), backupDate  )
        findViewById<TextView>(R.id.id_previous_restore).text =
            String.format("%s : %s", getString(R.string.st_previous_restore), lastRestoreDate)
    }

    ///去文件找回
    private fun goRestorePhoto() {
        // A true result stops before the folder check and navigation.
        if (checkPermissionAndAlert()) return
        checkFolderExist()
        val intent = Intent()
        intent.putExtra("keyType", "typePhoto")
        intent.setClass(this, RestoreListActivity::class.java)
        startActivity(intent)
    }

    private fun setMemoryObserver() {
        val percentage = findViewById<TextView>(R.id.tv_otg_percent)
        val progress = findViewById<ProgressBar>(R.id.progress_external)
        val availableSpace = findViewById<TextView>(R.id.tv_available_space)
        // The observer is bound to this activity's lifecycle, and null emissions are skipped.
        otgFileSpaceViewModel?.fileSpaceLiveData?.observe(this, Observer { fileSpaceData ->
            fileSpaceData ?: return@Observer

            if (fileSpaceData.isMount) {
                percentage.visibility = View.VISIBLE
                // Used share as a truncated whole percent: 30 used of 120 total gives 3000 / 120 =
                // 25. A zero total makes the quotient infinite or NaN, which toInt turns into
                // Int.MAX_VALUE or 0.
                progress.progress = (fileSpaceData.usedSpace.toDouble() * 100 / fileSpaceData.totalSpace).toInt()
                // Reads the value back from the bar, so the label shows what the ProgressBar kept
                // after clamping to its range.
                percentage.text = "${progress.progress}%"
                availableSpace.text = "${getString(R.string.st_gbavailable)} : ${
                    getFileSizeFormat(
                        fileSpaceData.freeSpace
                    )
                }"
            } else {
                // Unmounted storage hides the percent, empties the bar and shows N/A as free
                // space.
                percentage.visibility = View.GONE
                progress.progress = 0
                availableSpace.text =
                    "${getString(R.string.st_gbavailable)} : ${getString(R.string.txt_na)}"
            }
        })
    }

}
