/*
 * Holds Context-bound UI and file helpers: confirm dialogs, shareable URIs for PFFile objects,
 * storage page titles, and a filename check against a fixed set of forbidden characters.
 */
package com.ixratra.photofast.utility

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.net.Uri

import androidx.core.content.FileProvider

import com.ixratra.photofast.R
import com.ixratra.photofast.file.DevicePFFile
import com.ixratra.photofast.file.PFFile

class Utility(val context: Context) {

    fun showConfirmAlert(msg: String) {
        // With a non-Activity context or a finishing Activity the call does nothing; otherwise the
        // dialog is posted to the UI thread.
        if (context is Activity && !context.isFinishing) {
            context.runOnUiThread {
                AlertDialog.Builder(context).setMessage(msg)
                    // The dialog is automatically dismissed when a dialog button is clicked.
                    .setPositiveButton(android.R.string.yes, null).show()
            }
        }

    }

    /**
     * This overload has no such guard or thread switch, so the caller must be on the UI thread
     * with a context that can show a dialog.
     */
    fun showConfirmAlert(msg: String, callback: DialogInterface.OnClickListener) {
        AlertDialog.Builder(context).setMessage(msg)
            // Specifying a listener allows you to take an action before dismissing the dialog.
            // The dialog is automatically dismissed when a dialog button is clicked.
            .setNegativeButton(android.R.string.no, null)
            .setPositiveButton(android.R.string.yes, callback).show()
    }

    fun getRightUri(file: PFFile): android.net.Uri? {
        var uri: Uri? = Uri.EMPTY
        if (file is DevicePFFile) {
            // The authority must match a FileProvider the app declares, or getUriForFile throws
            // IllegalArgumentException.
            uri = FileProvider.getUriForFile(
                context,
                context.applicationContext.packageName + ".my.package.name.provider",
                file.getFileFromUri()
            )
        } else {
            // Non-device files use their own uri, which may be null.
            uri = file.uri;

        }
        return uri
    }

    fun getPageTitle(type: String?): String {
        // A null or unknown type gives an empty title.
        when (type) {
            "typeDevice" -> {
                return context.getString(R.string.st_inapp_storage)
            }
            "typeOTG" -> {
                return context.getString(R.string.st_external_storage)
            }
            "typeDropbox" -> {
                return context.getString(R.string.st_dropbox)
            }
            else -> {
                return ""
            }

        }

    }

    companion object {
        /**
         * Strings and Chars are mixed, so the array is typed Any and each entry is compared
         * through toString().
         */
        val illegalFileNameChars =
            arrayOf<Any>("\\", '/', ':', '*', '?', "\"", '“', '”', '〃', '<', '>', '|', "%", "#")

        val illegalFileChar: String get() {
            var illegalChars = ""
            for (i in 0 until illegalFileNameChars.size) {
                // Each entry is put in front of the text built so far and followed by a space, so
                // the result is in reverse order; the first two entries alone give "/ \ ".
                illegalChars = illegalFileNameChars[i].toString() + " " + illegalChars
            }
            return illegalChars;
        }

        /**
         * A plain substring search, so any single forbidden character makes the name illegal; an
         * empty name is legal.
         */
        fun isIllegalFileNameChar(fileName: String): Boolean {
            var isIllegal = false
            for (char in illegalFileNameChars) {
                if (fileName.contains(char.toString())) {
                    isIllegal = true
                    break
                }
            }
            return isIllegal
        }


    }
}
