/*
 * Gson maps the JSON keys PF_Contents and PF_Version onto these two properties.
 */
package com.ixratra.photofast.data

import com.google.gson.annotations.SerializedName

data class AdData(

    @SerializedName("PF_Contents")
    val pFContents: List<PFContent>,
    @SerializedName("PF_Version")
    val pFVersion: Int
)
