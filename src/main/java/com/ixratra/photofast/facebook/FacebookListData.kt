/*
 * Flat record of one photo's id, image URL, creation time and album name.
 */
package com.ixratra.photofast.facebook

data class FacebookListData(
    var _imageId: String="",
    var imageUrl: String="",
    var createTime: String="",
    var albumName: String=""
)
