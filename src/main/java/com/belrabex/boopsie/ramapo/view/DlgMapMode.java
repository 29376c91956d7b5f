/*
 * Lets the user pick a map mode from radio buttons and returns the checked button's view id as the
 * result code; Back returns RESULT_OK instead.
 */
package com.belrabex.boopsie.ramapo.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.RadioGroup;

import com.belrabex.boopsie.ramapo.R;

public class DlgMapMode extends Activity implements RadioGroup.OnCheckedChangeListener {

	private RadioGroup mRadioGroup;

	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlgmapmode);
		setTitle(R.string.map_mode_title);
			
		mRadioGroup = (RadioGroup)findViewById(R.id.modemenu);
		// Extras are tested in the order Satellite, Traffic, StreetView, so the first true one
		// wins; when none is true, the plain map button is checked.
		if (getIntent().getBooleanExtra("Satellite", false)) {
			mRadioGroup.check(R.id.satellite);	
		} else if (getIntent().getBooleanExtra("Traffic", false)) {
			mRadioGroup.check(R.id.traffic);
		} else if (getIntent().getBooleanExtra("StreetView", false)) {
			mRadioGroup.check(R.id.street_view);			
		} else {
			mRadioGroup.check(R.id.map);			
		}
		
        // The listener is attached only after the initial check, so preselecting a button does not
        // immediately return a result and close the dialog.
        mRadioGroup.setOnCheckedChangeListener(this);		
	}
	
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		setResult(checkedId);
		finish();		
	}
	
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
                setResult(RESULT_OK);
                finish();
                break;
            default:
            	return super.onKeyUp(keyCode, event);
        }
        return true;
    }
}
