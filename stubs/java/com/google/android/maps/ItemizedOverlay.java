// Stand-in for the maps library (served by no registry): only the members the app calls.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * An overlay of items, each drawn with its marker at its point; a tap on a marker calls
 * onTap(index) for the topmost item under it.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay
{
	private Drawable mDefaultMarker;
	private List<Item> mItems = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker)
	{
		mDefaultMarker = defaultMarker;
	}

	/**
	 * Bounds the marker so that the middle of its bottom edge sits on the point.
	 */
	protected static Drawable boundCenterBottom(Drawable marker)
	{
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * Reads the items in from createItem; call it after the last one is added.
	 */
	protected final void populate()
	{
		mItems.clear();
		for (int i = 0; i < size(); i++)
		{
			mItems.add(createItem(i));
		}
	}

	public Item getItem(int i)
	{
		return mItems.get(i);
	}

	protected boolean onTap(int index)
	{
		return false;
	}

	private Drawable markerOf(Item item)
	{
		Drawable d = item.getMarker(0);
		return d != null ? d : mDefaultMarker;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
		// The shadow pass draws nothing here, whereas the real ItemizedOverlay draws each marker's
		// shadow in it.
		if (shadow)
			return;
		for (Item item : mItems)
		{
			Point p = mapView.toPixels(item.getPoint());
			Drawable d = markerOf(item);
			canvas.save();
			canvas.translate(p.x, p.y);
			d.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTap(GeoPoint tap, MapView mapView)
	{
		Point pt = mapView.toPixels(tap);
		for (int i = mItems.size() - 1; i >= 0; i--)
		{
			Point p = mapView.toPixels(mItems.get(i).getPoint());
			Rect r = new Rect(markerOf(mItems.get(i)).getBounds());
			r.offset(p.x, p.y);
			if (r.contains(pt.x, pt.y))
			{
				return onTap(i);
			}
		}
		return false;
	}
}
