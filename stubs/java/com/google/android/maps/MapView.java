// Stand-in for the maps library (served by no registry): only the members the app calls.
// It renders no map: a plain background and the overlays' markers, placed by a linear
// projection from the centre and the spans of the zoom level.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View
{
	static final int MAX_ZOOM = 21;

	private MapController mController = new MapController(this);
	private List<Overlay> mOverlays = new ArrayList<Overlay>();
	private GeoPoint mCenter = new GeoPoint(0, 0);
	private int mZoom = 1;
	private boolean mSatellite, mTraffic, mStreetView;
	private ZoomControls mZoomControls;

	public MapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	static int longitudeSpanAt(int zoom)	{ return (int)(360000000L >> (zoom - 1)); }
	static int latitudeSpanAt(int zoom)	{ return (int)(180000000L >> (zoom - 1)); }

	public MapController getController()	{ return mController; }
	public List<Overlay> getOverlays()	{ return mOverlays; }
	public GeoPoint getMapCenter()	{ return mCenter; }
	public int getZoomLevel()	{ return mZoom; }
	public int getLatitudeSpan()	{ return latitudeSpanAt(mZoom); }
	public int getLongitudeSpan()	{ return longitudeSpanAt(mZoom); }

	void setCenter(GeoPoint point)
	{
		mCenter = point;
		invalidate();
	}

	int setZoom(int zoom)
	{
		mZoom = Math.max(1, Math.min(MAX_ZOOM, zoom));
		invalidate();
		return mZoom;
	}

	public boolean isSatellite()	{ return mSatellite; }
	public void setSatellite(boolean on)	{ mSatellite = on; invalidate(); }
	public boolean isTraffic()	{ return mTraffic; }
	public void setTraffic(boolean on)	{ mTraffic = on; invalidate(); }
	public boolean isStreetView()	{ return mStreetView; }
	public void setStreetView(boolean on)	{ mStreetView = on; invalidate(); }

	public View getZoomControls()
	{
		if (mZoomControls == null)
		{
			mZoomControls = new ZoomControls(getContext());
			mZoomControls.setOnZoomInClickListener(new OnClickListener() { public void onClick(View v) { mController.zoomIn(); } });
			mZoomControls.setOnZoomOutClickListener(new OnClickListener() { public void onClick(View v) { mController.zoomOut(); } });
		}
		return mZoomControls;
	}

	public void displayZoomControls(boolean takeFocus)
	{
		// The takeFocus argument is ignored, so the controls are only made visible, unlike the
		// maps library, which also gives them focus when it is true.
		getZoomControls().setVisibility(View.VISIBLE);
	}

	/**
	 * Where a point falls on this view.
	 */
	public Point toPixels(GeoPoint p)
	{
		int x = getWidth() / 2 + (int)((long)(p.getLongitudeE6() - mCenter.getLongitudeE6()) * getWidth() / getLongitudeSpan());
		int y = getHeight() / 2 - (int)((long)(p.getLatitudeE6() - mCenter.getLatitudeE6()) * getHeight() / getLatitudeSpan());
		return new Point(x, y);
	}

	private GeoPoint fromPixels(float x, float y)
	{
		int lon = mCenter.getLongitudeE6() + (int)((long)(x - getWidth() / 2) * getLongitudeSpan() / Math.max(1, getWidth()));
		int lat = mCenter.getLatitudeE6() - (int)((long)(y - getHeight() / 2) * getLatitudeSpan() / Math.max(1, getHeight()));
		return new GeoPoint(lat, lon);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Only the satellite flag changes the background; traffic and street view are stored but
		// draw nothing, unlike the maps library, which draws those layers.
		canvas.drawColor(mSatellite ? Color.rgb(60, 80, 60) : Color.rgb(236, 232, 220));
		for (Overlay o : mOverlays)
		{
			o.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		if (e.getAction() == MotionEvent.ACTION_UP)
		{
			GeoPoint p = fromPixels(e.getX(), e.getY());
			for (int i = mOverlays.size() - 1; i >= 0; i--)
			{
				if (mOverlays.get(i).onTap(p, this))
					return true;
			}
		}
		return true;
	}
}
