/*
 * A Drawable that fills its bounds with opaque white, draws the bitmap scaled to those bounds, and
 * then, when a DecorNode is set, overlays a solid colour, or else a gradient or resource image,
 * followed by any bg shapes. setContext supplies the context those image and shape helpers
 * receive.
 */
package com.belrabex.boopsie.ramapo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.belrabex.boopsie.ramapo.Graphics.BGraphics;
import com.belrabex.boopsie.ramapo.Graphics.DecorNode;

public class Watermark extends Drawable
{
	private BitmapDrawable bmWatermark;
	private Paint mPaint;
	private DecorNode mDecorNode;	// for bg boxes
	private Context mContext;	// for bg boxes

	public Watermark(BitmapDrawable bmd)
	{
		bmWatermark = bmd;
		mPaint = new Paint();
		mPaint.setARGB(255, 255, 255, 255);
		mPaint.setStyle(Paint.Style.FILL);
		mDecorNode = null;
	}
	
	public void setDecorNode(DecorNode dn)
	{
		mDecorNode = dn;
	}
	
	public void setContext(Context ctx)
	{
		mContext = ctx;
	}

	@Override
	public int getOpacity()
	{
		return 0;
	}

	@Override
	public void setAlpha(int alpha)
	{
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter)
	{
	}

	@Override
	public void draw(Canvas canvas)
	{
		Rect rc = getBounds();

		// Reset on every draw because the decor branch leaves a different colour in the shared
		// paint.
		mPaint.setARGB(255, 255, 255, 255);
	   	mPaint.setStyle(Paint.Style.FILL);
	   	canvas.drawRect(rc, mPaint);

		// setBounds stretches the bitmap to the full rectangle.
		bmWatermark.setBounds(rc);
		bmWatermark.draw(canvas);
		// box drawing
		if (mDecorNode != null)
		{
			if (mDecorNode.hasBGColor())
			{
	         	int rgbFG = mDecorNode.getBGColor();
			   	mPaint.setColor(rgbFG);
			   	mPaint.setStyle(Paint.Style.FILL);
			   	canvas.drawRect(rc.left, rc.top, rc.right, rc.bottom, mPaint);
			}
			else
			{
				// calculated from decor
				int color = 0x00FFFFFF;
				// Falls back to a resource image only when no gradient was drawn.
				if ( !BGraphics.backgroundGradient(canvas, mPaint, mDecorNode, color, 0, 0, rc.width(), rc.height()))
				{
					BGraphics.backgroundResourceImage(mContext, canvas, mPaint, mDecorNode, 0, 0, rc.width(), rc.height());
				}
			}
			// draw bg shapes if specified
			if (mDecorNode.hasShape("bg"))
			{
				BGraphics.drawShapes(mContext, canvas, mPaint, "bg", mDecorNode, 0, 0, rc.width(), rc.height(), false);
			}
		}
	}
}
