/*
 * Gson model of a paged album list: each entry carries a cover photo, id, name and item count, and
 * paging cursors mark neighbouring pages. Every constructor field has a default, so a JSON key
 * that is absent leaves an empty string, zero or an empty list.
 */
package com.ixratra.photofast.data

import com.google.gson.annotations.SerializedName

data class FacebookAlbumData(
    @SerializedName("data")
    var `data`: List<Data> = listOf(),
    @SerializedName("paging")
    var paging: Paging = Paging()
) {
    data class Data(
        @SerializedName("cover_photo")
        var coverPhoto: CoverPhoto = CoverPhoto(),
        @SerializedName("id")
        var id: String = "",
        @SerializedName("name")
        var name: String = "",
        @SerializedName("count")
        var count: Int = 0
    ) {
        /**
         * Has no SerializedName and sits outside the constructor; it starts true for each album,
         * and imageUrl starts empty.
         */
        var isSelected : Boolean = true
        var imageUrl = ""

        data class CoverPhoto(
            @SerializedName("created_time")
            var createdTime: String = "",
            @SerializedName("id")
            var id: String = ""
        )
    }

    data class Paging(
        @SerializedName("cursors")
        var cursors: Cursors = Cursors()
    ) {
        data class Cursors(
            @SerializedName("after")
            var after: String = "",
            @SerializedName("before")
            var before: String = ""
        )
    }
}
