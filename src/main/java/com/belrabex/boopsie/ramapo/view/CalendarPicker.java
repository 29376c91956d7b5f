/*
 * Shows the strings from the "choices" extra as a single-choice list and returns, with RESULT_OK,
 * the integer at the same position in the "values" extra; Back and Menu cancel.
 */
package com.belrabex.boopsie.ramapo.view;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belrabex.boopsie.ramapo.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

public class CalendarPicker extends ListActivity {
	private Vector<String> mChoices;
    private Vector<Integer> mValues;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setTitle(R.string.C_CHOOSE_CALENDAR);
        ListView listView = getListView();
        // Both extras must be ArrayLists and must be parallel, since a click at position n reads
        // element n of the values.
        Serializable data = getIntent().getSerializableExtra("choices");
        if (data != null) {
            mChoices = new Vector<String>((ArrayList<String>) data);
        }
        data = getIntent().getSerializableExtra("values");
        if (data != null) {
            mValues = new Vector<Integer>((ArrayList<Integer>) data);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, mChoices));
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is consumed on key down and acted on in onKeyUp, so one press cancels once;
            // Menu cancels at once on key down.
            case KeyEvent.KEYCODE_BACK:
                break;
            case KeyEvent.KEYCODE_MENU:
                setResult(RESULT_CANCELED);
                finish();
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
        
    @Override
    public void onListItemClick(ListView parent, View v, int position, long id) {
        // The chosen value is returned under the "value" key as an Integer.
        setResult(RESULT_OK, (new Intent()).putExtra("value", mValues.elementAt(position)));
        finish();
    }
}
