/*
 * Shows a four-page permission introduction in a ViewPager, one page for each drawable in
 * photoImage. Every page inflates the same layout. Page 0 shows img_main and hides img_sub; each
 * later page hides img_main and loads its drawable into img_sub with Glide. The title and subtitle
 * come from a string pair picked by position. The inflated view is itself the page key, so
 * isViewFromObject compares by identity and destroyItem casts the key back to a View.
 */
package com.ixratra.photofast.view.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.ixratra.photofast.R

class PermissionPagerAdapter(val activity: Activity) : PagerAdapter() {

    /**
     * The page count comes from this array, but the texts are set only for positions 0 to 3, so
     * any extra page would keep the layout's own text.
     */
    val photoImage = intArrayOf(R.drawable.permission_1, R.drawable.permission_2, R.drawable.permission_3, R.drawable.permission_4)

    override fun getCount(): Int {
        return photoImage.size
    }

    override fun isViewFromObject(view: View, o: Any): Boolean {
        return o === view
    }

    override fun instantiateItem(
        container: ViewGroup,
        position: Int
    ): Any {
        // 获取view_layout试图
        val view = activity.layoutInflater.inflate(R.layout.vp_permission_preview, null)
        // 获取试图中的图片imageview
        if (position == 0) {
            // Page 0 never loads photoImage[0]; it uses whatever img_main shows in the layout.
            view.findViewById<ImageView>(R.id.img_main).visibility = View.VISIBLE
            view.findViewById<ImageView>(R.id.img_sub).visibility = View.GONE
        } else {
            view.findViewById<ImageView>(R.id.img_main).visibility = View.GONE
            view.findViewById<ImageView>(R.id.img_sub).visibility = View.VISIBLE
            // For example, position 2 loads permission_3 into img_sub.
            Glide.with(activity).load(photoImage[position]).into(view.findViewById<ImageView>(R.id.img_sub))
        }
        //Title&Sub Title
        when (position) {
            0 -> {
                view.findViewById<TextView>(R.id.tv_title).text = view.context.getString(R.string.st_permission_welcome1)
                view.findViewById<TextView>(R.id.tv_sub_title).text = view.context.getString(R.string.st_permission_welcome2)
            }
            1 -> {
                view.findViewById<TextView>(R.id.tv_title).text = view.context.getString(R.string.st_permission_photos_title)
                view.findViewById<TextView>(R.id.tv_sub_title).text = view.context.getString(R.string.st_permission_photos)
            }
            2 -> {
                view.findViewById<TextView>(R.id.tv_title).text = view.context.getString(R.string.st_permission_contacts_title)
                view.findViewById<TextView>(R.id.tv_sub_title).text = view.context.getString(R.string.st_permission_contacts)
            }
            3 -> {
                view.findViewById<TextView>(R.id.tv_title).text = view.context.getString(R.string.st_permission_calendar_title)
                view.findViewById<TextView>(R.id.tv_sub_title).text = view.context.getString(R.string.st_permission_calendar)
            }
        }
        // 添加到View中
        container.addView(view)
        // Returning the view as the key is what lets isViewFromObject match it by reference.
        return view
    }

    override fun destroyItem(
        container: ViewGroup,
        position: Int,
        `object`: Any
    ) {
        // The cast holds because instantiateItem returns the inflated View as every page's key.
        container.removeView(`object` as View)
    }
}
