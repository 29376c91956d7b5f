/*
 * Runs one HTTP request on its own thread and reports to a ProgressCallback on the creating
 * thread. go, or a subclass's go, stores the request. run waits until a request or a cancel
 * arrives, then runs the request once and ends. A Handler posts every report and the final result,
 * and after cancel none are delivered.
 */
package com.belrabex.boopsie.ramapo.view;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one address on its own thread and reports to its ProgressCallback, on the thread that
 * created the worker: the progress states, then the body or the failure.
 */
public class HttpWorker extends Thread
{
	private ProgressCallback mCallback;
	/**
	 * Bound to the creating thread's Looper, so the worker must be created on a thread that has
	 * one.
	 */
	private Handler mHandler = new Handler();
	private Runnable mRequest;
	/**
	 * Set on the caller's thread and read on the worker thread and the handler thread.
	 */
	private volatile boolean mCancel = false;

	public HttpWorker(ProgressCallback callback)
	{
		mCallback = callback;
	}

	public void go(final String sUrl)
	{
		request(new Runnable()
		{
			public void run()
			{
				try
				{
					HttpURLConnection conn = (HttpURLConnection)new URL(sUrl).openConnection();
					report(ProgressCallback.HTW_PROGRESS_SENDING);
					conn.connect();
					report(ProgressCallback.HTW_PROGRESS_RECEIVING);
					String sAnswer = readAnswer(conn);
					report(ProgressCallback.HTW_PROGRESS_DONE);
					finish(sAnswer, null);
				}
				catch (Exception e)
				{
					finish(null, e);
				}
			}
		});
	}

	public void cancel()
	{
		mCancel = true;
		// The interrupt wakes a waiting run. A request that is already running is not stopped, but
		// its reports are dropped.
		interrupt();
	}

	protected synchronized void request(Runnable r)
	{
		mRequest = r;
		// Wakes run if it is waiting. If run has not started yet, its loop finds mRequest set and
		// never waits.
		notifyAll();
	}

	public void run()
	{
		Runnable r;
		synchronized (this)
		{
			// Loops because a wakeup can come from an interrupt without a cancel.
			while (mRequest == null && !mCancel)
			{
				try
				{
					wait();
				}
				catch (InterruptedException e)
				{
				}
			}
			r = mRequest;
		}
		// A cancel that arrives before the request means nothing runs. Only the last request set
		// before this point is run.
		if (!mCancel)
		{
			report(ProgressCallback.HTW_PROGRESS_RUNNING);
			r.run();
		}
	}

	/**
	 * Reads the whole answer; a status other than 200 is a failure.
	 */
	protected String readAnswer(HttpURLConnection conn) throws IOException
	{
		int rc = conn.getResponseCode();
		// For example, a 404 becomes IOException "HTTP 404", which reaches networkException.
		if (rc != HttpURLConnection.HTTP_OK)
		{
			throw new IOException("HTTP " + rc);
		}
		InputStream is = conn.getInputStream();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = is.read(buf)) != -1)
		{
			bos.write(buf, 0, n);
		}
		is.close();
		conn.disconnect();
		return bos.toString(BBUtils.C_UTF8);
	}

	protected void report(final int iState)
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				// Checked when the report is delivered, so a cancel after posting still suppresses
				// it.
				if (!mCancel) mCallback.setProgressState(iState);
			}
		});
	}

	protected void finish(final String sResult, final Exception ex)
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				if (mCancel)
					return;
				if (ex != null)
					mCallback.networkException(ex);
				else
					mCallback.setReturnValue(sResult);
			}
		});
	}
}
