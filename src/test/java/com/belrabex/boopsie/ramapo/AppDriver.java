package com.belrabex.boopsie.ramapo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.belrabex.boopsie.ramapo.view.MofiHandler;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import relay.RelayServer;

/**
 * Plays the host's part for the tests and the start command: starts the relay stand-in, the
 * launcher activity from its MAIN/LAUNCHER intent, and the activity it starts from the intent it
 * sent, and runs the main looper while the app works.
 */
public class AppDriver
{
	public static final String HOST = "http://ramapo.library.relay.example";

	/** Marks this device as registered, so the app goes straight to its home screen. */
	public static void register()
	{
		RuntimeEnvironment.getApplication().getSharedPreferences("BoopsieGUID", Context.MODE_PRIVATE)
			.edit().putString("GUID", "0123456789abcdef0123456789abcdef0123").commit();
	}

	/** Launches the app as the launcher does and returns its main screen once created. */
	public static ActivityController<MofiHandler> launch() throws Exception
	{
		RelayServer.start();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		launcher.setComponent(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0).activityInfo.getComponentName());
		Activity splash = Robolectric.buildActivity(Boopsie.class, launcher).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
		Intent next = shadowOf(splash).getNextStartedActivity();
		return Robolectric.buildActivity(MofiHandler.class, next).setup();
	}

	/** Launches the app and waits for its home screen. */
	public static MofiHandler home() throws Exception
	{
		register();
		final MofiHandler m = launch().get();
		waitFor(new BooleanSupplier() { public boolean getAsBoolean() { return m.sIncrementalBaseUrl.endsWith("/i/Home/") && rows(m) > 0; } });
		return m;
	}

	public static int rows(MofiHandler m)
	{
		return (m._cMenuAdapter == null || m._cMenuAdapter.m_arColumns == null || m._cMenuAdapter.m_arColumns[0].length < 2) ? 0 : m._cMenu.getCount();
	}

	/** Runs the main looper until the condition holds (10 s at most). */
	public static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
			{
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}
}
