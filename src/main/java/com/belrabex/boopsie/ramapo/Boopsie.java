package com.belrabex.boopsie.ramapo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belrabex.boopsie.ramapo.view.MofiHandler;

/**
 * Splash activity: shows the splash layout, then starts MofiHandler with the home URI and closes
 * itself.
 */
public class Boopsie extends Activity {
	//-----------------------------------------------------------------  
	public static final String C_ICON_STARTUP_EXTRA	= "IconStartup";
	//-----------------------------------------------------------------  
	private final int SPLASH_DISPLAY_LENGTH = 1200; // 1.2 seconds
	//-----------------------------------------------------------------  
	@Override
    public void onCreate(Bundle icicle) 
	{
        super.onCreate(icicle);
       
	    // Init the view
        setContentView(R.layout.splash);

        // Wait at the splash screen only if it shows a usable bitmap
        boolean bWaitSplash = false;
        // Any failure here (no drawable, not a BitmapDrawable) is swallowed and leaves bWaitSplash
        // false, so startup goes on without the delay.
        try
        {
        	ImageView iv = (ImageView)findViewById(R.id.splash);
        	BitmapDrawable bmd = (BitmapDrawable)iv.getDrawable();
        	Bitmap bm = bmd.getBitmap();
        	// A 1x1 or empty bitmap counts as no splash, so there is no wait for it.
        	if (bm.getWidth() > 1 && bm.getHeight() > 1)
        	{
        		int iBack = bm.getPixel(0, 0);
        		LinearLayout llScreen = (LinearLayout)findViewById(R.id.screen);
        		// OR with 0xFF000000 forces alpha to 255; a pixel of 0x00336699 becomes
        		// 0xFF336699.
        		llScreen.setBackgroundColor(iBack|0xFF000000); // use the top-left pixel's colour, made opaque
        		bWaitSplash = true;
        	}
        }
        catch(Exception e)
        {}

        //--------------------------------------------------------
        // If necesary, add a bit of time so the splash can show
        //--------------------------------------------------------
        if (bWaitSplash)
        {
	        // The Handler is bound to the main looper, so run() executes on the UI thread after
	        // 1200 ms.
	        new Handler().postDelayed(new Runnable()	{
	            public void run() {
	            	// The user left the splash with Back while it waited: nothing more to start.
	            	if (isFinishing())
	            		return;
	                // On timer (after wait) start MofiHandler
	            	launchMofiHandler();
	                // finish() comes after startActivity so Back from MofiHandler does not return
	                // to the splash.
	                finish();
	            }
	        }, SPLASH_DISPLAY_LENGTH);
        }
        else // No usable splash bitmap.... don't do the "WAIT" for this to display longer...
        {
        	launchMofiHandler();
            finish();
        }
    }
	
	/**
	 * Any exception is swallowed, so a failure here leaves the user with no activity once this one
	 * finishes.
	 */
	private void launchMofiHandler()
	{
		try
		{
        	//----------------------
        	// Find myBuiltFlavorSyndicator
        	//----------------------
        	 String myBuiltFlavorSyndicator = getString(R.string.flavorsyn_string);
        	 
		       //------------------------------------
		       // uri: Set the content to the home
		       //		address from the resources
		       //------------------------------------
		       String myMimeType = "application/" + myBuiltFlavorSyndicator;
		       String sHome = getString(R.string.mofi_string);
		       // Only a value beginning with this prefix is replaced; any other mofi_string is
		       // used as is.
		       if (sHome.indexOf("http://live.syndicator") == 0) // placeholder value: use the default home
		    	   sHome = "http://live.app.example/i/Home/?b-pin=live.app";
		       Uri myUri = Uri.parse(sHome);

        	   Intent intent = new Intent(this,MofiHandler.class);
    	       // The MIME type is "application/" plus flavorsyn_string, so MofiHandler can be
    	       // matched by type as well as by URI.
    	       intent.setDataAndType(myUri, myMimeType);
    	       // Marks this launch as coming from the startup icon.
    	       intent.putExtra(C_ICON_STARTUP_EXTRA, true);
    	       startActivity(intent);
		}
		catch(Exception e)
		{
		}
	}
}
