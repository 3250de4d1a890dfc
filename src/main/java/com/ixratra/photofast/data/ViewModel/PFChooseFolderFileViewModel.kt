/*
 * Holds currentTopPFFile and clickedPFFile as LiveData. Both stay empty until callers set them.
 */
package com.ixratra.photofast.data.ViewModel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ixratra.photofast.file.PFFile

class PFChooseFolderFileViewModel : ViewModel() {
    var currentTopPFFile: MutableLiveData<PFFile> = MutableLiveData()
    var clickedPFFile: MutableLiveData<PFFile> = MutableLiveData()
}
