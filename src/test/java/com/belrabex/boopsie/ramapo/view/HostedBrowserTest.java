package com.belrabex.boopsie.ramapo.view;

import static com.belrabex.boopsie.ramapo.AppDriver.click;
import static com.belrabex.boopsie.ramapo.AppDriver.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.belrabex.boopsie.ramapo.AppDriver;
import com.belrabex.boopsie.ramapo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The hosted browser: opened by a row, its service links and its menu come back to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostedBrowserTest
{
	/** Follows a link in the browser's page; true when the link leaves the page. */
	static boolean follow(HostedWebView b, String sUrl)
	{
		WebView wv = (WebView)b.findViewById(R.id.webview);
		// true means the browser does not load the link itself.
		return shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, sUrl);
	}

	@Test
	public void rowLinkOpensTheBrowserAndItsServiceLinkAndMenuComeBack() throws Exception
	{
		MofiHandler m = AppDriver.home();
		next(m, () -> click(m, 0));
		// From Home: the Catalog screen, then row 3, whose row 1 opens the hosted browser.
		next(m, () -> click(m, 3));
		click(m, 1);
		ShadowActivity.IntentForResult open = shadowOf(m).getNextStartedActivityForResult();
		assertEquals(HostedWebView.class.getName(), open.intent.getComponent().getClassName());
		HostedWebView b = Robolectric.buildActivity(HostedWebView.class, AppDriver.parcel(open.intent)).setup().get();
		WebView wv = (WebView)b.findViewById(R.id.webview);
		// The browser loads the row's link as it arrived in the intent.
		assertEquals(AppDriver.HOST + "/files/guide.pdf", shadowOf(wv).getLastLoadedUrl());

		// a plain link stays in the browser; a service link goes back to the main screen
		assertTrue(!shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://www.library.example/about.html"));
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, AppDriver.HOST + "/i/Events/"));
		// A service link finishes the browser, and its result is the only path back to the main
		// screen.
		assertTrue(b.isFinishing());
		next(m, () -> shadowOf(m).receiveResult(open.intent, shadowOf(b).getResultCode(), shadowOf(b).getResultIntent()));
		assertEquals(AppDriver.HOST + "/i/Events/", m.sIncrementalBaseUrl);
		assertEquals("Story time|Saturday 10:00, Main Library", m._cMenuAdapter.m_arColumns[0][0]);

		// a link in the app's scheme comes back the same way
		AppDriver.Started<HostedWebView> b2 = AppDriver.browser(m, "http://www.library.example/");
		// c=Catalog in the app's scheme leads to the Catalog screen.
		follow(b2.screen, "ramapo.library://?c=Catalog");
		next(m, () -> b2.returnResult());
		assertEquals(AppDriver.HOST + "/i/Catalog/", m.sIncrementalBaseUrl);

		// Home from the browser's menu
		AppDriver.Started<HostedWebView> b3 = AppDriver.browser(m, "http://www.library.example/");
		AppDriver.key(b3.screen, KeyEvent.KEYCODE_MENU);
		AppDriver.choose(b3.screen, "Home");
		// Home ends the browser with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(b3.screen).getResultCode());
		next(m, () -> b3.returnResult());
		assertEquals(AppDriver.HOST + "/i/Home/", m.sIncrementalBaseUrl);
	}

	@Test
	public void geoLinkOpensTheMapWhoseResultComesBackAndPhoneLinksGoToTheirApp() throws Exception
	{
		MofiHandler m = AppDriver.home();
		AppDriver.Started<HostedWebView> b = AppDriver.browser(m, "http://www.library.example/");
		// A tel link is not loaded in the browser; it starts another activity with the same data.
		assertTrue(follow(b.screen, "tel:845-555-0100"));
		assertEquals("tel:845-555-0100", shadowOf(b.screen).getNextStartedActivity().getDataString());

		// the warning was turned off earlier, so "search here" returns at once
		b.screen.getSharedPreferences("BoopsieMAP", 0).edit().putBoolean("Warn", false).commit();
		follow(b.screen, "geo:41.1,-74.1");
		AppDriver.Started<BrowseMap> map = AppDriver.started(b.screen, BrowseMap.class);
		// Latitudes travel as ints in millionths of a degree: 41.1 × 1,000,000 = 41,100,000.
		assertEquals(41100000, map.request.intent.getIntArrayExtra("Latitudes")[0]);
		shadowOf(map.screen).clickMenuItem(10);
		assertTrue(map.screen.isFinishing());
		map.returnResult();
		// The map's result also finishes the browser, which then hands the centre back to the main
		// screen.
		assertTrue(b.screen.isFinishing());
		b.returnResult();
		AppDriver.waitFor(() -> m._searchCenter.length() > 0);
		assertEquals("41.1,-74.1", m._searchCenter);
	}
}
