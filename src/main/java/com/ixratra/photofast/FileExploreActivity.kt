/*
 * Runs a file browser screen that lists one storage source in a RecyclerView through FileAdapter.
 * The source is Dropbox, device storage or an attached OTG/accessory volume, chosen by the
 * intent's keyFileType extra. onCreate gets the activity-scoped view models, builds the layout and
 * adapter for that source, wires the add and sort menus and then registers LiveData observers.
 * From then on, mode, sort order, current folder and loading state move through those view models.
 * Results of launched screens come back through onActivityResult, which changes
 * fileAdapter.currentPFile, often on a worker thread, and ends with refreshAdapter. Copy and move
 * share one recursive routine that reports progress by posting the shared mLoadData.
 */
package com.ixratra.photofast

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import com.dropbox.core.DbxRequestConfig
import com.dropbox.core.v2.DbxClientV2
import com.dropbox.core.v2.files.Metadata
import com.ixratra.photofast.base.BaseActivity
import com.ixratra.photofast.base.BaseFileActivity
import com.ixratra.photofast.data.FileExploreSortData
import com.ixratra.photofast.data.LoadingData
import com.ixratra.photofast.data.MemoTextData
import com.ixratra.photofast.data.ViewModel.FileExploreModeViewModel
import com.ixratra.photofast.data.ViewModel.FileExploreSortViewModel
import com.ixratra.photofast.data.ViewModel.LoadingViewModel
import com.ixratra.photofast.data.ViewModel.PFFileViewModel
import com.ixratra.photofast.file.DevicePFFile
import com.ixratra.photofast.file.DocumentPFFile
import com.ixratra.photofast.file.DropboxPFFile
import com.ixratra.photofast.file.NSPFile
import com.ixratra.photofast.file.PFFile
import com.ixratra.photofast.utility.Utility
import com.ixratra.photofast.view.LoadingDialog
import com.ixratra.photofast.view.adapter.FileAdapter
import com.ixratra.photofast.zip4j.CompressOperate_zip4j

import kotlinx.android.synthetic.main.activity_file_explore.*

import java.io.File

class  FileExploreActivity : BaseFileActivity() {
    private lateinit var fileExploreModeViewModel: FileExploreModeViewModel
    private lateinit var fileExploreSortViewModel: FileExploreSortViewModel
    private  lateinit var fileAdapter:FileAdapter
    private  lateinit var pfFileViewModel:PFFileViewModel
    /**
     * Carries LoadingData to the observer in setDataObserver, which picks the dialog style and
     * shows or dismisses loadingDialog. Worker threads write to it only through postValue.
     */
    lateinit var loadViewModel: LoadingViewModel
    /**
     * Created in onCreate before any observer is registered, because the loading observer
     * configures and shows it.
     */
    private lateinit var loadingDialog: LoadingDialog

    /**
     * The type keys select the layout in setLayout, the request codes are dispatched by a when in
     * onActivityResult and so must stay distinct, and the dataActionType values are LoadingData
     * types that pick the dialog style.
     */
    companion object {
        const val typeDropbox = "typeDropbox"
        const val typeDevice = "typeDevice"
        const val keyFileType = "keyFileType"
        const val typeOTG = "typeOTG"
        const val requestCodeFolder = 1000
        const val requestCodeText = 1001
        const val requestCodeOutside = 1002
        const val requestChooseActionFolder = 1003
        const val requestRename = 1004
        const val requestLock = 1005
        const val requestUnLock = 1006
        const val requestCreateChooseFolder = 1007
        const val dataActionTypeZip = "dataActionTypeZip"
        const val dataActionTypeUnZip = "dataActionTypeUnZip"
        const val dataActionTypeLock = "dataActionTypeLock"
        const val dataActionTypeUnLock = "dataActionTypeUnLock"
    }

    /**
     * The order matters: the view models must exist before setLayout passes them into FileAdapter,
     * and fileAdapter (lateinit) must be assigned before the observers and click handlers use it.
     * Only the three layout branches assign fileAdapter, so keyFileType must be one of the three
     * types.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_explore)
        Log.d("cacaca111","file activity crteed")
        loadingDialog = LoadingDialog(this)
        getViewModel()
        this.setLayout()
        this.setFileActionItem()
        this.setFileMode()
        this.setDataObserver()
        // This first listener only finishes the screen; goChangeFileList replaces it once a folder
        // is shown.
        img_left_icon.setOnClickListener {
            finish()
        }
        // Acts as a toggle on the selection count: with nothing selected it selects every file,
        // and with any selection, even a partial one, it clears the selection instead of
        // completing it.
        tv_select_all.setOnClickListener {
            if (fileAdapter.selectedFiles.size == 0) {
                fileAdapter.selectAllFile()
            } else {
                fileAdapter.unselectAllFile()
            }
        }

    }

    /**
     * A null or unrecognised file type matches no branch and builds no layout.
     */
    private fun setLayout() {
        when (getFileType()) {
            typeDropbox -> {
                setDropboxLayout()
            }

            typeDevice -> {
                setDeviceLayout()
            }

            typeOTG -> {
                setExLayout()
            }
        }
    }

    /**
     * Returns null when the intent has no extras or no keyFileType entry; pageTitle and the
     * launched screens receive that value unchanged.
     */
    fun getFileType(): String? {
        return this.intent?.extras?.getString(
            keyFileType,
        )
    }

