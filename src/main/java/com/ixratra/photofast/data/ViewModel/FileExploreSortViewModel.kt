/*
 * Shares a FileExploreSortData through LiveData with observers in this ViewModel's scope. It
 * starts with no value.
 */
package com.ixratra.photofast.data.ViewModel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ixratra.photofast.data.FileExploreSortData

class FileExploreSortViewModel : ViewModel() {

    val fileSortLiveData: MutableLiveData<FileExploreSortData> = MutableLiveData()
}
