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
        // The large limit asks for everything in one page, but the server caps it, so addPage
        // fetches each next page until none is left.
        val list = ArrayList<FacebookVideoData.Data>()
        val request = GraphRequest(
            AccessToken.getCurrentAccessToken(),
            "/me/videos/uploaded?limit=1000000",
            params,
            HttpMethod.GET
        ) {
            addPage(list, it, callback)
        }
        request.executeAsync()
    }

    fun getUserUploadedPhotos(callback: (List<FacebookVideoData.Data>)->Unit) {
        var params = Bundle()
        params.putString("fields", "source")
        val list = ArrayList<FacebookVideoData.Data>()
        val request = GraphRequest(
            AccessToken.getCurrentAccessToken(),
            "/me/photos/uploaded?limit=1000000",
            params,
            HttpMethod.GET
        ) {
            // Photos are parsed with the same FacebookVideoData class as videos.
            addPage(list, it, callback)
        }
        request.executeAsync()
    }

    /**
     * Adds one page of a paged request to list and asks for the next page with the same callback;
     * after the last page, list goes to callback. A failed request (no JSON object) adds nothing
     * and ends the list.
     */
    private fun addPage(list: ArrayList<FacebookVideoData.Data>, response: GraphResponse, callback: (List<FacebookVideoData.Data>)->Unit) {
        list.addAll(Gson().fromJson(response.jsonObject?.toString(), FacebookVideoData::class.java)?.data ?: listOf())
        val next = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT)
        if (next != null) {
            next.callback = response.request.callback
            next.executeAsync()
        } else callback(list)
    }

    companion object {
        /**
         * Counts as logged in whenever a current access token exists.
         */
        fun isLogin(): Boolean = AccessToken.getCurrentAccessToken() != null
    }
}
