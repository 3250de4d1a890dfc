/*
 * Exports the device calendars to iCalendar files. startBackup queries the non-deleted events of
 * each calendar and converts each row with toEvent into a VEvent that carries its reminders as
 * alarms. It then serializes one Calendar per calendar and passes the bytes to writeFile. One
 * LoadingData counts events across all calendars, and setCancel is checked between events and
 * before each write. startBackup runs on the calling thread and reports only to the callbacks set
 * before it starts.
 */
package com.ixratra.photofast.calendar

import android.content.Context
import android.database.Cursor
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Reminders
import android.text.format.DateFormat
import com.ixratra.photofast.data.LoadingData
import com.ixratra.photofast.file.DevicePFFile
import com.ixratra.photofast.file.NSPFile
import com.ixratra.photofast.file.PFFile
import com.ixratra.photofast.utility.FileUtil
import com.ixratra.photofast.utility.Utility
import net.fortuna.ical4j.data.CalendarOutputter
import net.fortuna.ical4j.model.Calendar
import net.fortuna.ical4j.model.Date
import net.fortuna.ical4j.model.DateTime
import net.fortuna.ical4j.model.Dur
import net.fortuna.ical4j.model.component.VAlarm
import net.fortuna.ical4j.model.component.VEvent
import net.fortuna.ical4j.model.property.Action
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
 * Writes the events of each calendar, with their reminders, into one .ics file per calendar under
 * the target folder. The finish callback fires when there is nothing to back up, on failure and when
 * done, but not once stopped.
 */
class BackupCalendar(val context: Context) {
    private var onBackupFinished: (() -> Unit)? = null
    private var onProgressUpdate: ((LoadingData) -> Unit)? = null
    /**
     * This flag stays set until setCancel(false), so a later startBackup on the same object writes
     * nothing.
     */
    private var isCancel = false