    /**
     * Registers four observers, all bound to this activity's lifecycle, so they only deliver while
     * it is started.
     */
    private fun setDataObserver() {
        fileExploreSortViewModel.fileSortLiveData.observe(this, Observer {
            // A null sort value leaves the list order unchanged.
            if (it == null) {
                return@Observer
            }
            showLoading()
            // Sorting runs on a worker thread behind the fl_loading overlay; the redraw and the
            // hiding of the overlay are sent back to the UI thread.
            Thread {
                fileAdapter.sortBy(it)
                runOnUiThread {
                    fileAdapter.notifyDataSetChanged()
                    hideLoading()
                }
            }.start()
        })
        // A null mode, posted by hideAllItemView, matches no branch in goChangeMode and so returns
        // the screen to plain browsing.
        fileExploreModeViewModel.fileModelLiveData.observe(this, Observer {
            goChangeMode(it)
        })
        // Each folder posted to currentTopPFFile redraws the title, back icon and list, then
        // clears the fl_loading overlay.
        pfFileViewModel.currentTopPFFile.observe(this, Observer {
            goChangeFileList(it)
            hideLoading()
        })
        loadViewModel.loadingData.observe(this, Observer {
            // Clears the type first, so a style chosen for one LoadingData does not carry over to
            // the next.
            loadingDialog.setType("")
            loadingDialog.loadingDataViewModel = loadViewModel
            // Zip, unzip, unlock and lock types get fixed dialog styles. Any other type gets the
            // normal progress view, updated from the posted data and labelled with its file name.
            if (it?.getType() == dataActionTypeZip) {
                loadingDialog.setZip()
            } else if (it?.getType() == dataActionTypeUnZip) {
                loadingDialog.setUnZip()
            } else if (it?.getType() == dataActionTypeUnLock) {
                loadingDialog.setUnLock()
            } else if (it?.getType() == dataActionTypeLock) {
                loadingDialog.setLock()
            } else {
                loadingDialog.setNormal()
                loadingDialog.updateView(it!!)
                loadingDialog.setFileName(it.getFileName())
            }
            // Finished or cancelled is checked before needShow. A LoadingData that was shown by
            // showDataActionDialog and then marked finished by hideDataActionDialog still has
            // needShow true, yet it dismisses the dialog.
            if (it.isFinished() || it.isCancel()) {
                loadingDialog.dismiss()
            } else if (it.isNeedShow()) {
                loadingDialog.show()
            }
        })
    }

    /**
     * Both overlay helpers post to the UI thread, so worker threads may call them directly.
     * fl_loading is an in-layout overlay, separate from loadingDialog.
     */
    fun hideLoading() {
        runOnUiThread {
            fl_loading.visibility = View.GONE
        }
    }

    fun showLoading() {
        runOnUiThread {
            fl_loading.visibility = View.VISIBLE
        }
    }

    /**
     * A null folder only resets the title. Otherwise the method sets the empty-state label, points
     * the adapter at the folder, reloads it, and updates the title, icon and back action.
     */
    private fun goChangeFileList(pFile: PFFile?) {
        if(pFile == null){
            tv_file_title.text = pageTitle
            return
        }
        // The empty label is decided from the child list as it stands at this moment; for Dropbox
        // folders refreshAdapter decides it again when the async fetch completes.
        tv_no_data.visibility = if(pFile.getChildFileList(this).size == 0){
            View.VISIBLE
        } else{
            View.GONE
        }
        // currentPFile must be set before refreshAdapter and isRoot run, since both read it.
        fileAdapter.currentPFile = pFile
        refreshAdapter()
        tv_file_title.text = if(fileAdapter.isRoot()){pageTitle} else{pFile.getFileName()}
        img_left_icon.setImageResource(if(fileAdapter.isRoot()){R.drawable.button_home} else{R.drawable.common_button_017})
        // At the root, tapping finishes the screen. In a subfolder, checkCanGoBack moves up one
        // level and returns false, so the screen stays open.
        img_left_icon.setOnClickListener{
            if(checkCanGoBack()){
                finish()
            }
        }
    }

    /**
     * First resets every control to plain browsing mode (engineer mode off, menus and engineer bar
     * hidden, normal bottom bar shown), then applies the requested mode on top. A null or unknown
     * mode keeps the reset state.
     */
    private fun goChangeMode(mode: String?) {
        fileAdapter.disableEngineerMode()
        fileAdapter.unselectAllFileKeepLastSelectFile()
        ll_add_file_container.visibility = View.GONE
        ll_sort_container.visibility = View.GONE
        engineer_bottom_bar.visibility = View.GONE
        engineer_bottom_bar.hideSecondLayer()
        img_left_icon.visibility = View.VISIBLE
        ll_bottom_bar.visibility = View.VISIBLE
        tv_select_all.visibility = View.GONE
        tv_select_action.text = getString(R.string.st_select)
        // Restores the default Select action, which asks for selectFile mode through the view
        // model instead of switching directly.
        tv_select_action.setOnClickListener{
            fileExploreModeViewModel.fileModelLiveData.postValue("selectFile")
        }
        // In selectFile mode, the action button becomes Cancel. Cancel posts a null mode through
        // hideAllItemView, and that null comes back through the observer and runs this method
        // again to reset the screen.
        if (mode == "selectFile") {
            tv_select_action.text = getString(android.R.string.cancel)
            fileAdapter.enableEngineerMode()
            ll_bottom_bar.visibility = View.GONE
            img_left_icon.visibility = View.GONE
            engineer_bottom_bar.visibility = View.VISIBLE
            tv_select_all.visibility = View.VISIBLE
            tv_select_action.setOnClickListener{
                hideAllItemView()
            }
        } else if (mode == "addFile") {
            ll_add_file_container.visibility = View.VISIBLE
        } else if (mode == "sortFile") {
            ll_sort_container.visibility = View.VISIBLE
        }
    }

