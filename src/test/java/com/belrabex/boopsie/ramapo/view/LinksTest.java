/*
 * Checks how the main screen is reached from outside and what it asks of the system. Covered are
 * VIEW intents with the app's scheme, with a service address and with the app's MIME type; an
 * address the relay must resolve; the search restored at the next start; and a location fix that
 * ends up in a link. Each test starts the relay server and waits for the list to fill before it
 * reads the screen's base address.
 */
package com.belrabex.boopsie.ramapo.view;

import static com.belrabex.boopsie.ramapo.AppDriver.HOST;
import static com.belrabex.boopsie.ramapo.AppDriver.click;
import static com.belrabex.boopsie.ramapo.AppDriver.next;
import static com.belrabex.boopsie.ramapo.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.KeyEvent;

import com.belrabex.boopsie.ramapo.AppDriver;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * What opens the app on a screen: links, its MIME type, the last search; and the location the
 * screens ask for.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinksTest
{
	/** Opens the app's main screen for a VIEW intent, as the system resolves it. */
	private static MofiHandler open(Intent view) throws Exception
	{
		// Registration and the relay must be ready before the activity is built, because the
		// screen loads its list at once.
		AppDriver.register();
		relay.RelayServer.start();
		Context app = RuntimeEnvironment.getApplication();
		// Confirms the manifest's filters resolve this intent to MofiHandler; only then is the
		// intent pinned to the app's package for the build.
		assertEquals(MofiHandler.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		MofiHandler m = Robolectric.buildActivity(MofiHandler.class, view.setPackage(app.getPackageName())).setup().get();
		waitFor(() -> m._cMenu.getCount() > 1);
		return m;
	}

	@Test
	public void linksOfTheAppsSchemeTypeAndServiceOpenTheirScreens() throws Exception
	{
		// The c parameter of a scheme link names the screen, here giving the /i/Events/ base.
		assertEquals(HOST + "/i/Events/", open(new Intent(Intent.ACTION_VIEW, Uri.parse("ramapo.library://?c=Events"))).sIncrementalBaseUrl);
		assertEquals(HOST + "/i/Locations/", open(new Intent(Intent.ACTION_VIEW, Uri.parse(HOST + "/i/Locations/"))).sIncrementalBaseUrl);

		// The typed intent points at a file whose only content is a screen address, and opening it
		// must land on that address.
		File f = File.createTempFile("link", ".mofi");
		Files.write(f.toPath(), (HOST + "/i/Media/").getBytes("UTF-8"));
		Intent typed = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), "application/ramapo.library");
		assertEquals(HOST + "/i/Media/", open(typed).sIncrementalBaseUrl);
	}

	@Test
	public void otherAddressesAreAskedWhichScreenTheyMean() throws Exception
	{
		AppDriver.register();
		relay.RelayServer.start();
		// A /link/ address is not itself a screen, so the test waits until the screen moves to the
		// /i/News/ base with its two rows.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(HOST + "/link/News"));
		MofiHandler m = Robolectric.buildActivity(MofiHandler.class, view).setup().get();
		waitFor(() -> m.sIncrementalBaseUrl.endsWith("/i/News/") && m._cMenu.getCount() == 2);
	}

	@Test
	public void lastSearchComesBackAtTheNextStart() throws Exception
	{
		MofiHandler m = AppDriver.home();
		next(m, () -> click(m, 0));
		next(m, () -> m._cEditText.setText("riv"));
		// The first activity is fully destroyed, so the new one can only get "riv" back from state
		// kept outside the activity.
		AppDriver.controller().pause().stop().destroy();

		MofiHandler again = Robolectric.buildActivity(MofiHandler.class, new Intent()).setup().get();
		waitFor(() -> again.sIncrementalBaseUrl.startsWith(HOST + "/i/Catalog/@") && again._cMenu.getCount() == 2);
		assertEquals("riv", again._cEditText.getText().toString());
	}

	@Test
	public void distanceRefreshStartsTheLocationAndItsFixReachesLinks() throws Exception
	{
		MofiHandler m = AppDriver.home();
		next(m, () -> click(m, 1));
		LocationManager lm = (LocationManager)m.getSystemService(Context.LOCATION_SERVICE);
		// Opening the second home row must register a location listener before a fix can be
		// simulated.
		waitFor(() -> !shadowOf(lm).getLocationUpdateListeners().isEmpty());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(41.1);
		fix.setLongitude(-74.1);
		fix.setTime(System.currentTimeMillis());
		next(m, () -> shadowOf(lm).simulateLocation(fix));
		// The list takes focus so that the menu key reaches the screen's menu.
		m._cMenu.setFocusableInTouchMode(true);
		m._cMenu.requestFocus();
		AppDriver.key(m, KeyEvent.KEYCODE_MENU);
		AppDriver.choose(m, "Branches near me");
		Intent near = shadowOf(m).getNextStartedActivity();
		// The link carries the fix twice, once as at=lat;lon and once as B-GPS=lat,lon, together
		// with the guid and the app's PIN.
		assertEquals("http://syndicator.relay.example/near/?at=41.1;-74.1&uid=" + m.mGuid + "&B-PIN=ramapo.library&B-GPS=41.1,-74.1",
				near.getStringExtra("URL"));
		assertTrue(near.getComponent().getClassName().endsWith("HostedWebView"));
	}
}
