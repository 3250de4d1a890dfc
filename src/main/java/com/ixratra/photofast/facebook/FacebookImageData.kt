/*
 * Models a paged JSON response of photos, with Gson annotations binding each JSON key. The
 * response holds a list of Data entries, each with its album and a list of Image sizes. It also
 * holds a Paging block, whose cursors and next string point to the adjacent pages.
 */
package com.ixratra.photofast.facebook

import com.google.gson.annotations.SerializedName

data class FacebookImageData(
    @SerializedName("data")
    var `data`: List<Data> = listOf(),
    @SerializedName("paging")
    var paging: Paging = Paging()
) {
    /**
     * One photo entry; created_time keeps the JSON key's spelling as its Kotlin name, while Album
     * maps the same key to createdTime.
     */
    data class Data(
        @SerializedName("album")
        var album: Album = Album(),
        @SerializedName("id")
        var id: String = "",
        @SerializedName("created_time")
        var created_time: String = "",
        @SerializedName("images")
        var images: List<Image> = listOf()
    ) {
        data class Album(
            @SerializedName("created_time")
            var createdTime: String = "",
            @SerializedName("id")
            var id: String = "",
            @SerializedName("name")
            var name: String = ""
        )

        data class Image(
            @SerializedName("height")
            var height: Int = 0,
            @SerializedName("source")
            var source: String = "",
            @SerializedName("width")
            var width: Int = 0
        )
    }

    data class Paging(
        @SerializedName("cursors")
        var cursors: Cursors = Cursors(),
        @SerializedName("next")
        var next: String = ""
    ) {
        data class Cursors(
            @SerializedName("after")
            var after: String = "",
            @SerializedName("before")
            var before: String = ""
        )
    }
}
