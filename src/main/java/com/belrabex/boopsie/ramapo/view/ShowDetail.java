/*
 * Shows the string passed in the "Text" extra, with web URLs and email addresses turned into
 * links, and closes with RESULT_CANCELED when Back is pressed. Back is consumed on key-down so the
 * default handling cannot finish the screen early; it is closed on key-up instead.
 */
package com.belrabex.boopsie.ramapo.view;

import android.app.Activity;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.widget.TextView;

import com.belrabex.boopsie.ramapo.R;

public class ShowDetail extends Activity {
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.showdetail);    
        setTitle(R.string.show_detail_title);
        
        TextView mTV = (TextView)findViewById(R.id.detail_text);
        // If the extra is absent, this is null and the view shows empty text.
        String sText = getIntent().getStringExtra("Text");
        mTV.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES); 
        mTV.setText(sText);
    }
    
	@Override
	public boolean onKeyDown(int iKey, KeyEvent ke) {
		boolean bUsed;
		switch (iKey) {
		case KeyEvent.KEYCODE_BACK:
			bUsed = true;
			break;
		default:
			bUsed = super.onKeyDown(iKey, ke);
			break;
		}
		return bUsed;
	}

	@Override
	public boolean onKeyUp(int iKey, KeyEvent ke) {
		boolean bUsed;
		switch (iKey) {
		case KeyEvent.KEYCODE_BACK:
			setResult(RESULT_CANCELED);
			ShowDetail.this.finish();
			bUsed = true;
			break;
		default:
			bUsed = super.onKeyUp(iKey, ke);
			break;
		}
		return bUsed;
	}

}
