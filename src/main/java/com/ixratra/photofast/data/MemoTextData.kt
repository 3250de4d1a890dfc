/*
 * A memo with a title and a body that can be passed through a Parcel, for example inside an Intent
 * or a Bundle.
 */
package com.ixratra.photofast.data

import android.os.Parcel
import android.os.Parcelable

class MemoTextData() : Parcelable {
    var title: String = ""
    var content: String = ""

    /**
     * Fields are read in the same order writeToParcel writes them. A null read becomes the text
     * "null" through toString.
     */
    constructor(parcel: Parcel) : this() {
        title = parcel.readString().toString()
        content = parcel.readString().toString()
    }

    /**
     * The order, title then content, must match the Parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(content)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MemoTextData> {
        override fun createFromParcel(parcel: Parcel): MemoTextData {
            return MemoTextData(parcel)
        }

        override fun newArray(size: Int): Array<MemoTextData?> {
            return arrayOfNulls(size)
        }
    }

}
