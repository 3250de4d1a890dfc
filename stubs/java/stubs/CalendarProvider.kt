/*
 * Stands in for Android's calendar provider (authority com.android.calendar): calendars, events
 * and reminders, with the columns CalendarInfo and BackupCalendar read.
 */
package stubs

import android.provider.CalendarContract

class CalendarProvider : SqlProvider(
    "CREATE TABLE calendars (_id INTEGER PRIMARY KEY, deleted INTEGER DEFAULT 0, name TEXT, calendar_displayName TEXT, " +
        "account_name TEXT, account_type TEXT, ownerAccount TEXT, visible INTEGER DEFAULT 1, calendar_timezone TEXT)",
    "CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, deleted INTEGER DEFAULT 0, title TEXT, " +
        "description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER, duration TEXT, allDay INTEGER DEFAULT 0, rrule TEXT)",
    "CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, minutes INTEGER, method INTEGER DEFAULT 1)"
) {
    companion object {
        fun install() = install(CalendarProvider::class.java, CalendarContract.AUTHORITY)
    }
}
