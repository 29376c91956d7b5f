// Stand-in for the maps library (served by no registry): only the members the app calls.
package com.google.android.maps;

/**
 * Moves and zooms its MapView.
 */
public class MapController
{
	private MapView mMapView;

	MapController(MapView mapView)
	{
		mMapView = mapView;
	}

	/**
	 * This moves the centre at once, whereas the real controller animates the move.
	 */
	public void animateTo(GeoPoint point)
	{
		mMapView.setCenter(point);
	}

	public int setZoom(int zoomLevel)
	{
		return mMapView.setZoom(zoomLevel);
	}

	public boolean zoomIn()
	{
		int z = mMapView.getZoomLevel();
		return mMapView.setZoom(z + 1) != z;
	}

	public boolean zoomOut()
	{
		int z = mMapView.getZoomLevel();
		return mMapView.setZoom(z - 1) != z;
	}

	/**
	 * Zooms in as far as both spans still fit on the map.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6)
	{
		int z = MapView.MAX_ZOOM;
		while (z > 1 && (MapView.latitudeSpanAt(z) < latSpanE6 || MapView.longitudeSpanAt(z) < lonSpanE6))
		{
			z--;
		}
		mMapView.setZoom(z);
	}
}
