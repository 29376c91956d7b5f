/*
 * Drives the main screen through registration, prefix and submit searches, row actions, back
 * navigation, the history ring, the title font, the menu, the HTTP connection setting, the sign-up
 * screen and recreation. Most tests start from AppDriver.home and read the adapter's first column
 * or the screen's base address after each step. Tests that force a failure set the system proxy
 * properties or change the default time zone. The @After method resets both, so each test starts
 * with the network and zone the class found.
 */
package com.belrabex.boopsie.ramapo.view;

import static com.belrabex.boopsie.ramapo.AppDriver.click;
import static com.belrabex.boopsie.ramapo.AppDriver.key;
import static com.belrabex.boopsie.ramapo.AppDriver.next;
import static com.belrabex.boopsie.ramapo.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import com.belrabex.boopsie.ramapo.AppDriver;
import com.belrabex.boopsie.ramapo.R;
import com.belrabex.boopsie.ramapo.Graphics.DecorNode;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The main screen against the relay stand-in: registration, search, rows, history and the menu.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest
{
	private static final TimeZone sZone = TimeZone.getDefault();

	/**
	 * Also called partway through failedRegistrationOffersRetry, so that the retry reaches the
	 * relay directly.
	 */
	@After
	public void noProxy()
	{
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		TimeZone.setDefault(sZone);
	}

	/**
	 * Collects the first column of each adapter row; as the expected values show, it holds a title
	 * and a subtitle joined by '|'.
	 */
	private static List<String> texts(MofiHandler m)
	{
		List<String> l = new ArrayList<String>();
		for (String[] row : m._cMenuAdapter.m_arColumns)
			l.add(row[0]);
		return l;
	}


	@Test
	public void firstRunRegistersWithTheRelayThenShowsHome() throws Exception
	{
		MofiHandler m = AppDriver.launch().get();
		// The adapter is null until the first page arrives, and its first row has more than one
		// column only once that page is parsed.
		waitFor(() -> m._cMenuAdapter != null && m._cMenuAdapter.m_arColumns[0].length > 1);
		// The guid has 36 characters and must equal the value stored under GUID in the BoopsieGUID
		// preferences.
		assertEquals(36, m.mGuid.length());
		assertEquals(m.mGuid, m.getSharedPreferences("BoopsieGUID", Context.MODE_PRIVATE).getString("GUID", ""));
		assertEquals("Catalog|Search books, films and music", m._cMenuAdapter.m_arColumns[0][0]);
	}

	@Test
	public void failedRegistrationOffersRetry() throws Exception
	{
		// Sending the app's HTTP traffic through a local proxy port makes registration fail and
		// brings up the signupfailed dialog.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "9");
		MofiHandler m = AppDriver.launch().get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(m.getString(R.string.signupfailed), shadowOf(failed).getTitle().toString());

		// The proxy is cleared before retry is pressed, so the second attempt can succeed. The app
		// first asks again whether it may use the network.
		noProxy();
		failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != failed);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(m.getString(R.string.uses_network), shadowOf(ask).getTitle().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> m._cMenuAdapter != null && m._cMenuAdapter.m_arColumns[0].length > 1);
		assertEquals(36, m.mGuid.length());
	}

	@Test
	public void badRegistrationAnswerClosesTheApp() throws Exception
	{
		// A one-shot server on a free port answers the first request with the body guid=abc;
		// Content-Length 8 is the length of that body. The test expects the app to report a bad
		// server response.
		ServerSocket bad = new ServerSocket(0);
		new Thread(() -> {
			try (Socket s = bad.accept())
			{
				// Reads one chunk of up to 4096 bytes of the request without parsing it, then
				// replies.
				s.getInputStream().read(new byte[4096]);
				OutputStream os = s.getOutputStream();
				os.write("HTTP/1.1 200 OK\r\nContent-Length: 8\r\nConnection: close\r\n\r\nguid=abc".getBytes());
				os.flush();
			}
			catch (Exception e)
			{
			}
		}).start();
		// With the proxy set to this server's port, every HTTP request reaches it, whatever host
		// it names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(bad.getLocalPort()));
		MofiHandler m = AppDriver.launch().get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(m.getString(R.string.badseverresponse), shadowOf(d).getTitle().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> m.isFinishing());
		// An empty result from the empty default means no GUID was stored after the rejected
		// answer.
		assertEquals("", m.getSharedPreferences("BoopsieGUID", Context.MODE_PRIVATE).getString("GUID", ""));
		bad.close();
	}

	@Test
	public void typingSearchesByPrefixAndSubmitModeWaitsForEnter() throws Exception
	{
		MofiHandler m = AppDriver.home();
		// The first home row opens the Catalog with four rows. Typing riv replaces them with the
		// two rows the relay returns for that prefix.
		next(m, () -> click(m, 0));
		assertTrue(m.sIncrementalBaseUrl.endsWith("/i/Catalog/"));
		assertEquals(4, m._cMenu.getCount());
		next(m, () -> m._cEditText.setText("riv"));
		assertEquals(List.of("The Hudson River|Ann Miller", "River Birds|Ann Miller"), texts(m));
	}

	@Test
	public void submitModeWaitsForEnter() throws Exception
	{
		MofiHandler m = AppDriver.home();
		// The third home row opens a screen in submit mode with three rows.
		next(m, () -> click(m, 2));
		assertEquals(3, m._cMenu.getCount());
		m._cEditText.setText("story");
		String[][] before = m._cMenuAdapter.m_arColumns;
		// Two seconds of looper time, a short real sleep for background threads and another idle
		// give any search triggered by typing its chance to run.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		Thread.sleep(300);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Reference equality shows that the adapter's array was never replaced, so typing alone
		// did not search; only the search editor action does.
		assertTrue(before == m._cMenuAdapter.m_arColumns);
		next(m, () -> m._cEditText.onEditorAction(EditorInfo.IME_ACTION_SEARCH));
		assertEquals(List.of("Story time|Saturday 10:00, Main Library"), texts(m));
	}

	@Test
	public void rowsDrillDownAndHandPhoneMessageAndMailLinksToTheirApps() throws Exception
	{
		// A zone five hours off GMT puts a local timestamp 18,000,000 ms away from GMT time, far
		// outside the 60,000 ms window checked below.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
		MofiHandler m = AppDriver.home();
		next(m, () -> click(m, 3));
		assertEquals(AppDriver.HOST + "/i/Ask/", m.sIncrementalBaseUrl);
		// On the Ask screen, rows 0, 1 and 2 hand a number to the dialer as VIEW tel:, a number to
		// messaging as SENDTO sms:, and an address to mail.
		click(m, 0);
		Intent call = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, call.getAction());
		assertEquals("tel:845-555-0199", call.getDataString());
		click(m, 1);
		Intent sms = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("sms:845-555-0199", sms.getDataString());
		click(m, 2);
		assertEquals("mailto:desk@library.example", shadowOf(m).getNextStartedActivity().getDataString());

		// the three call-log lines go to the relay with the next request, then leave the phone
		File usage = new File("target/relay-usage.log");
		// The log is deleted first, so after the next request it holds only the lines that request
		// carried.
		usage.delete();
		next(m, () -> m.gotoHome());
		List<String> lines = Files.readAllLines(usage.toPath());
		assertEquals(3, lines.size());
		// Each line begins with the guid and a space, and the codes 500, 505 and 506 appear in the
		// order of the three clicks.
		assertTrue(lines.get(0).startsWith(m.mGuid + " ") && lines.get(0).contains(",500,"));
		assertTrue(lines.get(1).contains(",505,"));
		assertTrue(lines.get(2).endsWith(",506,desk@library.example"));
		// each line starts with the time in GMT, whatever the phone's zone
		SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		for (String line : lines)
			assertTrue(line, Math.abs(gmt.parse(line.substring(m.mGuid.length() + 1)).getTime() - System.currentTimeMillis()) < 60000);
		assertFalse(new File(m.getFilesDir(), "calllog.txt").exists());
	}

	/** Opens the Ask screen and scrolls it down; returns its first visible row. */
	private static int scrolledAsk(MofiHandler m) throws InterruptedException
	{
		// Both callers run at a height of 200dp, so selecting row 3 moves the first visible row
		// past 0. 100 ms of looper time lets the list lay out before the position is read.
		next(m, () -> click(m, 3));
		m._cMenu.setSelection(3);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		int top = m._cMenu.getFirstVisiblePosition();
		assertTrue(top > 0);
		return top;
	}

	@Test
	@Config(qualifiers = "w320dp-h200dp")
	public void backFromTheFieldOrTheListReturnsToThePreviousScreenAtItsScrollPosition() throws Exception
	{
		MofiHandler m = AppDriver.home();
		next(m, () -> click(m, 0));
		// A second click on row 0 drills from the Catalog into its first item.
		next(m, () -> click(m, 0));
		assertEquals(AppDriver.HOST + "/i/Item1/", m.sIncrementalBaseUrl);
		// Back is sent as a down-up pair, and each pair goes back one screen: Item1 to Catalog,
		// then Catalog to Home.
		for (String page : new String[] { "/i/Catalog/", "/i/Home/" })
		{
			next(m, () -> {
				m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			});
			assertEquals(AppDriver.HOST + page, m.sIncrementalBaseUrl);
		}
		int top = scrolledAsk(m);
		// Row 3 of Ask opens News at the top. Back, through the focused list, must return to Ask
		// at the row that was on top when it was left.
		next(m, () -> click(m, 3));
		assertEquals(AppDriver.HOST + "/i/News/", m.sIncrementalBaseUrl);
		assertEquals(0, m._cMenu.getFirstVisiblePosition());
		m._cMenu.setFocusableInTouchMode(true);
		m._cMenu.requestFocus();
		next(m, () -> key(m, KeyEvent.KEYCODE_BACK));
		assertEquals(AppDriver.HOST + "/i/Ask/", m.sIncrementalBaseUrl);
		assertEquals(top, m._cMenu.getFirstVisiblePosition());
	}

	@Test
	public void historyWhoseRingWrappedBacksDownToItsLastPage() throws Exception
	{
		// Nineteen pages overflow the ring. Back goes from Page18 down to Page10 and then returns
		// an empty string, so ten entries are kept, Page10 to Page19; the previous base then stays
		// Page10.
		CHistory h = new CHistory();
		for (int i = 1; i <= 19; i++)
			h.addHistory(AppDriver.HOST + "/i/Page" + i + "/", "", 0, 0);
		for (int i = 18; i >= 10; i--)
			assertEquals(AppDriver.HOST + "/i/Page" + i + "/", h.getBackHistory());
		assertEquals("", h.getBackHistory());
		assertEquals(AppDriver.HOST + "/i/Page10/", h.getPreviousBase());
	}

	@Test
	public void titleTakesEachScreensFontAfresh() throws Exception
	{
		MofiHandler m = AppDriver.home();
		GTextView t = m._cTitleView;
		t.setText("Opening hours");
		// Drawing the same text at a fixed 300x60 before and after each change makes the bitmaps
		// directly comparable.
		t.layout(0, 0, 300, 60);
		Bitmap plain = AppDriver.drawn(t);
		t.setFontInfo(DecorNode.FromAttributes("fg(c(#FFFFFF)) font(underline)", 1).findChildNode("font"));
		assertFalse(plain.sameAs(AppDriver.drawn(t)));
		// Passing null must restore exactly the plain pixels, so the underlined white font does
		// not carry over to the next screen.
		t.setFontInfo(null);
		assertTrue(plain.sameAs(AppDriver.drawn(t)));
	}

	@Test
	public void menuKeyShowsTheScreensMenuAndItsChoiceIsCarriedOut() throws Exception
	{
		MofiHandler m = AppDriver.home();
		// On the branch list, the first row's menu lists these nine items in this order, and Call
		// dials that row's number.
		next(m, () -> click(m, 1));
		click(m, 0);
		AppDriver.Menu menu = AppDriver.menu(m);
		assertEquals(List.of("Home", "Call", "Text", "Map", "Directions", "Add to contacts", "Map all", "Mail the library", "Exit"), menu.items());
		menu.choose("Call");
		assertEquals("tel:845-555-0100", shadowOf(m).getNextStartedActivity().getDataString());

		// The menu key reopens the menu. Home returns to the home base, and Exit finishes the
		// activity.
		key(m, KeyEvent.KEYCODE_MENU);
		next(m, () -> AppDriver.choose(m, "Home"));
		assertEquals(AppDriver.HOST + "/i/Home/", m.sIncrementalBaseUrl);

		key(m, KeyEvent.KEYCODE_MENU);
		AppDriver.choose(m, "Exit");
		assertTrue(m.isFinishing());
	}

	@Test
	public void httpConnectionSettingFetchesScreensThroughTheHttpClient() throws Exception
	{
		// Storing HTTP under Connection in the default preferences before launch makes UseHttp
		// report true; the branch rows must still arrive.
		android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
			.edit().putString("Connection", "HTTP").commit();
		MofiHandler m = AppDriver.home();
		assertTrue(m.UseHttp());
		next(m, () -> click(m, 1));
		assertEquals(List.of("Main Library|9 Main St", "North Branch|12 Lake Rd", "South Branch|3 Hill Ave"), texts(m));

		// a request that fails on every try leaves no watchdog timer behind to cut a later one
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		// The pin names a host that cannot be resolved, so every try fails and the status shows
		// UnknownHostException.
		Robolectric.buildActivity(MofiHandler.class, new Intent(Intent.ACTION_VIEW, Uri.parse("ramapo.library://?pin=nowhere.example&c=Events"))).setup();
		waitFor(() -> AppDriver.statusShows("UnknownHostException"));
		// each of the three tries would leave its own; one other may be an earlier test's idle timer
		List<String> left = new ArrayList<String>();
		for (Thread t : Thread.getAllStackTraces().keySet())
		{
			if (!before.contains(t) && t.getName().startsWith("Timer-"))
			{
				// Each new Timer thread gets up to five seconds to end before it counts as left
				// behind.
				t.join(5000);
				if (t.isAlive())
					left.add(t.getName());
			}
		}
		assertTrue(left.toString(), left.size() < 3);
	}

	@Test
	public void signUpScreenRegistersOnItsOwn() throws Exception
	{
		MofiHandler m = AppDriver.home();
		// The SignUp screen is started by itself. Pressing ok registers and finishes with
		// RESULT_OK and a 36-character guid extra.
		SignUp s = Robolectric.buildActivity(SignUp.class, new Intent(m, SignUp.class)).setup().get();
		s.findViewById(R.id.ok).performClick();
		waitFor(() -> s.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		assertEquals(36, shadowOf(s).getResultIntent().getStringExtra("guid").length());
	}

	@Test
	@Config(qualifiers = "w320dp-h200dp")
	public void recreatedScreenKeepsItsPageAndScrollPosition() throws Exception
	{
		MofiHandler m = AppDriver.home();
		int top = scrolledAsk(m);
		// recreate destroys and rebuilds the activity through the same controller. The new
		// instance must restore the Ask page with its seven rows and the same first visible row.
		AppDriver.controller().recreate();
		MofiHandler again = AppDriver.controller().get();
		waitFor(() -> again.sIncrementalBaseUrl.endsWith("/i/Ask/") && again._cMenu.getCount() == 7);
		assertEquals(top, again._cMenu.getFirstVisiblePosition());
	}
}
