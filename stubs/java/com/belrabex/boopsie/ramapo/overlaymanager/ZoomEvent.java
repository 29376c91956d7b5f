// Stand-in for the overlay manager library (served by no registry): the type that
// OnOverlayGestureListener.onZoom takes; the app reads nothing from it.
package com.belrabex.boopsie.ramapo.overlaymanager;

public class ZoomEvent
{
}
