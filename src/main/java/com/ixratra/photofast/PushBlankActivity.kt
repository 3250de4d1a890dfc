/*
 * Sets an empty layout and then finishes itself straight away in onCreate, so it leaves no screen
 * open.
 */
package com.ixratra.photofast

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class PushBlankActivity: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_push_blank)
        finish()
    }


}
