/*
 * Runs one registration request and returns its result to the caller. OK hides itself, reads the
 * RegisterUrl property from the application and hands it to a new HttpWorker, which reports back
 * through the ProgressCallback methods here. Progress states are posted through mHandler so the
 * instructions text is changed on the thread that created the handler. A reply of "guid=" followed
 * by at least 36 characters finishes with RESULT_OK and a "guid" extra; any other reply, a network
 * exception or Cancel finishes with RESULT_CANCELED.
 */
package com.belrabex.boopsie.ramapo.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belrabex.boopsie.ramapo.BoopsieApplication;
import com.belrabex.boopsie.ramapo.R;

public class SignUp extends Activity implements ProgressCallback
{
	private static final int SU_MSG_PROGRESS = 1;
	private HttpWorker mHttpWorker;
	
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(R.layout.signup);
        Button button = (Button)findViewById(R.id.ok);
        button.setOnClickListener(mOK);
        button = (Button)findViewById(R.id.cancel);
        button.setOnClickListener(mCancel);
	}

    private View.OnClickListener mOK = new View.OnClickListener()
	{
        public void onClick(View v)
		{
			Button b = (Button)(findViewById(R.id.ok));
			// Hidden so a second request cannot be started while one is running.
			b.setVisibility(View.INVISIBLE);
			StringBuffer sb = new StringBuffer();
			sb.append(((BoopsieApplication)getApplication()).getMofiHandler().getProperty("RegisterUrl"));
			mHttpWorker = new HttpWorker(SignUp.this);
			mHttpWorker.start();
			mHttpWorker.go(sb.toString());
		}
	};
	
    private View.OnClickListener mCancel = new View.OnClickListener()
	{
        public void onClick(View v)
		{
			// Null when OK was never pressed.
			if (mHttpWorker != null)
			{
				mHttpWorker.cancel();
			}
			setResult(RESULT_CANCELED);
			finish();
		}
	};
	
    //	progress state
    public final Handler mHandler = new Handler()
	{
        public void handleMessage(Message msg)
		{
			if (msg.what == SU_MSG_PROGRESS)
			{
				TextView tv = (TextView)(findViewById(R.id.instructions));
				switch(msg.arg1)
				{
					// Other values leave the text unchanged.
					case HTW_PROGRESS_RUNNING:
						tv.setText(R.string.C_PROGRESS_RUNNING);
						break;
					case HTW_PROGRESS_SENDING:
						tv.setText(R.string.C_PROGRESS_SENDING);
						break;
					case HTW_PROGRESS_RECEIVING:
						tv.setText(R.string.C_PROGRESS_RECEIVING);
						break;
					case HTW_PROGRESS_DONE:
						tv.setText(R.string.C_PROGRESS_DONE);
						break;
					default:
						break;
				}
			}
        }
    };
	// ProgressCallback implementation
	public void setProgressState(int istate)
	{
		// arg1 carries one of the HTW_PROGRESS constants from ProgressCallback; handleMessage maps
		// it to a string resource.
		Message msg = mHandler.obtainMessage(SU_MSG_PROGRESS);
		msg.arg1 = istate;
		mHandler.sendMessage(msg);
	}
	// ProgressCallback implementation
	public  void setMaxVirtualProgress(long lval)
	{
	}
	// ProgressCallback implementation
	public long getMaxVirtualProgress()
	{
		return 0;
	}
	// ProgressCallback implementation - result from server
    private String mGuid = "";
	public void setReturnValue(String s)
	{	
		boolean bOK = false;
		// Only the 36 characters after the prefix are kept: "guid=" plus 40 characters yields
		// substring(5, 41), and a shorter tail leads to RESULT_CANCELED.
		if (s.startsWith("guid=") && s.substring(5).length() >= 36)
		{
			mGuid = s.substring(5, 5 + 36);
			bOK = true;
    		Intent intent = (new Intent()).putExtra("guid", mGuid);
    		setResult(RESULT_OK, intent);
		}
		if ( !bOK)
		{
			setResult(RESULT_CANCELED);
		}
		// finish() runs in both cases, so every reply closes the screen.
		finish();
	}
	// ProgressCallback implementation - network failed
	public void networkException(Exception ioe)
	{	
		setResult(RESULT_CANCELED);
		finish();
	}
}
