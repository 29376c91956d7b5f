package com.belrabex.boopsie.ramapo.Graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public class BPolygon extends BPolyline
{
	public BPolygon(int iType)
	{
		super(iType);
	}
	
	@Override
	public boolean isValid()
	{
		boolean bValid = false;
		switch (super.getType())
		{
			// Only a polygon can be valid, and it needs at least two points.
			case SHAPE_POLYGON:		bValid = _xValues != null && _xValues.size() > 1;	break;
		}
		return bValid;
	}

	@Override
	public void draw(Context ctx, Canvas g, Paint mPaint, DecorNode dnBase, int xpos, int ypos, int width, int height)
	{
		// An empty or zero-sized box draws nothing at all.
		if (width > 0 && height > 0)
		{
			int alen = _xValues.size();
			if (alen != 0)
			{
				int[] xpts = new int[alen];
				int[] ypts = new int[alen];
				int i;
				
				for (i=0; i<alen; ++i)
				{
					xpts[i] = Fixed32.toInt(_xValues.get(i));
					ypts[i] = Fixed32.toInt(_yValues.get(i));
				}
				
		        ParenNode pnFill = getFill();
		        if (pnFill != null)
		        {
		        	// A "c" colour child wins over any "url" child in the same fill.
		        	ParenNode pnChild = DecorNode.findChildNode(pnFill,"c");
		        	if (pnChild != null)
		        	{
		                BStatus status = new BStatus(true);
		                int iv = DecorNode.parseColorNode(pnChild, status);
		                if (status.getStatus())
		                {
		                    Path path = new Path();
		                    path.moveTo(xpts[0] +xpos, ypts[0] +ypos);
		                    for (i = 1; i < alen; i++)
	                        	path.lineTo(xpts[i] +xpos, ypts[i] +ypos);
		                    path.close();
		                    int rgbOld = mPaint.getColor();
		                    mPaint.setColor(iv);
		                    mPaint.setStyle(Paint.Style.FILL);
		                    g.drawPath(path, mPaint);
		                    mPaint.setColor(rgbOld);
		                }
		        	}
		        	else
		        	{
		        		ParenNode pnUrl = DecorNode.findChildNode(pnFill, "url");
		        		if (pnUrl != null)
		        		{
		        			ParenNode pn = pnUrl.firstChild();
		        			if (pn != null)
		        			{
		        				// The lowercased text only chooses the branch; BImageSpec receives
		        				// the original TID.
		        				String satt = pn.TID().toLowerCase();
		        				if (satt != null)
		        				{
			    	                if (satt.startsWith("#"))
									{
										BLinearGradient bg = dnBase.hasGradientId(satt);
										if (bg != null)
										{
											BGraphics.fillPolygonGradient(g, mPaint, bg, 0, xpts, ypts, xpos, ypos, width, height);
										}
									}
									else if (satt.startsWith("r:") || satt.startsWith("http://"))
									{
										// Without a base node, the image is requested with
										// DECORNODE_TYPE_UNDEFINED as its view type.
										BImageSpec bimage = new BImageSpec(ctx, pn.TID(), pnFill, dnBase != null ? dnBase._uiType : DecorNode.DECORNODE_TYPE_UNDEFINED);
										Bitmap img = bimage.getImage();
										if (img != null)
										{
											// Only the presence of a "tile" child matters; its
											// contents are not read.
											ParenNode pnFit = DecorNode.findChildNode(pnFill, "tile");
											BGraphics.fillPolygonWithImage(g, mPaint, img, bimage.getAlpha(), pnFit != null, xpts, ypts, xpos, ypos, width, height);
										}
									}
		        				}
		        			}
		        		}
		        	}
		        }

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
		    			// This is the closing edge from the last point back to the first; the loop
		    			// below draws the remaining edges in order.
		    			g.drawLine(xpts[alen-1] +xpos, ypts[alen-1] +ypos, xpts[0] +xpos, ypts[0] +ypos, mPaint);
		                for (i = 0; i < alen-1; i++)
		                	g.drawLine(xpts[i] +xpos, ypts[i] +ypos, xpts[i+1] +xpos, ypts[i+1] +ypos, mPaint);
		                mPaint.setColor(rgbOld);
		            }
		    	}
		    }
		}
	}
}
