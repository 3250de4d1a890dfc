package com.ixratra.photofast.facebook

import android.content.Context
import android.util.Log
import com.ixratra.photofast.R
import com.ixratra.photofast.base.BaseActivity
import com.ixratra.photofast.base.BaseFileActivity
import com.ixratra.photofast.data.FacebookVideoData
import com.ixratra.photofast.data.LoadingData
import com.ixratra.photofast.data.MemoTextData
import com.ixratra.photofast.data.ViewModel.LoadingViewModel
import com.ixratra.photofast.file.DevicePFFile
import com.ixratra.photofast.file.NSPFile
import com.ixratra.photofast.file.PFFile
import com.ixratra.photofast.okhttp.OKhttp
import com.ixratra.photofast.utility.PrefHelper
import com.ixratra.photofast.utility.Utility
import java.io.FileNotFoundException
import org.json.JSONException
import org.json.JSONObject

/**
 * Facebook Backuper: Facebook 相簿與影片的備份邏輯。
 *
 * 透過 FacebookTools 取得照片與影片清單後，逐一下載並複製到 rootFile，
 * 再把已備份的 id 寫入 BackupNote。
 */
class BackupFacebook (val context: Context){

    /**
     *檔案
     */
    lateinit var rootFile : PFFile
    /**
     *外部檔案PATH
     */
    val externalPhotoPath = BaseFileActivity.getExternalFolder(context).getAbsolutePath()+"/PhotoFast ONE/Restored/Facebook/Picture"

    /** 暫存的 PrefHelper（目前未直接使用）。 */
    val prefHelper = PrefHelper(context)

    /** 已備份項目的「Facebook photo id → true」對應表，用來跳過重複檔案。 */
    var jsonObject: JSONObject = JSONObject()

    /** 使用者是否已要求中止備份。 */
    private var isCancel = false

    /** 本次備份新成功下載的 Photo 數，含影片。 */
    var newBackupPhotoCnt = 0

    /** 備份完成時的 Callback。 */
    var onBackupFinished: (() -> Unit)? = null

    /** 透過 LoadingViewModel 發布進度。 */
    private var loadingViewModel: LoadingViewModel? = null

    /** 另一個可供外部設定的 LoadingViewModel。 */
    var loadingDataViewModel : LoadingViewModel? = null

    /** 設定 loadingViewModel (可同步進度). */
    fun setLoadingViewModel(loadingViewModel : LoadingViewModel) {
        this@BackupFacebook.loadingViewModel = loadingViewModel
    }

    /** 備份中的進度資訊（會由外部觀察）。 */
     val loadingData = LoadingData()

    /**
     * 備份進度資訊 callback.
     */
    private var onProgressUpdate: ((LoadingData) -> Unit)? = null


    /**
     * 開始備份 Facebook。
     *
     * 先檢查網路，再透過 [FacebookTools.getUploadFileList] 取得
     * 相簿與影片的下載清單，讀取舊 Backup note 避免重複，逐一下載。
     *
     * @param rootFile  備份目標 PFFile。
     */
    fun startBackup (rootFile: PFFile) {
        // rootFile must be set before cancelView runs, because cancelView passes it to createNote.
        this.rootFile = rootFile
        if (!hasNetwork()) {
            Utility(context).showConfirmAlert(context.getString(R.string.st_internet_unavailable))
            cancelView()
            return
        }
        // get the list of photos to backup
        FacebookTools(context as BaseActivity).getUploadFileList { fbPhotoList, fbVideoList ->

            var facebookImageDataList = ArrayList<FacebookVideoData.Data>()
            // Photos come before videos, so photos are backed up first.
            facebookImageDataList.addAll(fbPhotoList)
            facebookImageDataList.addAll(fbVideoList)

            newBackupPhotoCnt = 0
            // if there's no photo to backup, stop
            if (facebookImageDataList.size == 0) {
                // An empty list is reported as both finished and cancelled, and no BackupNote is
                // written.
                loadingData.isFinished = true
                loadingData.isCancel = true
                onBackupFinished?.invoke()
                loadingViewModel?.loadingData?.postValue(loadingData)
                return@getUploadFileList
            }

            // read backup note if it exists so we don't backup the same photo
            if (rootFile.findFile(backupNote) != null) {
                try {
                    val noteFile = rootFile.findFile(backupNote)
                    if (noteFile != null) {
                        // Malformed note content throws JSONException, which is caught, leaving
                        // jsonObject as it was.
                        jsonObject = JSONObject(rootFile.readMemo(context, noteFile))
                    } else {
                        jsonObject = JSONObject("{}")
                    }
                } catch (e: JSONException) {
                }
            }

            loadingData.totalCount = facebookImageDataList.size

            // download the photo, copy it into rootFile, then do the next photo
            Log.d("cacaca", "download index")
            downloadAndCopy(facebookImageDataList.toList(), 0)
        }
    }

    /**
     * 檢查是否有網路連線。
     */
    private fun hasNetwork(): Boolean {
        return (context as BaseActivity).isNetworkAvailable()
    }

