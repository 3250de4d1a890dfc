/*
 * Gson model for one content entry. Each SerializedName ties a field to its JSON key, for example
 * img_pad to imgPad.
 */
package com.ixratra.photofast.data

import com.google.gson.annotations.SerializedName

data class PFContent(
    @SerializedName("description")
    val description: String,
    @SerializedName("id")
    val id: String,
    @SerializedName("img_pad")
    val imgPad: String,
    @SerializedName("img_phone")
    val imgPhone: String,
    @SerializedName("index")
    val index: Int,
    @SerializedName("openURL")
    val openURL: String,
    @SerializedName("title")
    val title: String
)
