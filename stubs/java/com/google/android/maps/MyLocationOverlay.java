// Stand-in for the maps library (served by no registry): only the members the app calls.
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Follows the device's location while enabled, for getMyLocation.
 */
public class MyLocationOverlay extends Overlay implements LocationListener
{
	private LocationManager mLocationManager;
	private Location mLast;

	/**
	 * Nothing is drawn here, whereas the real overlay marks the location on the map.
	 */
	public MyLocationOverlay(Context context, MapView mapView)
	{
		mLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean enableMyLocation()
	{
		boolean bAny = false;
		for (String provider : mLocationManager.getProviders(true))
		{
			mLocationManager.requestLocationUpdates(provider, 1000L, 0f, this);
			Location loc = mLocationManager.getLastKnownLocation(provider);
			if (loc != null)
				mLast = loc;
			bAny = true;
		}
		return bAny;
	}

	public void disableMyLocation()
	{
		mLocationManager.removeUpdates(this);
	}

	/** There is no compass to follow here. */
	public boolean enableCompass()
	{
		return false;
	}

	public void disableCompass()
	{
	}

	public GeoPoint getMyLocation()
	{
		return (mLast == null) ? null : new GeoPoint((int)(mLast.getLatitude() * 1E6), (int)(mLast.getLongitude() * 1E6));
	}

	public void onLocationChanged(Location location)	{ mLast = location; }
	public void onProviderEnabled(String provider) {}
	public void onProviderDisabled(String provider) {}
	public void onStatusChanged(String provider, int status, Bundle extras) {}
}
