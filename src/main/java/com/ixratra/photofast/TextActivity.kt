/*
 * Lets the user write a titled text memo and returns it to the caller as a MemoTextData result.
 * The caller's extras choose the title bar colour and may ask for the content to be filled from
 * the clipboard. Before the confirm button packs the title and content into the result intent, it
 * rejects any title that contains forbidden file-name characters.
 */
package com.ixratra.photofast

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import androidx.core.content.ContextCompat

import com.ixratra.photofast.base.BaseActivity
import com.ixratra.photofast.data.MemoTextData
import com.ixratra.photofast.utility.Utility

import kotlinx.android.synthetic.main.activity_text.*

class TextActivity: BaseActivity() {
    companion object {
        /**
         * Extra key under which the finished memo is returned in the result intent.
         */
        const val keyMemoTextData = "keyMemoTextData"
        /**
         * Any non-blank string under this extra turns on the clipboard prefill, and its actual
         * value is otherwise ignored.
         */
        const val keyIsFromClip = "keyIsFromClip"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_text)

        img_back.setOnClickListener {
            finish()
        }

        val bundle = intent?.getExtras()
        val fileType = bundle?.getString("keyFileType")
        // An unknown or missing file type leaves the title bar in the layout's default colour.
        when (fileType) {
            "typeDevice" -> ll_title_container.setBackgroundColor(ContextCompat.getColor(this, R.color.colorFileIn))
            "typeOTG" -> ll_title_container.setBackgroundColor(ContextCompat.getColor(this, R.color.colorFileExt))
            "typeDropbox" -> ll_title_container.setBackgroundColor(ContextCompat.getColor(this, R.color.colorDropboxPrimary))
        }

        img_okay.setOnClickListener {
            // On a forbidden character the alert lists the forbidden set, and the activity stays
            // open with no result set.
            if (Utility.isIllegalFileNameChar(et_title.text.toString())) {
                Utility(this).showConfirmAlert(getString(R.string.st_forbidden_characters) + Utility.illegalFileChar)
                return@setOnClickListener
            }

            val intent = Intent()
            val data = MemoTextData()
            data.title = et_title.text.toString()
            data.content = et_content.text.toString()
            intent.putExtra(keyMemoTextData, data)
            // RESULT_OK is set only here, so closing through the back icon returns the default
            // cancelled result.
            setResult(Activity.RESULT_OK, intent)

            finish()
        }



        et_content.setVerticalScrollBarEnabled(true)
        et_content.addTextChangedListener(object: TextWatcher{
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            // The confirm icon is shown once the content is non-empty, and nothing here hides it
            // again if the text is later cleared.
            override fun afterTextChanged(editable: Editable) {
                if (et_content.text.toString().length != 0) {
                    img_okay.visibility = View.VISIBLE
                }
            }
        })


        val fromClipBundle = intent?.getExtras()
        val isFromClip = fromClipBundle?.getString(keyIsFromClip)
        // This runs after the watcher is attached, so prefilled clipboard text also reveals the
        // confirm icon. Only the first clip item is used, and with no clip the content is set to
        // null, which empties it.
        if (!isFromClip.isNullOrBlank()) {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            et_content.setText(clipboard.getPrimaryClip()?.getItemAt(0)?.getText())
        }



    }
}
