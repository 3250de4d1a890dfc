package com.ixratra.photofast.facebook

import android.os.Bundle
import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.facebook.GraphResponse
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
                // triggers the callback; a failed request gives an empty list.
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
        // The large limit asks for everything in one page, but the server caps it, so each next
        // page is fetched with the same callback until none is left. A failed request (no JSON
        // object) adds nothing and ends the list.
        val list = ArrayList<FacebookVideoData.Data>()
        val request = GraphRequest(
            AccessToken.getCurrentAccessToken(),
            "/me/videos/uploaded?limit=1000000",
            params,
            HttpMethod.GET
        ) {
            list.addAll(Gson().fromJson(it.jsonObject?.toString(), FacebookVideoData::class.java)?.data ?: listOf())
            val next = it.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT)
            if (next != null) {
                next.callback = it.request.callback
                next.executeAsync()
            } else callback(list)
        }
        request.executeAsync()
    }

    fun getUserUploadedPhotos(callback: (List<FacebookVideoData.Data>)->Unit) {
        var params = Bundle()
        params.putString("fields", "source")
        // Paged and failed requests are handled as for videos.
        val list = ArrayList<FacebookVideoData.Data>()
        val request = GraphRequest(
            AccessToken.getCurrentAccessToken(),
            "/me/photos/uploaded?limit=1000000",
            params,
            HttpMethod.GET
        ) {
            // Photos are parsed with the same FacebookVideoData class as videos.
            list.addAll(Gson().fromJson(it.jsonObject?.toString(), FacebookVideoData::class.java)?.data ?: listOf())
            val next = it.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT)
            if (next != null) {
                next.callback = it.request.callback
                next.executeAsync()
            } else callback(list)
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
