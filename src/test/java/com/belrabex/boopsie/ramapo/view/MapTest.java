/*
 * Follows one path from the branch list to the map and back. Map all sends the rows' coordinates
 * and pin colours to BrowseMap, and a pin tap opens that row's detail. The mode dialog switches
 * the map to satellite, and "search here" returns the map's centre. The main screen keeps that
 * centre as its search centre and starts directions from it. Each child activity is built from the
 * intent that started it, and its result is passed back by hand.
 */
package com.belrabex.boopsie.ramapo.view;

import static com.belrabex.boopsie.ramapo.AppDriver.click;
import static com.belrabex.boopsie.ramapo.AppDriver.next;
import static com.belrabex.boopsie.ramapo.AppDriver.parcel;
import static com.belrabex.boopsie.ramapo.AppDriver.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.RadioGroup;

import com.belrabex.boopsie.ramapo.AppDriver;
import com.belrabex.boopsie.ramapo.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The map of a range of rows, its pins, modes and search centre, and directions.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest
{
	@Test
	public void mapOfTheRowsSetsTheSearchCentreAndDirectionsStartThere() throws Exception
	{
		MofiHandler m = AppDriver.home();
		next(m, () -> click(m, 1));
		m._cMenu.setFocusableInTouchMode(true);
		m._cMenu.requestFocus();
		AppDriver.key(m, KeyEvent.KEYCODE_MENU);
		AppDriver.choose(m, "Map all");
		ShadowActivity.IntentForResult map = shadowOf(m).getNextStartedActivityForResult();
		assertEquals(BrowseMap.class.getName(), map.intent.getComponent().getClassName());
		// Coordinates travel as degrees times 1E6, truncated to int.
		int[] lats = { (int)(1E6 * 41.1151), (int)(1E6 * 41.2042), (int)(1E6 * 41.0617) };
		int[] lons = { (int)(1E6 * -74.1496), (int)(1E6 * -74.1207), (int)(1E6 * -74.1032) };
		assertArrayEquals(lats, map.intent.getIntArrayExtra("Latitudes"));
		assertArrayEquals(lons, map.intent.getIntArrayExtra("Longitudes"));
		// The first row's pin colour differs from that of the other two rows.
		assertArrayEquals(new int[] { 0xFFC04000, 0xFF26CE28, 0xFF26CE28 }, map.intent.getIntArrayExtra("PinColors"));

		BrowseMap b = Robolectric.buildActivity(BrowseMap.class, parcel(map.intent)).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		MapView mv = (MapView)b.findViewById(R.id.map);
		// The map opens centred between the lowest and highest latitudes: (41061700 + 41204200) /
		// 2 = 41132950.
		assertEquals((41061700 + 41204200) / 2, mv.getMapCenter().getLatitudeE6());

		// tapping the second pin shows its text
		Point p = mv.toPixels(new GeoPoint(lats[1], lons[1]));
		// An ACTION_UP five pixels above the pin's projected point counts as a tap on that pin,
		// and opens ShowDetail with the row's two lines.
		mv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y - 5, 0));
		Intent detail = shadowOf(b).getNextStartedActivity();
		assertEquals(ShowDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("North Branch\n12 Lake Rd", detail.getStringExtra("Text"));

		// the mode dialog turns the satellite mode on
		shadowOf(b).clickMenuItem(6);
		ShadowActivity.IntentForResult mode = shadowOf(b).getNextStartedActivityForResult();
		DlgMapMode d = Robolectric.buildActivity(DlgMapMode.class, parcel(mode.intent)).setup().get();
		((RadioGroup)d.findViewById(R.id.modemenu)).check(R.id.satellite);
		shadowOf(b).receiveResult(mode.intent, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
		assertTrue(mv.isSatellite());

		// "search here", after the warning, returns the centre; the relay then carries it
		shadowOf(b).clickMenuItem(10);
		ShadowActivity.IntentForResult warn = shadowOf(b).getNextStartedActivityForResult();
		DlgWarnCenter w = Robolectric.buildActivity(DlgWarnCenter.class, parcel(warn.intent)).setup().get();
		w.findViewById(R.id.gocontinue).performClick();
		shadowOf(b).receiveResult(warn.intent, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
		assertTrue(b.isFinishing());
		shadowOf(m).receiveResult(map.intent, shadowOf(b).getResultCode(), shadowOf(b).getResultIntent());
		waitFor(() -> m._searchCenter.length() > 0);
		// The centre is the midpoint of the extremes: latitude 41132950 gives 41.13295, and the
		// longitudes -74.1496 and -74.1032 give -74.1264.
		assertEquals("41.13295,-74.1264", m._searchCenter);

		// directions from the search centre to a row go to the maps app
		click(m, 1);
		AppDriver.choose(m, "Directions");
		Intent route = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, route.getAction());
		assertTrue(route.getDataString(), route.getDataString().endsWith("saddr=41.13295,-74.1264&daddr=41.2042,-74.1207"));
	}
}
