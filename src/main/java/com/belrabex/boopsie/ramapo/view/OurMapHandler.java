/*
 * Shows a set of colored pins on a MapView and passes the user's map actions back to the host's
 * MapResultHandler. The host constructs it, calls onCreate to build the default pin and the
 * managed marker overlay, then calls setLatLonPins to place the pins and frame them. The host must
 * also forward its key, menu, pause/resume and activity-result callbacks here. Each pin color is
 * turned into a tinted marker once and cached by color. Detail and map-mode screens are started
 * for a result, and their answers return through onActivityResult, keyed by the DIALOG_ request
 * codes.
 */
package com.belrabex.boopsie.ramapo.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.Toast;

import com.belrabex.boopsie.ramapo.R;
import com.belrabex.boopsie.ramapo.overlaymanager.ManagedOverlay;
import com.belrabex.boopsie.ramapo.overlaymanager.ManagedOverlayGestureDetector;
import com.belrabex.boopsie.ramapo.overlaymanager.ManagedOverlayItem;
import com.belrabex.boopsie.ramapo.overlaymanager.OverlayManager;
import com.belrabex.boopsie.ramapo.overlaymanager.ZoomEvent;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class OurMapHandler {
	
	private MapView mMapView;
	
	private MyLocationOverlay mMyLocation;
	private OverlayManager mOverlayManager;
	private ManagedOverlay mMarkerOverlay;
	private ToastOverlay mCenterOverlay;
	private Drawable mDefaultMarker;
	private GeoPoint mSearchCenter;
	private String mLabelSearchCenter;
	private double mLatSearchCenter = Double.NaN;
	private double mLonSearchCenter = Double.NaN;
	
    /**
     * Receives what=0 when the user leaves the map (Back key-up or the list menu entry), and
     * what=1 with SearchLat/SearchLon when a search at the map center is requested.
     */
    private MapResultHandler mrHandler;
    /**
     * Tinted pin markers keyed by their ARGB color, so makeMarker renders each color once no
     * matter how many pins share it.
     */
    private Hashtable<Integer, BitmapDrawable> mhtMarkers;
	
    /**
     * Menu item ids, matched in onOptionsItemSelected.
     */
    private static final int	MAP_MENU_ZOOM_IN 		= 1;
    private static final int	MAP_MENU_ZOOM_OUT 		= 2;
    private static final int	MAP_MENU_SATELLITE 		= 3;
    private static final int	MAP_MENU_STREET_VIEW 	= 4;
    private static final int	MAP_MENU_TRAFFIC 		= 5;
    private static final int	MAP_MENU_MAP_MODE 		= 6;
    private static final int	MAP_MENU_RETURN 		= 7;
    private static final int	MAP_MENU_SEARCH_CENTER 	= 8;
    private static final int	MAP_MENU_MY_LOCATION 	= 9;
    private static final int	MAP_MENU_SEARCH			= 10;
    /**
     * Request codes for startActivityForResult; onActivityResult acts on DIALOG_MAP_MODE and
     * DIALOG_WARN_CENTER, and results for DIALOG_SHOW_DETAIL fall through unhandled.
     */
    private static final int	DIALOG_MAP_MODE 		= 1;
    private static final int	DIALOG_SHOW_DETAIL 		= 2;
    private static final int	DIALOG_WARN_CENTER 		= 3;

    /**
     * Shared-preferences file holding the Warn flag, which decides whether a search first shows
     * the center warning screen.
     */
    static final String C_MAP_PREFS = "BoopsieMAP";
    
    private Activity mActivity;
    private Context mContext;
    
    
    /**
     * Only stores references; nothing needed for pins exists until onCreate runs.
     */
    public OurMapHandler(MapView mapView, MapResultHandler mapResultHandler)
    {
    	mMapView = mapView;
    	mrHandler = mapResultHandler;
    }

    /**
     * Must run before setLatLonPins, which needs the marker cache and the overlay created here.
     * The default pin's bounds are set to its intrinsic size so it can draw, and pins without a
     * color use it.
     */
    public void onCreate(Context context, Activity activity)
    {
    	mContext = context;
    	mActivity = activity;
        
    	// Marker overlays
        mhtMarkers = new Hashtable<Integer, BitmapDrawable>();

        Bitmap bPin = BitmapFactory.decodeResource(mContext.getResources(),
        		R.drawable.green_straightpin);
        mDefaultMarker = new BitmapDrawable(bPin);
        mDefaultMarker.setBounds(0, 0,
        		mDefaultMarker.getIntrinsicWidth(),
        		mDefaultMarker.getIntrinsicHeight());
        
        mOverlayManager = new OverlayManager(mContext, mMapView);
        mMarkerOverlay = mOverlayManager.createOverlay(mDefaultMarker);
    }

    /**
     * Expects latitudes, longitudes and labels of equal length with at least one point;
     * latitudes[0] is read before the loop, so an empty array throws. pinColors may be null or
     * shorter than the points, and points past its end get the default pin.
     */
    public void setLatLonPins(int[] latitudes, int[] longitudes, String[] labels, int[] pinColors)
    {
    	if (pinColors != null)
    	{
	    	// Build the pins
	    	for (int i = 0; i < pinColors.length; i++)
	    	{
	    		// Because markers are cached by color, a second pin of the same color reuses the
	    		// first marker.
	    		Integer icolor = new Integer(pinColors[i]);
	    		if (! mhtMarkers.containsKey(icolor))
	    		{
	    			BitmapDrawable bmd = makeMarker(icolor);
	    			mhtMarkers.put(icolor, bmd);
	    		}
	    	}
    	}

    	// Create the overlay item and notify the overlay class
    	int minLat = 0;
    	int maxLat = 0;
    	int minLon = 0;
    	int maxLon = 0;
		// After the loop this holds the last point, which becomes the camera target when no span
		// is computed.
		GeoPoint gpNext = new GeoPoint(latitudes[0], longitudes[0]);

    	for (int i = 0; i < latitudes.length; i++)
    	{
    		gpNext = new GeoPoint(latitudes[i], longitudes[i]);
			// A '|' in a label becomes a line break in the title shown on tap.
			String sLabel = labels[i].replace('|', '\n');
			if (pinColors != null && i < pinColors.length)
				mMarkerOverlay.createItem(gpNext, sLabel, "Snippet", mhtMarkers.get(new Integer(pinColors[i])));
			else
				mMarkerOverlay.createItem(gpNext, sLabel, "Snippet");
			
    		// The first point seeds the bounding box so that min and max start from real values
    		// rather than from zero.
    		if (i == 0)
    		{
				minLat = maxLat = latitudes[i];
				minLon = maxLon = longitudes[i];
    		}
    		if (latitudes[i] < minLat)
    			minLat = latitudes[i];
    		if (latitudes[i] > maxLat)
    			maxLat = latitudes[i];
    		if (longitudes[i] < minLon)
    			minLon = longitudes[i];
    		if (longitudes[i] > maxLon)
    			maxLon = longitudes[i];
    	}
		
    	MapController mc = mMapView.getController();
		// A single point, or a box that is flat on either axis, gives zoomToSpan nothing to fit,
		// so a fixed zoom of 15 is used and the map centers on the last point. Example: latitudes
		// 40000000 and 41000000 with longitudes -74000000 and -73000000 zoom to a 1000000 by
		// 1000000 span centered at (40500000, -73500000).
		if (latitudes.length == 1 || maxLat - minLat == 0 || maxLon - minLon == 0)
			mc.setZoom(15);
		else
		{
			mc.zoomToSpan(maxLat - minLat, maxLon - minLon);
			gpNext = new GeoPoint((maxLat + minLat) / 2, (maxLon + minLon) / 2);
		}
    	mc.animateTo(gpNext);
		
    	// Only single taps act; the other callbacks return false so the map keeps its own handling
    	// of those gestures.
    	mMarkerOverlay.setOnOverlayGestureListener(new ManagedOverlayGestureDetector.OnOverlayGestureListener() {

			@Override
			public boolean onDoubleTap(MotionEvent e, ManagedOverlay overlay,
					GeoPoint point, ManagedOverlayItem item) {
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e, ManagedOverlay overlay) {
			}

			@Override
			public void onLongPressFinished(MotionEvent e,
					ManagedOverlay overlay, GeoPoint point,
					ManagedOverlayItem item) {
			}

			@Override
			public boolean onScrolled(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY, ManagedOverlay overlay) {
				return false;
			}

			@Override
			public boolean onSingleTap(MotionEvent e, ManagedOverlay overlay,
					GeoPoint point, ManagedOverlayItem item) {
				// Tapping a pin opens ShowDetail with the pin's title; the tap is consumed even
				// when it hits no pin.
				if (item != null) {
					String sTitle = item.getTitle();
					Intent intent = new Intent(mContext, ShowDetail.class);
					intent.putExtra("Text", sTitle);
					mActivity.startActivityForResult(intent,  DIALOG_SHOW_DETAIL);
				}

				return true;
			}

			@Override
			public boolean onZoom(ZoomEvent e, ManagedOverlay overlay) {
				return false;
			}

    	});
     	mOverlayManager.populate();
    }

    /**
     * Builds a pin for an ARGB color by drawing the base pin bitmap unchanged and then drawing the
     * pin head over it through a tinting color filter. Example: 0xFFFF0000 gives A=1, R=1, G=0,
     * B=0, so a white head pixel becomes pure red and a mid-grey one becomes a darker red. Both
     * resources are decoded again on every call, and the mhtMarkers cache limits this to once per
     * color.
     */
    private BitmapDrawable makeMarker(int iColor)
    {
    	// Get the alpha RGB values
    	ColorMatrix cm = new ColorMatrix();
    	float colorA = ((iColor >> 24) & 0xff) / 255.0f;
    	float colorR = ((iColor >> 16) & 0xff) / 255.0f;
    	float colorG = ((iColor >> 8) & 0xff) / 255.0f;
    	float colorB = (iColor & 0xff) / 255.0f;
    	// Each output channel is the mean of the source R, G and B scaled by the target channel, so
    	// a white head takes the target color and darker pixels stay darker; alpha is scaled by
    	// the target alpha.
    	cm.set(new float[] {
    		colorR/3, colorR/3, colorR/3, 0, 0,
    		colorG/3, colorG/3, colorG/3, 0, 0,
    		colorB/3, colorB/3, colorB/3, 0, 0,
    		0, 0, 0, colorA, 0
        });

        Bitmap bPin = BitmapFactory.decodeResource(mContext.getResources(),
        		R.drawable.green_straightpin);
        Bitmap bPinHead = BitmapFactory.decodeResource(mContext.getResources(),
        		R.drawable.pinhead);
        // The canvas is sized to the pin, so any part of the head beyond the pin's size is
        // clipped.
        Bitmap bColor = Bitmap.createBitmap(bPin.getWidth(), bPin.getHeight(),
        		Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bColor);
        Paint paint = new Paint();
        bColor.eraseColor(android.graphics.Color.TRANSPARENT);
        // The base pin is drawn before the filter is set, so only the head is tinted.
        canvas.drawBitmap(bPin, 0f, 0f, paint);
        ColorMatrixColorFilter cmcf = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(cmcf);
        canvas.drawBitmap(bPinHead, 0f, 0f, paint);

        BitmapDrawable bmd = new BitmapDrawable(bColor);
        // Bounds are set to the natural size so the overlay draws the marker at full size.
        bmd.setBounds(0, 0, bmd.getIntrinsicWidth(), bmd.getIntrinsicHeight());
        return bmd;
    }
    /**
     * Takes the marker overlay off the map so its pins stop being drawn; nothing here adds it
     * back.
     */
    public void updateData()
	{
		// Undo our overlay
		mMapView.getOverlays().remove(mMarkerOverlay);
	}
   
    public final Handler mHandler = new Handler() {
    };

    /**
     * Stops location and compass updates while paused; both this and onResume do nothing while
     * mMyLocation is null.
     */
    public void onPause()
    {
    	if (mMyLocation != null)
        {
	        mMyLocation.disableMyLocation();
	        mMyLocation.disableCompass();
        }
    }

    public void onResume()
    {
    	if (mMyLocation != null)
        {
	        mMyLocation.enableMyLocation();
	        mMyLocation.enableCompass();
        }
    }

    public boolean onKeyDown(int iKey, KeyEvent ke)
    {
    	boolean bUsed = true;
        switch (iKey)
        {
        case KeyEvent.KEYCODE_BACK:
        	break;
        case KeyEvent.KEYCODE_I:
            zoomIn();
        	break;
        case KeyEvent.KEYCODE_O:
            zoomOut();
        	break;
        case KeyEvent.KEYCODE_S:
        	mMapView.setSatellite(!mMapView.isSatellite());
        	break;
        case KeyEvent.KEYCODE_T:
        	mMapView.setTraffic(!mMapView.isTraffic());
        	break;
        default:
        	bUsed = false;
        }
    	return bUsed;
    }

    public boolean onKeyUp(int iKey, KeyEvent ke)
    {
    	boolean bUsed = true;
        switch (iKey) {
        case KeyEvent.KEYCODE_BACK:

            // Message 0 tells the host to leave the map, the same message the list menu entry
            // sends.
            Message msg = mrHandler.obtainMessage(0);
            mrHandler.sendMessage(msg);
            
            break;
        default:
        	bUsed = false;
        	break;
        }
    	return bUsed;
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
    	/*
         * Add menu items
         */
        menu.add(0, MAP_MENU_SEARCH, 0, R.string.CMD_SEARCH).setIcon(R.drawable.bullseye);

        // The search-center entry shows only when both coordinates are set; they start as NaN.
        if (! Double.isNaN(mLatSearchCenter) && ! Double.isNaN(mLonSearchCenter))
        	menu.add(0, MAP_MENU_SEARCH_CENTER, 0, R.string.CMD_SEARCH_CENTER).setIcon(R.drawable.menu_my_search_center);
        menu.add(0, MAP_MENU_MY_LOCATION, 0, R.string.CMD_MY_LOCATION).setIcon(R.drawable.my_location);
        menu.add(0, MAP_MENU_MAP_MODE, 0, R.string.CMD_MAP_MODE).setIcon(R.drawable.map_mode);
        menu.add(0, MAP_MENU_RETURN, 0, R.string.CMD_LIST).setIcon(R.drawable.map_list);

    	return true;
    }
    
    /**
     * Applies results from screens started with DIALOG_ request codes; any other request code is
     * ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
    	case DIALOG_MAP_MODE:
    		// The map-mode screen returns the id of the chosen mode as its result code, and each
    		// case turns on at most one layer. An unknown code leaves the modes unchanged but
    		// still redraws.
    		switch (resultCode) {
    		case R.id.map:
    			mMapView.setSatellite(false);
    			mMapView.setTraffic(false);
    			mMapView.setStreetView(false);
    			break;
    		case R.id.satellite:
    			mMapView.setSatellite(true);
    			mMapView.setTraffic(false);
    			mMapView.setStreetView(false);
    			break;
            case R.id.traffic:
                mMapView.setSatellite(false);
                mMapView.setTraffic(true);
                mMapView.setStreetView(false);
            	break;
            case R.id.street_view:
            	mMapView.setSatellite(false);
            	mMapView.setTraffic(false);
            	mMapView.setStreetView(true);
            	break;
    		}
    		mMapView.invalidate();
    		break;
    	case DIALOG_WARN_CENTER:
    		switch (resultCode) {
    		// Result 3 also stores Warn=false so that later searches skip the warning; 2 searches
    		// this once; any other result, such as a cancel, does nothing.
    		case 3:
				// Remember not to warn
	    		SharedPreferences prefs = mActivity.getSharedPreferences(C_MAP_PREFS, 0);
	    		SharedPreferences.Editor prefsEditor = prefs.edit();
	    		prefsEditor.putBoolean("Warn", false);
	    		prefsEditor.commit();
	    		returnMapCenter();
	    		break;
    		case 2:
	    		returnMapCenter();
				break;
    		}
    		break;
    	}
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
    	boolean bUsed = true;
        int itemId = item.getItemId();
        switch (itemId)
        {
        case MAP_MENU_ZOOM_IN:

            zoomIn();

        	break;
        case MAP_MENU_ZOOM_OUT:

            zoomOut();

        	break;
        case MAP_MENU_SATELLITE:

        	mMapView.setSatellite(!mMapView.isSatellite());
        	break;

        case MAP_MENU_STREET_VIEW:

        	mMapView.setStreetView(!mMapView.isStreetView());
        	break;

        case MAP_MENU_TRAFFIC:

        	mMapView.setTraffic(!mMapView.isTraffic());
        	break;

        case MAP_MENU_MY_LOCATION:
        {
        	// Move the map to our current location, if known
            MapController mc = mMapView.getController();
            try{
            	// getMyLocation returns null before a fix. Any exception, including one raised
            	// when mMyLocation is not set, is caught, so the menu item then does nothing.
            	GeoPoint gp = mMyLocation.getMyLocation();
             	if (gp != null)
            		mc.animateTo(gp);
            }
            catch (Exception e)
            {
            	// No location available
            }
        }
        	break;
        case MAP_MENU_MAP_MODE:
        	// The current modes are passed so the screen can show them; the user's choice comes
        	// back in onActivityResult.
        	Intent intent = new Intent(mContext, DlgMapMode.class);
        	intent.putExtra("Satellite", mMapView.isSatellite());
        	intent.putExtra("Traffic", mMapView.isTraffic());
        	intent.putExtra("StreetView", mMapView.isStreetView());
    		mActivity.startActivityForResult(intent, DIALOG_MAP_MODE);
        	break;
        case MAP_MENU_SEARCH:
        {
        	// Do we warn when we return the map center?

        	SharedPreferences prefs = mActivity.getSharedPreferences(C_MAP_PREFS, 0);
        	// Warn defaults to true, so the warning screen keeps appearing until it returns result
        	// 3.
        	if (prefs == null || prefs.getBoolean("Warn", true))
        	{
            	intent = new Intent(mContext, DlgWarnCenter.class);
        		mActivity.startActivityForResult(intent, DIALOG_WARN_CENTER);
        	}
        	else
        		returnMapCenter();
        }
        	break;
        case MAP_MENU_SEARCH_CENTER:
        {

            MapController mc = mMapView.getController();
            mc.animateTo(mSearchCenter);
        }
        	break;
        case MAP_MENU_RETURN:
            Message msg = mrHandler.obtainMessage(0);
            mrHandler.sendMessage(msg);

        	break;
        default:
        	bUsed = false;
        	break;
        }
    	return bUsed;
    }
    
    /**
     * An itemized overlay that keeps its own item list. Items added with add or addWithDrawable
     * appear only after Populate, which makes the base class call createItem for each index below
     * size(). Tapping an item opens ShowDetail with its title.
     */
    private class DemoOverlay extends ItemizedOverlay<OverlayItem> {
		private List<OverlayItem> mItemList = new ArrayList<OverlayItem>();

		public DemoOverlay(Drawable pMarker) {
			// boundCenterBottom anchors the marker's bottom center on the point, so the pin's tip
			// marks the location.
			super(boundCenterBottom(pMarker));
		}
		
		public void add(GeoPoint point, String title, String snippet) {
    		mItemList.add(new OverlayItem(point, title, snippet));
		}
		
		public void addWithDrawable(GeoPoint point, String title, String snippet, Drawable marker) {
			OverlayItem oi = new OverlayItem(point, title, snippet);
    		oi.setMarker(boundCenterBottom(marker));
			mItemList.add(oi);
		}
		
		public void Populate()
		{
			populate();
		}

		@Override
		protected OverlayItem createItem(int pIndex) {
			return mItemList.get(pIndex);
		}

		@Override
		protected boolean onTap(int pIndex) {
			String sTitle = mItemList.get(pIndex).getTitle();
			
			Intent intent = new Intent(mContext, ShowDetail.class);
			intent.putExtra("Text", sTitle);
    		mActivity.startActivityForResult(intent,  DIALOG_SHOW_DETAIL);
			return true;
		}

		public int size() {
			return mItemList.size();
		}
		
    }
    
    /**
     * The same list-backed overlay, except that a tap shows the item's title in a short toast
     * instead of opening a screen.
     */
    private class ToastOverlay extends ItemizedOverlay<OverlayItem> {
		private List<OverlayItem> mItemList = new ArrayList<OverlayItem>();

		public ToastOverlay(Drawable pMarker) {
			super(boundCenterBottom(pMarker));
		}
		
		public void add(GeoPoint point, String title, String snippet) {
    		mItemList.add(new OverlayItem(point, title, snippet));
		}
		
		public void Populate()
		{
			populate();
		}

		@Override
		protected OverlayItem createItem(int pIndex) {
			return mItemList.get(pIndex);
		}

		@Override
		protected boolean onTap(int pIndex) {
			Toast.makeText(mContext, mItemList.get(pIndex).getTitle(), Toast.LENGTH_SHORT).show();
			return true;
		}

		public int size() {
			return mItemList.size();
		}
    }

    private void zoomIn()
    {
        MapController mc = mMapView.getController();
        mc.zoomIn();

    }

    private void zoomOut()
    {
        MapController mc = mMapView.getController();
        mc.zoomOut();

    }

    /**
     * Sends message 1 with the current map center in microdegrees under SearchLat and SearchLon;
     * for example, a center at 40.5, -73.5 degrees is sent as 40500000 and -73500000.
     */
    private void returnMapCenter()
    {
        GeoPoint gp = mMapView.getMapCenter();
        // Send the map center lat, lon to the caller
        Message msg = mrHandler.obtainMessage(1);
        Bundle data = new Bundle();
        data.putInt("SearchLat", gp.getLatitudeE6());
        data.putInt("SearchLon", gp.getLongitudeE6());
        msg.setData(data);
        mrHandler.sendMessage(msg);

    }
}
