// Stand-in for the overlay manager library (served by no registry): only the members the app calls.
package com.belrabex.boopsie.ramapo.overlaymanager;

import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;

/**
 * Holds the listener type for the gestures on a managed overlay.
 */
public class ManagedOverlayGestureDetector
{
	public interface OnOverlayGestureListener
	{
		boolean onDoubleTap(MotionEvent e, ManagedOverlay overlay, GeoPoint point, ManagedOverlayItem item);

		void onLongPress(MotionEvent e, ManagedOverlay overlay);

		void onLongPressFinished(MotionEvent e, ManagedOverlay overlay, GeoPoint point, ManagedOverlayItem item);

		boolean onScrolled(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY, ManagedOverlay overlay);

		boolean onSingleTap(MotionEvent e, ManagedOverlay overlay, GeoPoint point, ManagedOverlayItem item);

		boolean onZoom(ZoomEvent zoom, ManagedOverlay overlay);
	}
}