    /**
     * Builds the sort and add dropdowns from string resources. Each row's click handler is chosen
     * by comparing its label with the same resource text, so a label that matches no branch gets a
     * row with no handler.
     */
    private fun setFileActionItem() {
        val sortItemList = arrayListOf(
            getString(R.string.st_name),
            getString(R.string.st_size),
            getString(R.string.st_type),
            getString(R.string.st_date_modified)
        )
        val addItemList = arrayListOf(
            getString(R.string.st_new_folder),
            getString(R.string.st_new_text),
            getString(R.string.st_from_clipboard),
            getString(R.string.st_from_library)
        )
        ll_sort_container.removeAllViews()
        sortItemList.forEach {
            val view = layoutInflater.inflate(R.layout.cell_file_explore_item, null)
            view.findViewById<TextView>(R.id.tv_item_name).text = it
            if (it == getString(R.string.st_name)) {
                view.setOnClickListener{
                    hideAllItemView()
                    // Builds a fresh FileExploreSortData each time, so only the chosen key's
                    // direction depends on the last value; every other field starts from its
                    // defaults. Example: with no sort yet, the first Name tap posts the default
                    // isNameAsc, and the next tap posts its opposite.
                    val data = fileExploreSortViewModel.fileSortLiveData.value
                    val newData = FileExploreSortData()
                    newData.sortMode = "name"
                    if(data!=null) {newData.isNameAsc = !data.isNameAsc}
                    // postValue delivers the value on the main thread later, and the sort observer
                    // then sorts on a worker thread.
                    fileExploreSortViewModel.fileSortLiveData.postValue(newData)
                }
            } else if (it == getString(R.string.st_size)) {
                view.setOnClickListener{
                    hideAllItemView()
                    val data = fileExploreSortViewModel.fileSortLiveData.value
                    val newData = FileExploreSortData()
                    newData.sortMode = "size"
                    if(data!=null) {newData.isSizeAsc = !data.isSizeAsc}
                    fileExploreSortViewModel.fileSortLiveData.postValue(newData)
                }
            } else if (it == getString(R.string.st_type)) {
                view.setOnClickListener{
                    hideAllItemView()
                    val data = fileExploreSortViewModel.fileSortLiveData.value
                    val newData = FileExploreSortData()
                    newData.sortMode = "type"
                    if(data!=null) {newData.isTypeAsc = !data.isTypeAsc}
                    fileExploreSortViewModel.fileSortLiveData.postValue(newData)
                }
            } else if (it == getString(R.string.st_date_modified)) {
                view.setOnClickListener{
                    hideAllItemView()
                    val data = fileExploreSortViewModel.fileSortLiveData.value
                    val newData = FileExploreSortData()
                    newData.sortMode = "modify"
                    if(data!=null) {newData.isModifyAsc = !data.isModifyAsc}
                    fileExploreSortViewModel.fileSortLiveData.postValue(newData)
                }
            }
            ll_sort_container.addView(view)
        }
        ll_add_file_container.removeAllViews()
        addItemList.forEach {
            val view = layoutInflater.inflate(R.layout.cell_file_explore_item, null)
            view.findViewById<TextView>(R.id.tv_item_name).text = it
            ll_add_file_container.addView(view)
            // Opens FileActionActivity in actionCreateFolder mode; the folder name comes back as
            // keyFolderName under requestCodeFolder.
            if(it == getString(R.string.st_new_folder)){
                view.setOnClickListener{
                    val intent = Intent()
                    intent.setClass(this, FileActionActivity::class.java)
                    intent.putExtra(
                        keyFileType,
                        this.getFileType()
                    )
                    intent.putExtra("keyAction", "actionCreateFolder")
                    startActivityForResult(intent, requestCodeFolder)
                    hideAllItemView()
                }
            }
            else if(it == getString(R.string.st_new_text)){
                // TextActivity returns a MemoTextData under keyMemoTextData, handled with
                // requestCodeText.
                view.setOnClickListener{
                    val intent = Intent()
                    intent.setClass(this, TextActivity::class.java)
                    intent.putExtra(
                        keyFileType,
                        this.getFileType()
                    )
                    startActivityForResult(intent, requestCodeText)
                    hideAllItemView()
                }
            }
            else if(it == getString(R.string.st_from_clipboard)){
                // Opens the same TextActivity with keyIsFromClip passed as the string "true", and
                // its result uses the same request code as a new text.
                view.setOnClickListener{
                    val intent = Intent()
                    intent.setClass(this, TextActivity::class.java)
                    intent.putExtra(
                        "keyIsFromClip",
                        "true"
                    )
                    intent.putExtra(
                        keyFileType,
                        this.getFileType()
                    )
                    startActivityForResult(intent, requestCodeText)
                    hideAllItemView()
                }
            }
            else if(it == getString(R.string.st_from_library)){
                view.setOnClickListener{
                    val intentOut = Intent()
                    intentOut.type = "image/*"
                    intentOut.action = Intent.ACTION_OPEN_DOCUMENT
                    intentOut.putExtra(
                        Intent.EXTRA_MIME_TYPES,
                        arrayOf("image/*", "video/*")
                    )
                    startActivityForResult(
                        intentOut,
                        requestCodeOutside
                    )
                    hideAllItemView()
                }
            }
        }
    }

