/*
 * Backs up the granted SD card document tree into a destination PFFile by walking it recursively
 * twice with copyFile. The first pass only counts entries into loadingData.totalCount. The second
 * pass creates folders, copies new files, replaces older ones unless skip is set, and advances
 * currentPosition, so the two numbers line up. Both passes share one LoadingData, the progress
 * callback and the isCancel flag. onBackupFinished runs after the copy pass.
 */
package com.ixratra.photofast.sdcard

import android.app.Activity
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.ixratra.photofast.R
import com.ixratra.photofast.base.BaseActivity
import com.ixratra.photofast.base.BaseFileActivity
import com.ixratra.photofast.data.LoadingData
import com.ixratra.photofast.data.ViewModel.LoadingViewModel
import com.ixratra.photofast.file.DocumentPFFile
import com.ixratra.photofast.file.PFFile
import com.ixratra.photofast.utility.FileUtil
import com.ixratra.photofast.utility.PrefHelper
import com.ixratra.photofast.utility.Utility

class SDCardHelper(var activity: Activity) {
    /**
     * Called with the shared LoadingData after each handled entry, in either pass.
     */
    private var onProgressUpdate: ((loadingData: LoadingData) -> Unit)? = null
    var loadingData: LoadingData? = null
    var loadingDataViewModel: LoadingViewModel? = null
    /**
     * Checked at the top of each loop iteration; it stays true until setCancel changes it, so once
     * it is raised every later copyFile call returns without work.
     */
    private var isCancel = false
    var onBackupFinished: (() -> Unit)? = null
    fun setOnBackupFinish(callback: () -> Unit) {
        onBackupFinished = callback
    }

    fun isSDCardMount(): Boolean {
        val fileUtil = FileUtil(activity)
        if (fileUtil.getDiskInfo(false).isBlank()) {
            return false
        }
        return true
    }

    fun setLoadingViewModel(loadingViewModel: LoadingViewModel) {
        loadingDataViewModel = loadingViewModel
    }


    var prefHelper: PrefHelper = PrefHelper(activity)
    fun isSDCardGranted(): Boolean {
        return prefHelper.getSDCardUriTree() != null
    }

    fun goBackup(pFile: PFFile): Boolean {
        // A new LoadingData per call keeps counts from an earlier backup out of this one; it is
        // reset even when the function then returns false because no tree grant is stored.
        loadingData = LoadingData()
        if (prefHelper.getSDCardUriTree() == null) {
            return false
        }
        val sdTree = DocumentFile.fromTreeUri(this.activity, Uri.parse(prefHelper.getSDCardUriTree()))
        val sdCardFile: PFFile = DocumentPFFile(sdTree!!).apply {
            this.setRootUri(Uri.parse(prefHelper.getSDCardUriTree()))
        }
        getTotalFileCount(pFile, sdCardFile)

        copyFile(pFile, sdCardFile, false)
        onBackupFinished?.invoke()
        return true
    }

    private fun getTotalFileCount(targetFile: PFFile, sdCardFile: PFFile) {
        // Same walk with isCountFile true: nothing is created or copied, and only totalCount is
        // raised.
        copyFile(targetFile, sdCardFile, true)
    }

    /**
     * Lists the children of sdCardFile, which is the source, and mirrors them into targetFile,
     * which is the destination; each recursion passes the matching destination folder and the
     * source subfolder.
     */
    fun copyFile(targetFile: PFFile, sdCardFile: PFFile, isCountFile: Boolean) {
        val list = sdCardFile.getChildFileList(activity)

        for (file in list) {
            if (isCancel) {
                return
            }

            // When storage is full an alert is shown and isCancel is set; this level returns, and
            // each parent level returns at its next isCancel check.
            if (BaseActivity.isOtgAttached() && BaseFileActivity.isOTGSpaceFull(activity)) {
                Utility(activity).showConfirmAlert(activity.getString(R.string.st_task_exceed_free_memory))
                isCancel = true
                return
            }
            if (activity is BaseActivity && BaseFileActivity.isNSFileSpaceFull(activity) && (activity as BaseActivity).isAoAAttached()) {
                Utility(activity).showConfirmAlert(activity.getString(R.string.st_task_exceed_free_memory))
                isCancel = true
                return
            }

            file.setRootUri(Uri.parse(prefHelper.getSDCardUriTree()))
            // Names with illegal characters are skipped in both passes, so they are neither
            // counted nor copied and the totals stay consistent.
            if (Utility.isIllegalFileNameChar("${file.fileName}")) {

                continue
            }
            if (file.isDirectory()) {
                // In the count pass the destination stays unchanged because nothing is written; in
                // the copy pass a folder with the same name is reused, or else one is created.
                val findFolder = if (isCountFile) targetFile else targetFile.findFile("${file.fileName}") ?: targetFile.createFolder("${file.fileName}")

                if (isCountFile) {
                    loadingData?.let {
                        loadingData?.totalCount = loadingData?.totalCount!! + 1
                    }
                } else {
                    loadingData?.let {
                        loadingData?.currentPosition = loadingData?.currentPosition!! + 1
                    }
                    loadingData?.fileName = file.fileName
                }
                // Fires before recursing, so the folder's name is reported ahead of its contents.
                if (onProgressUpdate != null)
                    onProgressUpdate?.invoke(loadingData!!)
                copyFile(findFolder!!, file, isCountFile)

            } else {
                if (isCountFile) {
                    loadingData?.let {
                        loadingData?.totalCount = loadingData?.totalCount!! + 1
                    }
                } else {
                    val findFile = targetFile.findFile("${file.fileName}")
                    if (findFile == null) {
                        targetFile.copyFile(activity, file)
                    } else {
                        // With Overwrite chosen, an existing file is replaced only when the SD copy
                        // is newer. Otherwise it is left alone but still counted as done.
                        if (!prefHelper.isSDCardSkip() && file.getLastModify() > findFile.getLastModify()) {
                            findFile.deleteFile()
                            targetFile.copyFile(activity, file)
                        }
                    }

                    // Counted whether the file was copied, replaced or left alone. Example: a root
                    // file plus folder A holding two files gives totalCount 4, because the folder
                    // counts too, and currentPosition also ends at 4.
                    loadingData?.let {
                        loadingData?.currentPosition = loadingData?.currentPosition!! + 1
                    }
                    loadingData?.fileName = file.fileName
                }
                if (onProgressUpdate != null)
                    onProgressUpdate?.invoke(loadingData!!)

            }


        }
    }

    fun setOnProgressUpdate(callback: (loadingData: LoadingData) -> Unit) {
        onProgressUpdate = callback
    }

    fun setCancel(isCancel: Boolean) {
        this.isCancel = isCancel
    }
}
