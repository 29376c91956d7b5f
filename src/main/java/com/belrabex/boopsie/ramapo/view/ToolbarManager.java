/*
 * Lays out a set of toolbar buttons and paints its own background. setDecorNode reads an optional
 * decoration node whose "type" child chooses label, image or combo buttons and whose colours style
 * both buttons and background. addButton builds one button per TBItem from the tbbutton layout
 * using the button type and colour current at that moment, so the decor node must be set before
 * buttons are added. onDraw paints from the decor node when it has a "bg" child, otherwise with a
 * built-in four-colour gradient.
 */
package com.belrabex.boopsie.ramapo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrabex.boopsie.ramapo.Graphics.BGraphics;
import com.belrabex.boopsie.ramapo.Graphics.BLinearGradient;
import com.belrabex.boopsie.ramapo.Graphics.DecorNode;
import com.belrabex.boopsie.ramapo.Graphics.ParenNode;
import com.belrabex.boopsie.ramapo.R;

public class ToolbarManager extends LinearLayout
{
	public static final int BTOOLBAR_BUTTON_TYPE_LABEL = 1;
	public static final int BTOOLBAR_BUTTON_TYPE_IMAGE = 2;
	public static final int BTOOLBAR_BUTTON_TYPE_COMBO = 3;
		
	Context mContext;
	LayoutInflater factory;
	boolean _fit;
	private DecorNode mDecorNode;
	private Paint mPaint;
	private BLinearGradient defGradient;
	/**
	 * Opaque black; the base colour passed to the gradient helpers and the last-resort fill.
	 */
	private int _bg = 0xFF000000;
	int buttonType;
	
	public ToolbarManager(Context context)
	{
		this(context, null);
	}
	
