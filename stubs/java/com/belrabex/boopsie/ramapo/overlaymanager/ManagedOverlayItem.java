// Stand-in for the overlay manager library (served by no registry): only the members the app calls.
package com.belrabex.boopsie.ramapo.overlaymanager;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

/**
 * An item of a ManagedOverlay.
 */
public class ManagedOverlayItem extends OverlayItem
{
	public ManagedOverlayItem(GeoPoint point, String title, String snippet)
	{
		super(point, title, snippet);
	}
}
