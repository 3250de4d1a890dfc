/*
 * Formats epoch milliseconds as yyyy/MM/dd HH:mm:ss using the device's default locale and time
 * zone.
 */
package com.ixratra.photofast.utility

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DateFormatUtility {

    companion object {
        fun getFormattedFileDate(longDate: Long): String {
            val fileDate = Date(longDate)
            return SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(fileDate)
        }
    }


}
