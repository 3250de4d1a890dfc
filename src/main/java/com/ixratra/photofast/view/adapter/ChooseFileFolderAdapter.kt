/*
 * Lists the children of one PFFile folder at a time, starting at rootFile. goBack moves up to the
 * parent and posts the new folder to the view model's currentTopPFFile. isRoot tells the caller
 * when going up is no longer possible.
 */
package com.ixratra.photofast.view.adapter

import android.app.Activity
import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ixratra.photofast.R
import com.ixratra.photofast.data.ViewModel.PFChooseFolderFileViewModel
import com.ixratra.photofast.file.DropboxPFFile
import com.ixratra.photofast.file.NSPFile
import com.ixratra.photofast.file.PFFile
import com.ixratra.photofast.view.view_holder.PFileViewHolder

class ChooseFileFolderAdapter(val activity: Activity, rootFile: PFFile, var pfChooseFolderFileViewModel: PFChooseFolderFileViewModel?) : RecyclerView.Adapter<PFileViewHolder>() {
    /**
     * The root is kept both as a path and as a uri, because isRoot compares whichever one matches
     * the current file's type.
     */
    var rootPath: String? = rootFile.getFilePath(activity)
    var rootUri: Uri? = rootFile.uri
    var currentPFile: PFFile = rootFile
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PFileViewHolder {
        return PFileViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.cell_file_list, parent, false))
    }

    /**
     * The child list is fetched again on every count and bind call; it is never cached here.
     */
    override fun getItemCount(): Int {
        return currentPFile.getChildFileList(activity).size
    }

    override fun onBindViewHolder(holder: PFileViewHolder, position: Int) {
        holder.pfChooseFolderFileViewModel = pfChooseFolderFileViewModel
        holder.bind(currentPFile.getChildFileList(activity)[position])
    }


    fun isRoot(): Boolean {
        return if (currentPFile is DropboxPFFile || currentPFile is NSPFile) {
            // Dropbox and NSP files are compared by path; all other file types are compared by
            // uri.
            currentPFile.getFilePath(activity) == rootPath
        } else {
            currentPFile.uri == rootUri
        }
    }

    fun goBack() {
        // parentFile must be non-null, and !! throws otherwise, so callers should check isRoot
        // before calling goBack.
        currentPFile = currentPFile.parentFile!!
        // postValue hands the value to observers later on the main thread rather than right away.
        pfChooseFolderFileViewModel?.currentTopPFFile?.postValue(currentPFile)
        notifyDataSetChanged()
    }
}
