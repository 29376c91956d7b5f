package com.belrabex.boopsie.ramapo.view;

import android.graphics.Bitmap;

/**
 * Receives what a batch image request brings: each image, each redirect to an image already sent,
 * and the end of the request.
 */
public interface AsyncPostImageDelegate
{
	void asyncPostImageReady(String sUrl, Bitmap img);

	/**
	 * sUrl redirects to sRedirect, an image already delivered, so no bitmap comes with it.
	 */
	void asyncPostImageReady(String sUrl, String sRedirect);

	/**
	 * bStatus is false when any part of the request failed.
	 */
	void asyncPostFinished(boolean bStatus);
}
