package com.ixratra.photofast.calendar

import android.content.Context
import android.database.Cursor
import android.provider.CalendarContract.Events
import android.text.format.DateFormat
import com.ixratra.photofast.data.LoadingData
import com.ixratra.photofast.file.DevicePFFile
import com.ixratra.photofast.file.NSPFile
import com.ixratra.photofast.file.PFFile
import com.ixratra.photofast.utility.FileUtil
import net.fortuna.ical4j.data.CalendarOutputter
import net.fortuna.ical4j.model.Calendar
import net.fortuna.ical4j.model.Date
import net.fortuna.ical4j.model.DateTime
import net.fortuna.ical4j.model.component.VEvent
import net.fortuna.ical4j.model.property.CalScale
import net.fortuna.ical4j.model.property.Description
import net.fortuna.ical4j.model.property.DtEnd
import net.fortuna.ical4j.model.property.DtStart
import net.fortuna.ical4j.model.property.Location
import net.fortuna.ical4j.model.property.ProdId
import net.fortuna.ical4j.model.property.RRule
import net.fortuna.ical4j.model.property.Summary
import net.fortuna.ical4j.model.property.Uid
import net.fortuna.ical4j.model.property.Version
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Writes the events of every calendar into one .ics file under the target folder. The finish
 * callback fires on every path: nothing to back up, cancelled, failed or done.
 */
class BackupCalendar(val context: Context) {
    private var onBackupFinished: (() -> Unit)? = null
    private var onProgressUpdate: ((LoadingData) -> Unit)? = null
    private var isCancel = false

    fun startBackup(rootFile: PFFile) {
        val data = LoadingData()
        try {
            val ical = Calendar()
            ical.properties.add(ProdId("-//PhotoFast//Calendar Backup//EN"))
            ical.properties.add(Version.VERSION_2_0)
            ical.properties.add(CalScale.GREGORIAN)
            val cursors = (CalendarInfo.loadCalendars(context.contentResolver) ?: listOf()).mapNotNull {
                context.contentResolver.query(Events.CONTENT_URI, EVENT_COLS,
                    "${Events.CALENDAR_ID} = ? AND ${Events.DELETED} = 0", arrayOf(it.id.toString()), null)
            }
            data.totalCount = cursors.sumOf { it.count }
            onProgressUpdate?.invoke(data)
            for (cursor in cursors) {
                cursor.use {
                    while (!isCancel && it.moveToNext()) {
                        // One unreadable event is skipped rather than losing the whole backup.
                        try {
                            ical.components.add(toEvent(it))
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        data.currentPosition++
                        onProgressUpdate?.invoke(data)
                    }
                }
            }
            if (!isCancel && ical.components.isNotEmpty()) {
                val out = ByteArrayOutputStream()
                CalendarOutputter(false).output(ical, out)
                writeFile(rootFile, DateFormat.format("yyyyMMddHHmmss", System.currentTimeMillis()).toString() + ".ics", out.toByteArray())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        data.isFinished = true
        onProgressUpdate?.invoke(data)
        onBackupFinished?.invoke()
    }

    private fun toEvent(cursor: Cursor): VEvent {
        val allDay = CalendarUtils.getBool(cursor, Events.ALL_DAY)
        val event = VEvent()
        val props = event.properties
        props.add(Uid(CalendarUtils.generateUid(CalendarUtils.getString(cursor, Events._ID))))
        props.add(DtStart(toDate(CalendarUtils.getLong(cursor, Events.DTSTART), allDay)))
        // Recurring events have no end but a duration such as "P3600S".
        val end = CalendarUtils.getLong(cursor, Events.DTEND)
        val duration = CalendarUtils.getString(cursor, Events.DURATION)
        if (end > 0) {
            props.add(DtEnd(toDate(end, allDay)))
        } else if (!duration.isNullOrEmpty()) {
            props.add(CalendarUtils.createDuration(duration))
        }
        CalendarUtils.getString(cursor, Events.TITLE)?.let { props.add(Summary(it)) }
        CalendarUtils.getString(cursor, Events.DESCRIPTION)?.takeIf { it.isNotEmpty() }?.let { props.add(Description(it)) }
        CalendarUtils.getString(cursor, Events.EVENT_LOCATION)?.takeIf { it.isNotEmpty() }?.let { props.add(Location(it)) }
        CalendarUtils.getString(cursor, Events.RRULE)?.takeIf { it.isNotEmpty() }?.let { props.add(RRule(it)) }
        return event
    }

    // All-day events are stored at UTC midnight and become DATE values; others become UTC times.
    private fun toDate(millis: Long, allDay: Boolean): Date =
        if (allDay) Date(millis) else DateTime(millis).apply { setUtc(true) }

    private fun writeFile(rootFile: PFFile, fileName: String, content: ByteArray) {
        if (rootFile is NSPFile) {
            // The device volume is written by copying a staged file, as ContactBackup does.
            val tempFile = File(context.cacheDir, fileName)
            tempFile.writeBytes(content)
            rootFile.copyFile(context, DevicePFFile(tempFile))
            tempFile.delete()
        } else {
            FileUtil(context).getOutputStream(rootFile.createFile(fileName)).use { it.write(content) }
        }
    }

    fun setOnBackupFinish(callback: () -> Unit) {
        onBackupFinished = callback
    }

    fun setOnProgressUpdate(callback: (LoadingData) -> Unit) {
        onProgressUpdate = callback
    }

    fun setCancel(cancel: Boolean) {
        isCancel = cancel
    }

    companion object {
        private val EVENT_COLS = arrayOf(Events._ID, Events.TITLE, Events.DESCRIPTION, Events.EVENT_LOCATION,
            Events.DTSTART, Events.DTEND, Events.DURATION, Events.ALL_DAY, Events.RRULE)
    }
}
