package com.belrabex.boopsie.ramapo.Graphics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.belrabex.boopsie.ramapo.BoopsieApplication;
import com.belrabex.boopsie.ramapo.view.AsyncFullSizeImageCache;
import com.belrabex.boopsie.ramapo.view.AsyncImage;
import com.belrabex.boopsie.ramapo.view.BPSocket;
import com.belrabex.boopsie.ramapo.view.MofiHandler;

public class BImageSpec
{
	/**
	 * Keeps the extension, so "r:Icons/My-Pic.PNG" becomes "icons/my-pic.png", then "my-pic.png",
	 * then "mypic.png" after filtering.
	 */
	public static String assetNameToLocal(String sUrl)
	{
		String sRes = sUrl.startsWith("r:") ? sUrl.substring("r:".length()).toLowerCase() : sUrl.toLowerCase();
		int ixLast = sRes.lastIndexOf('/');
		// A reference ending in '/' keeps its whole path, and the slashes are then dropped by the
		// filter, so "abc/" yields "abc".
		if (ixLast != -1 && sRes.length() > ixLast+1)
			sRes = sRes.substring(ixLast+1);
		
		StringBuffer sb = new StringBuffer();
		for (int i=0,len=sRes.length(); i<len; ++i)
		{
			char c = sRes.charAt(i);
			if (Character.isDigit(c) || (c >= 'a' && c <= 'z'))	sb.append(c);
			else if (c == '_' || c == '.')							sb.append(c);
		}
		return sb.toString();
	}
	
	/**
	 * Unlike assetNameToLocal, this drops the extension first, so "r:Icons/My-Pic.PNG" becomes
	 * "icons/my-pic", then "my-pic", then "mypic", the form getIdentifier is queried with below.
	 */
	public static String resourceNameToLocal(String sUrl)
	{
		String sRes = sUrl.startsWith("r:") ? sUrl.substring("r:".length()).toLowerCase() : sUrl.toLowerCase();

		int ixLast = sRes.lastIndexOf('.');
		if (ixLast != -1)
			sRes = sRes.substring(0, ixLast);
		
		ixLast = sRes.lastIndexOf('/');
		if (ixLast != -1 && sRes.length() > ixLast+1)
			sRes = sRes.substring(ixLast+1);
		
		StringBuffer sb = new StringBuffer();
		for (int i=0,len=sRes.length(); i<len; ++i)
		{
			char c = sRes.charAt(i);
			if (Character.isDigit(c) || (c >= 'a' && c <= 'z'))	sb.append(c);
			else if (c == '_' || c == '.')							sb.append(c);
		}
		return sb.toString();
	}
	
	public static String resourceNameToRemote(Context ctx, String sUrl)
	{
		// The first two characters are removed whether or not the reference starts with "r:".
		String sRes = sUrl.substring("r:".length()).toLowerCase();
		int ixLast = sRes.lastIndexOf('/');
		if (ixLast != -1 && sRes.length() > ixLast+1)
			sRes = sRes.substring(ixLast+1);
		
		// Without a MofiHandler, the result is the bare file name rather than a URL.
		MofiHandler mofi = ((BoopsieApplication)ctx.getApplicationContext()).getMofiHandler();
		if (mofi != null)
		{
			sRes = mofi.murl_ServiceRemoteImage+sRes;
		}
		return sRes;
	}
	
	public static final int RESOURCE_NOT_FOUND = 0;
	
	/**
	 * Returns the drawable id for the reduced name, or RESOURCE_NOT_FOUND (0), which is also what
	 * getIdentifier returns for an unknown name.
	 */
	public static int resourceImageExists(Context ctx, String sUrl)
	{
		int iRet = RESOURCE_NOT_FOUND;
		try
		{
			String sRes = resourceNameToLocal(sUrl);
			iRet = ctx.getResources().getIdentifier(sRes, "drawable", ctx.getPackageName());
		}
        catch (Resources.NotFoundException e) 
		{
        	// OK
        }
		return iRet;
	}
	
	Bitmap	_img		= null;
	int		_alpha		= 255;
	int		_uiType;
	
	
	public BImageSpec(Context ctx, String sUrl, ParenNode pnFill, int uiType)
	{
		_uiType			= uiType;
		ParenNode pnChild = DecorNode.findChildNode(pnFill, "alpha");
		if (pnChild != null)
		{
			pnChild = pnChild.firstChild();
			if (pnChild != null)
			{
				int alphaTemp = BPSocket.parseInt(pnChild.TID());
				// A parse result of Integer.MAX_VALUE is ignored, so alpha stays 255.
				if (alphaTemp != Integer.MAX_VALUE)	_alpha = alphaTemp;
			}
		}
		
		// check cache
		if (ctx != null)
		{
			BoopsieApplication boopApp	= (BoopsieApplication)ctx.getApplicationContext();
			AsyncFullSizeImageCache fsCache	= boopApp.getGlobalImageCache();
			
			AsyncImage aimg = fsCache.isImageCached(sUrl);
			if (aimg != null)
			{
				_img = aimg.image;
			}
			else if (ctx != null && (sUrl.startsWith("r:") || boopApp.getCMenuAdapter().isLocalResourceUrl(sUrl) != null))
			{
				aimg = fsCache.getImageForUrl(sUrl);
				if (aimg == null)
				{
					// This is reached only when neither cache lookup found the original reference.
					int resId = resourceImageExists(ctx, sUrl);
					if (resId != RESOURCE_NOT_FOUND)
					{
						_img = BitmapFactory.decodeResource(ctx.getResources(), resId);
						if (_img != null)
						{
							fsCache.addToCache(sUrl, _img);
						}
					}
					else
					{
						// go to the internet
						sUrl = resourceNameToRemote(ctx, sUrl);
						aimg = fsCache.isImageCached(sUrl);
						if (aimg != null)
						{
							_img = aimg.image;
						}
						else
						{
							aimg = fsCache.getImageForUrl(sUrl);
							if (aimg == null)
							{
								fsCache.addUrl(sUrl, uiType);
							}
							else
							{
								_img = aimg.image;
							}
						}
					}
				}
				else
				{
					// An image returned by getImageForUrl is added back under the same key, so the
					// next isImageCached check finds it.
					fsCache.addToCache(sUrl, aimg.image);
					_img = aimg.image;
				}
			}
			else if (sUrl.startsWith("http://"))
			{
				aimg = fsCache.getImageForUrl(sUrl);
				if (aimg == null)
				{
					// The bitmap stays null until the cache has loaded the URL; uiType is passed
					// so the cache knows which kind of view requested it.
					fsCache.addUrl(sUrl, uiType);
				}
				else
				{
					_img = aimg.image;
				}
			}
		}
	}
	
	public Bitmap getImage()	{		return _img;			}
	public int getAlpha()			{		return _alpha;		}
}
