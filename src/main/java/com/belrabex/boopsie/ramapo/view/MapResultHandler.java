package com.belrabex.boopsie.ramapo.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

/**
 * Takes the reports of an OurMapHandler for the activity that shows its map: message 0 goes back
 * to the list, message 1 returns the search centre (SearchLat, SearchLon) as the map result.
 */
public class MapResultHandler extends Handler
{
	private Activity mActivity;

	public MapResultHandler(Activity activity)
	{
		mActivity = activity;
	}

	@Override
	public void handleMessage(Message msg)
	{
		// Other message codes are ignored, and the activity stays open.
		if (msg.what == 0)
		{
			mActivity.setResult(Activity.RESULT_CANCELED);
			mActivity.finish();
		}
		else if (msg.what == 1)
		{
			// The message's data becomes the result extras as they are, so keys such as SearchLat
			// reach the caller unchanged.
			mActivity.setResult(Activity.RESULT_OK, new Intent().putExtras(msg.getData()));
			mActivity.finish();
		}
	}
}
