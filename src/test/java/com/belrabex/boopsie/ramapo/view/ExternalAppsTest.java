/*
 * Checks actions that hand work to the system: events written to a calendar provider, and barcode
 * scan results coming back to the main screen. The calendar tests register an in-memory calendar
 * provider under the calendar authority with the names a test gives. They open the event rows
 * reached from the home screen's third row, tap one, and read back the values inserted. With one
 * calendar the event is written at once; with two, a picker is started for a result and its answer
 * is passed back by hand. The scan test feeds the scanner's answer through receiveResult.
 */
package com.belrabex.boopsie.ramapo.view;

import static com.belrabex.boopsie.ramapo.AppDriver.HOST;
import static com.belrabex.boopsie.ramapo.AppDriver.click;
import static com.belrabex.boopsie.ramapo.AppDriver.next;
import static com.belrabex.boopsie.ramapo.AppDriver.parcel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.KeyEvent;

import com.belrabex.boopsie.ramapo.AppDriver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Actions that go through other apps and the system: calendar events and barcode scans.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExternalAppsTest
{
	/** The system's calendar provider, played in memory: its calendars and the events added. */
	public static class Calendars extends ContentProvider
	{
		/**
		 * Calendar names in order; a calendar's id is its position plus one.
		 */
		static final List<String> sNames = new ArrayList<String>();
		/**
		 * Event values in insert order, kept as the very objects passed to insert.
		 */
		static final List<ContentValues> sEvents = new ArrayList<ContentValues>();

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
		public int delete(Uri uri, String s, String[] a) { return 0; }

		/**
		 * Ignores projection, selection and order, so every query sees all calendars. For example,
		 * "Personal" and "Work" become rows ("1", "Personal") and ("2", "Work"), with the ids as
		 * strings.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "name" });
			for (int i = 0; i < sNames.size(); i++)
				c.addRow(new Object[] { Integer.toString(i + 1), sNames.get(i) });
			return c;
		}

		/**
		 * Stores the values and returns the content URI with the event's 1-based position
		 * appended.
		 */
		public Uri insert(Uri uri, ContentValues v)
		{
			sEvents.add(v);
			return ContentUris.withAppendedId(uri, sEvents.size());
		}
	}

	private static MofiHandler events(String... calendars) throws Exception
	{
		// The lists are static, so they are reset before this test's names are added and the
		// provider is registered under "com.android.calendar".
		Calendars.sNames.clear();
		Calendars.sEvents.clear();
		for (String c : calendars)
			Calendars.sNames.add(c);
		Robolectric.setupContentProvider(Calendars.class, "com.android.calendar");
		MofiHandler m = AppDriver.home();
		// Row 2 of the home screen leads to the events list whose rows carry the calendar actions.
		next(m, () -> click(m, 2));
		return m;
	}

	@Test
	public void icalActionStoresTheEventInTheOnlyCalendar() throws Exception
	{
		MofiHandler m = events("Personal");
		click(m, 0);
		assertEquals(1, Calendars.sEvents.size());
		ContentValues ev = Calendars.sEvents.get(0);
		// With only "Personal", the query's single row has id "1", so the event goes straight to
		// calendar 1 without a picker.
		assertEquals(1, (int)ev.getAsInteger("calendar_id"));
		assertEquals("Story time", ev.getAsString("title"));
		assertEquals("Main Library", ev.getAsString("eventLocation"));
		// Start and end are compared as epoch milliseconds parsed in the default time zone from
		// yyyyMMddHHmm strings one hour apart.
		assertEquals(new SimpleDateFormat("yyyyMMddHHmm").parse("202701091000").getTime(), (long)ev.getAsLong("dtstart"));
		assertEquals(new SimpleDateFormat("yyyyMMddHHmm").parse("202701091100").getTime(), (long)ev.getAsLong("dtend"));
		// Pending main-looper work is run before the latest toast is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(m.getString(com.belrabex.boopsie.ramapo.R.string.C_EVENT_ADDED), ((android.widget.TextView)ShadowToast.getLatestToast().getView()).getText().toString());
	}

	@Test
	public void icalActionLetsTheUserChooseAmongCalendars() throws Exception
	{
		MofiHandler m = events("Personal", "Work");
		click(m, 1);
		// With two calendars a picker is started for a result; it is built from the parcelled
		// intent, as another activity would receive it.
		ShadowActivity.IntentForResult pick = shadowOf(m).getNextStartedActivityForResult();
		CalendarPicker p = Robolectric.buildActivity(CalendarPicker.class, parcel(pick.intent)).setup().get();
		assertEquals(2, p.getListView().getCount());
		shadowOf(p.getListView()).performItemClick(1);
		shadowOf(m).receiveResult(pick.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		assertEquals(1, Calendars.sEvents.size());
		// Choosing row 1 picks "Work", whose id is "2", so the event lands in calendar 2.
		assertEquals(2, (int)Calendars.sEvents.get(0).getAsInteger("calendar_id"));
		assertEquals("Local history talk", Calendars.sEvents.get(0).getAsString("title"));
	}

	@Test
	public void scanResultFillsTheSearchOrIsPosted() throws Exception
	{
		MofiHandler m = AppDriver.home();
		next(m, () -> click(m, 0));
		AppDriver.key(m, KeyEvent.KEYCODE_MENU);
		AppDriver.choose(m, "Scan a barcode");
		ShadowActivity.IntentForResult scan = shadowOf(m).getNextStartedActivityForResult();
		// The scan request uses the app's own scanner action, not a generic one.
		assertEquals("com.belrabex.boopsie.ramapo.zxing.client.android.SCAN", scan.intent.getAction());
		// A plain scan result fills the search field with "river", and the next screen from the
		// relay has 2 rows.
		next(m, () -> shadowOf(m).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "river")));
		assertEquals("river", m._cEditText.getText().toString());
		assertEquals(2, m._cMenu.getCount());

		AppDriver.key(m, KeyEvent.KEYCODE_MENU);
		AppDriver.choose(m, "Look up a barcode");
		// "Look up a barcode" gets the code back with its EAN_13 format, and that answer leads to
		// a single-row catalog screen.
		ShadowActivity.IntentForResult post = shadowOf(m).getNextStartedActivityForResult();
		next(m, () -> shadowOf(m).receiveResult(post.intent, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "9780000000028").putExtra("SCAN_RESULT_FORMAT", "EAN_13")));
		assertEquals(1, m._cMenu.getCount());
		assertTrue(m._cMenuAdapter.m_arColumns[0][0].startsWith("Gardens of the Valley"));
		assertEquals(HOST + "/i/Catalog/", m.sIncrementalBaseUrl);
	}
}
