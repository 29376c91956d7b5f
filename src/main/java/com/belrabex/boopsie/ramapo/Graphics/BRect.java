/*
 * Draws plain, rounded and oval-ended rectangles onto an Android canvas from parsed fill and
 * stroke nodes. Setters store each value as a double and mark it in a bit mask that isValid checks
 * against the shape type. draw works out the target box from those values and the base box, clips
 * to the base box, fills with a solid color, a named gradient or an image, then outlines with a
 * stroke color, putting the shared paint's color or alpha back after each use.
 */
package com.belrabex.boopsie.ramapo.Graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class BRect extends BShape
{
	double _x;
	double _y;
	double _width;
	double _height;
	double _rx = 0;
	double _ry = 0;
	
	/**
	 * Holds one VAL_ flag for each setter that has been called; values never set keep their
	 * defaults and their bits stay clear.
	 */
	private int _maskSet;
	private static final int VAL_X = 0x01;
	private static final int VAL_Y = 0x02;
	private static final int VAL_WIDTH = 0x04;
	private static final int VAL_HEIGHT = 0x08;
	private static final int VAL_RX = 0x10;
	private static final int VAL_RY = 0x20;
	
	private static final int MASK_RECTANGLE = VAL_X | VAL_Y | VAL_WIDTH | VAL_HEIGHT;
	private static final int MASK_ROUND_RECTANGLE = VAL_X | VAL_Y | VAL_WIDTH | VAL_HEIGHT | VAL_RX | VAL_RY;

	public BRect(int iType) {
		super(iType);
	}
	
	/**
	 * For all three rectangle types the result is true only once x, y, width and height have all
	 * been set; the radius bits are not required, so an unset radius stays zero. Any other type
	 * gives false.
	 */
	public boolean isValid() {
		boolean bres = false;
		switch (super.getType()) {
		case SHAPE_RECTANGLE:
			bres = (_maskSet & MASK_RECTANGLE) == MASK_RECTANGLE;
			break;
		case SHAPE_ROUND_RECTANGLE:
			bres = (_maskSet & MASK_RECTANGLE) == MASK_RECTANGLE || (_maskSet & MASK_RECTANGLE) == MASK_ROUND_RECTANGLE;
			break;
		case SHAPE_OVAL_RECTANGLE:
			bres = (_maskSet & MASK_RECTANGLE) == MASK_RECTANGLE;
			break;
		}
		return bres;
	}
	
	public void setX(double v) {
		_x = v;
		_maskSet |= VAL_X;
	}
	public void setY(double v) {
		_y = v;
		_maskSet |= VAL_Y;
	}
	public void setWidth(double v) {
		_width = v;
		_maskSet |= VAL_WIDTH;
	}
	public void setHeight(double v) {
		_height = v;
		_maskSet |= VAL_HEIGHT;
	}
	public void setRX(double v) {
		_rx = v;
		_maskSet |= VAL_RX;
	}
	public void setRY(double v) {
		_ry = v;
		_maskSet |= VAL_RY;
	}
	
	public void draw(Context ctx, Canvas g, Paint mPaint, DecorNode dnBase, int x, int y, int width, int height) {
		int	myx;
		int myy;
		int mywidth;
		int myheight;
		
		// With inset set, _x and _y are offsets from the base box's top-left, and _width and
		// _height act as right and bottom margins; a base of 0,0,200,100 with values 10,5,10,5
		// gives a box at 10,5 sized 180 by 90.
		if (super.getInset()) {
			/* place the shape offset in from base rect */
			int xlocal = Fixed32.toInt(_x);
			int ylocal = Fixed32.toInt(_y);
			myx = x + xlocal;
			myy = y + ylocal;
			mywidth = width - (xlocal + Fixed32.toInt(_width));
			myheight = height - (ylocal + Fixed32.toInt(_height));
		}
		else {
			/* output address is relative to shape-bounding rectangle. */
			myx = x + Fixed32.toInt(_x);
			myy = y + Fixed32.toInt(_y);
			mywidth = Fixed32.toInt(_width);
			myheight = Fixed32.toInt(_height);
		}			
			
		// A box with no positive width or height draws nothing and never saves the canvas, so the
		// save and restore below stay paired.
		if (mywidth > 0 && myheight > 0) {
			int cx = Fixed32.toInt(_rx);
			int cy = Fixed32.toInt(_ry);
			// Saving before clipping lets the final restore remove the clip; drawing stays inside
			// the base box even when the target box extends past it.
			g.save();
			g.clipRect(x, y, x + width, y + height);
			
			ParenNode pnFill = super.getFill();
			if (pnFill != null) {
				// The fill is a "c" color child or, failing that, a "url" child whose first token
				// names a gradient or an image; a fill with neither draws no fill.
				ParenNode pnChild = DecorNode.findChildNode(pnFill, "c");
				if (pnChild != null) {
					/* fill style is color */
					BStatus status = new BStatus(true);
					int iv = DecorNode.parseColorNode(pnChild, status);
					if (status.getStatus()) {
						// The paint belongs to the caller, so its color is saved here and put back
						// after drawing.
						int rgbOld = mPaint.getColor();
						mPaint.setColor(iv);
						mPaint.setStyle(Paint.Style.FILL);
						if (super.getType() == SHAPE_RECTANGLE) {
							g.drawRect(myx, myy, myx + mywidth, myy + myheight, mPaint);
						}
						else if (super.getType() == SHAPE_ROUND_RECTANGLE) {
							// Radii are clamped to half the box, e.g. rx 40 on a 50-wide box
							// becomes 25; if either radius is then zero or less, nothing is
							// filled, not even a square-cornered box.
							if (cx > mywidth / 2) {
								cx = mywidth / 2;
							}
							if (cy > myheight / 2) {
								cy = myheight / 2;
							}
							if (cx > 0 && cy > 0) {
								RectF myR = new RectF(myx, myy, myx + mywidth, myy + myheight);
								g.drawRoundRect(myR, cx, cy, mPaint);
							}
						}
						else if (super.getType() == SHAPE_OVAL_RECTANGLE) {
							// Both radii become the shorter side, so a 100 by 40 box uses 40.
							if (mywidth > myheight) {
								cx = myheight;
							}
							else {
								cx = mywidth;
							}
							cy = cx;
							if (cx > 0 && cy > 0) {
								RectF myR = new RectF(myx, myy, myx + mywidth, myy + myheight);
								g.drawRoundRect(myR, cx, cy, mPaint);
							}
						}
						mPaint.setColor(rgbOld);
					}
				}
				else {
					pnChild = DecorNode.findChildNode(pnFill, "url");
					if (pnChild != null) {
						ParenNode pn = pnChild.firstChild();
						if (pn != null) {
							String satt = pn.TID().toLowerCase();
							if (satt != null) {
								if (satt.startsWith("#")) {
									/* reference to gradient. */
									BLinearGradient bg = dnBase.hasGradientId(satt);
									if (bg != null) {
										// The gradient's alpha, masked to 0 to 255, replaces the
										// paint alpha for this fill, and the caller's alpha is
										// restored afterward.
										int alphaOld = mPaint.getAlpha();
										mPaint.setAlpha(bg.getAlpha() & 0xff);
										if (super.getType() == SHAPE_RECTANGLE) {
											BGraphics.fillRectGradient(g, mPaint, bg, 0, myx, myy, mywidth, myheight);
										}
										else if (super.getType() == SHAPE_ROUND_RECTANGLE) {
											if (cx > mywidth / 2) {
												cx = mywidth / 2;
											}
											if (cy > myheight / 2) {
												cy = myheight / 2;
											}
											if (cx > 0 && cy > 0) {
												BGraphics.fillRoundRectGradient(g, mPaint, bg, 0, myx, myy, mywidth, myheight, cx, cy);
											}
										}
										else if (super.getType() == SHAPE_OVAL_RECTANGLE) {
											// Here the radius is half the shorter side, so a 100
											// by 40 box uses 20.
											if (mywidth > myheight) {
												cx = myheight / 2;
											}
											else {
												cx = mywidth / 2;
											}
											cy = cx;
											if (cx > 0 && cy > 0) {
												BGraphics.fillRoundRectGradient(g,  mPaint, bg, 0, myx, myy, mywidth, myheight, cx, cy);
											}
										}
										mPaint.setAlpha(alphaOld);
									}					
								}
								else if (satt.startsWith("r:") || satt.startsWith("http://")) {
									/* Resource Address. */
									BImageSpec bimage = new BImageSpec(ctx, satt, pnFill, dnBase != null ? dnBase._uiType : DecorNode.DECORNODE_TYPE_UNDEFINED);
									// A null dnBase passes DECORNODE_TYPE_UNDEFINED as the node
									// type; if no bitmap comes back, no fill is drawn.
									Bitmap img = bimage.getImage();
									if (img != null) {
										if (super.getType() == SHAPE_RECTANGLE) {
											// The tile flag is true exactly when the fill node
											// also has a "tile" child.
											BGraphics.fillRectWithImage(g, mPaint, img, bimage.getAlpha(), DecorNode.findChildNode(pnFill, "tile") != null, myx, myy, mywidth, myheight);
										}
										else if (super.getType() == SHAPE_ROUND_RECTANGLE) {
											if (cx > mywidth / 2) {
												cx = mywidth / 2;
											}
											if (cy > myheight / 2) {
												cy = myheight / 2;
											}
											if (cx > 0 && cy > 0) {
												BGraphics.fillRoundRectImage(g, mPaint, img, bimage.getAlpha(), DecorNode.findChildNode(pnFill, "tile") != null, myx, myy, mywidth, myheight, cx, cy);
											}
										}
										else if (super.getType() == SHAPE_OVAL_RECTANGLE) {
											if (mywidth > myheight) {
												cx = myheight / 2;
											}
											else {
												cx = mywidth / 2;
											}
											cy = cx;
											if (cx > 0 && cy > 0) {
												BGraphics.fillRoundRectImage(g, mPaint, img, bimage.getAlpha(), DecorNode.findChildNode(pnFill, "tile") != null, myx, myy, mywidth, myheight, cx, cy);
											}
										}
									}
								}
							}
						}
					}
				}
			}
			// Unlike the fill, the stroke node must itself be the "c" color node rather than
			// contain one; the outline uses the same target box and is drawn after the fill, so it
			// sits on top.
			ParenNode pn = super.getStroke();
			if (pn != null && pn.TID().toLowerCase().equals("c")) {
				BStatus status = new BStatus(true);
				int iv = DecorNode.parseColorNode(pn, status);
				if (status.getStatus()) {
					int rgbOld = mPaint.getColor();
					mPaint.setColor(iv);
					mPaint.setStyle(Paint.Style.STROKE);
					if (super.getType() == SHAPE_RECTANGLE) {
						g.drawRect(myx, myy, myx + mywidth, myy + myheight, mPaint);
					}
					else if (super.getType() == SHAPE_ROUND_RECTANGLE) {
						if (cx > mywidth / 2) {
							cx = mywidth / 2;
						}
						if (cy > myheight / 2) {
							cy = myheight / 2;
						}
						if (cx > 0 && cy > 0) {
							RectF myR = new RectF(myx, myy, myx + mywidth, myy + myheight);
							g.drawRoundRect(myR, cx, cy, mPaint);
						}
					}
					else if (super.getType() == SHAPE_OVAL_RECTANGLE) {
						// Recomputed as the full shorter side, because a gradient or image fill
						// above may have halved cx.
						if (mywidth > myheight) {
							cx = myheight;
						}
						else {
							cx = mywidth;
						}
						cy = cx;
						if (cx > 0 && cy > 0) {
							RectF myR = new RectF(myx, myy, myx + mywidth, myy + myheight);
							g.drawRoundRect(myR, cx, cy, mPaint);
						}
					}
					mPaint.setColor(rgbOld);
				}				
			}
			g.restore();
		}
	}
}
