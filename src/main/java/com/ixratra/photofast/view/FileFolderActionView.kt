/*
 * Shows an overlay for choosing a destination folder to copy or move files into, on OTG/AoA
 * storage, device storage or Dropbox. Call createView only after setting folderType and
 * actionType. It wires the buttons, colours the bars, builds the adapter on the chosen root and
 * observes the activity-scoped view model's currentTopPFFile. Each folder posted there reaches
 * goChangeFileList, which points the adapter at that folder and redraws the list; for Dropbox it
 * first fetches the children asynchronously. The host context must be a FileExploreActivity,
 * because the code casts to it for the roots, copy, move and hideLoading.
 */
package com.ixratra.photofast.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.dropbox.core.DbxRequestConfig
import com.dropbox.core.v2.DbxClientV2
import com.dropbox.core.v2.files.Metadata
import com.ixratra.photofast.FileActionActivity
import com.ixratra.photofast.FileExploreActivity
import com.ixratra.photofast.R
import com.ixratra.photofast.base.BaseActivity
import com.ixratra.photofast.data.ViewModel.PFChooseFolderFileViewModel
import com.ixratra.photofast.file.DocumentPFFile
import com.ixratra.photofast.file.DropboxPFFile
import com.ixratra.photofast.file.PFFile
import com.ixratra.photofast.utility.Utility
import com.ixratra.photofast.view.adapter.ChooseFileFolderAdapter
import kotlinx.android.synthetic.main.file_folder_action_view.view.*

class FileFolderActionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    // actionType is compared only with typeCopy, so any other value, including null, gives the
    // move label and calls startMove.
    companion object {
        const val typeCopy= "typeCopy"
        const val typeMove= "typeMove"
    }

    // Matched against "typeOTG", "typeDevice" and "typeDropbox". Any other value leaves
    // fileAdapter null and the bars in their layout colours.
    var folderType: String? = null
    // Taken from the activity's ViewModelProviders scope, so every other lookup on the same
    // FragmentActivity shares this instance and its currentTopPFFile.
    var pfChooseFolderFileViewModel: PFChooseFolderFileViewModel? = null
    var fileAdapter: ChooseFileFolderAdapter? = null
    var actionType :String?=null

    init {
        LinearLayout.inflate(context, R.layout.file_folder_action_view, this)


    }

    // Calling this again registers another observer, so each posted folder would then be handled
    // more than once.
    fun createView() {
        pfChooseFolderFileViewModel = ViewModelProviders.of(context as FragmentActivity)
            .get(PFChooseFolderFileViewModel::class.java)


        tv_action_folder_file_title.text = Utility(context).getPageTitle(folderType)
        tv_cancel.text = context.getString(android.R.string.cancel)

        tv_folder_action_move.text = if (actionType== typeCopy) context.getString(R.string.st_copy_here)
            else context.getString(R.string.st_move_here)

        tv_action_new_folder.setOnClickListener {

            // The result comes back to the hosting activity's onActivityResult under
            // requestCreateChooseFolder, not to this view.
            val intent = Intent().apply {
                setClass(context, FileActionActivity::class.java)
                putExtra("keyFileType", folderType)
                putExtra("keyAction", "actionCreateFolder")
            }
            (context as Activity).startActivityForResult(

                intent, FileExploreActivity.requestCreateChooseFolder
            )

        }
        tv_folder_action_move.setOnClickListener {
            if (actionType == typeCopy)
            (context as FileExploreActivity).startCopy()
            else (context as FileExploreActivity).startMove()


        }
        tv_cancel.setOnClickListener {
            this@FileFolderActionView.visibility = View.GONE
        }

        // setList posts the root with postValue, which is delivered later on the main thread. The
        // observer registered below still receives it, because LiveData hands the latest value to
        // a new active observer.
        setTheme()
        setList()

        // This plain hide action lasts only until the first folder arrives. goChangeFileList then
        // replaces it with the back-aware listener.
        img_file_aciton_left_icon.setOnClickListener {
            this@FileFolderActionView.visibility =View.GONE
        }

        // The observer is bound to the activity lifecycle, so it stops receiving folders once the
        // activity is destroyed.
        pfChooseFolderFileViewModel?.currentTopPFFile?.observe(
            context as FragmentActivity,
            Observer {
                goChangeFileList(it)

            })
    }

    private fun setList() {
        Log.d("cacaca", "setList action view:" + folderType)

        val activity = context as FileExploreActivity
        when (folderType) {
            "typeOTG" -> {
                // The OTG document root wins when both are present. If neither OTG nor AoA is
                // attached, fileAdapter stays null and the list shows nothing.
                if (BaseActivity.isOtgAttached()) {

                    val pfOtgFile =
                        DocumentPFFile((context as FileExploreActivity).getOtgRootDocumentFile())

                    pfChooseFolderFileViewModel?.currentTopPFFile?.postValue(
                        pfOtgFile
                    )

                    fileAdapter = ChooseFileFolderAdapter(
                        context as Activity,
                        pfOtgFile, pfChooseFolderFileViewModel
                    )
                } else if (activity.isAoAAttached()) {
                    val rootNSFile = activity.getRootNSFile()
                    pfChooseFolderFileViewModel?.currentTopPFFile?.postValue(
                        rootNSFile
                    )

                    fileAdapter = ChooseFileFolderAdapter(
                        activity,
                        rootNSFile, pfChooseFolderFileViewModel
                    )

                }

            }
            "typeDevice" -> {
                // This root is published at once, unlike the Dropbox root, which is published only
                // after its children have been fetched.
                val deviceRootDocumentFile =
                    (context as FileExploreActivity).getDeviceRootDocumentFile()
                pfChooseFolderFileViewModel?.currentTopPFFile?.postValue(
                    deviceRootDocumentFile
                )
                fileAdapter = ChooseFileFolderAdapter(
                    context as Activity,
                    (context as FileExploreActivity).getDeviceRootDocumentFile(), pfChooseFolderFileViewModel
                )


            }
            "typeDropbox" -> {
                // The app name serves as the client identifier. The access token comes from the
                // activity's preferences helper, which may be null.
                val clientConfig = DbxRequestConfig.newBuilder(
                    context.getString(
                        R.string.app_name
                    )
                ).build()


                val client = DbxClientV2(
                    clientConfig,
                    (context as FileExploreActivity).prefHelper?.dropboxToken
                )

                val metaData =
                    Metadata.newBuilder("").build()
                val file = DropboxPFFile(metaData, client)

                fileAdapter = ChooseFileFolderAdapter(
                    context as Activity,
                    file, pfChooseFolderFileViewModel
                )

                // The Dropbox root is listed asynchronously; publish it once its children are fetched.
                file.setOnFetchChildFinished {
                    (context as FileExploreActivity).runOnUiThread {
                        pfChooseFolderFileViewModel?.currentTopPFFile?.postValue(
                            file
                        )
                        fileAdapter?.notifyDataSetChanged()
                    }                }
                // The fetch starts only after the finish callback is registered, so an early
                // finish is not missed.
                file.getChildFileListAsync()
            }
        }



        // fileAdapter may still be null here in the unmatched or unattached cases.
        recycler_folder.layoutManager = LinearLayoutManager(context)
        recycler_folder.adapter = fileAdapter



    }



    // Each known folder type gives the top bar and the bottom bar the same colour.
    private fun setTheme() {
        when (folderType) {
            "typeDevice" -> {
                fl_top_bar.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorFileIn
                    )
                )
                folder_action_bottom_bar.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorFileIn
                    )
                )
            }
            "typeDropbox" -> {
                fl_top_bar.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorDropboxPrimary
                    )
                )
                folder_action_bottom_bar.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorDropboxPrimary
                    )
                )
            }
            "typeOTG" -> {
                fl_top_bar.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorFileExt
                    )
                )
                folder_action_bottom_bar.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorFileExt
                    )
                )
            }


        }

    }



    // A null folder is ignored, so the adapter keeps showing the last folder.
    private fun goChangeFileList(pfFile: PFFile?) {

        if (pfFile == null) { return }
        fileAdapter?.currentPFile = pfFile


        // Dropbox children arrive over the network, so the redraw and the icon update wait for the
        // fetch callback. The other types redraw straight away.
        if (folderType == "typeDropbox") {
            fileAdapter?.currentPFile?.refreshChildList(context)

            fileAdapter?.currentPFile?.setOnFetchChildFinished {
                (context as FileExploreActivity).runOnUiThread {


                    // The home icon shows at the root and the back icon elsewhere. The !! throws
                    // if fileAdapter is null.
                    img_file_aciton_left_icon.setImageResource(if (fileAdapter?.isRoot()!!) R.drawable.button_home else R.drawable.common_button_017)
                    fileAdapter?.notifyDataSetChanged()


                }
            }


            fileAdapter?.currentPFile?.getChildFileListAsync()
        } else {
            fileAdapter?.notifyDataSetChanged()

            img_file_aciton_left_icon.setImageResource(if (fileAdapter?.isRoot()!!) R.drawable.button_home else R.drawable.common_button_017)
        }


        // Replaced on every folder change, with the same behaviour each time: away from the root a
        // tap steps up one level, and at the root it hides the overlay.
        img_file_aciton_left_icon.setOnClickListener {

            if (checkCanGoBack())
                this@FileFolderActionView.visibility = View.GONE


        }



        (context as FileExploreActivity).hideLoading()
    }

    // Returns true only at the root, telling the caller to hide the view. Otherwise it calls
    // goBack and returns false. With a null adapter the !! throws.
    private fun checkCanGoBack(): Boolean {
        return if (!fileAdapter?.isRoot()!!) {
            fileAdapter?.goBack()
            false
        } else true

    }

    // Reloads the current folder's children and redraws, for example after the activity handles a
    // newly created folder.
    fun refreshAdapter() {
        fileAdapter?.currentPFile?.refreshChildList(context)

        fileAdapter?.notifyDataSetChanged()

    }
}