    /**
     * All four view models are scoped to this activity. FileAdapter, the engineer bar and the
     * loading dialog therefore share the same instances as this class, and the models outlive
     * configuration changes.
     */
    private fun getViewModel() {
        pfFileViewModel = ViewModelProviders.of(this).get(
            PFFileViewModel::class.java
        )
        fileExploreModeViewModel =
            ViewModelProviders.of(this).get(FileExploreModeViewModel::class.java)
        fileExploreSortViewModel =
            ViewModelProviders.of(this).get(FileExploreSortViewModel::class.java)
        loadViewModel =
            ViewModelProviders.of(this).get(LoadingViewModel::class.java)
    }


    /**
     * The three buttons only post mode strings; goChangeMode, run by the mode observer, does the
     * actual view changes.
     */
    private fun setFileMode() {
        fl_add_file.setOnClickListener {
            fileExploreModeViewModel.fileModelLiveData.postValue("addFile")
        }
        fl_sort_file.setOnClickListener {
            fileExploreModeViewModel.fileModelLiveData.postValue("sortFile")
        }
        tv_select_action.setOnClickListener {
            fileExploreModeViewModel.fileModelLiveData.postValue("selectFile")
        }
    }

    /**
     * Prefers an attached OTG volume and otherwise an attached accessory. When neither is
     * attached, fileAdapter is not assigned here, and the binding below reads it.
     */
    private fun setExLayout() {
        if (BaseActivity.isOtgAttached()) {
            val documentFile = getOtgRootDocumentFile()
            tv_file_title.text = pageTitle
            val pFile: PFFile = DocumentPFFile(documentFile)
            fileAdapter = FileAdapter(this,pFile, pfFileViewModel, fileExploreModeViewModel)
        }
        else if (isAoAAttached()) {
            tv_file_title.text = pageTitle
            val accessoryPFFile = getRootNSFile()
            fileAdapter = FileAdapter(this,accessoryPFFile, pfFileViewModel, fileExploreModeViewModel)
        }
        // The engineer bar gets its folder type, adapter, folder action view and both view models
        // before createView is called, the same order used by the other two layouts.
        engineer_bottom_bar.folderType = typeOTG
        engineer_bottom_bar.bindFileAdapter(fileAdapter)
        engineer_bottom_bar.bindFolderActionView(file_folder_action_view)
        engineer_bottom_bar.bindFileModeViewModel(fileExploreModeViewModel)
        engineer_bottom_bar.bindLoadingModeViewModel(loadViewModel)
        engineer_bottom_bar.createView()
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = fileAdapter
        // All five bars use colorFileExt here, colorFileIn for device storage and
        // colorDropboxPrimary for Dropbox.
        ll_bottom_bar.setBackgroundColor(
            ContextCompat.getColor(
                this,
                R.color.colorFileExt
            )
        )
        engineer_bottom_bar.setBackgroundColor(
            ContextCompat.getColor(
                this,
                R.color.colorFileExt
            )
        )
        fl_top_bar.setBackgroundColor(
            ContextCompat.getColor(
                this,
                R.color.colorFileExt
            )
        )
        ll_sort_container.setBackgroundColor(
            ContextCompat.getColor(
                this,
                R.color.colorFileExt
            )
        )
        ll_add_file_container.setBackgroundColor(
            ContextCompat.getColor(
                this,
                R.color.colorFileExt
            )
        )
    }

    /**
     * Same wiring as the OTG layout, but rooted at the device root file and with no attachment
     * check.
     */
    private fun setDeviceLayout() {
        fileAdapter = FileAdapter(this,getDeviceRootDocumentFile(), pfFileViewModel, fileExploreModeViewModel)
        engineer_bottom_bar.folderType = typeDevice
        engineer_bottom_bar.bindFileAdapter(fileAdapter)
        engineer_bottom_bar.bindFolderActionView(file_folder_action_view)
        engineer_bottom_bar.bindFileModeViewModel(fileExploreModeViewModel)
        engineer_bottom_bar.bindLoadingModeViewModel(loadViewModel)
        engineer_bottom_bar.createView()
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = fileAdapter
        tv_file_title.text = pageTitle
        ll_bottom_bar.setBackgroundColor(
            ContextCompat.getColor(
                this,
                R.color.colorFileIn
            )
        )
        engineer_bottom_bar.setBackgroundColor(
            ContextCompat.getColor(
                this,
                R.color.colorFileIn
            )
        )
        fl_top_bar.setBackgroundColor(
            ContextCompat.getColor(
                this,
                R.color.colorFileIn
            )
        )
        ll_sort_container.setBackgroundColor(
            ContextCompat.getColor(
                this,
                R.color.colorFileIn
            )
        )

        ll_add_file_container.setBackgroundColor(
            ContextCompat.getColor(
                this,
                R.color.colorFileIn
            )
        )

    }

