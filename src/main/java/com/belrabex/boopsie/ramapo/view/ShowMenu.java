/*
 * Shows a list of menu sections in a title-less window anchored to the bottom of the screen and
 * returns the user's choice to the caller. The sections arrive in the launching intent and are
 * kept in msl, which the inner adapter reads for each row's text, icon and id. A tap finishes with
 * RESULT_OK and the chosen section's index; the back key, the menu key or any configuration change
 * finish with RESULT_CANCELED. Rows recolour their label on each draw according to whether the
 * list has them selected.
 */
package com.belrabex.boopsie.ramapo.view;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrabex.boopsie.ramapo.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

public class ShowMenu extends ListActivity
{	
	Vector<MenuSection> msl;
	MSLAdapter msla;
	/**
	 * Shared by all instances and set through setTypeFaces before the list is built; getView
	 * applies only mTypeface to row labels.
	 */
	public static Typeface mTypeface, mTypefaceBold, mTypefaceItalic, mTypefaceBoldItalic;
	public static void setTypeFaces(Typeface tf, Typeface tpfb, Typeface tfi, Typeface tfbi)
	{
		mTypeface = tf;
		mTypefaceBold = tpfb;
		mTypefaceItalic = tfi;
		mTypefaceBoldItalic = tfbi;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
	{ 
        super.onCreate(savedInstanceState);
		// Must come before setContentView, as Android rejects window feature requests once content
		// has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.showmenu);
        // hide divider
        getListView().setDividerHeight(0);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.BOTTOM;
        getWindow().setAttributes(lp);
        Intent intent = getIntent();

        Serializable slSerialized = intent.getSerializableExtra("msl");
        if (slSerialized != null)
        {
            // The extra must be an ArrayList of MenuSection, or this cast throws
            // ClassCastException; it is copied into a Vector so rows can be read by position with
            // elementAt.
            msl = new Vector<MenuSection>( (ArrayList<MenuSection>)slSerialized );
        }
		// bind adapter to view
        msla = new MSLAdapter(this);
        // Key or trackball highlighting is forwarded to the adapter; -1 stands for no selection.
        getListView().setOnItemSelectedListener
		(
            new AdapterView.OnItemSelectedListener()
			{
                public void onItemSelected(AdapterView parent, View v, int position, long id) 
				{
					msla.setSelected(position);
                }
                public void onNothingSelected(AdapterView parent) 
				{
                	msla.setSelected(-1);
                }
            }
        );
		setListAdapter(msla);
    }
	
	// any configuration change closes the menu
    @Override
    public void onConfigurationChanged(Configuration newConfig)
	{
        super.onConfigurationChanged(newConfig);
		setResult(RESULT_CANCELED);
		finish();
	}
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			// Returning true consumes the press so the superclass never acts on it; the cancel
			// happens in onKeyUp.
			case KeyEvent.KEYCODE_BACK:
				// handled on key up
				return true;
			case KeyEvent.KEYCODE_MENU:
				setResult(RESULT_CANCELED);
				finish();
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				setResult(RESULT_CANCELED);
				finish();
				return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	// touched
    @Override
    public void onListItemClick(ListView parent, View v, int position, long id)
	{
		// return the chosen menu id
		setResult(RESULT_OK, (new Intent()).putExtra("menuid", msl.elementAt(position).getIndex()));
		// The result carries the section's own index, not the row position: if row 2 holds a
		// section whose index is 7, the caller gets menuid 7.
		finish();
    }
	// row view that colours the label of the selected item
	private class DrawingView extends LinearLayout
	{
		/**
		 * Inflates menurow with attachToRoot true, so the label and icon become children of this
		 * layout and are found with findViewById on the row itself.
		 */
		public DrawingView(Context context)
		{
			super(context);
			LayoutInflater factory = LayoutInflater.from(context);
			factory.inflate(R.layout.menurow, this, true);
			// LinearLayout skips onDraw by default; clearing that flag lets the selection colour
			// update on every draw.
			setWillNotDraw(false);
		}
		public DrawingView(Context context, AttributeSet attrs) 
		{
			super(context, attrs);
			LayoutInflater factory = LayoutInflater.from(context);
			factory.inflate(R.layout.menurow, this, true);
		}
		@Override
        protected void onDraw(Canvas canvas)
		{
        	TextView tv = (TextView)findViewById(R.id.label);
            // The colour is set before super.onDraw: white text on the selected row, the menu_blue
            // resource colour on all others.
            if (isSelected())
            {
            	tv.setTextColor(0xFFFFFFFF);
            }
            else
            {
            	tv.setTextColor(getResources().getColor(R.color.menu_blue));
            }
			super.onDraw(canvas);
		}
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	//	list adapter draws text and icon for each item
	private class MSLAdapter extends BaseAdapter
	{
		private Context mContext;

		public MSLAdapter(Context context)
		{
			mContext = context;
		}

		@Override
		public int getCount()
		{
			return msl.size();
		}
		@Override
		public Object getItem(int position)
		{
			return msl.elementAt(position).getText();
		}

		@Override
		public long getItemId(int position)
		{
			// This index is what ListView passes as the id argument to its listeners.
			return msl.elementAt(position).getIndex();
		}
		
		private int _selectedIndex = -1;
		public void setSelected(int index)
		{
			if (_selectedIndex != -1)
			{
			}

			_selectedIndex = index;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// inflate if necessary
			DrawingView mr;
			// ListView passes back a row this adapter built earlier, so the cast holds; text,
			// typeface and icon are set on every call because a recycled row still shows its
			// previous item.
			if (convertView == null)
			{
				mr = new DrawingView(mContext);
			}
			else
			{
				mr = (DrawingView)convertView;
			}
			// text
			TextView tv = (TextView)mr.findViewById(R.id.label);
			String str = msl.elementAt(position).getText();
			tv.setText(str);
			tv.setTypeface(mTypeface, Typeface.NORMAL);
			// icon
			Drawable d = msl.elementAt(position).getDrawable(mContext);
			ImageView iv = (ImageView)mr.findViewById(R.id.icon);
			iv.setImageDrawable(d);
			return mr;
		} 
	}
}
