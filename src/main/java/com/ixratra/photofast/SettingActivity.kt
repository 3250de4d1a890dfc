/*
 * Runs the settings screen: each checkbox mirrors a stored preference in prefHelper, and changing
 * one saves the new value and may trigger a side effect such as Facebook login or logout, keeping
 * the screen on, asking for SD card access or formatting the attached device. onCreate creates the
 * Facebook callback manager, loads the rounded app icon, wires the plain click targets through
 * setClickListener, and then calls syncSetting. syncSetting copies stored values into the
 * checkboxes before it attaches their change listeners. The background-backup box is kept off
 * whenever no backup source is on, because every source listener calls
 * checkBackgroundBackupAllowed. Results from the Facebook login and from the SD card tree request
 * both come back through onActivityResult.
 */
package com.ixratra.photofast

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.storage.StorageManager
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatCheckBox

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.facebook.CallbackManager
import com.facebook.login.LoginManager
import com.ixratra.photofast.base.BaseActivity
import com.ixratra.photofast.base.BaseFileActivity
import com.ixratra.photofast.facebook.FacebookTools
import com.ixratra.photofast.lock_page.LockInfoActivity
import com.ixratra.photofast.sdcard.SDCardHelper
import com.ixratra.photofast.sdcard_setting.SDCardBackupSettingActivity
import com.ixratra.photofast.utility.FileUtil
import com.ixratra.photofast.utility.OTGUtility
import com.ixratra.photofast.utility.Utility

import jp.wasabeef.glide.transformations.RoundedCornersTransformation

class SettingActivity : BaseFileActivity() {
    /**
     * Created in onCreate and handed every activity result in onActivityResult, so the Facebook
     * login started from the Facebook checkbox can finish.
     */
    var callbackManager: CallbackManager? = null

