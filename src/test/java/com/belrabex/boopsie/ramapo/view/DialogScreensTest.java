/*
 * Opens each small dialog activity on its own from an intent carrying the extras it reads, with
 * its real layout. Each test then works the activity's views and checks the result code and result
 * intent it sets.
 */
package com.belrabex.boopsie.ramapo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belrabex.boopsie.ramapo.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The small screens open from their intents with their real layouts and hand back their results.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogScreensTest
{
	/**
	 * Gives the intent an explicit component in the app's package before building, and setup()
	 * then takes the activity through create, start and resume.
	 */
	private static <T extends Activity> T start(Class<T> c, Intent intent)
	{
		return Robolectric.buildActivity(c, intent.setClassName("com.belrabex.boopsie.ramapo", c.getName())).setup().get();
	}

	@Test
	public void showDetailShowsItsTextAndBackCancels()
	{
		ShowDetail a = start(ShowDetail.class, new Intent().putExtra("Text", "Main Library\n9 Main St"));
		assertEquals("Main Library\n9 Main St", ((TextView)a.findViewById(R.id.detail_text)).getText().toString());
		// Key down alone must not finish the screen; only the key up finishes it, with
		// RESULT_CANCELED.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(!a.isFinishing());
		a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}

	@Test
	public void mapModeStartsOnTheCurrentModeAndReturnsTheChosenOne()
	{
		// The "Traffic" extra set to true must preselect the traffic button.
		DlgMapMode a = start(DlgMapMode.class, new Intent().putExtra("Traffic", true));
		RadioGroup rg = (RadioGroup)a.findViewById(R.id.modemenu);
		assertEquals(R.id.traffic, rg.getCheckedRadioButtonId());
		assertTrue(!a.isFinishing());
		// Checking a button finishes the screen at once, and the result code is the checked
		// button's id itself rather than RESULT_OK.
		rg.check(R.id.satellite);
		assertTrue(a.isFinishing());
		assertEquals(R.id.satellite, shadowOf(a).getResultCode());
	}

	@Test
	public void warnCenterReturnsContinueOrContinueWithoutWarningOrCancel()
	{
		DlgWarnCenter a = start(DlgWarnCenter.class, new Intent());
		a.findViewById(R.id.gocontinue).performClick();
		// Result codes: continue gives 2, continue with "do not show" checked gives 3, and cancel
		// gives 0.
		assertEquals(2, shadowOf(a).getResultCode());

		a = start(DlgWarnCenter.class, new Intent());
		((CheckBox)a.findViewById(R.id.do_not_show_check)).setChecked(true);
		a.findViewById(R.id.gocontinue).performClick();
		assertEquals(3, shadowOf(a).getResultCode());

		a = start(DlgWarnCenter.class, new Intent());
		a.findViewById(R.id.cancel).performClick();
		assertTrue(a.isFinishing());
		assertEquals(0, shadowOf(a).getResultCode());
	}

	@Test
	public void calendarPickerReturnsTheValueOfTheChosenRow()
	{
		// "choices" and "values" are parallel lists: row i shows choices[i] and returns values[i].
		CalendarPicker a = start(CalendarPicker.class, new Intent()
				.putExtra("choices", new ArrayList<String>(Arrays.asList("Home", "Work")))
				.putExtra("values", new ArrayList<Integer>(Arrays.asList(3, 7))));
		ListView lv = a.getListView();
		assertEquals(2, lv.getCount());
		shadowOf(lv).performItemClick(1);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// Clicking row 1 ("Work") returns values[1], which is 7, under the "value" extra with
		// RESULT_OK.
		assertEquals(7, shadowOf(a).getResultIntent().getIntExtra("value", 0));
	}
}
