// Stand-in for the overlay manager library (served by no registry): only the members the app calls.
package com.belrabex.boopsie.ramapo.overlaymanager;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates managed overlays for a map and puts them on it.
 */
public class OverlayManager
{
	private MapView mMapView;
	private List<ManagedOverlay> mOverlays = new ArrayList<ManagedOverlay>();

	public OverlayManager(Context context, MapView mapView)
	{
		mMapView = mapView;
	}

	public ManagedOverlay createOverlay(Drawable defaultMarker)
	{
		ManagedOverlay overlay = new ManagedOverlay(defaultMarker);
		mOverlays.add(overlay);
		return overlay;
	}

	/**
	 * Reads in every overlay's items and puts the overlays on the map.
	 */
	public void populate()
	{
		for (ManagedOverlay overlay : mOverlays)
		{
			overlay.populateItems();
			if (!mMapView.getOverlays().contains(overlay))
			{
				mMapView.getOverlays().add(overlay);
			}
		}
		mMapView.invalidate();
	}
}
