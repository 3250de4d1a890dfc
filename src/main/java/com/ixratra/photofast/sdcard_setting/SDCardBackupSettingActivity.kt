/*
 * Settings screen that switches automatic SD card backup on or off and, when it is switched on,
 * asks the system for lasting access to the SD card's document tree. Turning the box on first
 * checks that a card is present. On API 24 to 28 it then requests access to the matching removable
 * volume, and on other versions it lets the user pick a folder with the document tree picker.
 * onActivityResult takes the persistable read and write grant and stores the returned tree URI.
 */
package com.ixratra.photofast.sdcard_setting

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.storage.StorageManager
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import com.ixratra.photofast.R
import com.ixratra.photofast.base.BaseActivity
import com.ixratra.photofast.sdcard.SDCardHelper
import com.ixratra.photofast.utility.FileUtil
import com.ixratra.photofast.utility.OTGUtility

class SDCardBackupSettingActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sdcard_backup_setting)

        findViewById<ImageView>(R.id.img_left_icon).setOnClickListener {
            finish()
        }

        val fileUtil = FileUtil(this)
        // With no card detected the saved setting is cleared before the box is drawn, so the box
        // never shows checked without a card.
        if (fileUtil.getDiskInfo(false).isEmpty()) {
            prefHelper?.setAutoBackupSDcard(false)
        }

        findViewById<AppCompatCheckBox>(R.id.switch_sdcard).isChecked = prefHelper?.isAutoBackupSDcard()!!
        findViewById<AppCompatCheckBox>(R.id.switch_sdcard).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                val sdCardHelper = SDCardHelper(this)
                if (!sdCardHelper.isSDCardMount()) {
                    AlertDialog.Builder(this)
                        .setMessage("SD card is not detected")
                        .setPositiveButton(android.R.string.yes) { dialog, which ->
                        }
                        .show()
                    // Unchecking here re-fires this listener with false, which saves false; the
                    // return then keeps this outer call from saving true.
                    findViewById<AppCompatCheckBox>(R.id.switch_sdcard).isChecked = false
                    return@setOnCheckedChangeListener
                }
                if (Build.VERSION.SDK_INT in Build.VERSION_CODES.N..Build.VERSION_CODES.P) {//api 24-28
                    val storageManager = (getSystemService(Context.STORAGE_SERVICE) as StorageManager)
                    Log.d("cacaca", "FileUtil(this).getDiskInfo(false):${FileUtil(this).getDiskInfo(false)}")
                    for (store in storageManager.storageVolumes) {
                        // Only a removable volume whose uuid equals the disk info string gets the
                        // intent; a null directory in createAccessIntent asks for the whole
                        // volume.
                        if (store.isRemovable && FileUtil(this).getDiskInfo(false) == store.uuid) {
                            Log.d("cacaca", "it.uuid:${store.uuid}")
                            startActivityForResult(store.createAccessIntent(null), requestCodeGetSDCardUriTree)
                        }
                    }
                } else {
                    AlertDialog.Builder(this)
                        .setMessage("Please select the SD card.")
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(
                            android.R.string.yes
                        ) { dialog, which ->
                            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), requestCodeGetSDCardUriTree)
                        }
                        .show()

                }
            }
            // Saved as soon as the box changes, without waiting for the access result in
            // onActivityResult.
            prefHelper?.setAutoBackupSDcard(isChecked)
        }

        findViewById<TextView>(R.id.title_action).setOnClickListener {
            intentTo(SDCardBackupSettingDetailActivity::class.java)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Canceled picks, empty results and other request codes are ignored, which leaves any
        // stored tree URI unchanged.
        if (resultCode == RESULT_OK && data?.data != null && requestCode == requestCodeGetSDCardUriTree) {
            val uri = data.data!!
            val takeFlags: Int = Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION

            // Persist access permission
            grantUriPermission(packageName, uri, takeFlags)
            // Makes the grant survive process restarts, so the tree can be opened later without
            // asking again.
            contentResolver.takePersistableUriPermission(uri, takeFlags)
            // Save SD Card Uri
            val otgUtil = OTGUtility(this)
            otgUtil.setSDCardUriTree(uri)
        }
    }
}
