package com.ixratra.photofast.facebook

import android.os.Bundle
import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.facebook.HttpMethod
import com.google.gson.Gson
import com.ixratra.photofast.base.BaseActivity
import com.ixratra.photofast.data.FacebookVideoData

class FacebookTools(var baseActivity: BaseActivity) {
    // Fetches videos and photos in parallel; the callback fires once both lists have arrived
    fun getUploadFileList(callback: (List<FacebookVideoData.Data>, List<FacebookVideoData.Data>)->Unit) {
        var videoList:List<FacebookVideoData.Data>? = null
        var photosList:List<FacebookVideoData.Data>? = null
        getUserUploadedVideo {
            videoList = it
            if (videoList != null && photosList != null) {
                // Photos are passed first and videos second. Whichever response arrives last
                // triggers the callback, and if either list stays null it never fires.
                callback(photosList!!, videoList!!)
            }
        }

        getUserUploadedPhotos {
            photosList = it
            if (videoList != null && photosList != null) {
                callback(photosList!!, videoList!!)
            }
        }
    }

    fun getUserUploadedVideo(callback: (List<FacebookVideoData.Data>)->Unit) {
        var params = Bundle()
        // Only the source field of each item is requested.
        params.putString("fields", "source")
        // The large limit asks for everything in one page; no further pages are fetched.
        val request = GraphRequest(
            AccessToken.getCurrentAccessToken(),
            "/me/videos/uploaded?limit=1000000",
            params,
            HttpMethod.GET
        ) {
            callback(Gson().fromJson(it.jsonObject.toString(), FacebookVideoData::class.java).data)
        }
        request.executeAsync()
    }

    fun getUserUploadedPhotos(callback: (List<FacebookVideoData.Data>)->Unit) {
        var params = Bundle()
        params.putString("fields", "source")
        val request = GraphRequest(
            AccessToken.getCurrentAccessToken(),
            "/me/photos/uploaded?limit=1000000",
            params,
            HttpMethod.GET
        ) {
            // Photos are parsed with the same FacebookVideoData class as videos.
            callback(Gson().fromJson(it.jsonObject.toString(), FacebookVideoData::class.java).data)
        }
        request.executeAsync()
    }

    companion object {
        /**
         * Counts as logged in whenever a current access token exists.
         */
        fun isLogin(): Boolean = AccessToken.getCurrentAccessToken() != null
    }
}
