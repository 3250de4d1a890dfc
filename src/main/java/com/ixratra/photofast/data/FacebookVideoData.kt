/*
 * Gson model of a video response: a list of entries, each pairing an id with a source string.
 */
package com.ixratra.photofast.data

import com.google.gson.annotations.SerializedName

data class FacebookVideoData(
    @SerializedName("data")
    var `data`: List<Data> = listOf()
) {
    data class Data(
        @SerializedName("id")
        var id: String = "",
        @SerializedName("source")
        var source: String = ""
    )
}
