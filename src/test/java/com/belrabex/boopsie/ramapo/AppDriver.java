package com.belrabex.boopsie.ramapo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Parcel;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.belrabex.boopsie.ramapo.view.MofiHandler;
import com.belrabex.boopsie.ramapo.view.ShowMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import relay.RelayServer;

/**
 * Plays the host's part for the tests and the start command: starts the relay stand-in, the
 * launcher activity from its MAIN/LAUNCHER intent, and the activity it starts from the intent it
 * sent, and runs the main looper while the app works.
 */
public class AppDriver
{
	/**
	 * The relay's address as the app sees it; screen addresses are HOST + "/i/<name>/", for
	 * example HOST + "/i/Home/".
	 */
	public static final String HOST = "http://ramapo.library.relay.example";

	/**
	 * Marks this device as registered, so the app goes straight to its home screen; a new id each
	 * time, so that what the relay keeps for one test's user is not another's.
	 */
	public static void register()
	{
		// commit, not apply, so the id is written before this returns and a launch right after
		// reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("BoopsieGUID", Context.MODE_PRIVATE)
			.edit().putString("GUID", java.util.UUID.randomUUID().toString()).commit();
	}

	/** Launches the app as the launcher does and returns its main screen once created. */
	public static ActivityController<MofiHandler> launch() throws Exception
	{
		RelayServer.start();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The component comes from resolving the launcher intent. If no activity declares
		// MAIN/LAUNCHER, resolveActivity gives null and this line throws.
		launcher.setComponent(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0).activityInfo.getComponentName());
		Activity splash = Robolectric.buildActivity(Boopsie.class, launcher).setup().get();
		// Runs 1.3 s of main-looper time so the splash's delayed work runs. The next line expects
		// the splash to have started the main screen by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
		// The main screen is built from the exact intent the splash sent, and
		// getNextStartedActivity consumes that intent.
		sController = Robolectric.buildActivity(MofiHandler.class, shadowOf(splash).getNextStartedActivity()).setup();
		return sController;
	}

	private static ActivityController<MofiHandler> sController;

	/** The controller of the main screen that launch started last, to pause and resume it. */
	public static ActivityController<MofiHandler> controller()
	{
		return sController;
	}

	/** Launches the registered app and waits for its home screen. */
	public static MofiHandler home() throws Exception
	{
		register();
		MofiHandler m = launch().get();
		// The address alone is not enough: the first column must also hold more than one row
		// before the home screen counts as loaded.
		waitFor(() -> m.sIncrementalBaseUrl.endsWith("/i/Home/") && m._cMenuAdapter.m_arColumns[0].length > 1);
		return m;
	}

	/** Does what the user does and waits for the next screen from the relay. */
	public static void next(MofiHandler m, Runnable action) throws InterruptedException
	{
		// Compared by reference below. A new screen replaces the array, but an edit made in place
		// would go unseen, and waitFor would time out after 10 s.
		String[][] before = m._cMenuAdapter.m_arColumns;
		action.run();
		waitFor(() -> m._cMenuAdapter.m_arColumns != before);
	}

	/** Taps a row of the main screen's list. */
	public static void click(MofiHandler m, int row)
	{
		// Goes through the list's item click listener, as a tap does.
		shadowOf(m._cMenu).performItemClick(row);
	}

	/** Presses and releases a key on the activity. */
	public static void key(Activity a, int code)
	{
		// Sends both down and up, since some screens act only on key up (ShowDetail finishes on
		// the up of Back).
		a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	/** A screen that an activity started for a result, opened from the intent it sent. */
	public static class Started<T extends Activity>
	{
		public final ShadowActivity.IntentForResult request;
		public final T screen;

		Started(Activity caller, Class<T> c)
		{
			mCaller = caller;
			// Takes and removes the caller's next start for a result. If there is none, this is
			// null and the next line fails.
			request = shadowOf(caller).getNextStartedActivityForResult();
			// The screen gets the intent after a parcel round trip, so extras that would not
			// survive parcelling fail here as they would on a device.
			screen = Robolectric.buildActivity(c, parcel(request.intent)).setup().get();
		}

		private final Activity mCaller;

		/** Hands the screen's result back to the activity that started it. */
		public void returnResult()
		{
			// The request intent identifies which request the result answers.
			shadowOf(mCaller).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		}
	}

	public static <T extends Activity> Started<T> started(Activity caller, Class<T> c)
	{
		return new Started<T>(caller, c);
	}

	/** Opens an address in the hosted browser from the main screen, as a row's link does. */
	public static Started<com.belrabex.boopsie.ramapo.view.HostedWebView> browser(MofiHandler m, String sUrl)
	{
		m.processAction(sUrl, true);
		return started(m, com.belrabex.boopsie.ramapo.view.HostedWebView.class);
	}

	/** The menu screen that an activity started, opened from the intent it sent. */
	public static class Menu
	{
		final Activity mCaller;
		final ShadowActivity.IntentForResult mRequest;
		final ShowMenu mScreen;

		Menu(Activity caller)
		{
			mCaller = caller;
			mRequest = shadowOf(caller).getNextStartedActivityForResult();
			mScreen = Robolectric.buildActivity(ShowMenu.class, parcel(mRequest.intent)).setup().get();
		}

		public List<String> items()
		{
			List<String> l = new ArrayList<String>();
			for (int i = 0; i < mScreen.getListView().getCount(); i++)
				l.add((String)mScreen.getListView().getItemAtPosition(i));
			return l;
		}

		/** Chooses the item with that text and hands the choice back to the caller. */
		public void choose(String sItem)
		{
			int i = items().indexOf(sItem);
			// Lists the menu's items so a wrong label is plain in the failure.
			if (i == -1)
				throw new AssertionError("no menu item " + sItem + " in " + items());
			shadowOf(mScreen.getListView()).performItemClick(i);
			// The result is read right after the click, so the screen must set it while handling
			// the click.
			shadowOf(mCaller).receiveResult(mRequest.intent, shadowOf(mScreen).getResultCode(), shadowOf(mScreen).getResultIntent());
		}
	}

	public static Menu menu(Activity a)
	{
		return new Menu(a);
	}

	public static void choose(Activity a, String sItem)
	{
		menu(a).choose(sItem);
	}

	/** The intent as another activity gets it: parcelled and read back, as the system does. */
	public static Intent parcel(Intent in)
	{
		Parcel p = Parcel.obtain();
		in.writeToParcel(p, 0);
		// Rewinds to the start, or reading would begin after the written data.
		p.setDataPosition(0);
		Intent out = Intent.CREATOR.createFromParcel(p);
		// Recycled only after the copy has been read.
		p.recycle();
		return out;
	}

	/** The view as it draws now. */
	public static Bitmap drawn(View v)
	{
		// createBitmap throws for a zero width or height, so the view must be laid out first.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	/** Whether the main screen's latest status message (a toast with its own view) holds sPart. */
	public static boolean statusShows(String sPart)
	{
		return ShadowToast.getLatestToast() != null
				&& ((TextView)ShadowToast.getLatestToast().getView()).getText().toString().contains(sPart);
	}

	/** Runs the main looper, its clock too, until the condition holds (10 s at most). */
	public static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		// The deadline uses wall time because the relay answers on other threads. Each pass moves
		// the looper clock 20 ms and sleeps 20 ms, so a 2 s delayed task needs about 100 passes.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (done.getAsBoolean())
			{
				// Another 100 ms lets work posted in reaction to the change run before the caller
				// checks.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}
}
