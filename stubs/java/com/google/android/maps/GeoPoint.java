// Stand-in for the maps library (served by no registry): only the members the app calls.
package com.google.android.maps;

/**
 * A point in microdegrees.
 */
public class GeoPoint
{
	private final int mLatE6;
	private final int mLonE6;

	public GeoPoint(int latE6, int lonE6)
	{
		mLatE6 = latE6;
		mLonE6 = lonE6;
	}

	public int getLatitudeE6()	{ return mLatE6; }
	public int getLongitudeE6()	{ return mLonE6; }
}
