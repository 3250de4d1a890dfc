/*
 * Provides static helpers that read cursor columns by name, returning -1, null or false when the
 * column is absent. It also holds ical4j helpers for alarm offsets and durations. The static block
 * switches on relaxed ical4j parsing, unfolding, validation and Outlook-compatibility hints once,
 * when the class loads. Those hints are global ical4j settings.
 */
package com.ixratra.photofast.calendar;

import android.database.Cursor;
import android.text.TextUtils;

import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.property.Duration;
import net.fortuna.ical4j.util.CompatibilityHints;

public class CalendarUtils {

	static {
		CompatibilityHints.setHintEnabled("ical4j.unfolding.relaxed", true);
		CompatibilityHints.setHintEnabled("ical4j.parsing.relaxed", true);
		CompatibilityHints.setHintEnabled("ical4j.validation.relaxed", true);
		CompatibilityHints.setHintEnabled("ical4j.compatibility.outlook", true);
	}

	public static int getColumnIndex(Cursor cur, String dbName) {
		// A null column name is handled like a missing column, and Cursor.getColumnIndex also
		// gives -1 for a missing column.
		return (dbName == null) ? -1 : cur.getColumnIndex(dbName);
	}

	public static String getString(Cursor cur, String dbName) {
		int idx = getColumnIndex(cur, dbName);
		return (idx == -1) ? null : cur.getString(idx);
	}

	public static boolean getBool(Cursor cur, String dbName) {
		int idx = getColumnIndex(cur, dbName);
		return (idx != -1) && cur.getInt(idx) == 1;
	}

	public static long getLong(Cursor cur, String dbName) {
		int idx = getColumnIndex(cur, dbName);
		return (idx == -1) ? -1 : cur.getLong(idx);
	}

	public static int getInt(Cursor cur, String dbName) {
		int idx = getColumnIndex(cur, dbName);
		return (idx == -1) ? -1 : cur.getInt(idx);
	}

	public static boolean hasStringValue(Cursor cur, String dbName) {
		int idx = getColumnIndex(cur, dbName);
		return (idx != -1) && !TextUtils.isEmpty(cur.getString(idx));
	}

	public static String generateUid(String id) {
		// Concatenates the millisecond clock with the id as text. For example, 12345 and "7" give
		// "123457".
		return System.currentTimeMillis() + id;
	}

	// Minutes of the trigger duration, negated unless the duration itself is negative
	public static int alarmMinBefore(VAlarm alarm)
	{
		int result = 0;
		if(alarm.getTrigger() != null)
		{
			Dur dur = alarm.getTrigger().getDuration();
			if(dur != null)
			{
				// Seconds are ignored. For a trigger of -PT15M the sum is 15, negated to -15, then
				// flipped to 15 because the duration is negative. A positive P1D gives -1440.
				result = -(((dur.getWeeks() * 7 + dur.getDays()) * 24 + dur.getHours()) * 60 + dur.getMinutes());
				if(dur.isNegative())
					result *= -1;
			}
		}
		return result;
	}

	public static Duration createDuration(final String value) {
		Duration dur = new Duration();
		dur.setValue(value);
		return dur;
	}

	/**
	 * Adds each unit in milliseconds and never checks isNegative(), so -PT5M and PT5M both give
	 * 300000.
	 */
	public static long durationToMs(Dur d) {
		long result = 0;
		result += d.getSeconds() * 1000L;
		result += d.getMinutes() * 60000L;
		result += d.getHours() * 3600000L;
		result += d.getDays() * 86400000L;
		result += d.getWeeks() * 604800000L;
		return result;
	}

}
