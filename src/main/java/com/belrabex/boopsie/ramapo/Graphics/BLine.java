/*
 * Holds a line segment whose four coordinates are set separately. Each setter records a bit in
 * _maskSet, and isValid requires all four bits and the SHAPE_LINE type. draw places the points
 * relative to the target box and strokes the segment only when the stroke node is a "c" colour
 * that parses, restoring the paint colour afterwards.
 */
package com.belrabex.boopsie.ramapo.Graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public class BLine extends BShape
{
	double			_x1;
	double			_y1;
	double			_x2;
	double			_y2;
	
	/**
	 * The bits are 0, 1, 4 and 5, so MASK_LINE is 0x33; a line is complete only when all four are
	 * present.
	 */
	private static final int VAL_X1			= (1 << 0);
	private static final int VAL_X2			= (1 << 4);
	private static final int VAL_Y1			= (1 << 1);
	private static final int VAL_Y2			= (1 << 5);
	private static final int MASK_LINE		= (VAL_X1 | VAL_X2 | VAL_Y1 | VAL_Y2);
	
	private int		_maskSet;
	
	public BLine(int iType)
	{
		super(iType);
	}
	
	public boolean isValid()
	{
		boolean bValid = false;
		switch (super.getType())
		{
			// Only a line can be valid; any other type reports false.
			case SHAPE_LINE:		bValid = (_maskSet & MASK_LINE) == MASK_LINE;		break;
		}
		return bValid;
	}

	
	public void setX1(double x1)
	{
		_x1 = x1;
		_maskSet |= VAL_X1;
	}

	public void setY1(double y1)
	{
		_y1 = y1;
		_maskSet |= VAL_Y1;
	}

	public void setX2(double x2)
	{
		_x2 = x2;
		_maskSet |= VAL_X2;
	}
	
	public void setY2(double y2)
	{
		_y2 = y2;
		_maskSet |= VAL_Y2;
	}

    public void draw(Canvas g, Paint mPaint, DecorNode dnBase, int x, int y, int width, int height)
    {
        int x1;
        int y1;
        int x2;
        int y2;
        if (getInset())
        {
        	x1 = x+Fixed32.toInt(_x1);
        	y1 = y+Fixed32.toInt(_y1);
        	// With inset, the second point is measured back from the right and bottom edges: x=10,
        	// width=100 and an _x2 converting to 5 give x2=105.
        	x2 = x+width-Fixed32.toInt(_x2);
        	y2 = y+height-Fixed32.toInt(_y2);
        }
        else
        {
        	x1 = x+Fixed32.toInt(_x1);
        	y1 = y+Fixed32.toInt(_y1);
        	x2 = x+Fixed32.toInt(_x2);
        	y2 = y+Fixed32.toInt(_y2);
        }
        
        ParenNode pn = getStroke();
    	// The stroke node itself must have the ID "c"; any other stroke kind draws nothing.
    	if (pn != null && pn.TID().toLowerCase().equals("c"))
    	{
    		BStatus status = new BStatus(true);
    		int iv = DecorNode.parseColorNode(pn,status);
            if (status.getStatus())
            {
                int argbOld = mPaint.getColor();
                mPaint.setColor(iv);
                Path path = new Path();
                path.moveTo(x1, y1);
                path.lineTo(x2, y2);
                mPaint.setStyle(Paint.Style.STROKE);
                g.drawPath(path, mPaint);
                mPaint.setColor(argbOld);
            }
    	}
    }
}
