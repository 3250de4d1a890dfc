/*
 * Shares a FileSpaceData through LiveData. It has no value until a caller sets one.
 */
package com.ixratra.photofast.data.ViewModel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ixratra.photofast.data.FileSpaceData

class DeviceFileSpaceViewModel : ViewModel() {
    var fileSpaceLiveData: MutableLiveData<FileSpaceData> = MutableLiveData()
}
