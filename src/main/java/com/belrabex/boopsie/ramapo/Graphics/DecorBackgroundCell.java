/*
 * Drawable for a cell's selected state: it draws the node's selected background color, or else a
 * selected gradient, or else a selected resource image. When none of these draws, or no node is
 * set, it shows the default drawable resized to its own bounds, or failing that fills with _fg.
 * canDraw lets a caller test any node for selected styling beforehand.
 */
package com.belrabex.boopsie.ramapo.Graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class DecorBackgroundCell extends Drawable 
{
	private Context mContext;
	private int _fg;
	private Paint mPaint;
	private DecorNode mDecorNode;
	private Drawable _standardDrawable;

	public DecorBackgroundCell() {
		super();
		
		// Alpha byte 0xC0, which is 192 of 255, over black.
		_fg = 0xC0000000;	/* assume translucent black */
		mPaint = new Paint();
		mPaint.setColor(_fg);
		mPaint.setStyle(Paint.Style.FILL);
		
		mDecorNode = null;
	}
	
	public void setDefaultDrawable(Drawable defDraw) {
		_standardDrawable = defDraw;
	}
	
	public void setFG(int fg) {
		_fg = fg;
	}
	
	public void setDecorNode(DecorNode dn) {
		mDecorNode = dn;
	}
	
	public void setContext(Context ctx) {
		mContext = ctx;
	}
	
	/**
	 * Tests the node passed in rather than mDecorNode, and needs mContext set because the resource
	 * image check receives it.
	 */
	public boolean canDraw(DecorNode dnItem) {
		return dnItem != null && (dnItem.hasSelectedBGColor() || dnItem.hasGradient("sbg") != null || dnItem.hasResourceImage(mContext, "sbg") != null);
	}
	
	public void draw(Canvas g) {
		Rect rc = getBounds();
		boolean bSkipFill = false;
		if (mDecorNode != null) {
			if (mDecorNode.hasSelectedBGColor()) {
				/* draw solid background. */
				bSkipFill = true;
				int rgbSel = mDecorNode.getSelectedBGColor();
				mPaint.setColor(rgbSel);
				mPaint.setStyle(Paint.Style.FILL);
				g.drawRect(rc.left, rc.top, rc.right, rc.bottom, mPaint);
			}
			else {
				// Each helper reports whether it drew, and that decides whether the fallback below
				// still runs.
				bSkipFill = BGraphics.selBackgroundGradient(g, mPaint, mDecorNode, _fg, rc.left, rc.top, rc.width(), rc.height());
				if (!bSkipFill) {
					bSkipFill = BGraphics.selBackgroundResourceImage(mContext, g, mPaint, mDecorNode, rc.left, rc.top, rc.width(), rc.height());
				}
			}
		}
		if (!bSkipFill) {
			if (_standardDrawable == null) {
				mPaint.setColor(_fg);
				mPaint.setStyle(Paint.Style.FILL);
				g.drawRect(rc.left, rc.top, rc.right, rc.bottom, mPaint);
			}
			else {
				_standardDrawable.setBounds(getBounds());
				_standardDrawable.draw(g);
			}
		}
	}

	/**
	 * -3 is PixelFormat.TRANSLUCENT.
	 */
	public int getOpacity() {
		return -3;
	}

	public void setAlpha(int arg0) {
	}

	public void setColorFilter(ColorFilter arg0) {
	}
}
