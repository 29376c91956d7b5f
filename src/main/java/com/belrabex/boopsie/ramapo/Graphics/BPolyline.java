/*
 * Draws an open path through points kept in two parallel lists. addPoint creates both lists on
 * first use and appends to both, so matching indices form one point. clear resets them together
 * with the base shape state. draw strokes only the consecutive segments, with no fill and no
 * closing edge, and BPolygon reuses the lists for its closed form.
 */
package com.belrabex.boopsie.ramapo.Graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;

public class BPolyline extends BShape
{
	ArrayList<Double>		_xValues;
	ArrayList<Double>		_yValues;
	
	public BPolyline(int iType)
	{
		super(iType);
	}
	
	@Override
	public void clear()
	{
		super.clear();
		_xValues = null;
		_yValues = null;
	}
	
	public boolean isValid()
	{
		boolean bValid = false;
		switch (super.getType())
		{
			// Only a polyline can be valid, and it needs at least two points.
			case SHAPE_POLYLINE:		bValid = _xValues != null && _xValues.size() > 1;	break;
		}
		return bValid;
	}
	
	/**
	 * Every call appends to both lists, which keeps their sizes equal; draw reads them by shared
	 * index.
	 */
	public void addPoint(double fx, double fy)
	{
		if (_xValues == null)
		{
			_xValues = new ArrayList<Double>();
			_yValues = new ArrayList<Double>();
		}
		
		_xValues.add(fx);
		_yValues.add(fy);
	}
	
	@Override
	public void draw(Context ctx, Canvas g, Paint mPaint, DecorNode dnBase, int xpos, int ypos, int width, int height)
	{
		if (width > 0 && height > 0)
		{
			if (_xValues.size() == 0)	return;
	        
	    	ParenNode pn = getStroke();
	    	if (pn != null && pn.TID().toLowerCase().equals("c"))
	    	{
	    		BStatus status = new BStatus(true);
	    		int iv = DecorNode.parseColorNode(pn,status);
	            if (status.getStatus())
	            {
	            	int rgbOld = mPaint.getColor();
	            	mPaint.setColor(iv);
	    			mPaint.setStyle(Paint.Style.STROKE);
	    			int len = _xValues.size();
	                // n points give n-1 segments: three points draw two, and a single point draws
	                // nothing.
	                for (int i = 0; i < len-1; i++)
	                	g.drawLine(Fixed32.toInt(_xValues.get(i)) + xpos, Fixed32.toInt(_yValues.get(i)) + ypos, Fixed32.toInt(_xValues.get(i+1)) + xpos, Fixed32.toInt(_yValues.get(i+1)) + ypos, mPaint);
	                mPaint.setColor(rgbOld);
	            }
	    	}
	    }
	}
}
