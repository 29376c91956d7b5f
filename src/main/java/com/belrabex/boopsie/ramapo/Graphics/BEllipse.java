package com.belrabex.boopsie.ramapo.Graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * <p>Configuration for circular (and elliptical) rendering
 */
public class BEllipse extends BShape
{
    /**
     * Center and radii are converted with Fixed32.toInt at draw time rather than used directly as
     * pixels.
     */
    double _cx;
    double _cy;
    double _rx;
    double _ry;

    /**
     * Each setter ORs in its own flag, so setting a value twice leaves the mask unchanged.
     */
    private int _maskSet;

    private static final int VAL_CX = 0x01;
    private static final int VAL_CY = 0x02;
    private static final int VAL_RX = 0x10;
    private static final int VAL_RY = 0x20;
    /**
     * Sums to 0x33, and isValid requires every one of these bits.
     */
    private static final int MASK_ELLIPSE = VAL_CX + VAL_CY + VAL_RX + VAL_RY;

    public BEllipse(int iType)
    {
	super(iType);
    }

    /**
     * Only SHAPE_ELLIPSE can be valid; any other type returns false even when all four values are
     * set.
     */
    public boolean isValid()
    {
	boolean isv = false;

	switch(super.getType())
	{
	case SHAPE_ELLIPSE:
	    {
		// For example, mask 0x13 (no RY) ANDed with 0x33 gives 0x13, so the shape is not valid.
		if( (_maskSet & MASK_ELLIPSE) == MASK_ELLIPSE)
		    isv = true;
	    }
	    break;
	}

	return isv;
    }

    /**
     * <p>Set the center x position
     * @param cx
     */
    public void setCX(double cx)
    {
	_cx = cx;
	_maskSet |= VAL_CX;
    }

    /**
     * <p>Set the center y position
     * @param cy
     */
    public void setCY(double cy)
    {
	_cy = cy;
	_maskSet |= VAL_CY;
    }

    /**
     * <p>Set the x radius
     * @param rx
     */
    public void setRX(double rx)
    {
	_rx = rx;
	_maskSet |= VAL_RX;
    }

    /**
     * <p>Set the y radius
     * @param ry
     */
    public void setRY(double ry)
    {
	_ry = ry;
	_maskSet |= VAL_RY;
    }

    @Override
    public void draw(Context ctx, Canvas g, Paint mPaint, DecorNode dnBase, int x, int y, int width, int height)
    {
	int myx;
	int myy;
	int mywidth;
	int myheight;
	int xlocal;
	int ylocal;

	// In inset mode cx and cy offset the top-left corner, and rx and ry shrink the far edges;
	// x=10, width=100, cx=5, rx=15 gives myx=15 and mywidth=100-(15+5)=80.
	if(getInset())
	{
	    xlocal = Fixed32.toInt(_cx);
	    ylocal = Fixed32.toInt(_cy);

	    myx = x + xlocal;
	    myy = y + ylocal;

	    mywidth = width - (Fixed32.toInt(_rx) + xlocal);
	    myheight = height - (Fixed32.toInt(_ry) + ylocal);
	}
	else
	{
	    int cx = Fixed32.toInt(_cx);
	    int cy = Fixed32.toInt(_cy);

	    mywidth = Fixed32.toInt(_rx);
	    myheight = Fixed32.toInt(_ry);

	    // Non-inset mode ignores width and height; the bounding box is the center, relative to x
	    // and y, minus the radius, then doubled to a full diameter.
	    myx = x + cx - mywidth;
	    myy = y + cy - myheight;

	    // With x=0, cx=50 and rx=20, the box starts at 30 and is 40 wide.
	    mywidth *= 2;
	    myheight *= 2;
	}

	// Large insets or non-positive radii give no fill and no stroke.
	if (mywidth <= 0 || myheight <= 0)
	    return;

	ParenNode pnFill = getFill();
	if (pnFill != null)
	{
	    // A "c" child takes precedence, and "url" is only checked when no color child exists.
	    ParenNode pnChild = DecorNode.findChildNode(pnFill, "c");
	    if (pnChild != null)
	    {
		BStatus status = new BStatus(true);
		int iv = DecorNode.parseColorNode(pnChild, status);
		// An unparsable color leaves the shape unfilled.
		if (status.getStatus())
		{
		    int argbOld = mPaint.getColor();
		    mPaint.setColor(iv);

		    Path path = new Path();
		    RectF rOval = new RectF(myx, myy, myx + mywidth, myy + myheight);
		    path.addOval(rOval, Path.Direction.CW);

		    mPaint.setStyle(Paint.Style.FILL);
		    g.drawPath(path, mPaint);

		    // Restoring the color leaves the shared Paint's color as the caller had it.
		    mPaint.setColor(argbOld);
		}
	    }
	    else
	    {
		pnChild = DecorNode.findChildNode(pnFill, "url");
		if (pnChild != null)
		{
		    ParenNode pn = pnChild.firstChild();
		    if (pn != null)
		    {
			// Lowercased for prefix matching and gradient lookup, while BImageSpec receives the
			// original-case id.
			String satt = pn.TID().toLowerCase();
			if (satt != null)
			{
			    if (satt.startsWith("#"))
			    {
				// The lookup key keeps its leading '#', and an unknown id draws no fill.
				BLinearGradient bg = dnBase.hasGradientId(satt);
				if (bg != null)
				{
					BGraphics.fillEllipseGradient(g, mPaint, bg, 0, myx, myy, mywidth, myheight);
				}
			    }
			    else if (satt.startsWith("r:") || satt.startsWith("http://"))
			    {
					BImageSpec is = new BImageSpec(ctx, pn.TID(), pnFill, dnBase != null ? dnBase._uiType : DecorNode.DECORNODE_TYPE_UNDEFINED);

					Bitmap img = is.getImage();

					if (img != null)
					{
						// Tiling is turned on just by the presence of a "tile" child in the fill
						// node.
						BGraphics.fillEllipseImage(g,
                                                    mPaint,
                                                    img,
                                                    is.getAlpha(),
                                                    DecorNode.findChildNode(pnFill, "tile") != null,
                                                    myx,
                                                    myy,
                                                    mywidth,
                                                    myheight);
                                    }
			    }
			}
		    }
		}
	    }
	}
	ParenNode pn = getStroke();
	if (pn != null)
	{
	    // Unlike fill, the stroke node itself must be the "c" color node, and other stroke forms
	    // draw nothing.
	    String scol = pn.TID().toLowerCase();
	    if (scol.equals("c"))
	    {
		BStatus status = new BStatus(true);
		int iv = DecorNode.parseColorNode(pn, status);
		if (status.getStatus())
		{
		    int argbOld = mPaint.getColor();
		    mPaint.setColor(iv);

		    Path path = new Path();
		    RectF rOval = new RectF(myx, myy, myx + mywidth, myy + myheight);
		    path.addOval(rOval, Path.Direction.CW);

		    // Drawing the stroke after the fill puts the outline on top.
		    mPaint.setStyle(Paint.Style.STROKE);
		    g.drawPath(path, mPaint);

		    mPaint.setColor(argbOld);

		}
	    }
	}
    }
}
