/*
 * Base class for drawable shapes that holds a type code, the fill and stroke nodes and an inset
 * flag; its draw passes the call to the subclass that matches the type code. The type given to the
 * constructor must match the object's class, because each case casts this to that subclass and a
 * mismatch throws ClassCastException. SHAPE_INVALID or an unknown code draws nothing.
 */
package com.belrabex.boopsie.ramapo.Graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

public class BShape
{
	public static final int SHAPE_INVALID = 0;
	public static final int SHAPE_RECTANGLE = 1;
	public static final int SHAPE_ROUND_RECTANGLE = 2;
	public static final int SHAPE_OVAL_RECTANGLE = 3;
	public static final int SHAPE_ELLIPSE = 4;
	public static final int SHAPE_CIRCLE = 5;
	public static final int SHAPE_LINE = 6;
	public static final int SHAPE_POLYGON = 7;
	public static final int SHAPE_POLYLINE = 8;

	public static final String C_RECT = "rect";
	public static final String C_RRECT = "rrect";
	public static final String C_ORECT = "orect";
	public static final String C_ELLIPSE = "ellipse";
	public static final String C_CIRCLE = "circle";
	public static final String C_LINE = "line";
	public static final String C_POLYGON = "polygon";
	public static final String C_POLYLINE = "polyline";
	
	/**
	 * Entry i names the shape whose type code is i+1, e.g. index 0, "rect", is SHAPE_RECTANGLE.
	 */
	public static final String[] AllShapes  = { C_RECT, C_RRECT, C_ORECT, C_ELLIPSE, C_CIRCLE, C_LINE, C_POLYGON, C_POLYLINE };
	
	public static final int BITS_SET_FILL = 0x01;
	public static final int BITS_SET_STROKE = 0x02;
	
	int _type;
	ParenNode _fill;
	ParenNode _stroke;
	boolean _inset;
	int _maskBits;
	int _fillColor;
	int _strokeColor;
	
	public BShape(int iType) {
		_type = iType;
		_maskBits = 0;
	}
	
	/**
	 * Drops only fill and stroke; type and inset are kept.
	 */
	public void clear() {
		_fill = null;
		_stroke = null;
	}
	
	public int getType() {
		return _type;
	}
	
	public void setFill(ParenNode pn) {
		_fill = pn;
	}
	public ParenNode getFill() {
		return _fill;
	}
	public void setStroke(ParenNode pn) {
		_stroke = pn;
	}
	public ParenNode getStroke() {
		return _stroke;
	}
	/**
	 * For rectangles, inset makes the stored width and height act as margins from the base box
	 * instead of sizes.
	 */
	public void setInset(boolean b) {
		_inset = b;
	}
	public boolean getInset() {
		return _inset;
	}

	
	public void draw(Context ctx, Canvas g, Paint pnt, DecorNode dn, int x, int y, int width, int height) {
		switch (getType()) {
		case SHAPE_RECTANGLE: {
			BRect br = (BRect) this;
			br.draw(ctx, g, pnt, dn, x, y, width, height);
		}
		break;
		case SHAPE_ROUND_RECTANGLE: {
			BRect br = (BRect) this;
			br.draw(ctx, g, pnt, dn, x, y, width, height);		
		}
		break;
		case SHAPE_OVAL_RECTANGLE: {
			BRect br = (BRect) this;
			br.draw(ctx, g, pnt, dn, x, y, width, height);		
		}
		break;
		// Ellipse and circle both go to BEllipse.
		case SHAPE_ELLIPSE :
		case SHAPE_CIRCLE: {
			BEllipse be = (BEllipse) this;
			be.draw(ctx, g, pnt, dn, x, y, width, height);
		}
		break;
		case SHAPE_LINE: {
			BLine bl = (BLine) this;
			bl.draw(ctx, g, pnt, dn, x, y, width, height);
		}
		break;
		case SHAPE_POLYGON: {
			BPolygon bp = (BPolygon) this;
			bp.draw(ctx, g, pnt , dn, x, y, width, height);
		}
		break;
		case SHAPE_POLYLINE: {
			BPolyline bp = (BPolyline) this;
			bp.draw(ctx, g, pnt , dn, x, y, width, height);
		}
		break;
		}
	}
}
