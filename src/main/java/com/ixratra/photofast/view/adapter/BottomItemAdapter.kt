/*
 * Lays out a fixed list of backup shortcuts across ViewPager pages. getCount rounds itemList.size
 * up to whole pages. instantiateItem inflates one page, fills its slots with an icon and a label
 * for each item on that page, and adds the page to the container; destroyItem later removes that
 * same view. Since the page view itself is the key, isViewFromObject compares by identity. A click
 * on any filled slot goes to the single callback set through setOnBackupItemClickListener, and the
 * slot's tag carries its BottomItem so the callback can tell which shortcut was tapped.
 */
package com.ixratra.photofast.view.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.ixratra.photofast.R
import com.ixratra.photofast.view.BackupItem

/**
 * Shows the backup shortcuts in itemList across ViewPager pages, itemCountPerPage per page; that
 * count must be positive because getCount divides by it.
 */
class BottomItemAdapter(val activity: Activity, var itemCountPerPage: Int) : PagerAdapter() {
    /**
     * Each value selects the icon and label set in instantiateItem, and it is stored as the tag of
     * the slot it fills.
     */
    enum class BottomItem {
        BackupContact,
        BackupCalendar,
        BackupPhoto,
        BackupAudio,
        BackupDocument,
        BackupFacebook,
        BackupSDCard,
        BackupAll,
        BackupDropbox
    }
    /**
     * Read at click time, not when a page is built, so a callback set after the pages exist still
     * receives clicks; while it is null, clicks do nothing.
     */
    private var itemCallBack: ((View) -> Unit)? = null
    companion object {
        /**
         * The order here is the display order across pages. It lives in the companion, so every
         * adapter instance shares this one list.
         */
        val itemList = arrayListOf(
                BottomItem.BackupContact,
                BottomItem.BackupCalendar,
                BottomItem.BackupPhoto,
                BottomItem.BackupAudio,
                BottomItem.BackupDocument,
                BottomItem.BackupAll,
                BottomItem.BackupDropbox
        )
    }
    /**
     * This is ceiling division. With 7 items at 4 per page, 7 / 4 = 1 with remainder 3, which
     * gives 2 pages; at 7 per page it gives exactly 1. An empty list gives 0 pages.
     */
    override fun getCount(): Int {
        val count = itemList.size / itemCountPerPage
        return  if (itemList.size % itemCountPerPage != 0) {
            count + 1
        } else {
            count
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // A new page view is inflated for every instantiateItem call; no page is reused.
        val view = activity.layoutInflater.inflate(R.layout.vp_main_bottom_item, null)
        view.tag = "123412dvfvfdv"
        // The layout has nine slots, so a page never shows more than nine shortcuts whatever
        // itemCountPerPage is.
        val itemViewList: ArrayList<BackupItem> = arrayListOf(
            view.findViewById(R.id.backup_1),
            view.findViewById(R.id.backup_2),
            view.findViewById(R.id.backup_3),
            view.findViewById(R.id.backup_4),
            view.findViewById(R.id.backup_5),
            view.findViewById(R.id.backup_6),
            view.findViewById(R.id.backup_7),
            view.findViewById(R.id.backup_8),
            view.findViewById(R.id.backup_9)
        )

        // Slot index on page position maps to itemList[itemCountPerPage * position + index]. With 4
        // per page, slot 2 on page 1 is item 6, BackupDropbox.
        itemViewList.forEachIndexed { index, backupItem ->
            backupItem.visibility = if (index < itemCountPerPage && itemCountPerPage * position + index < itemList.size) {
                View.VISIBLE
            } else {
                // INVISIBLE rather than GONE, so an empty slot on the last page still holds its
                // place in the layout.
                View.INVISIBLE
            }
            // Binding needs only the item index to exist, since visibility was decided above. With
            // 4 per page, slot 5 on page 0 is still bound to item 5, BackupAll, but it stays
            // invisible.
            if (itemCountPerPage * position + index < itemList.size) {
                val itemType = itemList[itemCountPerPage * position + index]
                // The click callback receives only the view, so this tag is how it learns which
                // shortcut was tapped.
                backupItem.tag = itemType
                when (itemType) {
                    BottomItem.BackupContact -> {
                        backupItem.findViewById<ImageView>(R.id.img_back_item_icon).setImageResource(R.drawable.button_contact_backup)
                        // Each label has two lines: the item's name, then the shared backup word.
                        backupItem.findViewById<TextView>(R.id.tv_back_item_text).text = String.format("%s\n%s", activity.getString(R.string.st_contact), activity.getString(R.string.st_backup))
                    }
                    BottomItem.BackupCalendar -> {
                        backupItem.findViewById<ImageView>(R.id.img_back_item_icon).setImageResource(R.drawable.button_calendar_backup)
                        backupItem.findViewById<TextView>(R.id.tv_back_item_text).text = String.format("%s\n%s", activity.getString(R.string.st_calendar), activity.getString(R.string.st_backup))
                    }
                    BottomItem.BackupPhoto -> {
                        backupItem.findViewById<ImageView>(R.id.img_back_item_icon).setImageResource(R.drawable.home_button_backup_photo)
                        backupItem.findViewById<TextView>(R.id.tv_back_item_text).text = String.format("%s\n%s", activity.getString(R.string.st_photo), activity.getString(R.string.st_backup))
                    }
                    BottomItem.BackupAudio -> {
                        backupItem.findViewById<ImageView>(R.id.img_back_item_icon).setImageResource(R.drawable.icon_music)
                        backupItem.findViewById<TextView>(R.id.tv_back_item_text).text = String.format("%s\n%s", activity.getString(R.string.st_music), activity.getString(R.string.st_backup))
                    }
                    BottomItem.BackupDocument -> {
                        backupItem.findViewById<ImageView>(R.id.img_back_item_icon).setImageResource(R.drawable.icon_doc)
                        backupItem.findViewById<TextView>(R.id.tv_back_item_text).text = String.format("%s\n%s", activity.getString(R.string.st_document), activity.getString(R.string.st_backup))
                    }
                    BottomItem.BackupFacebook -> {
                        backupItem.findViewById<ImageView>(R.id.img_back_item_icon).setImageResource(R.drawable.icon_fb)
                        // The name here is a fixed literal, not a string resource, so it does not
                        // change with the app's locale.
                        backupItem.findViewById<TextView>(R.id.tv_back_item_text).text = String.format("%s\n%s", "Facebook", activity.getString(R.string.st_backup))
                    }
                    BottomItem.BackupSDCard -> {
                        backupItem.findViewById<ImageView>(R.id.img_back_item_icon).setImageResource(R.drawable.icon_sd_card)
                        backupItem.findViewById<TextView>(R.id.tv_back_item_text).text = String.format("%s\n%s", "SDCard", activity.getString(R.string.st_backup))
                    }
                    BottomItem.BackupAll -> {
                        backupItem.findViewById<ImageView>(R.id.img_back_item_icon).setImageResource(R.drawable.home_button_backup_all)
                        backupItem.findViewById<TextView>(R.id.tv_back_item_text).text = String.format("%s\n%s", activity.getString(R.string.st_all), activity.getString(R.string.st_backup))
                    }
                    BottomItem.BackupDropbox -> {
                        backupItem.findViewById<ImageView>(R.id.img_back_item_icon).setImageResource(R.drawable.button_dropbox)
                        // The Dropbox label has only the name line, followed by an empty second
                        // line instead of the backup word.
                        backupItem.findViewById<TextView>(R.id.tv_back_item_text).text = String.format("%s\n", activity.getString(R.string.st_dropbox))
                    }
                }
                // Only slots bound to an item get a listener, so slots past the end of itemList
                // never report clicks.
                backupItem.setOnClickListener {
                    itemCallBack?.invoke(it)
                }
            }
        }
        // PagerAdapter expects instantiateItem to add the page to the container itself; the view
        // returned here is the object that destroyItem and isViewFromObject receive later.
        container.addView(view)
        return view
    }

    /**
     * obj is the page view that instantiateItem returned, so the cast holds.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    /**
     * Replaces any earlier callback; this one callback serves every slot on every page.
     */
    fun setOnBackupItemClickListener(function: (View) -> Unit) {
        itemCallBack = function
    }

    /**
     * Identity is enough, because each page's key object is its own inflated view.
     */
    override fun isViewFromObject(view: View, o: Any): Boolean {
        return o === view
    }
}