    /**
     * The adapter and engineer bar are built inside getDropboxRootFile. The sort button is made
     * INVISIBLE, so it keeps its space in the bar.
     */
    private fun setDropboxLayout() {
        getDropboxRootFile()
        tv_file_title.text = pageTitle
        fl_sort_file.visibility = View.INVISIBLE
        ll_bottom_bar.setBackgroundColor(
            ContextCompat.getColor(
                this,
                R.color.colorDropboxPrimary
            )
        )
        engineer_bottom_bar.setBackgroundColor(
            ContextCompat.getColor(
                this,
                R.color.colorDropboxPrimary
            )
        )
        fl_top_bar.setBackgroundColor(
            ContextCompat.getColor(
                this,
                R.color.colorDropboxPrimary
            )
        )
        ll_sort_container.setBackgroundColor(
            ContextCompat.getColor(
                this,
                R.color.colorDropboxPrimary
            )
        )
        ll_add_file_container.setBackgroundColor(
            ContextCompat.getColor(
                this,
                R.color.colorDropboxPrimary
            )
        )
    }

    /**
     * Builds a Dropbox SDK client that uses the app name as its client identifier and the stored
     * token; when prefHelper is null, the token passed is null.
     */
    fun getDropboxRootFile() {
        val dbxConfig = DbxRequestConfig
            .newBuilder(getString(R.string.app_name))
            .build()
        val client = DbxClientV2(dbxConfig,
            prefHelper?.dropboxToken
        )

        val meta =
            Metadata.newBuilder("")
                .build()
        val file:PFFile = DropboxPFFile(meta, client)
        fileAdapter = FileAdapter(this,file, pfFileViewModel, fileExploreModeViewModel)
        // The callback is registered before getChildFileListAsync starts, so the completion of the
        // first fetch is seen; it only redraws the adapter.
        file.setOnFetchChildFinished({
            runOnUiThread {
                fileAdapter.notifyDataSetChanged()
            }
        })
        file.getChildFileListAsync()
        engineer_bottom_bar.folderType = typeDevice
        engineer_bottom_bar.bindFileAdapter(fileAdapter)
        engineer_bottom_bar.bindFolderActionView(file_folder_action_view)
        engineer_bottom_bar.bindLoadingModeViewModel(loadViewModel)
        engineer_bottom_bar.bindFileModeViewModel(fileExploreModeViewModel)
        engineer_bottom_bar.createView()
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = fileAdapter
    }

    /**
     * Back moves up one folder per press and reaches the default back behaviour only at the root.
     */
    override fun onBackPressed() {
        if(!checkCanGoBack()){
            return
        }
        super.onBackPressed()
    }

    /**
     * Always closes any open menu or selection mode first, even when it then only moves up a
     * level. It returns true only at the root.
     */
    private fun checkCanGoBack():Boolean{
        this.hideAllItemView()
        if (!fileAdapter.isRoot()) {
            fileAdapter.goBack()
            return false
        }
        return true
    }

    /**
     * Posting null resets the mode through goChangeMode. Because it uses postValue, worker threads
     * may call it, and the reset is applied later on the main thread.
     */
    private fun hideAllItemView() {
        fileExploreModeViewModel.fileModelLiveData.postValue(null)
    }

    /**
     * Recomputed on every read from the current file type.
     */
    private val pageTitle: String
        get() = Utility(this).getPageTitle(getFileType())

