/*
 * Builds the normal-mode home screen and wires its buttons. The screen has a pager of backup
 * shortcuts, a promotion pager filled from a JSON asset, and two capacity readouts fed by the
 * device and OTG space view models from BaseFileActivity. checkAPPPermission,
 * startListenerUsbEvent and checkAppMemory run once in onCreate. A configuration change only
 * reloads the layout and calls initViews again, so everything that binds to views lives in
 * initViews. Shortcut taps go through openBackupItem, which maps each shortcut to a BackupActivity
 * type or opens the Dropbox login instead.
 */
package com.ixratra.photofast

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.google.gson.Gson
import com.ixratra.photofast.base.BaseFileActivity
import com.ixratra.photofast.data.AdData
import com.ixratra.photofast.data.FileSpaceData
import com.ixratra.photofast.lock_page.LockInfoActivity
import com.ixratra.photofast.view.adapter.AdAdapter
import com.ixratra.photofast.view.adapter.BottomItemAdapter
import com.ixratra.photofast.view.adapter.BottomItemAdapter.BottomItem

/**
 * Normal mode's home, the twin of SimpleModeActivity: backup shortcuts, promotions, the phone
 * and drive capacity, and the ways into the explorers, settings and the lock.
 */
class MainActivity : BaseFileActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // These three calls run only here and not in onConfigurationChanged, so a rotation does
        // not repeat them.
        checkAPPPermission()
        startListenerUsbEvent()
        checkAppMemory()
        initViews()
    }

    /**
     * The shortcuts per page follow the orientation, so the views are built again.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Reloading the layout drops every old view, so each listener and observer must be
        // attached again by initViews.
        setContentView(R.layout.activity_main)
        initViews()
    }

    private fun initViews() {
        // Landscape and portrait keep separate stored counts, so each orientation can show its own
        // number of shortcuts per page.
        val countSet = if (isLandscapeMode()) prefHelper!!.getLandItemCount() else prefHelper!!.getPortraitItemCount()
        // Nothing stored gives -1; the page layout has nine slots.
        val bottomAdapter = BottomItemAdapter(this, if (countSet > 0) countSet else 9)
        // The shortcut is read from the clicked view's tag and handed to openBackupItem.
        bottomAdapter.setOnBackupItemClickListener { view -> openBackupItem(view.tag as BottomItem) }
        findViewById<ViewPager>(R.id.vp_main_bottom_item).adapter = bottomAdapter

        // fromJson returns null for empty input, hence the nullable type; without contents the
        // promotion pager is left with no adapter.
        val adData: AdData? = Gson().fromJson(loadJSONFromAsset(), AdData::class.java)
        if (adData?.pFContents != null) {
            findViewById<ViewPager>(R.id.vp_ad).adapter = AdAdapter(this, adData)
        }

        // Views built again after a configuration change drop the observers of the old ones.
        deviceFileSpaceViewModel?.fileSpaceLiveData?.removeObservers(this)
        otgFileSpaceViewModel?.fileSpaceLiveData?.removeObservers(this)
        // Each observer captures the views found in this pass, so it has to be registered after
        // setContentView.
        val tvDevice = findViewById<TextView>(R.id.tv_device_space)
        val pbDevice = findViewById<ProgressBar>(R.id.pb_device_space)
        // While a view model is null nothing is observed, and the readout keeps the text of the
        // layout.
        deviceFileSpaceViewModel?.fileSpaceLiveData?.observe(this, Observer { showSpace(it, tvDevice, pbDevice) })
        val tvOtg = findViewById<TextView>(R.id.tv_otg_space)
        val pbOtg = findViewById<ProgressBar>(R.id.pb_otg_space)
        otgFileSpaceViewModel?.fileSpaceLiveData?.observe(this, Observer { showSpace(it, tvOtg, pbOtg) })

        findViewById<View>(R.id.btn_setting).setOnClickListener { intentTo(SettingActivity::class.java) }
        findViewById<View>(R.id.btn_device_explore).setOnClickListener {
            // The explorer is opened on the phone's own storage; the external button goes through
            // goExternalPage instead.
            val intent = Intent(this, FileExploreActivity::class.java)
            intent.putExtra(FileExploreActivity.keyFileType, FileExploreActivity.typeDevice)
            startActivity(intent)
        }
        findViewById<View>(R.id.btn_external).setOnClickListener { goExternalPage() }
        findViewById<View>(R.id.btn_lock).setOnClickListener {
            // As in simple mode: the lock page needs lock support and an attached accessory.
            if (isCanLockProd && isAoAAttached()) {
                intentTo(LockInfoActivity::class.java)
            } else {
                showAlert(R.string.st_function_not_supported)
            }
        }
    }

    private fun openBackupItem(item: BottomItem) {
        // The when is an expression over the enum, so it must stay exhaustive and a new BottomItem
        // needs a branch here.
        val type = when (item) {
            BottomItem.BackupContact -> BackupActivity.typeContact
            BottomItem.BackupCalendar -> BackupActivity.typeCalendar
            BottomItem.BackupPhoto -> BackupActivity.typePhoto
            BottomItem.BackupAudio -> BackupActivity.typeAudio
            BottomItem.BackupDocument -> BackupActivity.typeDocument
            BottomItem.BackupFacebook -> BackupActivity.typeFacebook
            BottomItem.BackupSDCard -> BackupActivity.typeSDCard
            BottomItem.BackupAll -> BackupActivity.typeAll
            // Dropbox backup starts at the login screen, so it returns before the BackupActivity
            // intent is built.
            BottomItem.BackupDropbox -> {
                intentTo(DropboxLoginActivity::class.java)
                return
            }
        }
        val intent = Intent(this, BackupActivity::class.java)
        intent.putExtra(BackupActivity.keyType, type)
        startActivity(intent)
    }

    /**
     * Fills one capacity readout: the bar shows used space as a percentage and the text shows free
     * space.
     */
    private fun showSpace(data: FileSpaceData?, text: TextView, bar: ProgressBar) {
        // Missing data or an unmounted volume empties the bar and shows the not-available text.
        if (data == null || !data.isMount) {
            bar.progress = 0
            text.text = "${getString(R.string.st_gbavailable)} : ${getString(R.string.txt_na)}"
            return
        }
        // Working in Double avoids Long overflow when multiplying by 100; 45,000,000,000 used of
        // 128,000,000,000 gives 35.15, which toInt truncates to 35.
        bar.progress = (data.usedSpace.toDouble() * 100 / data.totalSpace).toInt()
        text.text = "${getString(R.string.st_gbavailable)} : ${getFileSizeFormat(data.freeSpace)}"
    }
}
