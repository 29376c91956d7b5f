package com.belrabex.boopsie.ramapo.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The search field. Typing tells the main screen that the field changed and Enter that the
 * search is submitted; text set by the program does not count as typing. Back goes to the
 * previous page of the history, or closes the app when there is none.
 */
public class ModText extends EditText
{
	private MofiHandler midlet;
	/**
	 * True while setEditText runs, so text set by the program does not call fieldChanged.
	 */
	private boolean mSettingText = false;

	public ModText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void SetMidlet(MofiHandler mofi)
	{
		midlet = mofi;
		// Each call adds one more pair of listeners.
		addTextChangedListener(new TextWatcher()
		{
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s)
			{
				if (!mSettingText)
					midlet.fieldChanged();
			}
		});
		setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// The soft keyboard sends a null event. A hardware Enter comes as a down and an up
				// event, and only the down counts, so one press submits once.
				if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
					midlet.enterPressed();
				// Every action is consumed, so the field never adds its own handling.
				return true;
			}
		});
	}

	@Override
	public boolean onKeyDown(int aKeyCode, KeyEvent aEvent)
	{
		if (aKeyCode != KeyEvent.KEYCODE_BACK)
			return super.onKeyDown(aKeyCode, aEvent);
		// The result is empty when there is no earlier page.
		String sNext = midlet.getBackHistory();
		if (sNext.length() != 0)
		{
			midlet._bSetListOffsets = true;
			midlet.search(sNext);
		}
		else
			midlet.finish();
		return true;
	}

	public void setEditText(String sText)
	{
		mSettingText = true;
		setText(sText);
		// setText calls the text listeners before it returns, so the flag covers them.
		mSettingText = false;
	}

	public void positionCaret()
	{
		// Puts the caret after the last character.
		setSelection(getText().length());
	}

	public void showIME()
	{
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.showSoftInput(this, 0);
	}
}
