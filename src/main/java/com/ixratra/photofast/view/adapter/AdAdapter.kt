/*
 * Backs a ViewPager whose page count is the size of adData.pFContents. Each page shows the
 * drawable at the same index in photoImage, loaded through Glide. Tapping a page opens that
 * entry's openURL with an ACTION_VIEW intent. Each page's view is also its key, which lets
 * isViewFromObject and destroyItem match pages by identity.
 */
package com.ixratra.photofast.view.adapter

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.ixratra.photofast.R
import com.ixratra.photofast.data.AdData

class AdAdapter (val activity: Activity, val adData: AdData) : PagerAdapter() {
    /**
     * Page n shows the drawable at index n of this array.
     */
    val photoImage = intArrayOf(R.drawable.a5, R.drawable.a4, R.drawable.a2, R.drawable.a3)

    override fun getCount(): Int {
        return adData.pFContents.size
    }

    /**
     * Matches by reference because instantiateItem returns the page view itself as the key.
     */
    override fun isViewFromObject(view: View, anyObject: Any): Boolean {
        return (anyObject === view)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Inflated without a parent; it is attached to the container below before being returned.
        val view = activity.layoutInflater.inflate(R.layout.ad_image, null)
        Glide.with(activity)
                .load(photoImage[position])
                .into(view.findViewById<ImageView>(R.id.img_ad))

        view.setOnClickListener {
            // The URL is read when the page is tapped, not when the page is created.
            val url = adData.pFContents[position].openURL
            val intentUri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = intentUri
            activity.startActivity(intent)
        }

        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The object is the view returned by instantiateItem, so the cast matches.
        container.removeView(`object` as View)
    }
}