    /**
     * A non-OK result clears the selection through unselectAllFileKeepLastSelectFile. An OK result
     * dispatches on the request code, and most branches end in refreshAdapter.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                requestCodeOutside -> {
                    if (data == null) {
                        return
                    }
                    showLoading()
                    // For Dropbox, the refresh is attached to the fetch callback and createImage
                    // is called on the main thread. Other sources run createImage on a worker
                    // thread and refresh on the UI thread afterwards. Both paths require a
                    // non-null Uri in data.data.
                    if (this.fileAdapter.currentPFile is DropboxPFFile) {
                        this.fileAdapter.currentPFile.setOnFetchChildFinished({
                            refreshAdapter()
                        })
                        this.fileAdapter.currentPFile.createImage(
                            applicationContext,
                            data.data!!,getImageNameFromUri(data.data!!)
                        )
                    }
                    else{
                        Thread {
                            this.fileAdapter.currentPFile.createImage(
                                applicationContext,
                                data.data!!,getImageNameFromUri(data.data!!)
                            )
                            runOnUiThread {
                                refreshAdapter()
                            }
                        }.start()
                    }
                }
                // Creates the named folder in the current folder on the main thread;
                // refreshAdapter then also hides the overlay.
                requestCodeFolder -> {
                    if (data == null) {
                        return
                    }
                    showLoading()
                    this.fileAdapter.currentPFile
                        .createFolder(data.getStringExtra("keyFolderName")!!)
                    this.refreshAdapter()
                }
                requestCodeText -> {
                    if (data == null) {
                        return
                    }
                    showLoading()
                    // Dropbox memos refresh through the fetch callback; other sources refresh at
                    // once after createMemo returns.
                    if (this.fileAdapter.currentPFile is DropboxPFFile) {
                        this.fileAdapter.currentPFile.setOnFetchChildFinished({
                            this.refreshAdapter()
                        })
                        this.fileAdapter.currentPFile.createMemo(
                            this,
                            data.getParcelableExtra<MemoTextData>("keyMemoTextData")!!
                        )
                    } else {
                        this.fileAdapter.currentPFile.createMemo(
                            this,
                            data.getParcelableExtra<MemoTextData>("keyMemoTextData")!!
                        )
                        this.refreshAdapter()
                    }
                }
                // Shows the folder picker for the folder type returned as keySelectFolder; without
                // data, folderType becomes null.
                requestChooseActionFolder -> {
                    val topType = data?.extras?.getString("keySelectFolder")
                    file_folder_action_view.setVisibility(View.VISIBLE)
                    file_folder_action_view.folderType = topType
                    file_folder_action_view.createView()
                }
                // Renames the first entry of engineer_bottom_bar.tmpSelectFile, using the name
                // returned as keyFolderName. Dropbox files refresh through the fetch callback, and
                // other files refresh at once.
                requestRename -> {
                    showLoading()
                    if (engineer_bottom_bar.tmpSelectFile?.get(0) is DropboxPFFile) {
                        engineer_bottom_bar.tmpSelectFile?.get(0)
                            ?.rename(data?.getStringExtra("keyFolderName")!!)
                        engineer_bottom_bar.tmpSelectFile?.get(0)?.setOnFetchChildFinished(
                            {
                                refreshAdapter()
                            })
                    } else {
                        engineer_bottom_bar.tmpSelectFile?.get(0)
                            ?.rename(data?.getStringExtra("keyFolderName")!!)
                        refreshAdapter()
                    }
                }

                // Creates the folder inside the picker's current folder and reloads the picker,
                // not the main list.
                requestCreateChooseFolder -> {
                    if (data == null) {
                        return
                    }
                    runOnUiThread {
                        showLoading()
                        file_folder_action_view.fileAdapter?.currentPFile
                            ?.createFolder(
                                data.getStringExtra("keyFolderName")!!
                            )
                        file_folder_action_view.refreshAdapter()
                        hideLoading()
                    }
                }

                // Shows the dialog in lock style and passes keyPassword to
                // engineer_bottom_bar.lockFile on a worker thread. hideDataActionDialog then posts
                // the shared mLoadData marked finished, and the observer dismisses the dialog.
                requestLock -> {
                    val mLoadData = LoadingData()
                    mLoadData.setNeedShow(true)
                    mLoadData.setType(dataActionTypeLock)

                    loadViewModel.loadingData.postValue(mLoadData)
                    Thread {
                        engineer_bottom_bar.lockFile(
                            data?.getExtras()?.getString(
                                "keyPassword"
                            )
                        )
                        hideDataActionDialog()
                        runOnUiThread {
                            refreshAdapter()
                        }
                    }.start()

                }

                // Takes the first of lastSelectFileList, so the list must be non-empty or indexing
                // throws. A null or blank password gives the unzip dialog style, and any other
                // password gives the unlock style; for example, an empty password shows
                // dataActionTypeUnZip.
                requestUnLock -> {
                    val selectedFiles: List<PFFile> = fileAdapter.lastSelectFileList
                    val file = selectedFiles[0]
                    val password = data?.getExtras()?.getString(
                        "keyPassword"
                    )
                    val mLoadData = LoadingData()
                    mLoadData.setNeedShow(true)
                    mLoadData.setType(if(password.isNullOrBlank()) {dataActionTypeUnZip} else { dataActionTypeUnLock})
                    loadViewModel.loadingData.postValue(mLoadData)
                    Thread {

                        if (file is DocumentPFFile || file is NSPFile) {
                            // External storage: extract through a local cache folder, then copy back
                            Log.d("cacacaisLargeFile", "1selectedFile.getParentFile():" + file.getParentFile());
                            Log.d(
                                "cacacaisLargeFile",
                                "2selectedFile.getParentFile():" + file.getParentFile()?.getFileName()
                            )
                            Log.d(
                                "cacacaisLargeFile",
                                "3selectedFile.getParentFile():" + file.getParentFile()?.getFileName()?.contains(
                                    "_split_files"
                                )
                            )
                            // An archive counts as split when its parent folder's name contains
                            // "_split_files". Example: a parent named "trip_split_files" gives
                            // true.
                            val isLargeFile =
                                file.getParentFile()?.getFileName()?.contains("_split_files") == true
                            Log.d("cacacaisLargeFile", "isLargeFile:" + isLargeFile)
                            // Working folder under the external folder; mkdirs leaves an existing
                            // folder in place.
                            val cacheFile: File = File(
                                BaseFileActivity.getExternalFolder(this).absolutePath.toString()
                                    .toString() + File.separator + "tmpPhotoFastZipFolder"
                            )
                            cacheFile.mkdirs()
                            val deviceFile = DevicePFFile(cacheFile)
                            if (isLargeFile) {
                                // Split archive: copy the whole parent folder holding all parts
                                var folderFile = deviceFile.copyFileRecursive(
                                    this, file.getParentFile()!!
                                )
                                folderFile!!.let {
                                    Log.d(
                                        "cacacaiFile",
                                        "file path:" + it.getFilePath(this) + "/" + file.getFileName()
                                    );
                                    Log.d("cacacaiFile", "parent file path:" + it.getFilePath(this));
                                    // Extracts the archive copy that sits in the copied folder
                                    // into that same copied folder, using the password.
                                    val unzipFile = CompressOperate_zip4j().uncompressZip4j(
                                        this,
                                        it.getFilePath(this) + "/" + file.getFileName(),
                                        it.getFilePath(this),password
                                    )

                                    val loadingData = LoadingData()
                                    loadingData.setNeedShow(true)
                                    loadingData.setType(if(password.isNullOrBlank()) {dataActionTypeUnZip} else { dataActionTypeUnLock})
                                    loadViewModel.loadingData.postValue(mLoadData)

                                    val tempImageFile = DevicePFFile(cacheFile)
                                    // The File returned by uncompressZip4j is deleted recursively
                                    // before anything is copied back.
                                    unzipFile.deleteRecursively()
                                    // Only directory children of the copied folder are copied back
                                    // to the original split folder, so the copied part files stay
                                    // behind.
                                    for (child in it.getChildFileList(this)) {
                                        Log.d("cacacaiFile", "child path:" + child.getFilePath(applicationContext));
                                        Log.d("cacacaiFile", "child isDirectory:" + child.isDirectory());
                                        if (child.isDirectory()) {
                                            file.getParentFile()?.copyFileRecursive(this, child)
                                        }
                                    }
                                    // Removes the whole cache folder once the copy-back is done.
                                    tempImageFile.deleteFile()
                                }
                            } else {
                                // A single archive is copied into the cache, extracted next to its
                                // copy, and every item left in the cache is then copied back to
                                // the original's parent folder.
                                // A copy that fails ends the extraction before it starts.
                                val newFile: PFFile = deviceFile.copyFile(this, file) ?: run { hideDataActionDialog(); return@Thread }
                                // Extraction lands in the cache folder, which is the parent of the
                                // copied archive.
                                val tmpUnzipFolder = CompressOperate_zip4j().uncompressZip4j(
                                    this, newFile.getFilePath(this), newFile.getParentFile()!!
                                        .getFilePath(this), password
                                )
                                val tempImageFile = DevicePFFile(cacheFile)
                                tmpUnzipFolder.deleteRecursively()
                                for (child in tempImageFile.getChildFileList(this)) {
                                    file.getParentFile()?.copyFileRecursive(this, child)
                                }
                                tempImageFile.deleteFile()
                            }
                        } else {
                            // Device-side archives are extracted in place, into their own parent
                            // folder, with no cache step.
                            CompressOperate_zip4j().uncompressZip4j(
                                this, file.getFilePath(this), file.getParentFile()!!
                                    .getFilePath(this), password
                            )
                        }
                        // Finishing the shared mLoadData dismisses the dialog even though the
                        // dialog was opened with a separate LoadingData, since the observer only
                        // reacts to the latest posted value.
                        hideDataActionDialog()
                        runOnUiThread {
                            refreshAdapter()
                        }
                    }.start()
                }
            }
        } else {
            fileAdapter.unselectAllFileKeepLastSelectFile()
        }
    }

    /**
     * True only when zip operations are not allowed and the source is not device storage.
     */
    private fun isBlockZip(): Boolean {
        return !isCanZipOperation() && (getFileType() != FileExploreActivity.typeDevice)
    }

