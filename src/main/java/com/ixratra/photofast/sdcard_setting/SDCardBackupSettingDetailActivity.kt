/*
 * Lets the user choose between skipping and overwriting files that already exist at the
 * destination, by reading and writing the skip flag that SDCardHelper checks during its copy pass.
 */
package com.ixratra.photofast.sdcard_setting

import android.os.Bundle
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.widget.AppCompatCheckBox
import com.ixratra.photofast.R
import com.ixratra.photofast.base.BaseActivity

class SDCardBackupSettingDetailActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sdcard_backup_setting_detail)

        findViewById<ImageView>(R.id.img_left_icon).setOnClickListener {
            finish()
        }

        // Starts with the saved choice checked; this runs before the listener is attached, so it
        // does not write the preference back.
        if (prefHelper?.isSDCardSkip()!!) {
            findViewById<RadioButton>(R.id.radioBtnSkip).isChecked = true
        } else {
            findViewById<RadioButton>(R.id.radioBtnOverWrite).isChecked = true
        }

        // 设置RadioGroup的监听器
        findViewById<RadioGroup>(R.id.radioGroup).setOnCheckedChangeListener { group, checkedId ->
            // 查找被选中的RadioButton
            val radioButton = group.findViewById<RadioButton>(checkedId)
            // 获取被选中RadioButton的索引
            val index = group.indexOfChild(radioButton)
            // The group's first child stores skip as true; a button at any other position stores
            // false, which means overwrite.
            prefHelper?.setSDCardSkip(index == 0)
        }
    }
}
