package com.belrabex.boopsie.ramapo.view;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.Serializable;

/**
 * One row of the menu screen: its text, the id handed back when it is chosen, and an optional
 * icon resource. Serializable, as it travels to ShowMenu in an intent extra.
 */
public class MenuSection implements Serializable
{
	/**
	 * Kept fixed so that serialized instances still read back after changes to the class.
	 */
	private static final long serialVersionUID = 4417094392201526735L;

	private String mText;
	private int mIndex;
	/**
	 * 0 means no icon, since resource ids are never 0.
	 */
	private int mIconRes = 0;

	public MenuSection(String sText, int index)
	{
		mText = sText;
		mIndex = index;
	}

	public void setIcon(int resId)	{ mIconRes = resId; }
	public String getText()	{ return mText; }
	public int getIndex()	{ return mIndex; }

	/**
	 * The icon, or null for a row without one.
	 */
	public Drawable getDrawable(Context ctx)
	{
		return (mIconRes != 0) ? ctx.getResources().getDrawable(mIconRes) : null;
	}
}
