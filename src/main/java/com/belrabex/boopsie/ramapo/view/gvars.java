package com.belrabex.boopsie.ramapo.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, read from its saved preferences. There is no settings screen, so each value
 * keeps its plain default until a preference sets it: socket connection, images shown, maps used.
 */
public class gvars
{
	/**
	 * Preference keys; readSettings looks them up by exact name.
	 */
	static final String C_CONNECTION = "Connection";
	static final String C_HIDE_IMAGES = "HideImages";
	static final String C_USE_BBMAPS = "UseBBMaps";

	// Set while reading a response that arrived in more than one byte per read
	public boolean bMultiByteRead = false;

	private Context mContext;
	/**
	 * These defaults match the ones in readSettings, so a gvars used before reading acts as if no
	 * preferences were saved.
	 */
	private String mConnection = BBUtils.C_SOCKET;
	private boolean mHideImages = false;
	private boolean mUseBBMaps = true;

	public gvars(Context ctx)
	{
		mContext = ctx;
	}

	public void readSettings()
	{
		// Any value not saved falls back to the same defaults as the fields.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		mConnection = prefs.getString(C_CONNECTION, BBUtils.C_SOCKET);
		mHideImages = prefs.getBoolean(C_HIDE_IMAGES, false);
		mUseBBMaps = prefs.getBoolean(C_USE_BBMAPS, true);
	}

	public String Connection()	{ return mConnection; }
	public boolean HideImages()	{ return mHideImages; }
	public boolean UseBBMaps()	{ return mUseBBMaps; }
}
