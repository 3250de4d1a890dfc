/*
 * Shows one image in photo_view, loaded by Glide as a bitmap from the URL passed under keyUrl, and
 * hides the progress bar once loading ends either way.
 */
package com.ixratra.photofast

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

import kotlinx.android.synthetic.main.activity_dropbox_image.*

class DropboxImageActivity : AppCompatActivity() {
    companion object {
        val keyUrl = "keyUrl"
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dropbox_image)
        Glide.with(this)
            .asBitmap()
            .load(intent?.extras?.getString(keyUrl))
            .listener(object: RequestListener<Bitmap> {
                override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    progressBar.visibility = View.GONE
                    // Returning false lets Glide go on with its normal handling and put the bitmap
                    // into the target; the listener only hides the spinner.
                    return false
                }

                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                    // Failure also hides the spinner, so a failed load does not leave the progress
                    // bar running.
                    progressBar.visibility = View.GONE
                    return false
                }

            })
            .into(photo_view)
    }
}
