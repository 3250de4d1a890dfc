/*
 * Shows a summary of stored backup and restore history read from prefHelper and sends the user to
 * RestoreListActivity for calendar, contact, music or document restores. onCreate builds the
 * labels, fills the summary through setBackupPhotoInfo and wires the click handlers. onRestart
 * repeats the fill, so the labels show any values changed while the screen was stopped. Each
 * restore handler first stops if checkPermissionAndAlert returns true, then tags the activity's
 * own intent with a keyType and reuses it to launch the list. The reset dialog clears the stored
 * values and refills the summary.
 */
package com.ixratra.photofast.simple_mode

import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ixratra.photofast.R
import com.ixratra.photofast.RestoreListActivity
import com.ixratra.photofast.base.BaseFileActivity

class SimpleModeBackupInfoActivity : BaseFileActivity() {
    override fun onRestart() {
        super.onRestart()
        setBackupPhotoInfo()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_mode_backup_info)

        // Each restore label joins two strings with no separator, for example st_calendar followed
        // directly by st_restore.
        var tv = findViewById<TextView>(R.id.tv_calendar_restore)
        tv.text = String.format("%s%s", getString(R.string.st_calendar), getString(R.string.st_restore))
        tv = findViewById(R.id.tv_contact_restore)
        tv.text = String.format("%s%s", getString(R.string.st_contact), getString(R.string.st_restore))
        tv = findViewById(R.id.tv_audio_restore)
        tv.text = String.format("%s%s", getString(R.string.st_music), getString(R.string.st_restore))
        tv = findViewById(R.id.tv_doc_restore)
        tv.text = String.format("%s%s", getString(R.string.st_document), getString(R.string.st_restore))

        setBackupPhotoInfo()

        findViewById<TextView>(R.id.tv_calendar_restore).setOnClickListener {
            if (checkPermissionAndAlert()) {
                return@setOnClickListener
            }

            // The activity's own launching intent is changed and reused, so any extras it arrived
            // with are passed on to RestoreListActivity, and keyType is overwritten on each tap.
            intent.putExtra("keyType", "typeCalendar")
            intent.setClass(this, RestoreListActivity::class.java)
            startActivity(intent)
        }

        findViewById<TextView>(R.id.tv_contact_restore).setOnClickListener {
            if (checkPermissionAndAlert()) {
                return@setOnClickListener
            }
            intent.putExtra("keyType", "typeContact")
            intent.setClass(this, RestoreListActivity::class.java)
            startActivity(intent)
        }

        findViewById<TextView>(R.id.tv_audio_restore).setOnClickListener {
            if (checkPermissionAndAlert()) {
                return@setOnClickListener
            }
            intent.putExtra("keyType", "typeAudio")
            intent.setClass(this, RestoreListActivity::class.java)
            startActivity(intent)
        }

        findViewById<TextView>(R.id.tv_doc_restore).setOnClickListener {
            if (checkPermissionAndAlert()) {
                return@setOnClickListener
            }
            // Only the document path calls checkFolderExist before launching.
            checkFolderExist()
            intent.putExtra("keyType", "typeDocument")
            intent.setClass(this, RestoreListActivity::class.java)
            startActivity(intent)
        }

        findViewById<TextView>(R.id.tv_reset).setOnClickListener {
            var tmpStr = getString(R.string.st_reset)

            // Korean devices get a fixed Korean confirmation prompt
            val country = this@SimpleModeBackupInfoActivity.resources.configuration.locale.country
            // Any country code containing "kr", in any letter case, gets the fixed prompt; every
            // other locale keeps st_reset.
            if (country.lowercase().contains("kr")) {
                tmpStr = "백업 기록이 초기화 됩니다. 초기화 하시겠습니까"
            }

            val builder = AlertDialog.Builder(this)
            // A question mark is appended to whichever message was chosen.
            builder.setMessage(String.format("%s?", tmpStr))
            builder.setNegativeButton(R.string.st_cancel, null)
            builder.setPositiveButton(R.string.st_ok) { _, _ ->

                prefHelper?.lastModifyContact = ""
                prefHelper?.lastRestoreCalendar = ""
                prefHelper?.lastRestoreContact = ""
                prefHelper?.lastRestoreDoc = ""
                prefHelper?.lastRestoreMusic = ""
                prefHelper?.lastBackupPhoto = ""
                prefHelper?.internalBackupCount = 0

                setBackupPhotoInfo()
            }
            builder.show()
        }

        findViewById<ImageView>(R.id.img_home).setOnClickListener { finish() }
    }

    private fun setBackupPhotoInfo() {
        Log.d("cacaca", "prefHelper?.lastRestoreMusic:" + prefHelper?.lastRestoreMusic)
        Log.d("cacaca", "prefHelper?.lastRestoreDoc:" + prefHelper?.lastRestoreDoc)

        val count = prefHelper?.internalBackupCount
        // A count of 0 shows txt_na; any other value, including null when prefHelper is absent, is
        // shown through toString.
        findViewById<TextView>(R.id.tv_backup_photo_cnt).text = if (count == null || count != 0) {
            count.toString()
        } else {
            getString(R.string.txt_na)
        }

        // Only an exact empty string counts as absent; a null from a missing prefHelper falls to
        // the else branch.
        findViewById<TextView>(R.id.tv_last_modify).text = if (prefHelper?.lastBackupPhoto == "") {
            getString(R.string.txt_na)
        } else {
            prefHelper?.lastBackupPhoto
        }

        findViewById<TextView>(R.id.tv_last_restore_calendar).text = if (prefHelper?.lastRestoreCalendar == "") {
            getString(R.string.txt_na)
        } else {
            // A recorded value is shown on a second line, under the st_previous_restore heading.
            String.format("%s\n%s", getString(R.string.st_previous_restore), prefHelper?.lastRestoreCalendar)
        }

        findViewById<TextView>(R.id.tv_last_restore_contact).text = if (prefHelper?.lastRestoreContact == "") {
            getString(R.string.txt_na)
        } else {
            String.format("%s\n%s", getString(R.string.st_previous_restore), prefHelper?.lastRestoreContact)
        }

        findViewById<TextView>(R.id.tv_last_restore_audio).text = if (prefHelper?.lastRestoreMusic == "") {
            getString(R.string.txt_na)
        } else {
            String.format("%s\n%s", getString(R.string.st_previous_restore), prefHelper?.lastRestoreMusic)
        }

        findViewById<TextView>(R.id.tv_last_restore_doc).text = if (prefHelper?.lastRestoreDoc == "") {
            getString(R.string.txt_na)
        } else {
            String.format("%s\n%s", getString(R.string.st_previous_restore), prefHelper?.lastRestoreDoc)
        }
    }
}
