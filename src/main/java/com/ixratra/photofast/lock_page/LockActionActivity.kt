/*
 * Shows the lock screen for a connected accessory and sends each password action to
 * LockPassSettingActivity, with an extra naming change, clear or set. The static
 * BaseActivity.isCanChangeSDCard flag picks microSD or PhotoCube wording for titles and alerts.
 * While an accessory is attached, the lock checkbox mirrors isAoAPasswordSet(): onResume and every
 * checked change resync it. The box therefore only reports state, and the launched screen makes
 * the change. Every action first checks isAoAAttached() and shows a not-connected alert if that is
 * false.
 */
package com.ixratra.photofast.lock_page

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import com.ixratra.photofast.R
import com.ixratra.photofast.base.BaseActivity
import com.ixratra.photofast.base.BaseFileActivity
import com.ixratra.photofast.utility.Utility

class LockActionActivity : BaseFileActivity() {
    /**
     * Resyncs the box each time the screen returns, including after LockPassSettingActivity
     * finishes, because that screen may have set or cleared the password.
     */
    override fun onResume() {
        super.onResume()
        checkAOAStatus()
    }

    /**
     * The box changes only while attached; when detached, it keeps whatever state it had.
     */
    private fun checkAOAStatus() {
        if (isAoAAttached()) {
            findViewById<AppCompatCheckBox>(R.id.switch_lock).isChecked = isAoAPasswordSet()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock_action)
        if (BaseActivity.isCanChangeSDCard) {
            findViewById<TextView>(R.id.tv_lock_title).text = getString(R.string.st_microsd_lock)
            findViewById<TextView>(R.id.tv_title_report).text = getString(R.string.st_microsd_lock)
            findViewById<TextView>(R.id.tv_change_passwrod).text =
                    getString(R.string.st_change_microsd_password)

        } else {
            findViewById<TextView>(R.id.tv_lock_title).text =
                    getString(R.string.st_photocube_lock)
            findViewById<TextView>(R.id.tv_title_report).text =
                    getString(R.string.st_photocube_lock)
            findViewById<TextView>(R.id.tv_change_passwrod).text =
                    getString(R.string.st_change_photocube_password)

        }

        findViewById<ImageView>(R.id.header_left).setOnClickListener { finish() }
        // Changing the password needs an attached accessory that already has a password; otherwise
        // an alert names the failed condition.
        findViewById<LinearLayout>(R.id.ll_change_password).setOnClickListener {
            if (isAoAAttached()) {
                if (isAoAPasswordSet()) {
                    val intent = Intent()
                    intent.putExtra(
                        LockPassSettingActivity.keyAction,
                        LockPassSettingActivity.actionChangePassword
                    )

                    intent.setClass(this, LockPassSettingActivity::class.java)
                    startActivity(intent)
                } else {
                    if (BaseActivity.isCanChangeSDCard) {
                        showAlert(R.string.st_this_microsd_has_not_been_set_password)
                    } else {
                        showAlert(R.string.st_this_photocube_has_not_been_set_password)
                    }
                }
            } else {
                showAlert(R.string.st_device_not_connected)
            }


        }
        // A tap toggles the box before this listener runs, and the change listener below resets it
        // at once to the real state. The branch therefore depends only on isAoAPasswordSet(): if
        // set, it leads to clearing; if unset, it shows a confirm dialog and then leads to
        // setting.
        findViewById<AppCompatCheckBox>(R.id.switch_lock).setOnClickListener {
            if (isAoAAttached()) {
                if (isAoAPasswordSet()) {
                    val intent = Intent()
                    intent.putExtra(
                        LockPassSettingActivity.keyAction,
                        LockPassSettingActivity.actionClearPassword
                    )
                    intent.setClass(this, LockPassSettingActivity::class.java)
                    startActivity(intent)
                } else {
                    Utility(this).showConfirmAlert(getString(R.string.st_accessory_password_hint)) { di, i ->
                        val intent = Intent()
                        intent.putExtra(
                            LockPassSettingActivity.keyAction,
                            LockPassSettingActivity.actionSetPassword
                        )

                        intent.setClass(this, LockPassSettingActivity::class.java)
                        startActivity(intent)
                    }
                }

            } else {
                showAlert(R.string.st_device_not_connected)
                // When detached, checkAOAStatus leaves the toggled value in place, so it is forced
                // off here.
                findViewById<AppCompatCheckBox>(R.id.switch_lock).isChecked = false

            }

        }

        // Setting an unchanged value fires no further change event, so this resync does not loop.
        findViewById<AppCompatCheckBox>(R.id.switch_lock).setOnCheckedChangeListener { buttonView, isChecked ->
            checkAOAStatus()
        }
    }
}