    /**
     * Reloads the current folder's children. Dropbox folders then fetch asynchronously and update
     * the empty label and list in the callback; other sources update at once on the UI thread.
     * hideLoading runs right away in both cases, so for Dropbox the overlay clears before the
     * fetch completes.
     */
    fun refreshAdapter() {
        fileAdapter.currentPFile.refreshChildList(this)
        if (getFileType() == typeDropbox) {
            fileAdapter.currentPFile.setOnFetchChildFinished {
                runOnUiThread {
                    tv_no_data.visibility = if (fileAdapter.currentPFile.getChildFileList(this).size == 0) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                    fileAdapter.notifyDataSetChanged()
                }
            }
            fileAdapter.currentPFile.getChildFileListAsync()
        } else {
            runOnUiThread {
                tv_no_data.visibility = if (fileAdapter.currentPFile.getChildFileList(this).size == 0) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
                fileAdapter.notifyDataSetChanged()
            }
        }
        hideLoading()
    }

    /**
     * Shows the progress dialog, leaves selection mode, hides the picker and copies the engineer
     * bar's tmpSelectFile into the picker's current folder on a worker thread.
     */
    fun startCopy() {
        showDataActionDialog()
        fileExploreModeViewModel.fileModelLiveData.postValue(null)
        file_folder_action_view.setVisibility(View.GONE)
        // With a null destination, every folder?.createFolder and folder?.copyFile call yields
        // null, so nothing is written, though the progress still advances for files.
        val folder = file_folder_action_view.pfChooseFolderFileViewModel?.currentTopPFFile?.value
        Log.d("cacaca", "copy folder:" + folder);
        Thread {
            copyFileAndFolder(engineer_bottom_bar.tmpSelectFile, folder)
            hideDataActionDialog()
            runOnUiThread {
                refreshAdapter()
            }
        }.start()
    }

    /**
     * One LoadingData instance is shared by the show and hide helpers and by the copy progress;
     * each change is published by posting the same object again.
     */
    val mLoadData = LoadingData()
    /**
     * Only sets finished; needShow stays true, and the observer checks finished first, so the
     * dialog closes.
     */
    fun hideDataActionDialog() {
        mLoadData.setFinished(true)
        loadViewModel.loadingData.postValue(mLoadData)
    }

