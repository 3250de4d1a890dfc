package com.ixratra.photofast.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.ixratra.photofast.R

/**
 * One shortcut tile of the main bottom pager: icon img_back_item_icon above text tv_back_item_text.
 */
class BackupItem @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        orientation = VERTICAL
        inflate(context, R.layout.item_backup, this)
    }
}