    /**
     * 遞迴下載圖片並寫入 PFFile。
     */
    fun downloadAndCopy (facebookImageDataList: List<FacebookVideoData.Data>, index : Int) {
        if (!hasNetwork()){
            Utility(context).showConfirmAlert(context.getString(R.string.st_internet_unavailable))
            cancelView()
            return
        }
        // Items whose id is already in the backup note are skipped without downloading, in a loop
        // so that many skipped items don't deepen the stack. When the skipped item is the last
        // one, or backup was stopped, the run ends through cancelView.
        var index = index
        while (jsonObject.has(facebookImageDataList[index].id)) {
            if (!isCancel && index+1 < facebookImageDataList.size) {
                // check next photo
                index++
            } else {
                cancelView()
                return
            }
        }

        // The download runs asynchronously, and the next item is started only from inside this
        // callback, so items are handled one at a time in list order.
        OKhttp().setOnFileDownload { isSuccess, downloadFile ->
            if (!isSuccess) {
                cancelView()
                Utility(context).showConfirmAlert(context.getString(R.string.st_internet_unavailable))
                return@setOnFileDownload
            }
            // A stop requested while the download was in progress drops the downloaded file
            // without copying it and ends the run.
            if (isCancel) {
                downloadFile.delete()
                cancelView()
                return@setOnFileDownload
            }
            // check available space
            if (BaseActivity.isOtgAttached() && BaseFileActivity.isOTGSpaceFull(context)) {
                Utility(context).showConfirmAlert(context.getString(R.string.st_task_exceed_free_memory))
                downloadFile.delete()
                cancelView()
                return@setOnFileDownload
            }
            // check available space
            if (context is BaseActivity) {
                if (BaseFileActivity.isNSFileSpaceFull(context) && context.isAoAAttached()) {
                    Utility(context).showConfirmAlert(context.getString(R.string.st_task_exceed_free_memory))
                    downloadFile.delete()
                    cancelView()
                    return@setOnFileDownload
                }
            }

            if (isCancel) {
                downloadFile.delete()
                cancelView()
                return@setOnFileDownload
            }
            newBackupPhotoCnt++

            // start to copy
            try {
                if (rootFile is NSPFile) {
                    (rootFile as NSPFile).copyFile(context, DevicePFFile(downloadFile), false)
                } else {
                    rootFile.copyFile(context, DevicePFFile(downloadFile))
                }
                // The temporary download is deleted once the copy returns, and in the catch below
                // when it throws.
                downloadFile.delete()
                addCount(loadingData)
                // The id is recorded in memory here. It reaches the BackupNote file only when
                // createNote runs.
                jsonObject.put(facebookImageDataList[index].id, true)
            }
            catch (e: FileNotFoundException) {
                // do the next one
                downloadFile.delete()
                Log.d("cacacaaaa", "FileNotFoundException:$e")
            }

            if (index+1 < facebookImageDataList.size && !isCancel) {
                downloadAndCopy(facebookImageDataList, index+1)
            } else {
                cancelView()
            }

        }.downloadFileAsync(facebookImageDataList[index].source)
    }

    /**
     * 建立 BackupNote；OTG 連接時先刪除舊的 BackupNote。
     */
    private fun createNote (rootFile : PFFile, jsonObject: JSONObject) {
        if (rootFile.findFile("BackupNote") == null) {
            createBackupNote(jsonObject, rootFile)
        } else {
            // While OTG is attached, the existing note is deleted before the new one is created.
            if (BaseActivity.isOtgAttached())
                rootFile.findFile("BackupNote")?.deleteFile()
            createBackupNote (jsonObject, rootFile)
        }
    }

    /**
     * 結束備份，通知 UI。
     */
    private fun cancelView () {
        // Every ending path goes through here, so the ids recorded so far are written to the
        // BackupNote before observers are told the run ended. Before the note is read (no network
        // at the start) none are recorded, and the note is left as it is.
        if (jsonObject.length() > 0) createNote (rootFile, jsonObject)

        // A new LoadingData is posted here, not the shared loadingData, unless the run finished.
        val cancelData = LoadingData()
        cancelData.isCancel = true

        if (!loadingData.isFinished) {
            onProgressUpdate?.invoke(cancelData)
            loadingViewModel?.loadingData?.postValue(cancelData)
        }

        onBackupFinished?.invoke()
    }

    /**
     * 累計下載數，檢查是否完成。
     */
    private fun addCount (loadingData: LoadingData) {
        loadingData.currentPosition = loadingData.currentPosition+1
        // Only items copied in this run call addCount. With 3 items, isFinished becomes true when
        // the third addCount makes currentPosition 3. The run always ends through cancelView.
        loadingData.isFinished = loadingData.currentPosition == loadingData.totalCount
        onProgressUpdate?.invoke(loadingData)
        loadingViewModel?.loadingData?.postValue(loadingData)
    }

    /**
     * 建立備份紀錄檔，寫入至 rootFile。
     */
    private fun createBackupNote(jsonObject: JSONObject, rootFile : PFFile) {
        val memoText = MemoTextData().apply {
            title = backupNote
            content = jsonObject.toString()
        }
        rootFile.createBackupNote(context, memoText)
    }

    /**
     * 停止備份。
     */
    fun stop () {
        isCancel = true
    }

    /**
     * 設定備份完成的 Callback。
     * @param callback 備份完成 callback.
     */
    fun setOnBackupFinish (callback: () -> Unit) {
        onBackupFinished = callback
    }

    /**
     * 進度更新 callback (傳遞 loadingData，這樣Activity無須自行再new一個相同的物件存取進度資訊).
     * @param  callback 備份進度資訊 callback.
     */
    fun setOnProgressUpdate (callback: (LoadingData) -> Unit) {
        onProgressUpdate = callback
    }

    /**
     * 設定是否手動停止備份。
     */
    fun setCancel (isCancel: Boolean) {
        Log.d("cacacaaa", "setCancel:$isCancel")
        this.isCancel = isCancel
    }

    companion object {
        /** 備份紀錄檔檔名。 */
        const val backupNote = "BackupNote"
    }
}