    /**
     * Resets finished, cancel and both counters, so flags left by a previous run cannot dismiss
     * the new dialog straight away.
     */
    fun showDataActionDialog() {
        mLoadData.setNeedShow(true)
        mLoadData.setFinished(false)
        mLoadData.setCancel(false)
        mLoadData.setCurrentPosition(0)
        mLoadData.setTotalCount(0)
        loadViewModel.loadingData.postValue(mLoadData)
    }

    /**
     * Same flow as startCopy, except that the recursive copy deletes each source after it has been
     * copied.
     */
    fun startMove() {
        showDataActionDialog()
        fileExploreModeViewModel.fileModelLiveData.postValue(null)
        file_folder_action_view.setVisibility(View.GONE)
        val folder = file_folder_action_view.pfChooseFolderFileViewModel?.currentTopPFFile?.value
        Thread {
            copyFileAndFolder(engineer_bottom_bar.tmpSelectFile, folder, true)
            hideDataActionDialog()
            runOnUiThread {
                refreshAdapter()
            }
        }.start()
    }

    /**
     * Walks the list depth-first. Total and position are reset to this level's count on every
     * call, including recursive ones, and the position only advances for files. Example: [a.jpg,
     * dir with 3 files] starts at 0/2, reaches 1/2 after a.jpg, resets to 0/3 inside dir and ends
     * at 3/3.
     */
    private fun copyFileAndFolder(
        fileList: ArrayList<PFFile>?,
        folder: PFFile?,
        deleteFile: Boolean
    ) {
        mLoadData.setTotalCount(fileList?.size!!)
        mLoadData.setCurrentPosition(0)
        loadViewModel.loadingData.postValue(mLoadData)
        if (fileList == null) {
            return
        }
        for (file in fileList) {
            // Checks free space for the destination's storage type before each item. A full volume
            // shows an alert and returns from this call only, so an enclosing recursive call goes
            // on with its next item.
            if (folder != null) {
                if (folder is DocumentPFFile) {
                    Log.d("cacaca", "copy to OTG");
                    if (BaseFileActivity.isOTGSpaceFull(this)) {
                        showSpaceFullAlert()
                        return
                    }
                }
                if (folder is DevicePFFile) {
                    Log.d("cacaca", "copy to internal");
                    if (BaseFileActivity.isInternalSpaceFull(this)) {
                        showSpaceFullAlert()
                        return
                    }
                }
                if (folder is NSPFile) {
                    Log.d("cacaca", "copy to NSPFile");
                    if (BaseFileActivity.isNSFileSpaceFull(this)) {
                        showSpaceFullAlert()
                        return
                    }
                }
            }
            // Stops this level as soon as the current LiveData value reports cancel; the value
            // must be non-null at this point.
            val value = loadViewModel.loadingData.value
            if (value!!.isCancel()) {
                return
            }
            mLoadData.setFileName(file.getFileName())
            loadViewModel.loadingData.postValue(mLoadData)
            if (file.isDirectory()) {
                Log.d("cacaca", "folder:" + folder);
                // The folder is created first. Its result, possibly null, becomes the destination
                // for the children.
                val createdFolder = folder?.createFolder(file.getFileName()!!)
                Log.d("cacaca", "gogogo:");
                // The children are copied in the fetch callback, so this call returns before they
                // are copied, and the caller's hideDataActionDialog and refresh can run first.
                if (file is DropboxPFFile) {
                    // Dropbox children are fetched asynchronously; copy them once loaded
                    file.setOnFetchChildFinished {
                        copyFileAndFolder(file.getChildFileList(this), createdFolder, deleteFile)
                        if (deleteFile && createdFolder != null) {
                            file.deleteFile()
                        }
                        runOnUiThread {
                            refreshAdapter();
                        }
                    }
                    file.getChildFileListAsync()
                } else if (file is NSPFile) {
                    copyFileAndFolder(file.getChildFileList(this), createdFolder, deleteFile)
                    // On a move, a source folder is deleted only after its children have been
                    // copied into createdFolder, and kept when createdFolder could not be made.
                    if (deleteFile && createdFolder != null) {
                        file.deleteFile()
                    }
                } else {
                    // Other folder types recurse synchronously. On a move, the source is deleted
                    // only when the destination folder was created.
                    copyFileAndFolder(file.getChildFileList(this), createdFolder, deleteFile)
                    if (deleteFile && createdFolder != null) {
                        file.deleteFile()
                    }
                }
            } else {
                // A null copy result, including one caused by a null destination, still advances
                // the progress position.
                val copiedFile = folder?.copyFile(this, file)
                mLoadData.setCurrentPosition(mLoadData.getCurrentPosition() + 1)
                loadViewModel.loadingData.postValue(mLoadData)
                // A move deletes the source only once its copy was made.
                if (deleteFile && copiedFile != null) {
                    // For Dropbox files, a refresh is registered as the fetch callback before
                    // deleteFile runs.
                    if (file is DropboxPFFile) {
                        file.setOnFetchChildFinished {
                            runOnUiThread {
                                refreshAdapter();
                            }
                        }
                    }
                    file.deleteFile()
                }
            }
        }
    }

    /**
     * Public entry point that copies without deleting the sources; startMove calls the private
     * overload with deleteFile true.
     */
    fun copyFileAndFolder(fileList: ArrayList<PFFile>?, folder: PFFile?) {
        copyFileAndFolder(fileList, folder, false)
    }

}
