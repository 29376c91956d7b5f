package com.belrabex.boopsie.ramapo.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Map actions: a single location on the map screen, and a route handed to the phone's maps app.
 * Each returns whether it handled the action.
 */
public class BBMaps
{
	/**
	 * Whether the maps library that the map screen runs on is on the device.
	 */
	public static boolean Supported()
	{
		try
		{
			// Any failure to load the class counts as unsupported, not only
			// ClassNotFoundException.
			Class.forName("com.google.android.maps.MapActivity");
			return true;
		}
		catch (Throwable t)
		{
			return false;
		}
	}

	/**
	 * Opens the map screen with one pin and, when given, the search centre; its result goes to
	 * the caller as a MAPPING_DIALOG result.
	 */
	public static boolean MapLocation(Activity activity, double lat, double lon, String sLabel,
			double latCenter, double lonCenter, String sLabelCenter)
	{
		// 0,0 is taken as no location, so nothing opens and the caller gets false.
		if (lat == 0 && lon == 0)
			return false;
		Intent intent = new Intent(activity, BrowseMap.class);
		// Coordinates travel as whole microdegrees, cut toward zero. For example, 12.5 becomes
		// 12500000.
		intent.putExtra("Latitudes", new int[] { (int)(1E6 * lat) });
		intent.putExtra("Longitudes", new int[] { (int)(1E6 * lon) });
		intent.putExtra("Labels", new String[] { sLabel });
		// A caller with no search centre passes NaN, as HostedWebView does.
		intent.putExtra("LatSearchCenter", latCenter);
		intent.putExtra("LonSearchCenter", lonCenter);
		intent.putExtra("LabelSearchCenter", sLabelCenter);
		activity.startActivityForResult(intent, MofiHandler.MAPPING_DIALOG);
		return true;
	}

	/**
	 * Hands the route from one point to another to the phone's maps app.
	 */
	public static boolean MapRoute(Activity activity, double fromLat, double fromLon, String sFromLabel, String sFromExtra,
			double toLat, double toLon, String sToLabel, String sToExtra)
	{
		// Doubles print with '.' in every locale, for example "40.5,-74.0".
		Uri uri = Uri.parse("http://maps.google.com/maps?saddr=" + fromLat + "," + fromLon + "&daddr=" + toLat + "," + toLon);
		try
		{
			activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			return true;
		}
		catch (ActivityNotFoundException e)
		{
			return false;
		}
	}
}
