/*
 * Receives location updates and keeps two positions: the latest fix and a reference point. The
 * reference moves, and the MofiHandler is told through RefreshS, only on the first usable fix or
 * when a fix lies at least _iMeters from the reference. NotifyClientGPSUseRequestL stores the
 * distance and interval and then starts or stops updates. setEnabled toggles updates using the
 * stored settings. The LocationManager comes from the handler in the constructor, so mid must not
 * be null.
 */
package com.belrabex.boopsie.ramapo.view;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

public class BLocation implements LocationListener
{
	// constants
	private static final int GPS_REFRESH_RATE = 15;   // in seconds
	
	// tracked member variables
	private double _iCurLatitude;
	/**
	 * The latest fix, updated on every accepted callback whatever the distance; the getters return
	 * these.
	 */
	private double _iCurLongitude;
	/**
	 * Reference position used for the movement test. Both zero means no fix has been accepted yet.
	 */
	private double _iLatitude;
	private double _iLongitude;
	/**
	 * Movement threshold in metres, also passed as the minimum distance to requestLocationUpdates.
	 */
	private double _iMeters;
	private long   _iTime;
	/**
	 * Update interval in seconds, multiplied by 1000 for the millisecond argument.
	 */
	private int    _interval;
    private boolean mEnabled;     // state of GPS location updates
    
    private MofiHandler _midlet = null;
    protected LocationManager myLocationManager = null;
    
	// constructor
	public BLocation( MofiHandler mid )
	{
		super();
		_iLatitude = 0D;
		_iLongitude = 0D;
		_iCurLatitude = 0D;
		_iCurLongitude = 0D;
		_iMeters = 0D;
		_iTime = 0L;
		_interval = GPS_REFRESH_RATE;
		mEnabled = false;

		_midlet = mid;

		myLocationManager = (LocationManager) mid.getSystemService(Context.LOCATION_SERVICE);        
	}
	
	public String getFormattedLatLon()
	{
		return _iCurLatitude + ";" + _iCurLongitude;
	}

	public String getCommaFormattedLatLon()
	{
		return _iCurLatitude + "," + _iCurLongitude;
	}
	
	public double getLat()
	{
		return _iCurLatitude;
	}

	public double getLon()
	{
		return _iCurLongitude;
	}
	
	public String getLatLon()
	{
		// Six decimal places with at least one integer digit, so 40.7 becomes "40.700000".
		// DecimalFormat uses the default locale's symbols.
		NumberFormat formatter = new DecimalFormat("#0.000000");          
		StringBuffer sb = new StringBuffer();
		sb.append(formatter.format(_iCurLatitude));
		sb.append( ',' );
		sb.append(formatter.format(_iCurLongitude));
		return sb.toString();
	}

	/**
	 * Fix time from the last onLocationChanged, in milliseconds since the epoch; 0 before the
	 * first callback.
	 */
	public long getTime()
	{
		return _iTime;
	}

	public boolean getEnabled()
    {
        return mEnabled;
    }

    /**
     * Converts miles at 1609.344 m each, so 0.5 mile becomes 804.672 m. An interval of -1 selects
     * the 15-second default. The new values are stored even when updates are already on, but
     * registration happens only on the off-to-on transition.
     */
    public void NotifyClientGPSUseRequestL( boolean bUse, double dMiles, int iUpdateSeconds )
    {
        // Convert to meters for call to location manager
    	_iMeters = 1609.344D * dMiles;
    	
    	if( iUpdateSeconds == -1 ) {
    		_interval = GPS_REFRESH_RATE;
    	} else {
    		_interval = iUpdateSeconds;
    	}
    	
        if ( bUse ) {
            if (!mEnabled) {
				// Uses the first enabled provider, or the GPS provider name when none is enabled.
				// The last known location seeds the position at once rather than waiting for the
				// first callback.
				List<String> providers = myLocationManager.getProviders(true);
	            Location loc = null;
				if ( providers.size() > 0 )
				{
			        myLocationManager.requestLocationUpdates(providers.get(0), _interval*1000L, (float)_iMeters, this);
			        loc = myLocationManager.getLastKnownLocation(providers.get(0));
				}
				else
				{
			        myLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, _interval*1000L, (float)_iMeters, this);
			        loc = myLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				}
				if ( loc != null )
				{
					updateGPSLocation( loc.getLatitude(), loc.getLongitude() );
				}
            }
        } else {
            // Updates are removed only if they were registered; mEnabled then mirrors the request.
            if (mEnabled) {
                // disable notification
    			myLocationManager.removeUpdates(this);
            }
        }
        mEnabled = bUse;
    }

	/**
	 * Registers like NotifyClientGPSUseRequestL but reuses the stored interval and distance, and
	 * does not seed from the last known location.
	 */
	public void setEnabled(boolean bEnable)
    {
        if (bEnable) {
            if (!mEnabled) {
				List<String> providers = myLocationManager.getProviders(true);
				if ( providers.size() > 0 )
			        myLocationManager.requestLocationUpdates(providers.get(0), _interval*1000L, (float)_iMeters, this);
				else
			        myLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, _interval*1000L, (float)_iMeters, this);
            }
        } else {
            if (mEnabled) {
                // disable notification
    			myLocationManager.removeUpdates(this);
            }
        }
        mEnabled = bEnable;
    }

    /**
     * For the first fix, a coordinate of exactly 0 is rejected; otherwise both positions are set
     * and the handler refreshed. For later fixes the current position is always replaced, but with
     * an 804.672 m threshold a 500 m move triggers no refresh.
     */
    public void updateGPSLocation(double latitude, double longitude)
    {
        if (_iLatitude == 0 && _iLongitude == 0) {
            // First fix: ignore an invalid 0 position
            if( latitude == 0 || longitude == 0 )
            {
                return;
            }
            _iLatitude = latitude;
            _iLongitude = longitude;
            _iCurLatitude = latitude;
            _iCurLongitude = longitude;
            _midlet.RefreshS();
            return;
        }

        float distance[] = new float[1];
        double lat1 = _iLatitude;
        double lng1 = _iLongitude;

        // distanceBetween writes the metres from the reference to the new fix into distance[0].
        Location.distanceBetween(lat1, lng1, latitude, longitude, distance);
        float dist = distance[0];
        
        // Track most current location
        _iCurLatitude = latitude;
        _iCurLongitude = longitude;

        // See if we've truly moved
        if (dist >= _iMeters) {
            // We've moved, update the reference position
            _iLatitude = latitude;
            _iLongitude = longitude;
            _midlet.RefreshS();
        }
    }

    @Override
    public void onLocationChanged(Location location)
    {
		updateGPSLocation( location.getLatitude(), location.getLongitude() );
		// The fix time is recorded after the position update has run.
		_iTime = location.getTime();
    }
	
	/**
	 * Provider and status changes are ignored; the provider is chosen only when updates are
	 * enabled.
	 */
	@Override
	public void onProviderEnabled(String provider) {}
	@Override
	public void onProviderDisabled(String provider) {}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
}
