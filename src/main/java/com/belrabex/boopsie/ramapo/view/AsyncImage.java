package com.belrabex.boopsie.ramapo.view;

import android.graphics.Bitmap;

import java.util.Vector;

/**
 * An image and every address known to give it (a redirect adds one); the requested size is kept
 * for images scaled to fit a place.
 */
public class AsyncImage
{
	public Bitmap image;
	public int requestedWidth;
	public int requestedHeight;
	/**
	 * The first entry is the address the image was made for; redirects add more.
	 */
	private Vector<String> mUrls = new Vector<String>();

	public AsyncImage(String sUrl, Bitmap img)
	{
		// With no requested size given, both stay 0.
		this(sUrl, img, 0, 0);
	}

	public AsyncImage(String sUrl, Bitmap img, int width, int height)
	{
		mUrls.addElement(sUrl);
		image = img;
		requestedWidth = width;
		requestedHeight = height;
	}

	public boolean contains(String sUrl)
	{
		return mUrls.contains(sUrl);
	}

	public void addUrl(String sUrl)
	{
		// Each address is kept only once.
		if (!contains(sUrl))
		{
			mUrls.addElement(sUrl);
		}
	}

	/**
	 * True while the image has not arrived yet.
	 */
	public boolean getWorkInProgress()
	{
		return image == null;
	}
}
