package com.belrabex.boopsie.ramapo.view;

/**
 * Answers whether an image address is cached already.
 */
public interface ImageCacheDelegate
{
	/**
	 * Returns the cached image for sUrl, or null when no image has it.
	 */
	AsyncImage isImageCached(String sUrl);
}
