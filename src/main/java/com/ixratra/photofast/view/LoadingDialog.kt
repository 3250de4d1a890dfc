/*
 * A progress dialog that cannot be dismissed by back press or outside touch, built from the
 * backup_loading layout, whose title, item count and percentage callers set as work runs. The stop
 * button dismisses it, runs the registered cancel callback, then posts a LoadingData with cancel
 * set to true through loadingDataViewModel. setZip, setUnZip, setLock and setUnLock hide the count
 * and percent and show a fixed title. Only setNormal shows the count and percent again. The view
 * model and cancel listener must be assigned before the user taps stop, or that tap only dismisses
 * the dialog.
 */
package com.ixratra.photofast.view

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView
import com.ixratra.photofast.R
import com.ixratra.photofast.data.LoadingData
import com.ixratra.photofast.data.ViewModel.LoadingViewModel

class LoadingDialog(context: Context) : Dialog(context) {

    /**
     * When this is still null, pressing stop dismisses the dialog but posts no cancel signal.
     */
    var loadingDataViewModel: LoadingViewModel? = null
    private var onCancelClick: (() -> Unit) ? = null

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The back key and outside touches do nothing, so the stop button or a caller's dismiss
        // are the ways it closes.
        setCancelable(false)
        val view = View.inflate(context, R.layout.backup_loading, null)
        setContentView(view)

        findViewById<Button>(R.id.btn_action_stop).setOnClickListener {
            dismiss()
            // The callback runs after dismiss and before the cancel is posted; postValue delivers
            // to observers later on the main thread.
            onCancelClick?.invoke()
            val loadingData = LoadingData()
            loadingData.cancel = true
            loadingDataViewModel?.loadingData?.postValue(loadingData)
        }
    }

    /**
     * Any key not listed blanks the title rather than keeping the previous text.
     */
    fun setType(type: String) {
        when(type) {
            "typePhoto" -> findViewById<TextView>(R.id.tv_backup_item_title).text = context.getString(R.string.st_bb_progress, context.getString(R.string.st_photo))
            "typeSDCard" -> findViewById<TextView>(R.id.tv_backup_item_title).text = context.getString(R.string.st_bb_progress, "SD card")
            "typeAudio" -> findViewById<TextView>(R.id.tv_backup_item_title).text = context.getString(R.string.st_bb_progress, context.getString(R.string.st_music))
            "typeCalendar" -> findViewById<TextView>(R.id.tv_backup_item_title).text = context.getString(R.string.st_bb_progress, context.getString(R.string.st_calendar))
            "typeDocument" -> findViewById<TextView>(R.id.tv_backup_item_title).text = context.getString(R.string.st_bb_progress, context.getString(R.string.st_document))
            "typeFacebook" -> findViewById<TextView>(R.id.tv_backup_item_title).text = context.getString(R.string.st_bb_progress, context.getString(R.string.st_facebook_photo))
            "typeContact" -> findViewById<TextView>(R.id.tv_backup_item_title).text = context.getString(R.string.st_bb_progress, context.getString(R.string.st_contact))
            "typeContactRestore" -> findViewById<TextView>(R.id.tv_backup_item_title).text = context.getString(R.string.st_contact_restore_progress)
            else -> findViewById<TextView>(R.id.tv_backup_item_title).text = ""
        }
    }

    fun updateView(data: LoadingData) {
        val currentItem = data.currentPosition
        // The total is raised to at least the current position, so the text never reads past 100%,
        // e.g. current 7 and total 5 show "7/7".
        val totalItem: Int = if (data.totalCount < currentItem) {
            currentItem
        } else {
            data.totalCount
        }
        findViewById<TextView>(R.id.tv_item_count).text = String.format("%s/%s", currentItem, totalItem)
        // E.g. 3 of 8 gives 37.5, which toInt truncates to 37%.
        findViewById<TextView>(R.id.percent).text = String.format("%d%%", (data.currentPosition * 1.0f/ totalItem * 100).toInt())

        // A zero totalCount always shows 0%, even when currentPosition is above zero and the line
        // above computed 100%.
        if (data.totalCount == 0) {
            findViewById<TextView>(R.id.percent).text = "0%"
        }
    }

    fun setFileName(name: String?) {
        findViewById<TextView>(R.id.tv_backup_item_title).text = name
    }

    /**
     * The hidden views stay hidden until setNormal is called.
     */
    fun setZip() {
        findViewById<TextView>(R.id.percent).visibility = View.GONE
        findViewById<TextView>(R.id.tv_item_count).visibility = View.GONE
        findViewById<TextView>(R.id.tv_backup_item_title).setText(R.string.st_zipping)
    }

    fun setUnZip() {
        findViewById<TextView>(R.id.percent).visibility = View.GONE
        findViewById<TextView>(R.id.tv_item_count).visibility = View.GONE
        findViewById<TextView>(R.id.tv_backup_item_title).setText(R.string.st_unzipping)
    }

    fun setUnLock() {
        findViewById<TextView>(R.id.percent).visibility = View.GONE
        findViewById<TextView>(R.id.tv_item_count).visibility = View.GONE
        findViewById<TextView>(R.id.tv_backup_item_title).setText(R.string.st_unlocking)
    }

    fun setLock() {
        findViewById<TextView>(R.id.percent).visibility = View.GONE
        findViewById<TextView>(R.id.tv_item_count).visibility = View.GONE
        findViewById<TextView>(R.id.tv_backup_item_title).setText(R.string.st_locking)
    }

    fun setNormal() {
        findViewById<TextView>(R.id.percent).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_item_count).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_backup_item_title).text = ""
    }

    /**
     * Only one callback is kept; a later call replaces the earlier one.
     */
    fun setOnCancelClickListener(onCancelClick: () -> Unit) {
        this.onCancelClick = onCancelClick
    }
}
