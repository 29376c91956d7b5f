// Stand-in for the overlay manager library (served by no registry): only the members the app calls.
package com.belrabex.boopsie.ramapo.overlaymanager;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;

import java.util.ArrayList;
import java.util.List;

/**
 * An overlay whose items are created through it; a tap on an item goes to the gesture listener's
 * onSingleTap with that item.
 */
public class ManagedOverlay extends ItemizedOverlay<ManagedOverlayItem>
{
	private List<ManagedOverlayItem> mItems = new ArrayList<ManagedOverlayItem>();
	private ManagedOverlayGestureDetector.OnOverlayGestureListener mListener;

	ManagedOverlay(Drawable defaultMarker)
	{
		super(boundCenterBottom(defaultMarker));
	}

	public ManagedOverlayItem createItem(GeoPoint point, String title, String snippet)
	{
		ManagedOverlayItem item = new ManagedOverlayItem(point, title, snippet);
		mItems.add(item);
		return item;
	}

	public ManagedOverlayItem createItem(GeoPoint point, String title, String snippet, Drawable marker)
	{
		ManagedOverlayItem item = createItem(point, title, snippet);
		item.setMarker(boundCenterBottom(marker));
		return item;
	}

	public void setOnOverlayGestureListener(ManagedOverlayGestureDetector.OnOverlayGestureListener listener)
	{
		mListener = listener;
	}

	void populateItems()
	{
		populate();
	}

	@Override
	protected ManagedOverlayItem createItem(int i)
	{
		return mItems.get(i);
	}

	@Override
	public int size()
	{
		return mItems.size();
	}

	@Override
	protected boolean onTap(int index)
	{
		ManagedOverlayItem item = getItem(index);
		return mListener != null && mListener.onSingleTap(null, this, item.getPoint(), item);
	}
}
