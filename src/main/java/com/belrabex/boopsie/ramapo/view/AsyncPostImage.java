package com.belrabex.boopsie.ramapo.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * One batch image request: posted to the batch service on the image post thread, it hands each
 * decoded image, each redirect and the end of the request to its delegate.
 */
public class AsyncPostImage implements HttpPostThreadCallback
{
	private String mBatchService;
	private String mPostData;
	private AsyncPostImageDelegate mDelegate;
	private HttpPostThread mThread;
	/**
	 * The post thread reads this, and abortDownload may clear it from another thread; volatile
	 * makes the change visible to the reader.
	 */
	private volatile boolean mWorkInProgress = true;
	/**
	 * Set by didFailWithError and reported only through asyncPostFinished.
	 */
	private boolean mFailed = false;

	public AsyncPostImage(String sBatchService, String sPostData, AsyncPostImageDelegate delegate)
	{
		mBatchService = sBatchService;
		mPostData = sPostData;
		mDelegate = delegate;
	}

	public void downloadImages(HttpPostThread thread)
	{
		mThread = thread;
		// This only queues the request; the post thread runs it later.
		mThread.addTask(this);
	}

	/**
	 * Stops the request: a queued one is dropped, a running one ends at its next read.
	 */
	public void abortDownload()
	{
		mWorkInProgress = false;
		if (mThread != null)
		{
			mThread.removeTask(this);
		}
	}

	public String getUrl()	{ return mBatchService; }
	public String getPostData()	{ return mPostData; }
	public boolean getWorkInProgress()	{ return mWorkInProgress; }

	public void didFailWithError(Exception ioe)
	{
		mFailed = true;
	}

	public void didFinishLoadingData(String sourceUrl, byte[] imageBytes)
	{
		Bitmap img = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
		// After an abort, decoded images are dropped. An answer that does not decode is dropped
		// without notice.
		if (img != null && mWorkInProgress)
		{
			mDelegate.asyncPostImageReady(sourceUrl, img);
		}
	}

	public void didFinishLoadingRedirect(String sourceUrl, String sRedirect)
	{
		if (mWorkInProgress)
		{
			mDelegate.asyncPostImageReady(sourceUrl, sRedirect);
		}
	}

	public void finished()
	{
		// Clearing the flag first means the delegate hears the end at most once, and never after
		// an abort.
		if (mWorkInProgress)
		{
			mWorkInProgress = false;
			// The status is true unless some error was reported during the request.
			mDelegate.asyncPostFinished(!mFailed);
		}
	}
}
