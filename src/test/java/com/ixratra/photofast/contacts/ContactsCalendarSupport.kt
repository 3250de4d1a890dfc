/*
 * Helpers shared by the contact and calendar tests: they insert contacts and calendars with events
 * and reminders through the application's content resolver, open BackupActivity for a backup type,
 * open the restore list from that screen, and tap a row once it shows. A row's id is read from the
 * last path segment of the URI its insert returns and used as the foreign key of the rows that
 * follow.
 */
package com.ixratra.photofast.contacts

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Reminders
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import android.view.View
import com.ixratra.photofast.BackupActivity
import com.ixratra.photofast.R
import com.ixratra.photofast.RestoreListActivity
import com.ixratra.photofast.names
import com.ixratra.photofast.open
import com.ixratra.photofast.drive.waitFor
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A getter, so every use reads the application of the current test.
 */
val app get() = RuntimeEnvironment.getApplication()

fun addContact(given: String, family: String, number: String, email: String) {
    // The new raw contact's id is the last segment of the returned URI; the data rows below refer
    // to it.
    val raw = app.contentResolver.insert(RawContacts.CONTENT_URI, ContentValues())!!.lastPathSegment
    // Inserts one data row for the raw contact; each value is stored as its string form, the
    // integer TYPE constants included.
    fun data(mime: String, vararg values: Pair<String, Any>) = app.contentResolver.insert(Data.CONTENT_URI,
        ContentValues().apply {
            put(Data.RAW_CONTACT_ID, raw); put(Data.MIMETYPE, mime)
            values.forEach { (k, v) -> put(k, v.toString()) }
        })
    data(StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME to "$given $family",
        StructuredName.GIVEN_NAME to given, StructuredName.FAMILY_NAME to family)
    data(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER to number, Phone.TYPE to Phone.TYPE_MOBILE)
    data(Email.CONTENT_ITEM_TYPE, Email.ADDRESS to email, Email.TYPE to Email.TYPE_WORK)
}

/** A calendar named [name] with one event per title, an hour each, a day apart from [start], each with a 15-minute reminder. */
fun addCalendar(name: String, start: Long, vararg titles: String) {
    // A calendar with account type LOCAL, holding only a name.
    val calendar = app.contentResolver.insert(Calendars.CONTENT_URI, ContentValues().apply {
        put(Calendars.NAME, name); put(Calendars.ACCOUNT_TYPE, "LOCAL")
    })!!.lastPathSegment
    titles.forEachIndexed { i, title ->
        val event = app.contentResolver.insert(Events.CONTENT_URI, ContentValues().apply {
            put(Events.CALENDAR_ID, calendar); put(Events.TITLE, title)
            // Event i starts i days after start and lasts an hour: for i = 1, DTSTART is start +
            // 86,400,000 and DTEND is start + 90,000,000.
            put(Events.DTSTART, start + i * 86400000L); put(Events.DTEND, start + i * 86400000L + 3600000L)
        })!!.lastPathSegment
        // One reminder per event, 15 minutes before it.
        app.contentResolver.insert(Reminders.CONTENT_URI, ContentValues().apply {
            put(Reminders.EVENT_ID, event); put(Reminders.MINUTES, 15)
        })
    }
}

/**
 * Builds the screen with its backup type in the intent and moves it through create, start and
 * resume.
 */
fun <T : Activity> start(type: Class<T>, backupType: String): T =
    Robolectric.buildActivity(type, Intent(app, type).putExtra(BackupActivity.keyType, backupType)).setup().get()

/** The restore list of [backupType], opened from its backup screen. */
fun restoreList(backupType: String): RestoreListActivity {
    val backup = start(BackupActivity::class.java, backupType)
    backup.findViewById<View>(R.id.btn_restore).performClick()
    // The restore list is built from the intent the restore button started.
    return Robolectric.buildActivity(RestoreListActivity::class.java, shadowOf(backup).nextStartedActivity).setup().get()
}

/** Taps the row of the restore list that shows [name]. */
fun tapRow(activity: Activity, name: String) {
    // The rows load in the background, so the row is tapped only once its name shows.
    waitFor("row $name") { name in activity.names() }
    activity.open(name)
}
