/*
 * Shows the children of one current folder, currentPFile, as a swipeable list, and reads the child
 * list again from currentPFile on every count, bind and selection call. goBack moves to the parent
 * folder, publishes the new folder through pfFileViewModel.currentTopPFFile and redraws the list.
 * Selection state is kept in each child's isFileSelected flag, so the view holders' callbacks,
 * selectedFiles and the select and unselect methods all work on the same objects. isEngineerMode
 * and isClickOpenFile are handed to each holder only when it binds, so a change shows only once
 * rows are bound again.
 */
package com.ixratra.photofast.view.adapter

import android.app.Activity
import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter
import com.ixratra.photofast.R
import com.ixratra.photofast.data.FileExploreSortData
import com.ixratra.photofast.data.ViewModel.FileExploreModeViewModel
import com.ixratra.photofast.data.ViewModel.PFFileViewModel
import com.ixratra.photofast.file.DropboxPFFile
import com.ixratra.photofast.file.NSPFile
import com.ixratra.photofast.file.PFFile
import com.ixratra.photofast.view.view_holder.PFileViewHolder

class FileAdapter(
    val activity: Activity,
    rootFile: PFFile,
    private val pfFileViewModel: PFFileViewModel,
    private val fileExploreModeViewModel: FileExploreModeViewModel
) : RecyclerSwipeAdapter<PFileViewHolder>() {

    /**
     * enableClickEvent and disableClickEvent change this without redrawing, so rows already shown
     * keep their old setting until they are bound again.
     */
    var isClickOpenFile = true
    var currentPFile: PFFile = rootFile
    /**
     * This root is captured once, at construction, and isRoot compares currentPFile against it.
     */
    var rootUri: Uri? = rootFile.uri
    var rootPath: String? = rootFile.getFilePath(activity)

    private var isEngineerMode = false;
    /**
     * Only unselectAllFileKeepLastSelectFile fills this list.
     */
    var lastSelectFileList = ArrayList<PFFile>()
    var skipContainFolder = "" //goBack skips one more level when the parent contains this folder

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): PFileViewHolder {
        return PFileViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.cell_file_list, parent, false))
    }

    override fun getItemCount(): Int {
        // The count follows whatever currentPFile is now, so after currentPFile is swapped,
        // notifyDataSetChanged is needed before the list matches it.
        return currentPFile.getChildFileList(activity).size
    }

    override fun getSwipeLayoutResourceId(position: Int): Int {
        return R.id.swipe
    }

    override fun onBindViewHolder(
        viewHolder: PFileViewHolder,
        position: Int) {

        // The row is registered with the swipe item manager and then every open item is closed, so
        // a recycled row does not show a stale swiped-open state.
        mItemManger.bindView(viewHolder.itemView, position)
        mItemManger.closeAllItems()

        viewHolder.setSkipContainFolder(skipContainFolder)
        viewHolder.setIsEngineerMode(isEngineerMode)
        var file = currentPFile.getChildFileList(activity)!!.get(position)
        viewHolder.bind(file, pfFileViewModel, fileExploreModeViewModel, isClickOpenFile)
        // The callback writes the choice onto the PFFile itself, which is what selectedFiles later
        // reads.
        viewHolder.setOnFileSelectedListener { isSelected ->
            currentPFile.getChildFileList(activity)!!.get(position).isFileSelected = isSelected
        }
    }

    fun isRoot(): Boolean {
        // These two file types are matched to the root by path; all other types are matched by
        // Uri.
        if (currentPFile is DropboxPFFile || currentPFile is NSPFile) {
            return currentPFile.getFilePath(activity) == rootPath
        }

        return currentPFile.uri == rootUri
    }

    /**
     * Go to parent folder
     */
    fun goBack() {
        // This requires a parent folder; at the root the !! throws, so callers check isRoot first.
        currentPFile = currentPFile.parentFile!!
        // For example, with skipContainFolder "X", if the parent holds a child named "X", the
        // adapter climbs one more level; a blank value turns the extra step off.
        if (!skipContainFolder.isNullOrBlank()
            && currentPFile.findFile(skipContainFolder) != null) {
            currentPFile = currentPFile.parentFile!!
        }
        pfFileViewModel.currentTopPFFile.postValue(currentPFile)
        disableEngineerMode(); //禁止文件多选

        notifyDataSetChanged()
    }

    /**
     * Sort file list in file adapter
     */
    fun sortBy(sortModeData: FileExploreSortData) {
        // This only reorders the child list; the caller must redraw for the rows to follow.
        currentPFile.sortChildFileList(activity, sortModeData)
    }

    /**
     * Disable open file/folder event in explore mode
     */
    fun disableClickEvent() {
        isClickOpenFile = false
    }

    /**
     * Enable open file/folder event in explore mode
     */
    fun enableClickEvent() {
        isClickOpenFile = true
    }

    /**
     * Enable engineer mode to select file/folder
     */
    fun enableEngineerMode() {
        isEngineerMode = true
        notifyDataSetChanged()
    }

    /**
     * Disable engineer mode and unable to select file/folder
     */
    fun disableEngineerMode() {
        isEngineerMode = false
        notifyDataSetChanged()
    }

    /**
     * Get all selected file/folder by user
     */
    val selectedFiles: ArrayList<PFFile> get() {
        var selectedFiles = ArrayList<PFFile>()
        // Only children of the current folder are checked, so selections made in other folders are
        // not returned.
        for (file in currentPFile.getChildFileList(activity).filter { pfFile -> pfFile.isFileSelected }) {
            selectedFiles.add(file)
        }
        return selectedFiles
    }

    fun selectAllFile() {
        for (file in currentPFile.getChildFileList(activity)) {
            file.isFileSelected = true
        }
        notifyDataSetChanged()
    }

    fun unselectAllFile() {
        for (file in currentPFile.getChildFileList(activity)) {
            file.isFileSelected = false
        }
        notifyDataSetChanged()
    }

    fun unselectAllFileKeepLastSelectFile() {
        // The list is cleared first, so it holds only what was selected just before this call.
        lastSelectFileList.clear();
        for (file in currentPFile.getChildFileList(activity)) {
            if (file.isFileSelected) {
                lastSelectFileList.add(file)
            }
            file.isFileSelected = false
        }
        notifyDataSetChanged()
    }

}
