package com.belrabex.boopsie.ramapo.view;

/**
 * Told when an image is ready to draw.
 */
public interface AsyncImageDelegate
{
	/**
	 * Receives the AsyncImage whose bitmap can now be drawn.
	 */
	void asyncImageReady(AsyncImage asyncImage);
}
