/*
 * Shares the top PFFile and the clicked PFFile through LiveData.
 */
package com.ixratra.photofast.data.ViewModel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ixratra.photofast.file.PFFile

class PFFileViewModel : ViewModel() {
    var currentTopPFFile: MutableLiveData<PFFile> = MutableLiveData()
    var clickedPFFile: MutableLiveData<PFFile> = MutableLiveData()

    /**
     * postValue can be called from any thread. Observers get the value later on the main thread,
     * and of several quick posts only the last is delivered.
     */
    fun setCurrentTopPFFile(pfFile: PFFile) {
        currentTopPFFile.postValue(pfFile)
    }

}
