// Stand-in for the maps library (served by no registry): only the members the app calls.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/**
 * A marked point with a title; its own marker, if set, replaces the overlay's.
 */
public class OverlayItem
{
	private GeoPoint mPoint;
	private String mTitle;
	private Drawable mMarker;

	/**
	 * The snippet is dropped, whereas the real OverlayItem keeps it for getSnippet.
	 */
	public OverlayItem(GeoPoint point, String title, String snippet)
	{
		mPoint = point;
		mTitle = title;
	}

	public GeoPoint getPoint()	{ return mPoint; }
	public String getTitle()	{ return mTitle; }
	public void setMarker(Drawable marker)	{ mMarker = marker; }
	public Drawable getMarker(int stateBitset)	{ return mMarker; }
}
