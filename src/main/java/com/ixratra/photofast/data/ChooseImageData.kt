package com.ixratra.photofast.data

import android.net.Uri

/**
 * name starts non-null, and imageUri stays null until set.
 */
class ChooseImageData {
    var name : String? = "12313123123"
    var imageUri : Uri? = null
}