	public ToolbarManager(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		// LinearLayout skips onDraw unless this flag is cleared, and the background is painted
		// there.
		setWillNotDraw(false);
		factory = LayoutInflater.from(context);
		_fit = true;
		mContext = context;
		mDecorNode = null;
		// fill paint
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.FILL);
		// create default gradient
		defGradient = new BLinearGradient();
		defGradient.setType(BLinearGradient.GRADIENT_TB);
		defGradient.setAlpha(0xFF);
		int [] aColors = new int[4];
		int [] aStops = new int[4];
		aColors[0] = 0xFF636D73;
		aColors[1] = 0xFF42454A;
		aColors[2] = 0xFF393C42;
		aColors[3] = 0xFF202020;
		aStops[0] = 0;
		aStops[1] = 49;
		aStops[2] = 50;
		aStops[3] = 100;
		// Drawn top to bottom with stops 0, 49, 50 and 100, so the second and third colours meet
		// at the middle.
		defGradient.setColorsAndStops(aColors, aStops, 4);
		buttonType = BTOOLBAR_BUTTON_TYPE_LABEL;
	}
	
	public int getButtonType()
	{
		return buttonType;
	}
	
	public View addButton(TBItem tbi, Drawable back)
	{
		String sLabel = tbi.getLabel();
		boolean bEnabled = tbi.getEnabled();
		// Inflated without a parent, so the layout's own root parameters are dropped and new ones
		// are set before addView.
		LinearLayout v = (LinearLayout)(factory.inflate(R.layout.tbbutton, null));
		// use xparent button drawable as background
		Drawable bd = getResources().getDrawable(R.drawable.xparentbutton);
		Rect rpad = new Rect();
		bd.getPadding(rpad);
		v.setBackgroundDrawable(bd);
		// setBackgroundDrawable copies the drawable's padding onto the view, so it is cleared
		// here.
		v.setPadding(0, 0, 0, 0);
		Button  btn = (Button)(v.findViewById(R.id.TBButton));
		TextView lbl = (TextView)(v.findViewById(R.id.label));
		LinearLayout container = (LinearLayout)(v.findViewById(R.id.container));
		
		int fgColor = 0xFFFFFFFF;	// default white
		// label button
        switch (buttonType)
		{
        // Label type puts the text on the Button and hides the separate label; combo keeps the
        // label TextView for the text, and image sets no text at all.
        case BTOOLBAR_BUTTON_TYPE_LABEL:
        	lbl.setVisibility(View.GONE);
    		if (sLabel != null)
    		{
    			btn.setText(sLabel);
    			// decorations for fgColor from menu page
    			if (mDecorNode != null && mDecorNode.hasFGColor())
    			{
    				fgColor = mDecorNode.getFGColor();
    			}
    			if ( !bEnabled)
    			{	// tint for disabled state
    				// Starts from the decor foreground colour if there is one, otherwise white,
    				// then passes it through BGraphics.tintColor with 0xFFCCCCCC.
    				fgColor = BGraphics.tintColor(fgColor, 0xFFCCCCCC);
    			}
    			btn.setTextColor(fgColor);
    		}
    		break;
        // image button
        case BTOOLBAR_BUTTON_TYPE_IMAGE:
        	lbl.setVisibility(View.GONE);
            break;
        // combo button
        case BTOOLBAR_BUTTON_TYPE_COMBO:
        	if (sLabel != null)
        	{
        		lbl.setText(sLabel);
    			// decorations for fgColor from menu page
    			if (mDecorNode != null && mDecorNode.hasFGColor())
    			{
    				fgColor = mDecorNode.getFGColor();
    			}
    			if ( !bEnabled)
    			{	// tint for disabled state
    				fgColor = BGraphics.tintColor(fgColor, 0xFFCCCCCC);
    			}
        		lbl.setTextColor(fgColor);
        	}
        	break;
        default:
        	break;
        }
      	
		// so decorations drawn
        if (back != null)
        {
        	// The decor drawable goes on the inner container; the outer view keeps the
        	// xparentbutton background.
        	container.setBackgroundDrawable(back);
        }
        // disable if set
        btn.setEnabled(bEnabled);
        // a disabled button's surrounding layout is made unclickable as well
        LinearLayout llAll = (LinearLayout)(v.findViewById(R.id.TBButtonLayout));
        if ( !bEnabled)
        {
        	// Enabled buttons keep whatever clickability the layout declares.
        	llAll.setClickable(false);
        }
        // Weight 1 on every button divides the spare space equally between them.
        LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
		v.setLayoutParams(lp);
		addView(v);
		tbi.setButton(btn);
		return v;
	}
	
	public void setFit(boolean bFit)
	{
		_fit = bFit;
	}
	
	public void setDecorNode(DecorNode dn)
	{
		mDecorNode = dn;
		// Reset on every call, so a null node or an unrecognised type reverts to label buttons;
		// matching is case-insensitive and reads only the first child of "type", e.g. Combo
		// selects combo.
		buttonType = BTOOLBAR_BUTTON_TYPE_LABEL;	// default
		if (mDecorNode != null)
		{
			ParenNode pn = mDecorNode.findChildNode("type");
			if (pn != null)
			{
				pn = pn.firstChild();
				if (pn != null && pn.TID() != null)
				{
					String satt = pn.TID().toLowerCase();
					if (satt.equals("label"))
					{
						buttonType = BTOOLBAR_BUTTON_TYPE_LABEL;
					}
					else if (satt.equals("image"))
					{
						buttonType = BTOOLBAR_BUTTON_TYPE_IMAGE;
					}
					else if (satt.equals("combo"))
					{
						buttonType = BTOOLBAR_BUTTON_TYPE_COMBO;
					}
				}
			}
		}
	}
		
    @Override
	protected void onDraw(Canvas canvas)
	{
        // standard bg
        if (mDecorNode != null && mDecorNode.findChildNode("bg") != null)
		{
			if (mDecorNode.hasBGColor())
			{
	         	int rgbFG = mDecorNode.getBGColor();
			   	mPaint.setColor(rgbFG);
			   	mPaint.setStyle(Paint.Style.FILL);
			   	canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
			}
			else
			{
				// calculated from decor
				int color = _bg;
				if ( !BGraphics.backgroundGradient(canvas, mPaint, mDecorNode, color, 0, 0, getWidth(), getHeight())
					&& !BGraphics.backgroundResourceImage(mContext, canvas, mPaint, mDecorNode, 0, 0, getWidth(), getHeight()))
				{	// general case back filled window
					mPaint.setColor(_bg);
				   	canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
				}
			}
			// draw bg shapes if specified
			if (mDecorNode.hasShape("bg"))
			{
				BGraphics.drawShapes(mContext, canvas, mPaint, "bg", mDecorNode, 0, 0, getWidth(), getHeight(), false);
			}
		}
		else
		{
	        if (defGradient != null)
			{
	        	// mPaint is shared with the decor path, so its alpha is restored after the
	        	// gradient fill.
	        	int alphaSave = mPaint.getAlpha();
	        	mPaint.setAlpha(defGradient.getAlpha());
				BGraphics.fillRectGradient(canvas, mPaint, defGradient, _bg, 0, 0, getWidth(), getHeight());
	        	mPaint.setAlpha(alphaSave);
			}
			else
			{
				mPaint.setColor(_bg);
			   	canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
			}
		}
  	}
}
