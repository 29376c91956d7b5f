package com.belrabex.boopsie.ramapo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.belrabex.boopsie.ramapo.BoopsieApplication;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

/**
 * The app-wide image cache for toolbar, title and decor images. Images added with addToCache stay;
 * images fetched with addUrl belong to the current screen and go with clearImages.
 */
public class AsyncFullSizeImageCache
{
	private Context mContext;
	/**
	 * Images added with addToCache, kept for the life of the app.
	 */
	private Vector<AsyncImage> mCache = new Vector<AsyncImage>();
	/**
	 * The current screen's images, emptied by clearImages.
	 */
	private Vector<AsyncImage> mImages = new Vector<AsyncImage>();
	/**
	 * Addresses fetched since the last clearImages, including failed ones, so each is tried at
	 * most once until then.
	 */
	private Vector<String> mPending = new Vector<String>();

	public AsyncFullSizeImageCache(Context ctx)
	{
		mContext = ctx;
	}

	public AsyncImage isImageCached(String sUrl)
	{
		return isImageCachedGeneric(mCache, sUrl);
	}

	public AsyncImage getImageForUrl(String sUrl)
	{
		return isImageCachedGeneric(mImages, sUrl);
	}

	public void addToCache(String sUrl, Bitmap img)
	{
		addToGenericCache(mCache, new AsyncImage(sUrl, img));
	}

	public void clearImages()
	{
		mImages.removeAllElements();
		// Clearing the pending list lets the next screen fetch the same addresses again.
		mPending.removeAllElements();
	}

	/**
	 * Fetches a full-size image in the background, once per address, then asks the main screen to
	 * repaint the kind of view (uiType) that shows it.
	 */
	public void addUrl(final String sUrl, final int uiType)
	{
		// The check and the add happen under one lock, so two calls for the same address start
		// only one thread.
		synchronized (mPending)
		{
			if (mPending.contains(sUrl))
				return;
			mPending.addElement(sUrl);
		}
		new Thread()
		{
			public void run()
			{
				Bitmap img = null;
				try
				{
					HttpURLConnection conn = (HttpURLConnection)new URL(sUrl).openConnection();
					InputStream is = conn.getInputStream();
					img = BitmapFactory.decodeStream(is);
					is.close();
					conn.disconnect();
				}
				catch (Exception e)
				{
				}
				// A failed fetch or an undecodable image leaves img null. Then nothing is cached
				// or repainted, and the address stays pending until clearImages.
				if (img != null)
				{
					// This runs on the fetch thread, and addToGenericCache locks the Vector.
					addToGenericCache(mImages, new AsyncImage(sUrl, img));
					MofiHandler mofi = ((BoopsieApplication)mContext.getApplicationContext()).getMofiHandler();
					// With no handler there is no repaint, but the image stays in mImages.
					if (mofi != null)
					{
						mofi.refreshViewType(uiType);
					}
				}
			}
		}.start();
	}

	public static void addToGenericCache(Vector<AsyncImage> cache, AsyncImage asyncImage)
	{
		synchronized (cache)
		{
			// AsyncImage has no equals of its own, so this only stops the same object from being
			// added twice.
			if (!cache.contains(asyncImage))
			{
				cache.addElement(asyncImage);
			}
		}
	}

	/**
	 * Returns the first image whose address list holds sUrl, or null if none does.
	 */
	public static AsyncImage isImageCachedGeneric(Vector<AsyncImage> cache, String sUrl)
	{
		synchronized (cache)
		{
			for (int i = 0; i < cache.size(); i++)
			{
				AsyncImage aimg = cache.elementAt(i);
				if (aimg.contains(sUrl))
				{
					return aimg;
				}
			}
		}
		return null;
	}
}
