/*
 * A non-cancelable, untitled dialog from the dialog_text_loading layout that shows one line of
 * caller-supplied text via setText, with no button of its own to close it.
 */
package com.ixratra.photofast.view

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.Window
import android.widget.TextView
import com.ixratra.photofast.R

class TextLoadingDialog(context: Context) : Dialog(context) {
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(false)

        val view = View.inflate(context, R.layout.dialog_text_loading, null)
        setContentView(view)
    }

    fun setText(text: String) {
        findViewById<TextView>(R.id.dialog_text_yo).text = text
    }
}
