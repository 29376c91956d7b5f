/*
 * Shows a warning with Continue and Cancel buttons and a do-not-show checkbox, and reports the
 * choice only through the activity result code.
 */
package com.belrabex.boopsie.ramapo.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.belrabex.boopsie.ramapo.R;

/**
 * Result codes: RESULT_CANCELED (button or Back), 2 continue, 3 continue and don't show again.
 */
public class DlgWarnCenter extends Activity {
	
	private CheckBox mCheckBox;
	
    /**
     * Reads the checkbox only when clicked, after onCreate has assigned it; checked gives 3,
     * otherwise 2.
     */
    private View.OnClickListener mContinue = new View.OnClickListener() {
        public void onClick(View v) {
        	int iresult = 2; // OK
        	if (mCheckBox.isChecked()) {
        		iresult = 3; // OK, do not show again
        	}
        	setResult(iresult);
            finish();
        }
    };
    
    /**
     * Cancel and Back end the same way, so a caller cannot tell them apart.
     */
    private View.OnClickListener mCancel = new View.OnClickListener() {
        public void onClick(View v) {
        	setResult(RESULT_CANCELED);
            finish();
        }
    };

	public void onCreate(Bundle savedInstanceType) {
		super.onCreate(savedInstanceType);
		setContentView(R.layout.dlgwarncenter);
		setTitle(R.string.warn_center_title);
		
		mCheckBox = (CheckBox)findViewById(R.id.do_not_show_check);
		Button button;
		button = (Button)findViewById(R.id.gocontinue);
		button.setOnClickListener(mContinue);
		button = (Button)findViewById(R.id.cancel);
		button.setOnClickListener(mCancel);			
	}
	
	/**
	 * Back is swallowed on key down and handled on key up, giving the same RESULT_CANCELED as the
	 * Cancel button.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            break;        
        default:
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                setResult(RESULT_CANCELED);
                finish();
                break;
            default:
            	return super.onKeyUp(keyCode, event);
        }
        return true;
    }	
}
