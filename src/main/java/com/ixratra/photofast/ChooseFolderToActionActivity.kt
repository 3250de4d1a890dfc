/*
 * Shows a picker of destination storage and hands the choice back to the calling activity as a
 * type string under keySelectFolder with RESULT_OK, then closes. The in-app row always returns
 * typeDevice. The external row returns typeOTG only while a device is reported attached. The
 * Dropbox row returns typeDropbox only when a token is stored. The top bar is tinted by the
 * keyFileType extra the caller passed, so it matches the source being browsed.
 */
package com.ixratra.photofast

import com.ixratra.photofast.FileExploreActivity.Companion.keyFileType
import com.ixratra.photofast.FileExploreActivity.Companion.typeDevice
import com.ixratra.photofast.FileExploreActivity.Companion.typeDropbox
import com.ixratra.photofast.FileExploreActivity.Companion.typeOTG
import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.core.content.ContextCompat

import com.ixratra.photofast.base.BaseFileActivity
import com.ixratra.photofast.utility.Utility

import kotlinx.android.synthetic.main.activity_choose_folder_to_action.*

class ChooseFolderToActionActivity : BaseFileActivity() {
    companion object {
        /**
         * Result extra key; its value is typeDevice, typeOTG or typeDropbox from
         * FileExploreActivity.
         */
        const val keySelectFolder = "keySelectFolder"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_folder_to_action)

        ll_inapp_storage.setOnClickListener {
            val intent = Intent()
            intent.putExtra(keySelectFolder, typeDevice)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        ll_external.setOnClickListener {
            // isOtgAttached and isAoAAttached both lead to the same typeOTG result, so the caller
            // cannot tell them apart. With neither attached, an alert is shown and the screen
            // stays open.
            when {
                isOtgAttached() -> {
                    val intent = Intent()
                    intent.putExtra(keySelectFolder, typeOTG)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
                isAoAAttached() ->  {
                    val intent = Intent()
                    intent.putExtra(keySelectFolder, typeOTG)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
                else -> {
                    Utility(this).showConfirmAlert(getString(R.string.st_device_not_connected_3))
                }
            }
        }

        ll_type_dropbox.setOnClickListener {
            val dropboxToken = prefHelper?.getDropboxToken()
            // A null or blank token makes the tap do nothing: no result is set, no message is
            // shown and the screen stays open.
            if (!dropboxToken.isNullOrBlank()) {
                val intent = Intent()
                intent.putExtra(keySelectFolder, typeDropbox)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }

        img_left_icon.setOnClickListener {
            // Finishing without setResult gives the caller RESULT_CANCELED and no extras.
            finish()
        }

        // A missing or unknown keyFileType leaves the bar in its layout color.
        when(intent?.extras?.getString(keyFileType)) {
            typeDevice -> {
                fl_top_bar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorFileIn))
            }
            typeDropbox -> {
                fl_top_bar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorDropboxPrimary))
            }
            typeOTG -> {
                fl_top_bar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorFileExt))
            }
        }

    }
}
