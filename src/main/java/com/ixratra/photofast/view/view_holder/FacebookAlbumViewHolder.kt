/*
 * Fills one album row of a RecyclerView by loading the album image with Glide, setting its name
 * and showing a selection mark only in select mode.
 */
package com.ixratra.photofast.view.view_holder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ixratra.photofast.R
import com.ixratra.photofast.data.FacebookAlbumData

class FacebookAlbumViewHolder (itemView: View):RecyclerView.ViewHolder(itemView){
    public fun bind(data: FacebookAlbumData.Data, selectMode: Boolean){
        Glide.with(itemView.context).load(data.imageUrl).into(
            itemView.findViewById<ImageView>(R.id.img_album)
        )
        itemView.findViewById<TextView>(R.id.tv_album_name).text = data.name
        // Both branches set visibility on every bind because recycled rows keep the previous
        // album's mark; outside select mode it stays hidden even for selected albums.
        if(!selectMode) itemView.findViewById<ImageView>(R.id.img_selected).visibility = View.GONE
        else itemView.findViewById<ImageView>(R.id.img_selected).visibility = if(data.isSelected) View.VISIBLE else View.GONE
    }
}