    fun startBackup(rootFile: PFFile) {
        val data = LoadingData()
        try {
            // All cursors are opened up front so the total is known before the first event; a
            // calendar whose query returns null is dropped, and no calendars gives a total of 0.
            val cursors = (CalendarInfo.loadCalendars(context.contentResolver) ?: listOf()).mapNotNull { info ->
                context.contentResolver.query(Events.CONTENT_URI, EVENT_COLS,
                    "${Events.CALENDAR_ID} = ? AND ${Events.DELETED} = 0", arrayOf(info.id.toString()), null)?.let { info to it }
            }
            // Two calendars with 3 and 5 events give a total of 8.
            data.totalCount = cursors.sumOf { it.second.count }
            onProgressUpdate?.invoke(data)
            // One stamp for the whole run, so every file of a backup shares the same prefix.
            val stamp = DateFormat.format("yyyyMMddHHmmss", System.currentTimeMillis()).toString()
            // One .ics per calendar, named by the time and the calendar's name.
            for ((info, cursor) in cursors) {
                val ical = Calendar()
                ical.properties.add(ProdId("-//PhotoFast//Calendar Backup//EN"))
                ical.properties.add(Version.VERSION_2_0)
                ical.properties.add(CalScale.GREGORIAN)
                // use closes each calendar's cursor even when the loop stops on cancel.
                cursor.use {
                    while (!isCancel && it.moveToNext()) {
                        // One unreadable event is skipped rather than losing the whole backup.
                        try {
                            ical.components.add(toEvent(it))
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        // Skipped events are counted too, so the position still reaches the total.
                        data.currentPosition++
                        onProgressUpdate?.invoke(data)
                    }
                }
                // A cancelled run, or a calendar with no readable events, writes no file.
                if (!isCancel && ical.components.isNotEmpty()) {
                    val out = ByteArrayOutputStream()
                    // false turns off ical4j's validation while writing.
                    CalendarOutputter(false).output(ical, out)
                    // Each character listed in Utility.illegalFileNameChars becomes "_", so if "/"
                    // is listed, "Work/Home" gives "Work_Home".
                    val name = Utility.illegalFileNameChars.fold(info.name) { name, char -> name.replace(char.toString(), "_") }
                    writeFile(rootFile, "${stamp}_$name.ics", out.toByteArray())
                }
            }
        } catch (e: Exception) {
            // A query, output or write failure ends the whole run here, and the run is still
            // reported as finished.
            e.printStackTrace()
        }
        // As in the sibling backups, a stopped run reports cancel and never finishes.
        data.isCancel = isCancel
        data.isFinished = !isCancel
        onProgressUpdate?.invoke(data)
        if (!isCancel) onBackupFinished?.invoke()
    }

    /**
     * Reads one event row of EVENT_COLS at the cursor's current position.
     */
    private fun toEvent(cursor: Cursor): VEvent {
        val allDay = CalendarUtils.getBool(cursor, Events.ALL_DAY)
        val event = VEvent()
        val props = event.properties
        // The UID is derived from the provider's row id of the event.
        props.add(Uid(CalendarUtils.generateUid(CalendarUtils.getString(cursor, Events._ID))))
        props.add(DtStart(toDate(CalendarUtils.getLong(cursor, Events.DTSTART), allDay)))
        // Recurring events have no end but a duration such as "P3600S".
        val end = CalendarUtils.getLong(cursor, Events.DTEND)
        val duration = CalendarUtils.getString(cursor, Events.DURATION)
        // DTEND takes precedence; an event with neither an end nor a duration gets only a start.
        if (end > 0) {
            props.add(DtEnd(toDate(end, allDay)))
        } else if (!duration.isNullOrEmpty()) {
            props.add(CalendarUtils.createDuration(duration))
        }
        // The title is kept even when empty, while description, location and RRULE are added only
        // when non-empty.
        CalendarUtils.getString(cursor, Events.TITLE)?.let { props.add(Summary(it)) }
        CalendarUtils.getString(cursor, Events.DESCRIPTION)?.takeIf { it.isNotEmpty() }?.let { props.add(Description(it)) }
        CalendarUtils.getString(cursor, Events.EVENT_LOCATION)?.takeIf { it.isNotEmpty() }?.let { props.add(Location(it)) }
        // The recurrence rule text is passed on as the provider stores it.
        CalendarUtils.getString(cursor, Events.RRULE)?.takeIf { it.isNotEmpty() }?.let { props.add(RRule(it)) }
        // Each reminder becomes an alarm that many minutes before the start.
        context.contentResolver.query(Reminders.CONTENT_URI, arrayOf(Reminders.MINUTES), "${Reminders.EVENT_ID} = ?",
            arrayOf(CalendarUtils.getString(cursor, Events._ID)), null)?.use {
            while (it.moveToNext()) {
                // Dur takes days, hours, minutes and seconds, and negative minutes set the trigger
                // before the start, so a reminder of 15 gives -PT15M.
                event.alarms.add(VAlarm(Dur(0, 0, -CalendarUtils.getInt(it, Reminders.MINUTES), 0)).apply {
                    properties.add(Action.DISPLAY)
                    // The text comes from the event cursor, not the reminder cursor, and
                    // "Reminder" is used when the event has no title.
                    properties.add(Description(CalendarUtils.getString(cursor, Events.TITLE) ?: "Reminder"))
                })
            }
        }
        return event
    }

    // All-day events are stored at UTC midnight and become DATE values; others become UTC times.
    private fun toDate(millis: Long, allDay: Boolean): Date =
        if (allDay) Date(millis) else DateTime(millis).apply { setUtc(true) }

    /**
     * Any PFFile other than NSPFile gets a new child from createFile and is written through
     * FileUtil's stream, which use closes.
     */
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

    /**
     * startBackup sees this only between events and before each file is written.
     */
    fun setCancel(cancel: Boolean) {
        isCancel = cancel
    }

    companion object {
        /**
         * Projection of the event query; toEvent reads only these columns from each row.
         */
        private val EVENT_COLS = arrayOf(Events._ID, Events.TITLE, Events.DESCRIPTION, Events.EVENT_LOCATION,
            Events.DTSTART, Events.DTEND, Events.DURATION, Events.ALL_DAY, Events.RRULE)
    }
}
