/*
 * Represents one row of the Android calendar provider's Calendars table. loadCalendars queries the
 * columns in CAL_COLS and walks every row through readCalendar. readCalendar skips deleted rows
 * and fills a new instance through the CalendarUtils cursor readers. differsFrom compares two
 * instances field by field, so a caller can tell whether a stored calendar changed.
 */
package com.ixratra.photofast.calendar;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.CalendarContract.Calendars;

import java.util.ArrayList;
import java.util.List;

public class CalendarInfo {
	private long mId;
	private boolean mActive;
	private String mName;
	private String mDisplayName;
	private String mAccountName;
	private String mAccountType;
	private String mOwner;
	private String mTimezone;

	public CalendarInfo() {
	}

	public long getId() { return mId; }

	public void setId(final long id) {
		mId = id;
	}

	public boolean isActive() {
		return mActive;
	}

	/**
	 * Falls back from name to display name to "LocalCalendar". For example, a null name with
	 * display name "Work" returns "Work".
	 */
	public String getName() {
		String name = mName;
		if(name == null)
			name = mDisplayName;
		if(name == null)
			name = "LocalCalendar";
		return name;
	}
	public void setName(final String str) { mName = str; }

	public String getDisplayName() {
		return mDisplayName;
	}

	public String getAccountName() {
		return mAccountName;
	}

	public String getAccountType() {
		return mAccountType;
	}

	public String getOwner() { return mOwner; }

	public String getTimezone() { return mTimezone; }

	/**
	 * Compares the raw fields rather than getName(). A null mName therefore differs from a set one
	 * even if both resolve to the same name.
	 */
	public boolean differsFrom(CalendarInfo cinfo) {
		return mId != cinfo.mId ||
			mActive != cinfo.mActive ||
			differ(mName, cinfo.mName) ||
			differ(mDisplayName, cinfo.mDisplayName) ||
			differ(mAccountName, cinfo.mAccountName) ||
			differ(mAccountType, cinfo.mAccountType) ||
			differ(mOwner, cinfo.mOwner) ||
			differ(mTimezone, cinfo.mTimezone);
	}

	/**
	 * Treats two nulls as equal and null against any string as different. For example, (null,
	 * null) gives false and (null, "a") gives true.
	 */
	private boolean differ(final String str1, final String str2) {
		if(str1 == null)
			return str2 != null;
		if(str2 == null)
			return true;
		return !str1.equals(str2);
	}

	/**
	 * Projection for the query. A column left out here reads as -1, null or false through the
	 * CalendarUtils getters.
	 */
	private static final String[] CAL_COLS = new String[]{
			Calendars._ID,
			Calendars.DELETED,
			Calendars.NAME,
			Calendars.CALENDAR_DISPLAY_NAME,
			Calendars.ACCOUNT_NAME,
			Calendars.ACCOUNT_TYPE,
			Calendars.OWNER_ACCOUNT,
			Calendars.VISIBLE,
			Calendars.CALENDAR_TIME_ZONE
	};

	public static List<CalendarInfo> loadCalendars(ContentResolver resolver) {
		Cursor cursor = resolver.query(
				Calendars.CONTENT_URI,
				CAL_COLS,
				null,
				null,
				null
		);

		// Returns null rather than an empty list both when the query fails and when it finds no
		// rows, so callers must check for null.
		if(cursor == null)
			return null;
		if(cursor.getCount() <= 0) {
			cursor.close();
			return null;
		}

		ArrayList<CalendarInfo> calendars = new ArrayList<>(cursor.getCount());
		// Calling moveToFirst before the do-while is sound because the count check guarantees at
		// least one row.
		cursor.moveToFirst();
		do {
			readCalendar(cursor, calendars, 0);
		} while(cursor.moveToNext());
		cursor.close();
		return calendars;
	}

	private static void readCalendar(Cursor cursor, List<CalendarInfo> calendars, int cnt) {
		// Rows flagged as deleted are skipped. A missing DELETED column reads as -1, which is
		// non-zero, so such rows are skipped as well.
		if(CalendarUtils.getLong(cursor, Calendars.DELETED) != 0)
			return;
		long id = CalendarUtils.getLong(cursor, Calendars._ID);
		// Missing id: wait a little longer each time and retry the same row
		if(id == -1L) {
			try {
				// The cursor is not moved, so each retry rereads the same row. With cnt running 0
				// to 5 the waits are 0, 100, 200, 300, 400 and 500 ms, 1500 ms across six reads.
				// After the last read the row is dropped.
				Thread.sleep(cnt * 100);
			} catch(InterruptedException e) {
				e.printStackTrace();
			}
			int max = 5;
			if(cnt < max)
				readCalendar(cursor, calendars, cnt + 1);
			return;
		}

		CalendarInfo cinfo = new CalendarInfo();
		cinfo.mId = id;
		cinfo.mName = CalendarUtils.getString(cursor, Calendars.NAME);
		cinfo.mDisplayName = CalendarUtils.getString(cursor, Calendars.CALENDAR_DISPLAY_NAME);
		cinfo.mAccountName = CalendarUtils.getString(cursor, Calendars.ACCOUNT_NAME);
		cinfo.mAccountType = CalendarUtils.getString(cursor, Calendars.ACCOUNT_TYPE);
		cinfo.mOwner = CalendarUtils.getString(cursor, Calendars.OWNER_ACCOUNT);
		// VISIBLE counts as active only when its stored int is exactly 1.
		cinfo.mActive = CalendarUtils.getBool(cursor, Calendars.VISIBLE);
		cinfo.mTimezone = CalendarUtils.getString(cursor, Calendars.CALENDAR_TIME_ZONE);

		calendars.add(cinfo);
	}
}