    override fun onResume() {
        super.onResume()
        // Listeners are already attached by the time onResume runs. If the session has ended,
        // unchecking here runs the Facebook listener with false, which logs out, stores false and
        // rechecks background backup.
        if (!FacebookTools.isLogin()) {
            findViewById<AppCompatCheckBox>(R.id.switch_facebook).isChecked =
                false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        callbackManager = CallbackManager.Factory.create()
        val requestOptions = RequestOptions()
        // Rounds the icon corners with radius 50 and margin 0 before Glide draws it into
        // img_app_icon.
        val roundedCornersTransformation = RoundedCornersTransformation(50, 0)
        requestOptions.transform(roundedCornersTransformation)
        Glide.with(this)
            .load(R.mipmap.ic_launcher)
            .apply(requestOptions)
            .into(findViewById(R.id.img_app_icon))
        // header_left acts as the back button and just closes this screen.
        findViewById<ImageView>(R.id.header_left).setOnClickListener { finish() }
        setClickListener()
        syncSetting()
    }

    /**
     * All isChecked values are assigned before any listener is set, so the first call from
     * onCreate writes nothing back to prefHelper. On later calls, such as after clearing the
     * cache, the listeners exist, so any box whose stored value differs from its current state
     * runs its listener and its side effects.
     */
    private fun syncSetting() {
        findViewById<AppCompatCheckBox>(R.id.switch_calendar).isChecked =
     prefHelper!!.isAutoBackupCalendar()
        findViewById<AppCompatCheckBox>(R.id.switch_contact).isChecked =
            prefHelper!!.isAutoBackupContact()
        findViewById<AppCompatCheckBox>(R.id.switch_photo).isChecked = prefHelper!!.isAutoBackupPhoto()
        findViewById<AppCompatCheckBox>(R.id.switch_audio).isChecked = prefHelper!!.isAutoBackupAudio()
        findViewById<AppCompatCheckBox>(R.id.switch_doc).isChecked = prefHelper!!.isAutoBackupDoc()
        findViewById<AppCompatCheckBox>(R.id.switch_sdcard).isChecked =
            prefHelper!!.isAutoBackupSDcard()
        findViewById<AppCompatCheckBox>(R.id.switch_facebook).isChecked =
            prefHelper!!.isAutoBackupFacebook()
        findViewById<AppCompatCheckBox>(R.id.switch_ig).isChecked = prefHelper!!.isAutoBackupIG()
        findViewById<AppCompatCheckBox>(R.id.switch_locked).isChecked =
            prefHelper!!.isShowLockFile()
        findViewById<AppCompatCheckBox>(R.id.switch_renameext).isChecked =
            prefHelper!!.isCanModifyExtension()
        findViewById<AppCompatCheckBox>(R.id.switch_background_backup).isChecked =
            prefHelper!!.isBackgroundBackup()
        findViewById<AppCompatCheckBox>(R.id.switch_launch_in_simple_mode).isChecked =
            prefHelper!!.isLaunchInSimpleMode()
        findViewById<AppCompatCheckBox>(R.id.switch_awake).isChecked =
            prefHelper!!.isAwakeMode()

        // The cloud section is hidden while launch-in-simple-mode is on. The simple-mode listener
        // applies the same rule when that box changes.
        findViewById<LinearLayout>(R.id.ll_cloud_container).visibility =
            if (prefHelper!!.isLaunchInSimpleMode()) View.GONE else View.VISIBLE

        // The simple-mode row is shown only after simple mode has been unlocked.
        findViewById<RelativeLayout>(R.id.rl_launch_in_simple_mode).visibility =
            if (prefHelper!!.isSimpleModeUnlocked()) View.VISIBLE else View.GONE

        // Each source listener stores its value and then rechecks background backup. Turning off
        // the last enabled source therefore also unchecks background backup, and that box's own
        // listener stores false.
        findViewById<AppCompatCheckBox>(R.id.switch_calendar).setOnCheckedChangeListener { _, isChecked ->
            prefHelper!!.setAutoBackupCalendar(isChecked)
            checkBackgroundBackupAllowed()
        }
        findViewById<AppCompatCheckBox>(R.id.switch_contact).setOnCheckedChangeListener { _, isChecked ->
            prefHelper!!.setAutoBackupContact(isChecked)
            checkBackgroundBackupAllowed()
        }
        findViewById<AppCompatCheckBox>(R.id.switch_photo).setOnCheckedChangeListener { _, isChecked ->
            prefHelper!!.setAutoBackupPhoto(isChecked)

            checkBackgroundBackupAllowed()
        }
        findViewById<AppCompatCheckBox>(R.id.switch_audio).setOnCheckedChangeListener{ buttonView, isChecked ->
            prefHelper!!.setAutoBackupAudio(isChecked)
            checkBackgroundBackupAllowed()
        }
        findViewById<AppCompatCheckBox>(R.id.switch_doc).setOnCheckedChangeListener{ buttonView, isChecked ->
            prefHelper!!.setAutoBackupDoc(isChecked)
            checkBackgroundBackupAllowed()
        }
        findViewById<AppCompatCheckBox>(R.id.switch_sdcard).setOnCheckedChangeListener{ buttonView, isChecked ->
            if (isChecked){
                // Turning the SD card option on needs a mounted card. If none is found, a message
                // is shown and the box is reverted.
                var isMountedSDCard = SDCardHelper(this).isSDCardMount()
                if(!isMountedSDCard){
                    AlertDialog.Builder(this)
                        .setMessage(getString(R.string.st_memory_card_undetected))
                        .setPositiveButton(android.R.string.yes) { dialog, which ->
                        }

                        .show()
                    // Unchecking here fires this listener again with false, which stores false and
                    // re-runs checkBackgroundBackupAllowed. The same re-entry happens at the other forced
                    // unchecks below.
                    findViewById<AppCompatCheckBox>(R.id.switch_sdcard).isChecked = false
                    return@setOnCheckedChangeListener
                }
                // StorageVolume.createAccessIntent is only used on API 24 to 28. Every other level
                // asks the user to pick the card through the document tree picker. Both paths
                // return to onActivityResult with requestCodeGetSDCardUriTree.
                if (Build.VERSION.SDK_INT>=24 && Build.VERSION.SDK_INT<=28){
                    val sm = getSystemService(Context.STORAGE_SERVICE) as StorageManager
                    Log.d("cacaca", "FileUtil(this).getDiskInfo(false):${FileUtil(this).getDiskInfo(false)}")
                    // Only a removable volume whose uuid equals getDiskInfo(false) gets an access
                    // request, and one request is started per match. If no volume matches, no
                    // request opens, but the preference is still stored below.
                    val sdList = sm.storageVolumes
                    for (it in sdList){
                        if (it.isRemovable&&FileUtil(this).getDiskInfo(false)==it.uuid) {//getSD卡
                            Log.d("cacaca", "it.uuid:${it.uuid}")
                            val intent = it.createAccessIntent(null)
                            startActivityForResult(intent, requestCodeGetSDCardUriTree)
                        }
                    }
                }else {
                    AlertDialog.Builder(this)
                        .setMessage("Please select the SD card.")
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes) { dialog, which ->
                            startActivityForResult(
                                Intent(Intent.ACTION_OPEN_DOCUMENT_TREE),
                                requestCodeGetSDCardUriTree
                            )
                        }
                        .show()
                }
            }
            // The preference is saved as soon as the box changes, before the user answers any
            // access request. The granted tree URI is saved separately in onActivityResult.
            prefHelper?.setAutoBackupSDcard(isChecked)
            checkBackgroundBackupAllowed()
        }
        findViewById<AppCompatCheckBox>(R.id.switch_facebook).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked && !isNetworkAvailable()) {
                showAlert(R.string.st_internet_unavailable)
                findViewById<AppCompatCheckBox>(R.id.switch_facebook).isChecked =
                    false
                return@setOnCheckedChangeListener
            }
            // Here the box state equals isChecked. Login asks for profile, photo and video read
            // permissions, and its result arrives through onActivityResult and callbackManager.
            if (findViewById<AppCompatCheckBox>(R.id.switch_facebook).isChecked) { //login

                LoginManager.getInstance().logInWithReadPermissions(
                    this,
                    listOf("public_profile", "user_photos", "user_videos")
                )
            } else {
                LoginManager.getInstance().logOut()
            }
            prefHelper!!.setAutoBackupFacebook(isChecked)
            checkBackgroundBackupAllowed()
        }
        findViewById<AppCompatCheckBox>(R.id.switch_ig).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked && !isNetworkAvailable()) {
                showAlert(R.string.st_internet_unavailable)
                findViewById<AppCompatCheckBox>(R.id.switch_ig).isChecked =
                    false
                return@setOnCheckedChangeListener
            }
            prefHelper!!.setAutoBackupIG(isChecked)
            checkBackgroundBackupAllowed()
        }

        findViewById<AppCompatCheckBox>(R.id.switch_awake) .setOnCheckedChangeListener { buttonView, isChecked ->
            prefHelper!!.setAwakeMode(isChecked)
            // The flag is read back from prefHelper rather than taken from isChecked. It is
            // applied to this window at once, so the screen stays on or off while settings are
            // open.
            if (prefHelper!!.isAwakeMode()) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }

        // These two switches only store their value and have no other effect here.
        findViewById<AppCompatCheckBox>(R.id.switch_locked).setOnCheckedChangeListener { buttonView, isChecked ->
            prefHelper!!.setShowLockFile(isChecked)
        }

        findViewById<AppCompatCheckBox>(R.id.switch_renameext).setOnCheckedChangeListener { buttonView, isChecked ->
            prefHelper!!.setCanModifyExtension(isChecked)
        }

        findViewById<AppCompatCheckBox>(R.id.switch_background_backup).setOnCheckedChangeListener { buttonView, isChecked ->
            if (!isAtLeastOneAutoBackup() && isChecked) {
                showAlert(R.string.st_auto_back_on_prerequisite)
                findViewById<AppCompatCheckBox>(R.id.switch_background_backup).isChecked = false
                return@setOnCheckedChangeListener
            }
            prefHelper!!.setBackgroundBackup(isChecked)
        }

        findViewById<AppCompatCheckBox>(R.id.switch_launch_in_simple_mode).setOnCheckedChangeListener { buttonView, isChecked ->
            prefHelper!!.setLaunchInSimpleMode(isChecked)
            findViewById<LinearLayout>(R.id.ll_cloud_container).visibility =
                if (prefHelper!!.isLaunchInSimpleMode()) View.GONE else View.VISIBLE
        }

    }

    /**
     * Public so that every source listener can call it. It only ever turns background backup off,
     * never on.
     */
    fun checkBackgroundBackupAllowed() {
        if (!isAtLeastOneAutoBackup()) {
            findViewById<AppCompatCheckBox>(R.id.switch_background_backup).isChecked = false
        }
    }

    /**
     * Returns true if any of the seven source checkboxes is checked or the stored SD card
     * preference is true. For example, with every box off but the SD card preference saved as
     * true, it returns true. The SD card listener stores its value before calling
     * checkBackgroundBackupAllowed, so the stored value is current when this reads it.
     */
    private fun isAtLeastOneAutoBackup(): Boolean {
        if (!findViewById<AppCompatCheckBox>(R.id.switch_calendar).isChecked &&
            !findViewById<AppCompatCheckBox>(R.id.switch_contact).isChecked &&
            !findViewById<AppCompatCheckBox>(R.id.switch_photo).isChecked &&
            !findViewById<AppCompatCheckBox>(R.id.switch_audio).isChecked &&
            !findViewById<AppCompatCheckBox>(R.id.switch_doc).isChecked &&
            !findViewById<AppCompatCheckBox>(R.id.switch_facebook).isChecked() &&
            !findViewById<AppCompatCheckBox>(R.id.switch_ig).isChecked() &&
            !prefHelper?.isAutoBackupSDcard()!!
        ) {
            return false
        }
        return true
    }

    private fun setClickListener() {
        findViewById<TextView>(R.id.title_clearcache).setOnClickListener { view ->
            clearAllCache()
            // After the cache is cleared, the stored preferences are read back into the
            // checkboxes. Boxes whose state changes run their listeners.
            Utility(this).showConfirmAlert(getString(R.string.st_clear_cache_data_done))
            syncSetting()
        }
        findViewById<TextView>(R.id.title_about).setOnClickListener { view ->
            intentTo(
                AboutActivity::class.java
            )
        }
        findViewById<TextView>(R.id.title_report).setOnClickListener { view -> sendMail() }
        // Appends the version to the label's existing text. For example, a label "Version" with
        // version 1.2 becomes "Version 1.2".
        findViewById<TextView>(R.id.title_version).text = String.format(
            "%s %s",
            findViewById<TextView>(R.id.title_version).text,
            version
        )
        findViewById<TextView>(R.id.title_dropbox).setOnClickListener { view ->
            if (prefHelper?.getDropboxToken().isNullOrEmpty()) { //login
                intentTo(
                    DropboxLoginActivity::class.java
                )

            } else { //logout

                Utility(this).showConfirmAlert(
                    String.format(
                        "%s%s",
                        getString(R.string.st_dropbox),
                        getString(R.string.st_confirm_unlink)
                    ),
                    object : DialogInterface.OnClickListener {
                        override fun onClick(p0: DialogInterface?, p1: Int) {
                            Utility(this@SettingActivity).showConfirmAlert(
                                getString(R.string.st_unlink_from_dropbox_success)
                            )
                            prefHelper?.setDropboxToken("")
                        }
                    })

            }

        }
        findViewById<RelativeLayout>(R.id.rl_password_setting).setOnClickListener { view ->
            if (BaseActivity.isCanLockProd&& isAoAAttached()) {
                intentTo(LockInfoActivity::class.java)
            }else {
                showAlert((R.string.st_function_not_supported))
            }
        }

        findViewById<TextView>(R.id.title_format).setOnClickListener { view ->
            if (BaseActivity.isOtgAttached() && isOtgPermissionGranted()) {
                Utility(this).showConfirmAlert(getString(R.string.st_format)+"?", object : DialogInterface.OnClickListener{
                    override fun onClick(p0: DialogInterface?, p1: Int) {
                        // The indeterminate progress dialog blocks the screen while the delete
                        // runs off the main thread. It is dismissed and the result toasted through
                        // runOnUiThread, because views may only be touched on the UI thread.
                        val progress = ProgressDialog.show(this@SettingActivity, "","Loading...",true)
                        val thread = Thread {
                            val otgRootFile = getOtgRootDocumentFile()
                            val isDeleted = otgRootFile.delete()
                            runOnUiThread {
                                progress!!.dismiss()
                                Toast.makeText(this@SettingActivity,if (isDeleted) "Success" else getString(R.string.st_operation_failed) , Toast.LENGTH_LONG).show()
                            }
                        }
                        thread.start()

                    }

                })
            }else if (isAoAAttached()){
                Utility(this).showConfirmAlert(getString(R.string.st_format)+"?", object : DialogInterface.OnClickListener{
                    override fun onClick(p0: DialogInterface?, p1: Int) {
                        val builder = androidx.appcompat.app.AlertDialog.Builder(this@SettingActivity)
                        // Index 0 selects ExFat and index 1 selects Fat32, and ExFat is
                        // preselected. Picking an item closes the list at once and starts the
                        // matching format with the label "PhotoCube".
                        builder.setSingleChoiceItems(arrayOf("ExFat", "Fat32"),0, object : DialogInterface.OnClickListener{
                            override fun onClick(p0: DialogInterface?, p1: Int) {
                                p0?.dismiss()
                                val progress = ProgressDialog.show(this@SettingActivity, "","Loading...",true)
                                if (p1==0){
                                    val thread = Thread {
                                        // A null fsManager makes the call yield null, and
                                        // comparing it with == true turns that into false, so the
                                        // failure toast is shown.
                                        val isFormatted = fsManager?.exfatFormat("PhotoCube",1) == true
                                        runOnUiThread {
                                            progress!!.dismiss()
                                            Toast.makeText(this@SettingActivity,if (isFormatted) "Success" else getString(R.string.st_operation_failed) , Toast.LENGTH_LONG).show()
                                        }
                                    }
                                    thread.start()
                                }
                                if (p1==1){
                                    val thread = Thread {
                                        val isFormatted = fsManager?.fat32Format("PhotoCube",1) == true
                                        runOnUiThread {
                                            progress!!.dismiss()
                                            Toast.makeText(this@SettingActivity,if (isFormatted) "Success" else getString(R.string.st_operation_failed) , Toast.LENGTH_LONG).show()
                                        }
                                    }
                                    thread.start()
                                }
                            }
                        })
                        builder.setNegativeButton("Cancel", null)
                        builder.show()
                    }

                })
            }
            else{
                Utility(this).showConfirmAlert(getString(R.string.st_device_not_connected_3))
            }
        }

        findViewById<TextView>(R.id.title_backup_reminder_interval).setOnClickListener {
            intentTo(TimeIntervalSettingActivity::class.java)
        }

        findViewById<TextView>(R.id.title_sdcard).setOnClickListener {
            intentTo(SDCardBackupSettingActivity::class.java)
        }

    }

    private fun sendMail() {
        // The subject is built as app name, version and report text, separated by spaces. The body
        // is filled with the device model and the Android release.
        val sb = StringBuilder(getString(R.string.app_name)).append(" ")
        sb.append(version).append(" ")
        sb.append(getString(R.string.st_report_bug))
        // send mail
        val i =
            Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@vendor.example", null))
        i.putExtra(Intent.EXTRA_SUBJECT, sb.toString())
        i.putExtra(
            Intent.EXTRA_TEXT,
            getString(R.string.st_evo_report_mail_content, Build.MODEL, Build.VERSION.RELEASE)
        )
        startActivity(i)
    }

    /**
     * Read from package info on every access, so it always matches the installed build.
     */
    private val version: String
        get() = packageManager.getPackageInfo(packageName, 0).versionName

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result goes to the Facebook callback manager first, whatever its request code, so
        // the login started from the Facebook checkbox can finish.
        callbackManager?.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
        // Only successful results that carry a URI are handled. A cancelled pick leaves the SD
        // card preference as it was already stored.
        if (resultCode== Activity.RESULT_OK && data?.data!=null){
            when(requestCode){
                requestCodeGetSDCardUriTree ->{
                    val uri = data?.data
                    grantUriPermission(this.packageName, uri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    val resolver = contentResolver
                    // A persistable grant keeps access to the chosen tree after the app restarts.
                    // The URI is then handed to OTGUtility for later SD card work.
                    resolver.takePersistableUriPermission(uri!!, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    OTGUtility(this).setSDCardUriTree(uri)
                }
            }
        }
    }
}
