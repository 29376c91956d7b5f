/*
 * Shows a list of places as pins on a Google map, lets the user change map modes and move around,
 * and can send the current map center back to the caller as a new search point. onCreate reads
 * latitudes and longitudes in microdegrees, labels and optional ARGB pin colors from the launching
 * intent. It tints one marker per distinct color with makeMarker, adds every place to a managed
 * overlay and zooms to fit them. An optional search center, given in degrees, gets its own overlay
 * and menu item. Menu, key and tap handlers start the detail, map-mode and warning activities, and
 * onActivityResult applies what those return.
 */
package com.belrabex.boopsie.ramapo.view;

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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belrabex.boopsie.ramapo.R;
import com.belrabex.boopsie.ramapo.overlaymanager.ManagedOverlay;
import com.belrabex.boopsie.ramapo.overlaymanager.ManagedOverlayGestureDetector;
import com.belrabex.boopsie.ramapo.overlaymanager.ManagedOverlayItem;
import com.belrabex.boopsie.ramapo.overlaymanager.OverlayManager;
import com.belrabex.boopsie.ramapo.overlaymanager.ZoomEvent;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class BrowseMap extends MapActivity {
	
	/**
	 * Name of the SharedPreferences file holding the "Warn" flag, which decides whether choosing
	 * search first shows DlgWarnCenter.
	 */
	final static String C_MAP_PREFS = "BoopsieMAP";
	
	// Menu items
	private static final int MAP_MENU_ZOOM_IN = 1;
	private static final int MAP_MENU_ZOOM_OUT = 2;
	/**
	 * onCreateOptionsMenu adds only the search, search-center, my-location, map-mode and return
	 * items, but onOptionsItemSelected handles every id here.
	 */
	private static final int MAP_MENU_SATELLITE = 3;
	private static final int MAP_MENU_STREET_VIEW = 4;
	private static final int MAP_MENU_TRAFFIC = 5;
	private static final int MAP_MENU_MAP_MODE = 6;
	private static final int MAP_MENU_RETURN = 7;
	private static final int MAP_MENU_SEARCH_CENTER = 8;
	private static final int MAP_MENU_MY_LOCATION = 9;
	private static final int MAP_MENU_SEARCH = 10;
	
	// Dialogs
    private static final int DIALOG_MAP_MODE = 1;
    /**
     * These are request codes for startActivityForResult, and onActivityResult switches on them to
     * tell which activity answered.
     */
    private static final int DIALOG_SHOW_DETAIL = 2;
    private static final int DIALOG_WARN_CENTER = 3;

	private MapView mMapView; 
 
	/* Member variables */
    private String mLabelSearchCenter;
    /**
     * These are degrees from the intent, NaN when the extra is absent; a NaN in either one turns
     * off the search-center marker and its menu item.
     */
    private double mLatSearchCenter;
    private double mLonSearchCenter;
    
    /**
     * The search center in microdegrees; it stays null unless both coordinates are numbers, which
     * is also when MAP_MENU_SEARCH_CENTER is offered.
     */
    private GeoPoint mSearchCenter;
    
	private OverlayManager mOverlayManager;
	private MyLocationOverlay mMyLocation;
	private Drawable mDefaultMarker;
    /**
     * Tinted markers keyed by ARGB color, so each distinct color is drawn once and shared by every
     * pin that uses it.
     */
    private Hashtable <Integer,BitmapDrawable> mhtMarkers;
    
    private ManagedOverlay mMarkerOverlay;

    private ToastOverlay mCenterOverlay;

   
    public final Handler mHandler = new Handler() {
    	
    };

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);	

		// Set up search center as specified
	    mLatSearchCenter = getIntent().getDoubleExtra("LatSearchCenter", Double.NaN);
	    mLonSearchCenter = getIntent().getDoubleExtra("LonSearchCenter", Double.NaN);
	    mLabelSearchCenter = getIntent().getStringExtra("LabelSearchCenter");
	    
	    // Latitudes and Longitudes are microdegrees, as GeoPoint expects, and are read by the same
	    // index as Labels, so Longitudes and Labels must be at least as long as Latitudes.
	    int [] aiLats;
	    int [] aiLons;
	    String [] asLabels;
	    aiLats = getIntent().getIntArrayExtra("Latitudes");
	    aiLons = getIntent().getIntArrayExtra("Longitudes");
	    asLabels = getIntent().getStringArrayExtra("Labels");
	    int [] aiPinColors = getIntent().getIntArrayExtra("PinColors");
	    mhtMarkers = new Hashtable<Integer, BitmapDrawable>();
	    // Duplicate colors are skipped, so [red, red, blue] builds two markers.
	    if (aiPinColors != null) {
	    	for (int ii = 0; ii < aiPinColors.length; ++ii) {
	    		Integer icolor = new Integer(aiPinColors[ii]);
	    		if (!mhtMarkers.containsKey(icolor)) {
	    			mhtMarkers.put(icolor, makeMarker(icolor));
	    		}
	    	}
	    }
	    
	    // The bounding box of all pins, used to choose the zoom span and center.
	    int mlatmin = 0, mlatmax = 0, mlonmin = 0, mlonmax = 0;
	    
	    // Reads the first point, so a missing or empty Latitudes array stops onCreate here; the
	    // loop below overwrites mPoint anyway.
	    GeoPoint mPoint= new GeoPoint(aiLats[0],aiLons[0]);
		
		// Create the mapview and links in the resources
		setContentView(R.layout.mymapview);
		mMapView = (MapView) findViewById(R.id.map);
		mMyLocation = new MyLocationOverlay(this, mMapView);

		// Create the zoom controls
		LinearLayout zoomLayout = (LinearLayout)findViewById(R.id.layout_zoom);            
		View zoom = mMapView.getZoomControls();
		zoomLayout.addView(zoom,
			   	new LinearLayout.LayoutParams(
			   			LinearLayout.LayoutParams.WRAP_CONTENT,
			   			LinearLayout.LayoutParams.WRAP_CONTENT));
		// The zoom controls live in layout_zoom; false asks the view to show them without taking
		// focus.
		mMapView.displayZoomControls(false);

        // Load some marker images and map stuffs
        Bitmap pin = BitmapFactory.decodeResource(getResources(), R.drawable.green_straightpin);
    	// Pins without a color, or beyond the end of PinColors, use this untinted marker.
    	mDefaultMarker = new BitmapDrawable(pin);
    	mDefaultMarker.setBounds(0, 0, mDefaultMarker.getIntrinsicWidth(),
                mDefaultMarker.getIntrinsicHeight());

        mOverlayManager = new OverlayManager(this, mMapView);
        mMarkerOverlay = mOverlayManager.createOverlay(mDefaultMarker);
        for (int ii = 0; ii < aiLats.length; ++ii) {
            mPoint= new GeoPoint(aiLats[ii],
            		aiLons[ii]);
            // A '|' in a label becomes a line break, so "Main St|Branch" shows on two lines.
            String mLabel = asLabels[ii].replace('|', '\n');
            if(aiPinColors != null && ii < aiPinColors.length)
				mMarkerOverlay.createItem(mPoint, mLabel, "Snippet", mhtMarkers.get(new Integer(aiPinColors[ii])));
            else
            	mMarkerOverlay.createItem(mPoint, mLabel, "Snippet");
       		
        	// The first point seeds the box, so later comparisons are made against a real
        	// coordinate and not the 0 starting values.
        	if (ii == 0) {
        		mlatmax = mlatmin = aiLats[ii];
        		mlonmax = mlonmin = aiLons[ii];
        	}
        	if (aiLats[ii] < mlatmin) mlatmin = aiLats[ii];
        	if (aiLats[ii] > mlatmax) mlatmax = aiLats[ii];
        	if (aiLons[ii] < mlonmin) mlonmin = aiLons[ii];
        	if (aiLons[ii] > mlonmax) mlonmax = aiLons[ii];
        }
      
        MapController mc = mMapView.getController();
        // The span is fitted only when there are several points spread in both directions. For
        // example, (40000000,-74000000) and (40200000,-74100000) give a span of 200000 by 100000
        // and a center of (40100000,-74050000). Otherwise zoom 15 is used around mPoint, which
        // after the loop is the last point; points sharing one latitude fall into that case too.
        if (aiLats.length != 1 && ((mlatmax - mlatmin) != 0) && ((mlonmax - mlonmin) != 0)) {
        	mc.zoomToSpan(mlatmax - mlatmin, mlonmax - mlonmin);
        	mPoint = new GeoPoint((mlatmax + mlatmin) / 2, (mlonmax + mlonmin) / 2);
        } else {
        	mc.setZoom(15);	
        }
        mc.animateTo(mPoint);

        // This overlay goes straight into the MapView's overlay list, outside the OverlayManager.
        // Degrees are scaled and truncated, so 41.1 becomes 41100000.
        if (!Double.isNaN(mLatSearchCenter) && !Double.isNaN(mLonSearchCenter)) {
    		Drawable scMarker = getResources().getDrawable(R.drawable.map_search_center);
    		scMarker.setBounds(0, 0, scMarker.getIntrinsicWidth(), scMarker.getIntrinsicHeight());
    		mCenterOverlay = new ToastOverlay(scMarker);
    		mSearchCenter = new GeoPoint(
    				(int)(mLatSearchCenter*1E6),
    				(int)(mLonSearchCenter*1E6));

    		mCenterOverlay.add(mSearchCenter, mLabelSearchCenter, "Snippet");
    		mCenterOverlay.Populate();
    		mMapView.getOverlays().add(mCenterOverlay);
        }
        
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
					ManagedOverlay overlay, GeoPoint point, ManagedOverlayItem item) {
			}

			@Override
			public boolean onScrolled(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY, ManagedOverlay overlay) {
				return false;
			}

			@Override
			public boolean onSingleTap(MotionEvent e, ManagedOverlay overlay,
					GeoPoint point, ManagedOverlayItem item) {
				// Taps that hit no item still return true, so the tap is consumed either way.
				if(item != null) {
					String sTitle = item.getTitle();
					Intent intent = new Intent(BrowseMap.this, ShowDetail.class);
					intent.putExtra("Text", sTitle);
					startActivityForResult(intent, DIALOG_SHOW_DETAIL);
				}
				return true;
			}

			@Override
			public boolean onZoom(ZoomEvent zoom, ManagedOverlay overlay) {
				return false;
			}
        });
        // Populate runs after every item and the listener are in place, so the overlay sees the
        // full set.
        mOverlayManager.populate();
	}

	/**
	 * Draws the plain pin, then draws the pinhead on top of it through a color matrix built from
	 * icolor, so only the head takes the color. For example, 0xFFFF0000 gives a=1, r=1, g=0 and
	 * b=0: red then equals the head's mean brightness and green and blue drop to zero.
	 */
	private BitmapDrawable makeMarker(int icolor) {
		BitmapDrawable bmd;
		ColorMatrix cm = new ColorMatrix();
		
		float a = (float)((icolor >> 24) & 255) / (float)255;
		float r = (float)((icolor >> 16) & 255) / (float)255;
		float g = (float)((icolor >> 8) & 255) / (float)255;
		float b = (float)((icolor ) & 255) / (float)255;
		
		// Each output color channel is its multiplier times the mean of the source R, G and B, and
		// alpha is scaled by a. A white pinhead therefore takes the full color, and darker shading
		// darkens it.
		cm.set( new float[] {
				r/3, r/3, r/3, 0, 0, 
				g/3, g/3, g/3, 0, 0, 
				b/3, b/3, b/3, 0, 0, 
				0, 0, 0, a, 0 });
		
	    Bitmap pin = BitmapFactory.decodeResource(getResources(), R.drawable.green_straightpin);
	    Bitmap pinhead = BitmapFactory.decodeResource(getResources(), R.drawable.pinhead);
	    // The canvas is the pin's size and the pinhead is drawn at the origin, so the head lands
	    // where its top-left lines up with the pin's.
	    Bitmap bmColor = Bitmap.createBitmap(pin.getWidth(), pin.getHeight(), Bitmap.Config.ARGB_4444);
	    Canvas c = new Canvas(bmColor);
	    Paint p = new Paint();
	    // Starts fully transparent, so areas that neither bitmap covers stay clear on the map.
	    bmColor.eraseColor(0x00000000);
	    c.drawBitmap(pin, 0, 0, p);
	    p.setColorFilter(new ColorMatrixColorFilter(cm));
	    c.drawBitmap(pinhead, 0, 0, p);

	    bmd = new BitmapDrawable(bmColor);
	    bmd.setBounds(0, 0, bmd.getIntrinsicWidth(),
	               bmd.getIntrinsicHeight());
	    return bmd;
	    
	}
	
	/**
	 * Only removes the marker overlay from the map; nothing here adds it back.
	 */
	public void updateData(){
		mMapView.getOverlays().remove(mMarkerOverlay);	
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (mMyLocation != null) {
        	mMyLocation.disableMyLocation();
        	mMyLocation.disableCompass();
		}
	}
 
	@Override
	public void onResume() {
		super.onResume();
	   
	   	if (mMyLocation != null) {
        	mMyLocation.enableMyLocation();
        	mMyLocation.enableCompass();
	   	}
	}

	@Override
	protected boolean isRouteDisplayed() {
	    return false;
	}

	private void zoomIn(){
		MapController mc = mMapView.getController();
		mc.zoomIn();
	}
	 
	private void zoomOut(){
		MapController mc = mMapView.getController();
		mc.zoomOut();
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean bret = true;
    	
    	switch (keyCode) {
        case KeyEvent.KEYCODE_I:
            zoomIn();
            break;
        case KeyEvent.KEYCODE_O:
            zoomOut();
            break;
            // Satellite/Map
        case KeyEvent.KEYCODE_S:
            mMapView.setSatellite(!mMapView.isSatellite());
            break;
        case KeyEvent.KEYCODE_T:
            mMapView.setTraffic(!mMapView.isTraffic());
            break;
        case KeyEvent.KEYCODE_BACK:
        break;
        default:
        	bret = false;
        	break;
    	}
        return bret;
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	boolean bret = true;
    	
    	switch (keyCode) {
        // Back gets us to the list
        case KeyEvent.KEYCODE_BACK:
            // Back reports RESULT_CANCELED, which tells the caller apart from a returned search
            // center, since that comes with RESULT_OK.
            setResult(RESULT_CANCELED);
            finish();
        break;
        default:
        	bret = super.onKeyUp(keyCode, event);
        	break;
    	}
        return bret;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
       super.onCreateOptionsMenu(menu);

       menu.add(0, MAP_MENU_SEARCH, 0, R.string.CMD_SEARCH).setIcon(R.drawable.bullseye);
       // Same test that decides whether mSearchCenter is set, so the item never animates to a null
       // point.
       if (!Double.isNaN(mLatSearchCenter) && !Double.isNaN(mLonSearchCenter)) {
        menu.add(0, MAP_MENU_SEARCH_CENTER, 0, R.string.CMD_SEARCH_CENTER).setIcon(R.drawable.menu_my_search_center);   
       }
       menu.add(0, MAP_MENU_MY_LOCATION, 0, R.string.CMD_MY_LOCATION).setIcon(R.drawable.my_location);
       menu.add(0, MAP_MENU_MAP_MODE, 0, R.string.CMD_MAP_MODE).setIcon(R.drawable.map_mode);

        menu.add(0, MAP_MENU_RETURN, 0, R.string.CMD_LIST).setIcon(R.drawable.map_list);

       return(true);
   }
   
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    	// DlgMapMode answers with the chosen view id as its result code, and each case turns on
    	// exactly one mode. Any other code changes no mode but still redraws the map.
    	switch(requestCode) {
    	case DIALOG_MAP_MODE: {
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
    	}
    	break;
    	case DIALOG_SHOW_DETAIL:
    	break;
    	case DIALOG_WARN_CENTER:
    		// Codes 3 and 2 both send back the map center; 3 also stores Warn=false, so later
    		// searches skip the dialog. Any other code leaves the map open.
    		switch(resultCode) {
    		case 3:
    			// Don't warn again
    			SharedPreferences prefs = getSharedPreferences(C_MAP_PREFS, 0);
    			SharedPreferences.Editor editor = prefs.edit();
    			editor.putBoolean("Warn", false);
    			editor.commit();
    			returnMapCenter();
    			break;
    		case 2:
    			returnMapCenter();
    			break;
    		}
    	break;
    	}
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bret = true;
		
	    // Final so that each branch uses the one controller fetched here.
	    final MapController mc = mMapView.getController();
	    Intent intent;
	    final int id = item.getItemId();

	    switch (id) {
		case MAP_MENU_ZOOM_OUT: {
			zoomOut();
			}
			break;
		case MAP_MENU_ZOOM_IN: {
			zoomIn();
			}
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
		case MAP_MENU_MAP_MODE: {
			intent = new Intent(this, DlgMapMode.class);
			intent.putExtra("Satellite", mMapView.isSatellite());
			intent.putExtra("Traffic", mMapView.isTraffic());
			intent.putExtra("StreetView", mMapView.isStreetView());
        	startActivityForResult(intent, DIALOG_MAP_MODE);
			}
			break;
		// The activity finishes first, and the superclass call then only sets the return value.
		case MAP_MENU_RETURN:
			setResult(RESULT_CANCELED);
			finish();
			bret = super.onOptionsItemSelected(item);
			break;
		case MAP_MENU_SEARCH_CENTER: {
			mc.animateTo(mSearchCenter);
			}
			bret = super.onOptionsItemSelected(item);
			break;
		case MAP_MENU_SEARCH: {
			SharedPreferences prefs = getSharedPreferences(C_MAP_PREFS, 0);
			// Warn defaults to true, so the first search shows the warning dialog, and later
			// searches show it again until code 3 has been returned.
			if (prefs != null && !prefs.getBoolean("Warn", true)) {
				returnMapCenter();
			} else {
				intent = new Intent(this, DlgWarnCenter.class);
				startActivityForResult(intent, DIALOG_WARN_CENTER);
			}
			}
			bret = super.onOptionsItemSelected(item);
			break;
		case MAP_MENU_MY_LOCATION:
			// Moves to the last fix; with none yet the item does nothing.
			try {
				GeoPoint gp = mMyLocation.getMyLocation();
				if (gp != null) {
					mc.animateTo(gp);
				}
			} catch (Exception e) {
				
			}
			bret = super.onOptionsItemSelected(item);
			break;
		default:
			bret = super.onOptionsItemSelected(item);
			break;				
		}
		
		return(bret);
	}
	
	/**
	 * Sends the visible map center back in microdegrees as SearchLat and SearchLon with RESULT_OK,
	 * then closes the map.
	 */
	private void returnMapCenter() {
		GeoPoint gp = mMapView.getMapCenter();
		Intent iret = new Intent();
		iret.putExtra("SearchLat", gp.getLatitudeE6());
	    iret.putExtra("SearchLon", gp.getLongitudeE6());
	    setResult(RESULT_OK, iret);
		finish();
	}
	
    /**
     * A list-backed ItemizedOverlay: items are added, then Populate must run before the map draws
     * them; a tap opens ShowDetail with the item's title. boundCenterBottom anchors each marker so
     * that its bottom center sits on the point.
     */
    private class DemoOverlay extends ItemizedOverlay<OverlayItem> {
        private List<OverlayItem> mItemList = new ArrayList<OverlayItem>();

        public DemoOverlay(Drawable pMarker) {
            super(boundCenterBottom(pMarker));        
        }
      
        public void add(GeoPoint gp, String sLabel, String sSnippet) {
            mItemList.add(new OverlayItem(gp, sLabel, sSnippet));
        }
        
        /**
         * Gives this item its own marker, anchored the same way as the default one.
         */
        public void addWithDrawable(GeoPoint gp, String sLabel, String sSnippet, Drawable d) {
        	OverlayItem oi = new OverlayItem(gp, sLabel, sSnippet);
        	oi.setMarker(boundCenterBottom(d));
            mItemList.add(oi);
        }
        
        /**
         * Wraps the protected populate so the activity can call it after adding items;
         * ItemizedOverlay then reads them through size and createItem.
         */
        public void Populate() {
        	populate();
        }
        
        @Override
        protected OverlayItem createItem(int pIndex) {
            return mItemList.get(pIndex);
        }

        @Override
        protected boolean onTap(int pIndex) {
            // Show the tapped marker's title in the detail view
        	String sTitle = mItemList.get(pIndex).getTitle();
        	Intent intent = new Intent(BrowseMap.this, ShowDetail.class);
        	intent.putExtra("Text", sTitle);
        	startActivityForResult(intent, DIALOG_SHOW_DETAIL);
            return true;
        }

        public int size() {
            return mItemList.size();
        }
    }

    /**
     * The same list-backed overlay as DemoOverlay, holding the search-center marker; a tap shows
     * the item's title in a short Toast instead of opening a new screen.
     */
    private class ToastOverlay extends ItemizedOverlay<OverlayItem> {
        private List<OverlayItem> mItemList = new ArrayList<OverlayItem>();

        public ToastOverlay(Drawable pMarker) {
            super(boundCenterBottom(pMarker));        
        }
      
        public void add(GeoPoint gp, String sLabel, String sSnippet) {
            mItemList.add(new OverlayItem(gp, sLabel, sSnippet));
        }
        
        /**
         * Must run after add, or the map draws none of the items.
         */
        public void Populate() {
        	populate();
        }
        
        @Override
        protected OverlayItem createItem(int pIndex) {
            return mItemList.get(pIndex);
        }

        @Override
        protected boolean onTap(int pIndex) {
            // Pop up the tapped marker's title
            Toast.makeText(BrowseMap.this, mItemList.get(pIndex).getTitle(), Toast.LENGTH_SHORT).show();
            return true;
        }

        public int size() {
            return mItemList.size();
        }
    }
    
}
