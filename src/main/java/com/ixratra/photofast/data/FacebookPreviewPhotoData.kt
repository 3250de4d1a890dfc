/*
 * Gson model of one photo: its id plus a list of image renditions, each a source string with pixel
 * height and width; absent keys keep their defaults.
 */
package com.ixratra.photofast.data

import com.google.gson.annotations.SerializedName

data class FacebookPreviewPhotoData(
    @SerializedName("id")
    var id: String = "",
    @SerializedName("images")
    var images: List<Image> = listOf()
) {
    data class Image(
        @SerializedName("height")
        var height: Int = 0,
        @SerializedName("source")
        var source: String = "",
        @SerializedName("width")
        var width: Int = 0
    )
}
