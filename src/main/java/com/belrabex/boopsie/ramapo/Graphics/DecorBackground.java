/*
 * Drawable that paints a view background from a DecorNode's style. It tries, in order, a solid
 * background color, then a gradient, then a resource image, then a plain _fg fill, stopping at the
 * first that draws, and then draws any "bg" shapes over it. With no node set, it fills the bounds
 * with _fg. The context given to setContext is what the image and shape helpers receive.
 */
package com.belrabex.boopsie.ramapo.Graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class DecorBackground extends Drawable 
{
	private Context mContext;
	private int _fg;
	private Paint mPaint;
	private DecorNode mDecorNode;

	public DecorBackground() {
		super();
		
		_fg = 0xFFFFFFFF;	/* assume white */
		mPaint = new Paint();
		mPaint.setColor(_fg);
		mPaint.setStyle(Paint.Style.FILL);
		
		mDecorNode = null;
	}
	
	/**
	 * Read only at draw time; the paint color set in the constructor is not updated here.
	 */
	public void setFG(int iv) {
		_fg = iv;
	}
	
	public void setDecorNode(DecorNode dn) {
		mDecorNode = dn;
	}
	
	public void setContext(Context ctx) {
		mContext = ctx;
	}
	
	public void draw(Canvas g) {
		Rect rc = getBounds();
		if (mDecorNode != null) {
			if (mDecorNode.hasBGColor()) {
				/* draw solid background. */
				int rgbFG = mDecorNode.getBGColor();
				mPaint.setColor(rgbFG);
				mPaint.setStyle(Paint.Style.FILL);
				g.drawRect(rc.left, rc.top, rc.right, rc.bottom, mPaint);
			}
			else {
				int iv = _fg;
				if (!BGraphics.backgroundGradient(g, mPaint, mDecorNode, iv, rc.left, rc.top, rc.width(), rc.height())) {
					if (!BGraphics.backgroundResourceImage(mContext, g, mPaint, mDecorNode, rc.left, rc.top, rc.width(), rc.height())) {
						mPaint.setColor(_fg);
						g.drawRect(rc, mPaint);
					}
				}
			}

			/* Check the dom for extra elements to draw in the background. */
			if (mDecorNode.hasShape("bg")) 
			{
				BGraphics.drawShapes(mContext, g, mPaint, "bg", mDecorNode, rc.left, rc.top, rc.width(), rc.height(), false);			
			}
		}
		else {
			mPaint.setColor(_fg);
			g.drawRect(rc, mPaint);
		}
	}

	/**
	 * 0 is PixelFormat.UNKNOWN.
	 */
	public int getOpacity() {
		return 0;
	}

	public void setAlpha(int arg0) {
	}

	public void setColorFilter(ColorFilter arg0) {
	}
}
