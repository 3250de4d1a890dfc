/*
 * Shows the albums in albumData and lets the user mark them while select mode is on. Cover images
 * load lazily: binding an album whose imageUrl is empty starts a Graph API request for the cover
 * photo's images, stores the first image's source, and refreshes the list. onAlbumClick fires
 * after every selection or mode change so the caller can update its own state.
 */
package com.ixratra.photofast.view.adapter

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.facebook.HttpMethod
import com.google.gson.Gson
import com.ixratra.photofast.R
import com.ixratra.photofast.data.FacebookAlbumData
import com.ixratra.photofast.data.FacebookPreviewPhotoData
import com.ixratra.photofast.view.view_holder.FacebookAlbumViewHolder

class FacebookAlbumAdapter(val activity: Activity, val albumData: FacebookAlbumData) : RecyclerView.Adapter<FacebookAlbumViewHolder>() {
    /**
     * Clicks on albums toggle their selection only while this is true.
     */
    var isSelectMode = false
    private var onAlbumClick: (() -> Unit)? = null


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FacebookAlbumViewHolder {
        return FacebookAlbumViewHolder(LayoutInflater.from(activity).inflate(R.layout.cell_facebook_album, parent, false))
    }

    override fun getItemCount(): Int {
        return albumData.data.size
    }

    override fun onBindViewHolder(holder: FacebookAlbumViewHolder, position: Int) {
        holder.bind(albumData.data[position],isSelectMode)
        // The request is sent on every bind while imageUrl is still empty, so binding the same
        // album again before a response arrives sends another request.
        if (albumData.data[position].imageUrl.isEmpty()) {
            val params = Bundle()
            params.putString("fields", "images")
            // Uses the current access token, and fields=images limits the response to the photo's
            // image list.
            GraphRequest(AccessToken.getCurrentAccessToken(), "/" + albumData.data[position].coverPhoto.id, params, HttpMethod.GET
            ) { response ->
                if (response.jsonObject != null) {
                    val photoInfoRawData = Gson().fromJson(response.jsonObject.toString(), FacebookPreviewPhotoData::class.java)
                    if (photoInfoRawData.images.isNotEmpty()) {
                        // The first entry in images is used as the cover. If the list is empty,
                        // imageUrl stays empty and nothing is refreshed, so no new request follows.
                        albumData.data[position].imageUrl = photoInfoRawData.images[0].source
                        notifyDataSetChanged()
                    }
                }
            }.executeAsync()
        }

        holder.itemView.setOnClickListener {
            if (isSelectMode) {
                // position is captured when the holder is bound, and the click handler toggles
                // that album.
                albumData.data[position].isSelected = !albumData.data[position].isSelected
                onAlbumClick?.invoke()
                notifyDataSetChanged()
            }
        }
    }

    fun toggleMode() {
        // Switching the mode does not clear existing selections.
        isSelectMode = !isSelectMode
        onAlbumClick?.invoke()
        notifyDataSetChanged()
    }

    fun setOnAlbumClickListener(function: () -> Unit) {
        onAlbumClick = function
    }

    // Selects every album, or clears them all when all are already selected.
    fun selectAll() {
        var selectNum = 0
        for (item in albumData.data) {
            if (item.isSelected) {
                ++selectNum
            }
        }
        for (index in albumData.data.indices) {
            // With 3 albums of which 2 are selected, 3 != 2, so all three become selected; once
            // all 3 are selected, all become cleared. With no albums the loop does nothing.
            albumData.data[index].isSelected = albumData.data.size != selectNum
        }
        onAlbumClick?.invoke()
        notifyDataSetChanged()
    }
}
