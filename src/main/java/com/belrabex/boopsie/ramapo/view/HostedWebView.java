package com.belrabex.boopsie.ramapo.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belrabex.boopsie.ramapo.BoopsieApplication;
import com.belrabex.boopsie.ramapo.R;

import java.util.Vector;

/**
 * The hosted browser: loads "URL" and keeps links inside it, except those that go back to the main
 * screen as results: service links as "mofi", photo and contact links as "photo" and "vcard", the
 * map screen's result as "mapresult" and a menu choice as "menuid". Phone, message and mail links
 * go to the phone's apps.
 */
public class HostedWebView extends Activity
{
	private static final int DIALOG_SHOW_MENU = 1;
	private static final String C_PHOTO = "photo";
	private static final String C_VCARD = "vcard";

	private WebView mWebView;
	/**
	 * Taken from the "noshort" extra. When it is set, the Menu key opens no menu here.
	 */
	private boolean mNoShort;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hostedwebview);
		mNoShort = getIntent().getBooleanExtra("noshort", false);
		mWebView = (WebView)findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String sUrl)
			{
				// Returning true stops the WebView from loading the link itself.
				return handleLink(sUrl);
			}
		});
		mWebView.loadUrl(getIntent().getStringExtra("URL"));
	}

	/**
	 * Returns true when the link leaves the page: as a result, to the map screen or to another app.
	 * A link of the app's own scheme "flavor://photo/address" or "flavor://vcard/?data" comes back
	 * as "photo" (the upload address) or "vcard" (the contact data).
	 */
	boolean handleLink(String sUrl)
	{
		Uri uri = Uri.parse(sUrl);
		// A link with no scheme gives "", so the comparisons below need no null check. The scheme
		// is lowercased because Uri keeps its case.
		String sScheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
		String sFlavor = getString(R.string.flavorsyn_string);
		MofiHandler mofi = ((BoopsieApplication)getApplication()).getMofiHandler();
		if (sScheme.equals(sFlavor))
		{
			String sPrefix = sFlavor + "://" + uri.getHost() + "/";
			if (C_PHOTO.equals(uri.getHost()) && sUrl.length() > sPrefix.length())
				return finishWith(C_PHOTO, sUrl.substring(sPrefix.length()));
			// The vcard data is everything after the first '?', passed on undecoded.
			if (C_VCARD.equals(uri.getHost()) && sUrl.indexOf('?') != -1)
				return finishWith(C_VCARD, sUrl.substring(sUrl.indexOf('?') + 1));
			// Any other link of the app's scheme goes back as a service link.
			return finishWith("mofi", mofi.schemeMofiString(uri));
		}
		// Only web links the handler recognises leave; all other web links load in the page.
		if ((sScheme.equals("http") || sScheme.equals("https")) && mofi.isMofiUrl(sUrl))
		{
			return finishWith("mofi", mofi.cvtMofiStringUrl(sUrl));
		}
		if (sScheme.equals("geo"))
		{
			// "geo:12.5,7.25?z=10" gives "12.5" and "7.25"; the query part is dropped.
			String[] latlon = BPSocket.split(uri.getSchemeSpecificPart().split("\\?")[0], ',');
			// At 0,0, MapLocation returns false and the WebView is left to load the link.
			return BBMaps.MapLocation(this, BPSocket.parseDouble(latlon[0]), BPSocket.parseDouble(latlon[1]), "", Double.NaN, Double.NaN, "");
		}
		if (sUrl.startsWith(MofiHandler.C_TEL_COLON) || sUrl.startsWith(MofiHandler.C_SMS_COLON) || sUrl.startsWith(MofiHandler.C_MAILTO_COLON))
		{
			try
			{
				// Phone links use ACTION_VIEW, which opens the dialer without calling. Message and
				// mail links use ACTION_SENDTO.
				startActivity(new Intent(sUrl.startsWith(MofiHandler.C_TEL_COLON) ? Intent.ACTION_VIEW : Intent.ACTION_SENDTO, uri));
			}
			catch (Exception e)
			{
			}
			// The link is consumed even when no app can take it.
			return true;
		}
		return false;
	}

	private boolean finishWith(String sName, String sValue)
	{
		// Returns true so that handleLink can return the value directly.
		setResult(RESULT_OK, new Intent().putExtra(sName, sValue));
		finish();
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled map or menu screen keeps the browser open.
		if (resultCode != RESULT_OK)
			return;
		if (requestCode == MofiHandler.MAPPING_DIALOG)
		{
			// The map screen's whole result intent is passed on, nested inside this one.
			setResult(RESULT_OK, new Intent().putExtra("mapresult", data));
			finish();
		}
		else if (requestCode == DIALOG_SHOW_MENU)
		{
			// The id is 0 when the menu screen sends none.
			setResult(RESULT_OK, new Intent().putExtra("menuid", data.getIntExtra("menuid", 0)));
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The menu offers only Home and Exit. Both ids carry SYS_MENU_FLAG.
		if (keyCode == KeyEvent.KEYCODE_MENU && !mNoShort)
		{
			Vector<MenuSection> msl = new Vector<MenuSection>();
			MenuSection ms = new MenuSection(getString(R.string.CMD_GOTO_HOME), MofiHandler.SYS_MENU_FLAG | MofiHandler.MENU_HOME);
			ms.setIcon(R.drawable.menu_home);
			msl.add(ms);
			ms = new MenuSection(getString(R.string.CMD_EXIT), MofiHandler.SYS_MENU_FLAG | MofiHandler.MENU_EXIT);
			ms.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
			msl.add(ms);
			startActivityForResult(new Intent(this, ShowMenu.class).putExtra("msl", msl), DIALOG_SHOW_MENU);
			return true;
		}
		// Back walks the page history first, then leaves the browser as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack())
		{
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
