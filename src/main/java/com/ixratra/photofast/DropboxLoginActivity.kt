/*
 * Makes sure a Dropbox token is stored, then opens FileExploreActivity in Dropbox mode and closes
 * itself. On the first pass it starts the Dropbox OAuth2 flow. When the user comes back, onRestart
 * launches a fresh instance. The onCreate of that instance finds the token from Auth, saves it
 * through PrefHelper and moves on.
 */
package com.ixratra.photofast

import com.ixratra.photofast.FileExploreActivity.Companion.keyFileType
import com.ixratra.photofast.FileExploreActivity.Companion.typeDropbox
import android.content.Intent
import android.os.Bundle
import android.util.Log

import com.dropbox.core.android.Auth
import com.ixratra.photofast.base.BaseActivity
import com.ixratra.photofast.utility.PrefHelper

class DropboxLoginActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dropbox_login)
        var prefHelper = PrefHelper(this)
        val dropboxToken = prefHelper.getDropboxToken()
        // Order matters here. The saved token is checked first, then a token from a just-finished
        // auth flow. A new auth flow is started only when both are null or empty.
        if (!dropboxToken.isNullOrEmpty()) {
            goFileExplorer()
        } else {
            val accessToken = Auth.getOAuth2Token()
            if (accessToken.isNullOrEmpty()) {
                // Leaves the app for Dropbox sign-in while this activity stays open underneath,
                // which is why onRestart runs on return.
                Auth.startOAuth2Authentication(this, getString(R.string.dropbox_key))
            } else {
                prefHelper.setDropboxToken(Auth.getOAuth2Token())
                goFileExplorer()
            }
        }
    }

    private fun goFileExplorer() {
        val intent = Intent()
        intent.setClass(this, FileExploreActivity::class.java)
        intent.putExtra(keyFileType, typeDropbox)
        startActivity(intent)
        // Finishing removes the login screen from the back stack, so Back from the explorer does
        // not land here.
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only logs; the token is picked up by onCreate after onRestart, not from this result.
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("cacaca", "requestCode:$requestCode")
        Log.d("cacaca", "resultCode:$resultCode")
        Log.d("cacaca", "data:$data")
    }

    override fun onRestart() {
        super.onRestart()
        // Back from the Dropbox auth flow: restart this screen to pick up the token
        finish()
        intentTo(DropboxLoginActivity::class.java)
        Log.d("cacaca", "onRestart token:${Auth.getOAuth2Token() != null}")
        Log.d("cacaca", "onRestart id:${Auth.getUid()}")
    }
}
