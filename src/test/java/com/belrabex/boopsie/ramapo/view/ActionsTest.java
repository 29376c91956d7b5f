package com.belrabex.boopsie.ramapo.view;

import static com.belrabex.boopsie.ramapo.AppDriver.HOST;
import static com.belrabex.boopsie.ramapo.AppDriver.click;
import static com.belrabex.boopsie.ramapo.AppDriver.key;
import static com.belrabex.boopsie.ramapo.AppDriver.next;
import static com.belrabex.boopsie.ramapo.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belrabex.boopsie.ramapo.AppDriver;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Menu-entry actions by context, processing and next step; refreshes; redirects and status
 * messages.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActionsTest
{
	/** Taps the blue chevron of a row, which opens the row's menu. */
	private static void chevron(MofiHandler m, int row)
	{
		// getChildAt counts the children shown on screen, so it matches the row number only while
		// the list is not scrolled.
		View v = m._cMenu.getChildAt(row);
		// Touches 3 px inside the right edge at mid-height, where the chevron sits.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, v.getWidth() - 3, v.getHeight() / 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, v.getWidth() - 3, v.getHeight() / 2, 0));
	}

	private static String toast()
	{
		// Throws if no toast has been shown yet.
		return ((TextView)ShadowToast.getLatestToast().getView()).getText().toString();
	}

	@Test
	public void menuEntriesFollowTheirContextProcessingAndNextStep() throws Exception
	{
		MofiHandler m = AppDriver.home();
		next(m, () -> click(m, 0));
		// Typing into the field asks the relay for a new screen, so next waits for it.
		next(m, () -> m._cEditText.setText("riv"));

		// the search field's menu: entries for the field (C) and for both (B); O opens the browser
		assertTrue(m._cEditText.isFocused());
		key(m, KeyEvent.KEYCODE_MENU);
		AppDriver.Menu field = AppDriver.menu(m);
		assertEquals(List.of("Home", "Scan a barcode", "Look up a barcode", "Search the web for riv", "Search again", "Exit"), field.items());
		field.choose("Search the web for riv");
		Intent web = shadowOf(m).getNextStartedActivity();
		assertEquals(HostedWebView.class.getName(), web.getComponent().getClassName());
		// The search term is appended to the web search address.
		assertEquals("http://www.library.example/search?q=riv", web.getStringExtra("URL"));

		// a row's menu: entries for items (I) and for both; I goes through the relay, whose
		// status answer is shown and whose B-Action refresh reloads the screen
		chevron(m, 0);
		AppDriver.Menu item = AppDriver.menu(m);
		assertEquals(List.of("Home", "Scan a barcode", "Look up a barcode", "Place a hold", "Open", "Search again", "Exit"), item.items());
		next(m, () -> item.choose("Place a hold"));
		assertEquals("Hold placed: The Hudson River", toast());
		// The refresh reloads the screen, now with 4 rows.
		assertEquals(4, m._cMenu.getCount());

		// next step F forwards to the row's own link
		chevron(m, 1);
		next(m, () -> AppDriver.choose(m, "Open"));
		// Row 1's own link is the Item2 screen.
		assertEquals(HOST + "/i/Item2/", m.sIncrementalBaseUrl);
	}

	@Test
	public void timedRefreshAndListModeRefreshOnResume() throws Exception
	{
		MofiHandler m = AppDriver.home();
		next(m, () -> click(m, 3));
		// Row 3 leads from Home to Ask, and row 3 of Ask leads to News.
		next(m, () -> click(m, 3));
		assertEquals(HOST + "/i/News/", m.sIncrementalBaseUrl);
		// refresh=2sec asks for the screen again by itself
		String[][] before = m._cMenuAdapter.m_arColumns;
		long start = System.currentTimeMillis();
		waitFor(() -> m._cMenuAdapter.m_arColumns != before);
		// A 2 s refresh also takes about 2 s of wall time under waitFor. 1000 ms leaves room yet
		// fails if the screen came back at once.
		assertTrue(System.currentTimeMillis() - start >= 1000);

		// B-List-Mode refresh asks for the screen again when the app comes back
		next(m, () -> m.search(HOST + "/i/Item2/"));
		// Pausing and resuming stands in for leaving the app and coming back.
		next(m, () -> AppDriver.controller().pause().resume());
		// The reload asks for the same screen again.
		assertEquals(HOST + "/i/Item2/", m.sIncrementalBaseUrl);
	}

	@Test
	public void redirectsOpenTheBrowserOrTheViewer() throws Exception
	{
		MofiHandler m = AppDriver.home();
		next(m, () -> click(m, 3));
		// a 302 answer: its Location opens in the hosted browser
		click(m, 4);
		waitFor(() -> shadowOf(m).peekNextStartedActivity() != null);
		Intent account = shadowOf(m).getNextStartedActivity();
		assertEquals(HostedWebView.class.getName(), account.getComponent().getClassName());
		assertEquals("http://www.library.example/account", account.getStringExtra("URL"));
		assertEquals(HOST + "/i/Ask/", m._cHistory.getPreviousBase());

		// a screen with a Location header: the screen, then the hosted browser
		next(m, () -> click(m, 5));
		waitFor(() -> shadowOf(m).peekNextStartedActivity() != null);
		// The screen is shown before the browser opens.
		assertEquals("Opening the renewal page", m._cMenuAdapter.m_arColumns[0][0]);
		assertEquals("http://www.library.example/renew", shadowOf(m).getNextStartedActivity().getStringExtra("URL"));

		// B-XLocation: the screen, then the viewer for its address
		next(m, () -> m.search(HOST + "/i/Welcome/"));
		waitFor(() -> shadowOf(m).peekNextStartedActivity() != null);
		Intent audio = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, audio.getAction());
		assertEquals("audio/mp3", audio.getType());
		assertEquals(HOST + "/files/welcome.mp3", audio.getDataString());
	}
}
