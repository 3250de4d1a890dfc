/*
 * Shares a mode string through LiveData, which is empty until set.
 */
package com.ixratra.photofast.data.ViewModel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class FileExploreModeViewModel : ViewModel() {

    val fileModelLiveData: MutableLiveData<String> = MutableLiveData()
}
