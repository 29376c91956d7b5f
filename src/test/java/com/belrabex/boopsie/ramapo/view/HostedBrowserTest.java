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
	@Test
	public void rowLinkOpensTheBrowserAndItsServiceLinkAndMenuComeBack() throws Exception
	{
		MofiHandler m = AppDriver.home();
		next(m, () -> click(m, 0));
		next(m, () -> click(m, 3));
		click(m, 1);
		ShadowActivity.IntentForResult open = shadowOf(m).getNextStartedActivityForResult();
		assertEquals(HostedWebView.class.getName(), open.intent.getComponent().getClassName());
		HostedWebView b = Robolectric.buildActivity(HostedWebView.class, AppDriver.parcel(open.intent)).setup().get();
		WebView wv = (WebView)b.findViewById(R.id.webview);
		assertEquals(AppDriver.HOST + "/files/guide.pdf", shadowOf(wv).getLastLoadedUrl());

		// a plain link stays in the browser; a service link goes back to the main screen
		assertTrue(!shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://www.library.example/about.html"));
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, AppDriver.HOST + "/i/Events/"));
		assertTrue(b.isFinishing());
		next(m, () -> shadowOf(m).receiveResult(open.intent, shadowOf(b).getResultCode(), shadowOf(b).getResultIntent()));
		assertEquals(AppDriver.HOST + "/i/Events/", m.sIncrementalBaseUrl);
		assertEquals("Story time|Saturday 10:00, Main Library", m._cMenuAdapter.m_arColumns[0][0]);

		// a link in the app's scheme comes back the same way
		m.processAction("http://www.library.example/", true);
		ShadowActivity.IntentForResult open2 = shadowOf(m).getNextStartedActivityForResult();
		HostedWebView b2 = Robolectric.buildActivity(HostedWebView.class, AppDriver.parcel(open2.intent)).setup().get();
		WebView wv2 = (WebView)b2.findViewById(R.id.webview);
		shadowOf(wv2).getWebViewClient().shouldOverrideUrlLoading(wv2, "ramapo.library://?c=Catalog");
		next(m, () -> shadowOf(m).receiveResult(open2.intent, shadowOf(b2).getResultCode(), shadowOf(b2).getResultIntent()));
		assertEquals(AppDriver.HOST + "/i/Catalog/", m.sIncrementalBaseUrl);

		// Home from the browser's menu
		m.processAction("http://www.library.example/", true);
		ShadowActivity.IntentForResult open3 = shadowOf(m).getNextStartedActivityForResult();
		HostedWebView b3 = Robolectric.buildActivity(HostedWebView.class, AppDriver.parcel(open3.intent)).setup().get();
		AppDriver.key(b3, KeyEvent.KEYCODE_MENU);
		AppDriver.choose(b3, "Home");
		assertEquals(Activity.RESULT_OK, shadowOf(b3).getResultCode());
		next(m, () -> shadowOf(m).receiveResult(open3.intent, shadowOf(b3).getResultCode(), shadowOf(b3).getResultIntent()));
		assertEquals(AppDriver.HOST + "/i/Home/", m.sIncrementalBaseUrl);
	}

	@Test
	public void geoLinkOpensTheMapWhoseResultComesBackAndPhoneLinksGoToTheirApp() throws Exception
	{
		MofiHandler m = AppDriver.home();
		m.processAction("http://www.library.example/", true);
		ShadowActivity.IntentForResult open = shadowOf(m).getNextStartedActivityForResult();
		HostedWebView b = Robolectric.buildActivity(HostedWebView.class, AppDriver.parcel(open.intent)).setup().get();
		WebView wv = (WebView)b.findViewById(R.id.webview);
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "tel:845-555-0100"));
		assertEquals("tel:845-555-0100", shadowOf(b).getNextStartedActivity().getDataString());

		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "geo:41.1,-74.1");
		ShadowActivity.IntentForResult map = shadowOf(b).getNextStartedActivityForResult();
		assertEquals(41100000, map.intent.getIntArrayExtra("Latitudes")[0]);
		// the warning was turned off earlier, so "search here" returns at once
		b.getSharedPreferences("BoopsieMAP", 0).edit().putBoolean("Warn", false).commit();
		BrowseMap bm = Robolectric.buildActivity(BrowseMap.class, AppDriver.parcel(map.intent)).setup().get();
		shadowOf(bm).clickMenuItem(10);
		assertTrue(bm.isFinishing());
		shadowOf(b).receiveResult(map.intent, shadowOf(bm).getResultCode(), shadowOf(bm).getResultIntent());
		assertTrue(b.isFinishing());
		shadowOf(m).receiveResult(open.intent, shadowOf(b).getResultCode(), shadowOf(b).getResultIntent());
		AppDriver.waitFor(() -> m._searchCenter.length() > 0);
		assertEquals("41.1,-74.1", m._searchCenter);
	}
}
