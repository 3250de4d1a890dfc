/*
 * Shares a LoadingData through LiveData.
 */
package com.ixratra.photofast.data.ViewModel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ixratra.photofast.data.LoadingData

class LoadingViewModel : ViewModel() {

    var loadingData: MutableLiveData<LoadingData> = MutableLiveData()

    /**
     * A default LoadingData is set here so observers get a value right away.
     */
    init {
        loadingData.value = LoadingData()
    }
}
