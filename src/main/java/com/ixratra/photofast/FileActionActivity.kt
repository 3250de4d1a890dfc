/*
 * Serves as a small input dialog for one of five file actions chosen by the keyAction extra:
 * rename, create folder, lock, unlock and unzip. onCreate tints the background by keyFileType and
 * sets titles, hints and the second field for the action. btn_action then validates the input, and
 * a go method returns it with RESULT_OK. Rename and create folder return a name under
 * keyFolderName. Lock, unlock and unzip return et_column_1's text under keyPassword. The caller
 * carries out the file operation; this screen only collects and checks input.
 */
package com.ixratra.photofast

import com.ixratra.photofast.FileExploreActivity.Companion.keyFileType
import com.ixratra.photofast.FileExploreActivity.Companion.typeDevice
import com.ixratra.photofast.FileExploreActivity.Companion.typeDropbox
import com.ixratra.photofast.FileExploreActivity.Companion.typeOTG
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat

import com.ixratra.photofast.base.BaseFileActivity
import com.ixratra.photofast.utility.Utility

import kotlinx.android.synthetic.main.activity_new_folder.*

class FileActionActivity : BaseFileActivity() {
    // Set once in onCreate from keyAction and read again by the button handler, so a missing or
    // unknown action makes btn_action do nothing.
    var actionType: String ? = null
    companion object {
        const val keyAction = "keyAction"
        const val actionRename = "actionRename"
        const val actionUnLock = "actionUnLock"
        const val actionLock = "actionLock"
        const val actionCreateFolder = "actionCreateFolder"
        const val actionUnZip = "actionUnZip"
        /**
         * For rename it carries the current name in and the new name out; for create folder it
         * only carries the result out.
         */
        const val keyFolderName = "keyFolderName"
        const val keyPassword = "keyPassword"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_folder)
        actionType = intent?.extras?.getString(keyAction)
        when(intent?.extras?.getString(keyFileType)) {
            typeDevice -> {
                ll_bg.setBackgroundColor(ContextCompat.getColor(this, R.color.colorFileIn))
            }
            typeDropbox -> {
                ll_bg.setBackgroundColor(ContextCompat.getColor(this, R.color.colorDropboxPrimary))
            }
            typeOTG -> {
                ll_bg.setBackgroundColor(ContextCompat.getColor(this, R.color.colorFileExt))
            }
        }
        when (actionType) {
            actionRename -> {
                // getFolderName gives an empty string when the key is absent, but the !! below
                // still needs the launching intent to have extras.
                val folderName = getFolderName()
                // When the extension may not be changed, only the base name is offered for
                // editing. "photo.jpg" gives "photo" because lastIndexOf(".") is 5. ".hidden" (dot
                // at index 0) and "notes" are shown whole.
                val name = if (!prefHelper!!.isCanModifyExtension()) {
                    if (folderName!!.lastIndexOf(".") > 0) {
                        val index = folderName.lastIndexOf(".")
                        folderName.substring(0, index)
                    } else {
                        folderName
                    }
                } else {
                    folderName
                }
                et_column_1.setText(name)
                tv_title.text = getString(R.string.st_rename)
                tv_sub_title.text = getString(R.string.st_rename_input_new_name)
            }
            // No changes; the screen keeps its layout defaults.
            actionCreateFolder -> {
            }
            actionUnLock -> {
                tv_title.text = getString(R.string.st_lock)
                tv_sub_title.text = getString(R.string.st_input_lock_code)
            }
            actionLock -> {
                // The second field lets the code be typed twice and compared on submit.
                et_column_2.visibility = View.VISIBLE
                tv_title.text = getString(R.string.st_lock)
                tv_sub_title.text = getString(R.string.st_lock_file_password)
                et_column_1.hint = getString(R.string.st_input_lock_code)
                et_column_2.hint = getString(R.string.st_confirm_lock_code)
            }
            actionUnZip -> {
                // Unzip does not wait for input: it finishes at once with RESULT_OK, passing
                // et_column_1's current text as keyPassword.
                goUnlock()
            }
        }

        btn_action.setOnClickListener {
            when(actionType) {
                actionRename -> {
                    val folderName = et_column_1.text.toString()
                    // The checks run in order, and the first failure shows an alert and keeps the
                    // screen open. Forbidden characters come first, listed from
                    // Utility.illegalFileChar. Then blank names and names starting or ending with
                    // a dot are rejected, so "a.b" passes but ".a" and "a." do not.
                    if (Utility.isIllegalFileNameChar(folderName)) {
                        Utility(this).showConfirmAlert(getString(R.string.st_forbidden_characters) + Utility.illegalFileChar)
                        return@setOnClickListener
                    }
                    if (folderName.isBlank() || folderName.startsWith('.') || folderName.endsWith('.')) {
                        Utility(this).showConfirmAlert(getString(R.string.st_forbidden_characters_start_end))
                        return@setOnClickListener
                    }
                    goRename()
                }
                actionCreateFolder  -> {
                    val folderName = et_column_1.text.toString()
                    // Same checks as rename, applied to the new folder name.
                    if (Utility.isIllegalFileNameChar(folderName)) {
                        Utility(this).showConfirmAlert(getString(R.string.st_forbidden_characters) + Utility.illegalFileChar)
                        return@setOnClickListener
                    }
                    if (folderName.isBlank() || folderName.startsWith('.') || folderName.endsWith('.')) {
                        Utility(this).showConfirmAlert(getString(R.string.st_forbidden_characters_start_end))
                        return@setOnClickListener
                    }
                    goCreateFolder()
                }
                actionLock -> {
                    // Equality is the only check, so two empty fields pass and return an empty
                    // code.
                    if (et_column_1.text.toString() != et_column_2.text.toString()) {
                        Utility(this).showConfirmAlert(getString(R.string.st_unlock_file_password))
                        return@setOnClickListener
                    }
                    goLock()
                }
                actionUnLock -> {
                    // Empty input is ignored silently; any other text is returned unchecked.
                    if (et_column_1.text.toString().isNotEmpty()) {
                        goUnlock()
                    }
                }
            }
        }

        btn_close.setOnClickListener {
            // Closing without setResult gives the caller RESULT_CANCELED and no extras.
            finish()
        }
    }


    private fun goUnlock() {
        val intent = Intent()
        intent.putExtra(keyPassword, et_column_1.text.toString())
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    // Returns the keyFolderName extra: an empty string when the key is absent, or null when the
    // intent has no extras.
    private fun getFolderName(): String? {
        return intent?.extras?.getString(keyFolderName, "")
    }

    private fun goLock() {
        val intent = Intent()
        intent.putExtra(keyPassword, et_column_1.text.toString())
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun goRename() {
        val intent = Intent()
        var folderName = et_column_1.text.toString()
        if (!prefHelper!!.isCanModifyExtension()) {
            // Keep the original extension when it may not be edited
            val lastFolderName = getFolderName()
            // For example, an original name of "photo.jpg" and a typed "trip" give "trip.jpg".
            // With an original of "notes" or ".hidden" the typed name is returned as is.
            if (lastFolderName!!.lastIndexOf(".") > 0) {
                val indexLastDot = lastFolderName.lastIndexOf(".")
                folderName = folderName + lastFolderName.substring(indexLastDot, lastFolderName.length)
            }
        }
        intent.putExtra(keyFolderName, folderName)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun goCreateFolder() {
        val intent = Intent()
        // The name has already passed the checks in the btn_action handler.
        intent.putExtra(keyFolderName, et_column_1.text.toString())
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}
