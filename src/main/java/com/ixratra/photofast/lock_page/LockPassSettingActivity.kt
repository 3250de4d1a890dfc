/*
 * Runs a four-digit PIN screen that sets, changes, clears or unlocks the card password through
 * fsManager, with the flow chosen from an Int extra in onCreate. Each flow attaches a TextWatcher
 * to the PinView that acts only once the entry reaches maxPasswordLength. Watchers hand control to
 * the next step by removing themselves and adding another: a change runs clearPassword, then
 * setPassword, then setConfirmListener. Unlock mode hides the back button, exits the task on back,
 * and offers a forgot-password path that erases and formats the card on a worker thread before
 * restarting at LaunchActivity.
 */
package com.ixratra.photofast.lock_page

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chaos.view.PinView
import com.qualerex.ns108xalib.Model.CardStatus
import com.ixratra.photofast.LaunchActivity
import com.ixratra.photofast.R
import com.ixratra.photofast.base.BaseActivity
import com.ixratra.photofast.base.BaseFileActivity
import com.ixratra.photofast.data.AutoBackupData
import com.ixratra.photofast.file.NSFileSystem.NSFileSystemUtility
import com.ixratra.photofast.utility.Utility

class LockPassSettingActivity : BaseFileActivity() {
    /**
     * Shared static state. keyAction names the Int extra, and the four action values pick the
     * flow. isSettingPassword is true from onCreate until onDestroy.
     */
    companion object{
        var isAOACloseByUser = false
        var isSettingPassword = false
        val keyAction = "keyAction";
        val actionSetPassword = 1;
        val actionChangePassword = 2;
        val actionClearPassword = 3;
        val actionUnlockApp = 4;
    }
    /**
     * Sets the PinView's box count, and is the length at which every watcher fires.
     */
    val maxPasswordLength = 4
    /**
     * Holds the first entry until the confirmation is compared with it. A mismatch resets it to
     * "".
     */
    var firstPassword:String = ""
     var confirmPassword:String = ""
     /**
      * Stays -1 only until onCreate. getInt gives 0 for a missing key, and the safe call gives
      * null when there are no extras. Neither matches a flow, so no watcher is attached in that
      * case.
      */
     var action:Int? = -1
    override fun onBackPressed() {
        // In unlock mode, finishAffinity closes every activity in the task, so back cannot return
        // to a screen below the lock.
        if(action != actionUnlockApp)
            super.onBackPressed()
        else
            finishAffinity()
    }
    override fun onDestroy() {
        super.onDestroy()
        isSettingPassword = false
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isSettingPassword = true
        setContentView(R.layout.activity_lock_pass_setting)
        // Both the wording here and the later prompts switch between microSD and PhotoCube strings
        // on this base-class flag.
        if(isCanChangeSDCard){
            findViewById<TextView>(R.id.tv_password_wording).text = getString(R.string.st_input_microsd_password)
        }
        findViewById<ImageView>(R.id.header_left).setOnClickListener({ _ ->
            finish()
        })
        findViewById<PinView>(R.id.pinView).itemCount = maxPasswordLength
        action = intent?.extras?.getInt(keyAction)
        Log.d("cacacaaa","action:$action")

        // Only one branch matches a given action. For actionChangePassword, the clearPassword
        // watcher later calls setPassword itself, so setPassword is not attached here.
        if(action == actionSetPassword)
            setPassword()
        if(action == actionClearPassword)
            clearPassword()
        if(isChangePassword()){
            clearPassword()
        }
        if(action == actionUnlockApp){
            findViewById<ImageView>(R.id.header_left).visibility = (View.INVISIBLE)
            unlockAPP()
            setForgotPassword()
        }
        findViewById<PinView>(R.id.pinView).requestFocus()
    }
    private fun setForgotPassword(){
        // The link is shown only for a locked card, but the underline and click listener are set
        // either way.
        if (fsManager?.checkCardStatus(NSFileSystemUtility.SD_CARD) == CardStatus.EXIST_LOCKED) {
            findViewById<TextView>(R.id.tv_forgot_password).visibility = View.VISIBLE
        }
        findViewById<TextView>(R.id.tv_forgot_password).paintFlags = findViewById<TextView>(R.id.tv_forgot_password).paintFlags or Paint.UNDERLINE_TEXT_FLAG
        findViewById<TextView>(R.id.tv_forgot_password).setOnClickListener { _ ->
            Utility(this).showConfirmAlert(if(isCanChangeSDCard) getString(R.string.st_reset_microsd_password_alert)
            else getString(R.string.st_reset_photocube_password_alert)) { _, _ ->
                //try to clean password
                val waitingAlert = ProgressDialog.show(this, "", getString(R.string.st_reset_password_format_progress), true)
                // The accessory calls run off the UI thread. The result is posted back with
                // runOnUiThread because goFormatFinish builds dialogs.
                Thread {
                    fsManager?.openAccessory()
                    // erasePWD alone decides success. fsInit runs afterwards whether or not the
                    // erase worked.
                    val isSuccess = fsManager!!.erasePWD(NSFileSystemUtility.SD_CARD)
                    //init linux system file after erase
                    fsManager!!.fsInit(NSFileSystemUtility.LUN_NUM)
                    runOnUiThread {
                        goFormatFinish(isSuccess, waitingAlert)
                    }
                }.start()
            }
        }
    }
    /**
     * Receives the erase result and the progress dialog started by the forgot-password listener.
     * The progress dialog is dismissed on both branches. Only the success branch formats the card,
     * and it then restarts at LaunchActivity.
     */
    fun goFormatFinish(isSuccess: Boolean, dialog: ProgressDialog) {
        if (isSuccess) {
            // Formatting runs only after a successful erase. isFromErasePwd records that this
            // reset came from erasing the password.
            fsManager!!.exfatFormat("PhotoCube", 1)
            BaseActivity.autoBackupData.isFromErasePwd = true
            AlertDialog.Builder(this).setCancelable(false)
                    .setMessage(R.string.st_operation_completed)
                    .setPositiveButton(android.R.string.yes)
                    { _, _ ->
                        var intent = Intent()
                        // CLEAR_TOP, together with finish(), leaves LaunchActivity as the screen
                        // the user returns to.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.setClass(this, LaunchActivity::class.java)
                        startActivity(intent)
                        finish()
                    }
                    .show()
        } else {
            AlertDialog.Builder(this).setCancelable(false)
                    .setMessage(R.string.st_operation_failed)
                    .setPositiveButton(android.R.string.yes)
                    { _, _ ->
                    }
                    .show()
        }
        dialog.dismiss()
    }
    /**
     * Checks the entered PIN against the card with clrPWD, called on the UI thread inside
     * onTextChanged. On failure the watcher stays attached, so the user can retry as often as
     * needed. The setText("") that follows re-enters onTextChanged with length 0, which the length
     * check ignores.
     */
    private fun clearPassword() {
        findViewById<PinView>(R.id.pinView).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.length == maxPasswordLength) {
                    val isSuccess = fsManager!!.clrPWD(NSFileSystemUtility.SD_CARD, s.toString().toByteArray(charset("US-ASCII")))
                    if (isSuccess) {
                        //stop watch remove
                        findViewById<PinView>(R.id.pinView).removeTextChangedListener(this)
                        // In change mode this hands the same field to setPassword. Otherwise
                        // clearing ends the screen.
                        if (isChangePassword()) {
                            if (isCanChangeSDCard) {
                                findViewById<TextView>(R.id.tv_password_wording).text = getString(R.string.st_input_new_microsd_password)
                            } else {
                                findViewById<TextView>(R.id.tv_password_wording).text = getString(R.string.st_input_new_photocube_password)
                            }
                            findViewById<PinView>(R.id.pinView).setText("")
                            //to set password
                            setPassword()
                        } else {
                            finish()
                        }

                    } else {
                        showAlert(R.string.st_password_incorrect)
                        findViewById<PinView>(R.id.pinView).setText("")
                    }
                }
            }

        })
    }
    /**
     * Every four-digit attempt reopens the accessory before unlockCard. On success, autoBackupData
     * is replaced with a fresh instance, LaunchActivity is started, and this screen finishes. On
     * failure the field is cleared and the watcher stays attached.
     */
    private fun unlockAPP() {
        Log.d("cacaca","unlockAPP")
        findViewById<PinView>(R.id.pinView).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.length == maxPasswordLength) {
                    fsManager?.openAccessory()
                    val isSuccess = fsManager!!.unlockCard(NSFileSystemUtility.SD_CARD, s.toString().toByteArray(charset("US-ASCII")))
                    Log.d("cacacaaa","isSuccess:$isSuccess")
                    if (isSuccess) {
                        // A new AutoBackupData drops any state held from before the unlock,
                        // including an isFromErasePwd flag set by a reset.
                        BaseActivity.autoBackupData = AutoBackupData()
                        intentTo(LaunchActivity::class.java)
                        finish()
                    } else {
                        closeAOAByUser()
                        showAlert(R.string.st_password_incorrect)
                        findViewById<PinView>(R.id.pinView).setText("")

                    }
                }
            }

        })

    }

    /**
     * True only for actionChangePassword (2).
     */
    private fun isChangePassword(): Boolean {
        return action != null && action == LockPassSettingActivity.actionChangePassword
    }

    /**
     * First step of setting a PIN. For example, typing 1234 stores "1234" in firstPassword,
     * switches the prompt to the confirm wording, clears the field, and hands over to
     * setConfirmListener.
     */
    private fun setPassword() {
        findViewById<PinView>(R.id.pinView).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.length == maxPasswordLength) {
                    if (isCanChangeSDCard) {
                        findViewById<TextView>(R.id.tv_password_wording).text = getString(R.string.st_confirm_microsd_password)
                    } else {
                        findViewById<TextView>(R.id.tv_password_wording).text = getString(R.string.st_confirm_photocube_password)
                    }
                    firstPassword = s.toString()
                    // Clearing happens while this watcher is still attached, but the resulting
                    // length-0 call is ignored. The confirm watcher is added only after the field
                    // is empty, so it starts from zero digits.
                    findViewById<PinView>(R.id.pinView).setText("")
                    findViewById<PinView>(R.id.pinView).removeTextChangedListener(this)
                    //start on confirm watch
                    setConfirmListener()
                }
            }

        })
    }

     /**
      * Second step of setting a PIN. For example, with firstPassword "1234", typing 1234 writes
      * the password, while typing 1243 shows the mismatch alert and restarts at the first entry.
      */
     fun setConfirmListener() {
        findViewById<PinView>(R.id.pinView).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.length == maxPasswordLength) {
                    if (firstPassword == s.toString()) {
                        // In the change flow clrPWD has already removed the old password, so no
                        // old password bytes are passed here. The card is unlocked right after, so
                        // it stays usable with the new password. A failed write is reported and
                        // the field cleared, so the confirmation can be entered again.
                        if (fsManager?.setPWD(NSFileSystemUtility.SD_CARD, "".toByteArray(charset("US-ASCII")), s.toString().toByteArray(charset("US-ASCII"))) != true) {
                            showAlert(R.string.st_operation_failed)
                            findViewById<PinView>(R.id.pinView).setText("")
                            return
                        }
                        // The unlockCard result is not checked. The dialog appears after any
                        // successful setPWD.
                        fsManager?.unlockCard(NSFileSystemUtility.SD_CARD, s.toString().toByteArray(charset("US-ASCII")))
                        // Either button finishes the screen. The positive one first opens an email
                        // draft that holds the new PIN.
                        AlertDialog.Builder(this@LockPassSettingActivity)
                                .setMessage(R.string.st_retrieve_app_password)
                                .setNegativeButton(android.R.string.no) { _, _ ->
                                    finish()
                                }
                                .setPositiveButton(R.string.st_retrieve_password) { _, _ ->
                                    val emailContent = "Password: " + s

                                    // A mailto URI with an empty address leaves the recipient
                                    // blank for the user to fill in.
                                    val uri = Uri.fromParts(
                                            "mailto", "", null)
                                    // ACTION_SENDTO with a mailto URI limits the chooser to apps
                                    // that handle email.
                                    val send = Intent(Intent.ACTION_SENDTO, uri)
                                    send.putExtra(Intent.EXTRA_SUBJECT, "PhotoFast product password")
                                    // Html.fromHtml turns the <br/> tags into line breaks in the
                                    // message body.
                                    send.putExtra(Intent.EXTRA_TEXT,
                                            Html.fromHtml(
                                                    emailContent + "<br/><br/>Thank you."))
                                    startActivity(send)
                                    finish()
                                }
                                .show()
                    } else {
                        showAlert(R.string.st_password_mismatch)
                        // Clearing firstPassword and re-adding setPassword means both entries must
                        // be typed again after a mismatch.
                        firstPassword = ""
                        findViewById<PinView>(R.id.pinView).setText("")
                        if (isCanChangeSDCard) {
                            findViewById<TextView>(R.id.tv_password_wording).text = getString(R.string.st_input_microsd_password)
                        } else {
                            findViewById<TextView>(R.id.tv_password_wording).text = getString(R.string.st_photocube_passwd)
                        }
                        // This watcher is removed before setPassword adds the first-entry watcher,
                        // so only one watcher is attached to the field.
                        findViewById<PinView>(R.id.pinView).removeTextChangedListener(this)
                        setPassword()
                    }
                }
            }

        })
    }
}
