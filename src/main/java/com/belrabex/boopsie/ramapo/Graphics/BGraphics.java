package com.belrabex.boopsie.ramapo.Graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;

import com.belrabex.boopsie.ramapo.view.BPSocket;

import java.util.Vector;

/** graphics utilities that are commonly used */

public class BGraphics {

	BGraphics() {		
	}	
	
	/** tint the bitmap by scaling its red, green and blue channels by the color, keeping its alpha */
	
	public static BitmapDrawable tintBitmap(Bitmap pinhead, int icolor) {
    	// The matrix scales red, green and blue by the color's channels and passes alpha through
    	// unchanged, so transparent areas of the source stay transparent.
    	ColorMatrix cm = new ColorMatrix();

    	float r = ((icolor >> 16) & 0xFF) / 255.0f;
    	float g = ((icolor >> 8) & 0xFF) / 255.0f;
    	float b = (icolor & 0xFF) / 255.0f;

    	cm.set(new float[] {
    		r, 0, 0, 0, 0,
            0, g, 0, 0, 0,
            0, 0, b, 0, 0,
            0, 0, 0, 1, 0
    	});

    	// ARGB_4444 keeps only 4 bits per channel, so the tinted result loses precision against
    	// the source.
    	Bitmap bmColor = Bitmap.createBitmap(pinhead.getWidth(), pinhead.getHeight(), Bitmap.Config.ARGB_4444);
            
    	Canvas c = new Canvas(bmColor);
        Paint p = new Paint();
        // Clearing to fully transparent makes the source bitmap, filtered, the only thing in the
        // result.
        bmColor.eraseColor(0); //so we dont inherit the color
        p.setColorFilter(new ColorMatrixColorFilter(cm));
        c.drawBitmap(pinhead, 0, 0, p);
        BitmapDrawable bmd = new BitmapDrawable(bmColor);
        bmd.setBounds(0, 0, bmd.getIntrinsicWidth(), bmd.getIntrinsicHeight());
        
        return bmd;
    }
	
	/** recolor the bitmap: each channel comes from the summed source channels scaled by the color */
	
	public static BitmapDrawable colorBitmap(Bitmap pinhead, int icolor) {
    	ColorMatrix cm = new ColorMatrix();

    	float a = ((icolor >> 24) & 0xFF) / 255.0f;
    	float r = ((icolor >> 16) & 0xFF) / 255.0f;
    	float g = ((icolor >> 8) & 0xFF) / 255.0f;
    	float b = (icolor & 0xFF) / 255.0f;

    	// Each output channel is the sum of the source's red, green and blue scaled by one color
    	// channel, and the result clamps at 255. A gray source pixel of 100,100,100 with r = 0.5
    	// gives red 150. Alpha is scaled by the color's alpha.
    	cm.set(new float[] {
    		r,r,r, 0, 0,
            g,g,g, 0, 0,
            b,b,b, 0, 0,
            0, 0, 0, a, 0
    	});

    	Bitmap bmColor = Bitmap.createBitmap(pinhead.getWidth(), pinhead.getHeight(), Bitmap.Config.ARGB_4444);
            
    	Canvas c = new Canvas(bmColor);
        Paint p = new Paint();
        bmColor.eraseColor(0); //so we dont inherit the color
        p.setColorFilter(new ColorMatrixColorFilter(cm));
        c.drawBitmap(pinhead, 0, 0, p);
        BitmapDrawable bmd = new BitmapDrawable(bmColor);
        bmd.setBounds(0, 0, bmd.getIntrinsicWidth(), bmd.getIntrinsicHeight());
        
        return bmd;
    }
	
	
	/**
	 * Multiplies the two colors channel by channel, alpha included, each product divided back into
	 * 0..255. 0x80FF8000 tinted by 0xFFFF0080 gives alpha 128*255/255 = 128, red 255, green
	 * 128*0/255 = 0 and blue 0, so 0x80FF0000.
	 */
	public static int tintColor(int iColor, int iTint) {
		int ia = ((iColor >> 24) & 0xFF) * ((iTint >> 24) & 0xFF) / 255;
		int ir = ((iColor >> 16) & 0xFF) * ((iTint >> 16) & 0xFF) / 255;
		int ig = ((iColor >> 8) & 0xFF) * ((iTint >> 8) & 0xFF) / 255;
		int ib = ((iColor) & 0xFF) * ((iTint) & 0xFF) / 255;
		
		// Alpha can reach 255, so the shift into the top byte may set the sign bit. That is only
		// the packed ARGB form, not a negative value.
		return (ia << 24) | (ir << 16) | (ig << 8) | ib;
	}

	/**
	 * given a single color, build a two color gradient around it,
	 * varying value for grays and saturation otherwise
	 */
	
	private static int[] gradientFromSingleColor (int iv) {
		BPColor blow = new BPColor (iv);
		BPColor bhigh = new BPColor (0,0,0);
		// Hue and saturation both zero count as a gray, which has no hue to vary, so the ramp
		// moves value instead.
		if (blow._s == 0 && blow._h == 0) {
			///range of value
			int vlow = blow._v - 10;
			int vhigh = blow._v + 10;
			if (vlow < 0)
				vlow = 0;
			if (vhigh > 100)
				vhigh = 100;
			// For grays the first color returned is the lighter one, with value raised by 10, and
			// the second is the darker one.
			blow.setHSV(0,0,vhigh);
			bhigh.setHSV(0,0,vlow);
		} else {
			int slow = blow._s - 10;
			if (slow < 0)
				slow = 0;
			int shigh = blow._s + 10;
			if (shigh > 100)
				shigh = 100;
			// Both ends keep the base hue and value and differ only in saturation. The second
			// color returned is the more saturated one.
			bhigh.setHSV(blow._h,shigh,blow._v);
			blow.setHSV(blow._h,slow,blow._v);
		}
		return new int[] {blow.getColor(),bhigh.getColor()};
	}
	
	
	/** backgroundGradientBase paints the gradient of the decoration node
	 * for the given selector as the background rectangle of a widget
	 * @param sSel -- selector to use "sbg" or "bg" for selected or normal
	 * @param g -- the canvas to draw on
	 * @param pnt -- the paint to do the painting with
	 * @param decorNode -- decoration node to draw using
	 * @param iv -- base value to use as color if no other color is available
	 * @param xpos left edge
	 * @param ypos top edge
	 * @param width width of rectangle to fill
	 * @param height height of rectangle to fill
	 * @return true if a gradient was drawn
	 */

	public static boolean backgroundGradientBase (String sSel, Canvas g, Paint pnt, DecorNode decorNode, int iv, int xpos, int ypos, int width, int height) {

		boolean bRet = false;
		
		if (decorNode != null) {
			// get the currently set gradient
			BLinearGradient bg = decorNode.hasGradient(sSel);
			if (bg != null) {
				// The gradient's alpha is put on the paint because the fill routines build every
				// gradient color's alpha from the paint. The caller's alpha is put back afterward.
				int alphaSave = pnt.getAlpha();
				pnt.setAlpha(bg.getAlpha());	
				fillRectGradient(g, pnt, bg, iv, xpos, ypos, width, height);
				pnt.setAlpha(alphaSave);
				bRet = true;
			}
		}
		return bRet;
	}
	
	/** backgroundGradient paints the normal ("bg") gradient of the decoration node
	 * as the background rectangle of a widget
	 * @param g -- the canvas to draw on
	 * @param pnt -- the paint to do the painting with
	 * @param decorNode -- decoration node to draw using
	 * @param iv -- base value to use as color if no other color is available
	 * @param xpos left edge
	 * @param ypos top edge
	 * @param width width of rectangle to fill
	 * @param height height of rectangle to fill
	 * @return true if a gradient was drawn
	 */

	public static boolean backgroundGradient (Canvas g, Paint pnt, DecorNode decorNode, int iv, int xpos, int ypos, int width, int height) {
		return backgroundGradientBase("bg",g,pnt,decorNode,iv,xpos,ypos,width,height);
	}
	
	/** selBackgroundGradient paints the selected ("sbg") gradient of the decoration node
	 * as the background rectangle of a widget
	 * @param g -- the canvas to draw on
	 * @param pnt -- the paint to do the painting with
	 * @param decorNode -- decoration node to draw using
	 * @param iv -- base value to use as color if no other color is available
	 * @param xpos left edge
	 * @param ypos top edge
	 * @param width width of rectangle to fill
	 * @param height height of rectangle to fill
	 * @return true if a gradient was drawn
	 */

	public static boolean selBackgroundGradient (Canvas g, Paint pnt, DecorNode decorNode, int iv, int xpos, int ypos, int width, int height) {
		return backgroundGradientBase("sbg",g,pnt,decorNode,iv,xpos,ypos,width,height);
	}
	
	/** draw up the shapes in this widget */
	
	public static void drawShapes (Context ctx, Canvas g, Paint pnt, String sTag, DecorNode dn, int x, int y, int width, int height, boolean bInsetOnly) {
		// Nothing is drawn for a missing node or an empty area. With bInsetOnly set, only shapes
		// marked as inset are drawn.
		if (dn != null && width > 0 && height > 0) {
			Vector<BShape> shapes = dn.getShapesForTag(sTag);
			if (shapes != null) {
				for (int i = 0; i < shapes.size(); i++) {
					BShape bs = shapes.elementAt(i);
					if (bInsetOnly == false || bs.getInset() == true)
						bs.draw(ctx,g,pnt,dn,x,y,width,height);
				}
			}
		}
	}
	
	/** filling basic gradients -- if the gradient has no colors then ramp a little around the base color */

	public static void fillRectGradient (Canvas g, Paint mPaint, BLinearGradient bg, int iv, int xpos, int ypos, int width, int height) {
		if (width > 0 && height > 0) {
			int gColors[] = bg.getColors();
			int stops[] = bg.getStops();
			// With no colors on the gradient, a two-stop ramp at 0 and 100 is built around the
			// base value iv.
			if (gColors == null) {
				int[] ivFromTo = gradientFromSingleColor (iv);
				gColors = new int[2];
				gColors[0] = ivFromTo[0];
				gColors[1] = ivFromTo[1];
				stops = new int[2];
				stops[0] = 0;
				stops[1] = 100;
			}
			// Colors and stops must pair one to one. An empty or mismatched gradient draws
			// nothing.
			if (gColors.length == stops.length && gColors.length != 0) {
				int alen = gColors.length;
				// a single color, fill solid
				if (alen == 1) {
					int alpha = mPaint.getAlpha();
					// setColor also replaces the paint's alpha, so the alpha read just before is
					// put back, and the caller's alpha controls opacity.
					mPaint.setColor(gColors[0]);
					mPaint.setAlpha(alpha);
					Path path = new Path();
					path.addRect(xpos,ypos,xpos+width,ypos+height,Path.Direction.CW);
					mPaint.setStyle(Paint.Style.FILL);
					g.drawPath(path,mPaint);
				} else {
					// prepare the gradient colors
					int alpha = mPaint.getAlpha();
					int[] ptcolors = new int[alen];
					float[] fstops = new float[alen];
					for (int i = 0; i < alen; i++) {
						// Stops are percentages 0..100, and LinearGradient takes fractions 0..1. A
						// stop of 40 becomes 0.4.
						fstops[i] = stops[i] / 100.0f;
						// Each color's own alpha is dropped for the paint's alpha. With paint
						// alpha 128, 0xFF336699 becomes 0x80336699.
						ptcolors[i] = (alpha << 24) | (gColors[i] & 0x00FFFFFF);
					}
					LinearGradient mGradient;
					// build the gradient
					switch(bg.getType()) {
					case BLinearGradient.GRADIENT_TB:
						mGradient = new LinearGradient(xpos,ypos,xpos+0,ypos+height,ptcolors,fstops,TileMode.CLAMP);
						break;
					case BLinearGradient.GRADIENT_LR:
						mGradient = new LinearGradient(xpos,ypos,xpos+width,ypos+0,ptcolors,fstops,TileMode.CLAMP);
						break;
					case BLinearGradient.GRADIENT_RL:
						mGradient = new LinearGradient(xpos+width,ypos,xpos+0,ypos+0,ptcolors,fstops,TileMode.CLAMP);
						break;
					default:
						mGradient = new LinearGradient(xpos,ypos+height,xpos+0,ypos+0,ptcolors,fstops,TileMode.CLAMP);
						break;
					}
					// add to the path to fill
					Path path = new Path();
					// draw as clipped in rectangle per the path
					path.addRect(xpos,ypos,xpos+width,ypos+height,Path.Direction.CW);
					mPaint.setShader(mGradient);
					// SRC_OVER paints the gradient over whatever the canvas holds, transparent
					// pixels included, as the solid fill does. The mode and shader are cleared
					// after, because the paint is shared with later drawing.
					mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
					g.drawPath(path,mPaint);
					mPaint.setXfermode(null);
					mPaint.setShader(null);
				}
			}
		}
	}

	public static void fillEllipseGradient (Canvas g, Paint mPaint, BLinearGradient bg, int iv, int xpos, int ypos, int width, int height) {
		if (width > 0 && height > 0) {
			int gColors[] = bg.getColors();
			int stops[] = bg.getStops();
			// Same color and stop rules as fillRectGradient, but for an oval inside the box. This
			// one draws with the normal mode, over whatever is already there.
			if (gColors == null) {
				int[] ivFromTo = gradientFromSingleColor (iv);
				gColors = new int[] {ivFromTo[0],ivFromTo[1]};
				stops = new int[2];
				stops[0] = 0;
				stops[1] = 100;
			}
			if (gColors.length == stops.length && gColors.length != 0) {
				int alen = gColors.length;
				// a single color, fill solid
				if (alen == 1) {
					int alpha = mPaint.getAlpha();
					mPaint.setColor(gColors[0]);
					mPaint.setAlpha(alpha);
					Path path = new Path();
					RectF rOval = new RectF(xpos,ypos,xpos+width,ypos+height);
					path.addOval(rOval,Path.Direction.CW);
					mPaint.setStyle(Paint.Style.FILL);
					g.drawPath(path,mPaint);
				} else {
					// set up the gradient with control points
					int alpha = mPaint.getAlpha();
					int[] ptcolors = new int[alen];
					float[] fstops = new float[alen];
					for (int i = 0; i < alen; i++) {
						fstops[i] = stops[i] / 100.0f;
						ptcolors[i] = (alpha << 24) | (gColors[i] & 0x00FFFFFF);
					}
					LinearGradient mGradient;
					switch(bg.getType()) {
					case BLinearGradient.GRADIENT_TB:
						mGradient = new LinearGradient(xpos,ypos,xpos+0,ypos+height,ptcolors,fstops,TileMode.CLAMP);
						break;
					case BLinearGradient.GRADIENT_LR:
						mGradient = new LinearGradient(xpos,ypos,xpos+width,ypos+0,ptcolors,fstops,TileMode.CLAMP);
						break;
					case BLinearGradient.GRADIENT_RL:
						mGradient = new LinearGradient(xpos+width,ypos,xpos+0,ypos+0,ptcolors,fstops,TileMode.CLAMP);
						break;
					default:
						mGradient = new LinearGradient(xpos,ypos+height,xpos+0,ypos+0,ptcolors,fstops,TileMode.CLAMP);
						break;
					}
					// set up the oval path
					Path path = new Path();
					RectF rOval = new RectF(xpos,ypos,xpos+width,ypos+height);
					path.addOval(rOval,Path.Direction.CW);
					mPaint.setShader(mGradient);
					g.drawPath(path,mPaint);
					mPaint.setShader(null);
				}
			}
		}
	}

	/**
	 * The polygon points are offsets from xpos,ypos, and the gradient spans the width by height
	 * box at that position, whatever the polygon's own extent.
	 */
	public static void fillPolygonGradient (Canvas g, Paint mPaint, BLinearGradient bg, int iv, int[] xptsIn,int[] yptsIn, int xpos, int ypos, int width, int height) {
		if (xptsIn.length != yptsIn.length || width<=0 || height<=0)
			return;
		int alen = xptsIn.length;
		Path path = new Path();
		path.moveTo(xptsIn[0]+xpos,yptsIn[0]+ypos);
		for ( int i = 1; i < alen; i++) {
			path.lineTo(xptsIn[i]+xpos,yptsIn[i]+ypos);
		}
		path.close();
		int gColors[] = bg.getColors();
		int stops[] = bg.getStops();
		if (gColors == null) {
			int[] ivFromTo = gradientFromSingleColor (iv);
			gColors = new int[] {ivFromTo[0],ivFromTo[1]};
			stops = new int[2];
			stops[0] = 0;
			stops[1] = 100;
		}
		if (gColors.length == stops.length && gColors.length != 0) {
			alen = gColors.length;
			if (alen == 1) {
				int alpha = mPaint.getAlpha();
				mPaint.setColor(gColors[0]);
				mPaint.setAlpha(alpha);
				mPaint.setStyle(Paint.Style.FILL);
				g.drawPath(path,mPaint);
			} else {
				int alpha = mPaint.getAlpha();
				int[] ptcolors = new int[alen];
				float[] fstops = new float[alen];
				for (int i = 0; i < alen; i++) {
					fstops[i] = stops[i] / 100.0f;
					ptcolors[i] = (alpha << 24) | (gColors[i] & 0x00FFFFFF);
				}
				LinearGradient mGradient;
				switch(bg.getType()) {
				case BLinearGradient.GRADIENT_TB:
					mGradient = new LinearGradient(xpos,ypos,xpos+0,ypos+height,ptcolors,fstops,TileMode.CLAMP);
					break;
				case BLinearGradient.GRADIENT_LR:
					mGradient = new LinearGradient(xpos,ypos,xpos+width,ypos+0,ptcolors,fstops,TileMode.CLAMP);
					break;
				case BLinearGradient.GRADIENT_RL:
					mGradient = new LinearGradient(xpos+width,ypos,xpos+0,ypos+0,ptcolors,fstops,TileMode.CLAMP);
					break;
				default:
					mGradient = new LinearGradient(xpos,ypos+height,xpos+0,ypos+0,ptcolors,fstops,TileMode.CLAMP);
					break;
				}
				mPaint.setShader(mGradient);
				g.drawPath(path,mPaint);
				mPaint.setShader(null);
			}
		}
	}

	/**
	 * Same color and stop rules as fillRectGradient, on a rectangle whose corners are rounded with
	 * radii cx and cy.
	 */
	public static void fillRoundRectGradient (Canvas g, Paint mPaint, BLinearGradient bg, int iv, int xpos, int ypos, int width, int height, int cx, int cy) {
		if (width > 0 && height > 0) {
			int gColors[] = bg.getColors();
			int stops[] = bg.getStops();
			if (gColors == null) {
				int[] ivFromTo = gradientFromSingleColor (iv);
				gColors = new int[] {ivFromTo[0],ivFromTo[1]};
				stops = new int[2];
				stops[0] = 0;
				stops[1] = 100;
			}
			if (gColors.length == stops.length && gColors.length != 0) {
				int alen = gColors.length;
				if (alen == 1) {
					int alpha = mPaint.getAlpha();
					mPaint.setColor(gColors[0]);
					mPaint.setAlpha(alpha);
					Path path = new Path();
					RectF rrRect = new RectF(xpos,ypos,xpos+width,ypos+height);
					path.addRoundRect(rrRect,cx, cy, Path.Direction.CW);
					mPaint.setStyle(Paint.Style.FILL);
					g.drawPath(path,mPaint);
				} else {
					int alpha = mPaint.getAlpha();
					int[] ptcolors = new int[alen];
					float[] fstops = new float[alen];
					for (int i = 0; i < alen; i++) {
						fstops[i] = stops[i] / 100.0f;
						ptcolors[i] = (alpha << 24) | (gColors[i] & 0x00FFFFFF);
					}
					LinearGradient mGradient;
					switch(bg.getType()) {
					case BLinearGradient.GRADIENT_TB:
						mGradient = new LinearGradient(xpos,ypos,xpos+0,ypos+height,ptcolors,fstops,TileMode.CLAMP);
						break;
					case BLinearGradient.GRADIENT_LR:
						mGradient = new LinearGradient(xpos,ypos,xpos+width,ypos+0,ptcolors,fstops,TileMode.CLAMP);
						break;
					case BLinearGradient.GRADIENT_RL:
						mGradient = new LinearGradient(xpos+width,ypos,xpos+0,ypos+0,ptcolors,fstops,TileMode.CLAMP);
						break;
					default:
						mGradient = new LinearGradient(xpos,ypos+height,xpos+0,ypos+0,ptcolors,fstops,TileMode.CLAMP);
						break;
					}
					Path path = new Path();
					RectF rrRect = new RectF(xpos,ypos,xpos+width,ypos+height);
					path.addRoundRect(rrRect,cx, cy, Path.Direction.CW);
					mPaint.setShader(mGradient);
					g.drawPath(path,mPaint);
					mPaint.setShader(null);
				}
			}
		}
	}

	/** one call basics for rounded rectangle drawing */
	
	public static void drawRoundRect (Canvas g, Paint mPaint, int xpos, int ypos, int width, int height, int cx, int cy) {
		if (width > 0 && height > 0) {
			Path path = new Path();
			RectF rrRect = new RectF(xpos,ypos,xpos+width,ypos+height);
			path.addRoundRect(rrRect,cx, cy, Path.Direction.CW);
			// The style is left as STROKE on the shared paint after the call, so it draws an
			// outline only.
			mPaint.setStyle(Paint.Style.STROKE);
			g.drawPath(path,mPaint);
		}
	}

	/** one call to get images drawn onto the clip area which can be
	 *  truecolor alpha 
	 * when tiling, tiles start at the top left of the area; otherwise the image is scaled to fill it
	 */

	public static void fillEllipseImage (Canvas g, Paint mPaint, Bitmap img, int alpha, boolean bTile, int xpos, int ypos, int width, int height) {
		if (width > 0 && height > 0 && img != null) {
			// The save before clipping is paired with the restore at the end, so the oval clip
			// does not reach later drawing on the canvas.
			g.save();
			// build clip to the ellipse (closed path no stroke)
			Path path = new Path();
			RectF rOval = new RectF(xpos,ypos,xpos+width,ypos+height);
			path.addOval(rOval,Path.Direction.CW);
			g.clipPath(path);
			// get the image to be scaled or tiled:
			mPaint.setFilterBitmap(true);
			mPaint.setAlpha(alpha);
			if (bTile) {
				int imgHeight = img.getHeight();
				int imgWidth = img.getWidth();
				int xend = xpos + width;
				int yend = ypos + height;
				// Tiles step by the image size from the top left corner until they pass the far
				// edges. Partial tiles at the right and bottom are cut by the clip.
				for (int y = ypos; y < yend; y += imgHeight) {
					for (int x = xpos; x < xend; x += imgWidth) {
						g.drawBitmap(img,x,y,mPaint);
					}
				}
			} else {
				// Scaling to the exact box fills it edge to edge. A failed scale leaves the area
				// unpainted.
				Bitmap img2 = sizeImage(img,width,height);
				if (img2 != null) {
					g.drawBitmap(img2,xpos,ypos,mPaint);
				}
			}
			mPaint.setFilterBitmap(false);
			g.restore();
		}
	}
	
	/** one call to get images drawn onto the clip area which can be
	 *  truecolor alpha  */

	public static void fillRoundRectImage (Canvas g, Paint mPaint, Bitmap img, int alpha, boolean bTile, int xpos, int ypos, int width, int height, int cx, int cy) {
		// Same tiling and scaling rules as fillEllipseImage, clipped to a rounded rectangle with
		// radii cx and cy.
		if (width > 0 && height > 0 && img != null) {
			g.save();
			// build clip for this area
			Path path = new Path();
			RectF rrRect = new RectF(xpos,ypos,xpos+width,ypos+height);
			path.addRoundRect(rrRect,cx, cy, Path.Direction.CW);
			g.clipPath(path);
			// get the image to be scaled or tiled:
			mPaint.setFilterBitmap(true);
			mPaint.setAlpha(alpha);
			if (bTile) {
				int imgHeight = img.getHeight();
				int imgWidth = img.getWidth();
				int xend = xpos + width;
				int yend = ypos + height;
				for (int y = ypos; y < yend; y += imgHeight) {
					for (int x = xpos; x < xend; x += imgWidth) {
						g.drawBitmap(img,x,y,mPaint);
					}
				}
			} else {
				Bitmap img2 = sizeImage(img,width,height);
				if (img2 != null) {
					g.drawBitmap(img2,xpos,ypos,mPaint);
				}
			}
			mPaint.setFilterBitmap(false);
			g.restore();
		}
	}
	
	/** one call to get images drawn onto the clip area which can be
	 *  truecolor alpha  
	 * 
	 * @param g canvas to draw on
	 * @param mPaint paint to use
	 * @param img bitmap image to draw
	 * @param alpha value to draw at
	 * @param bTile tile it or not
	 * @param xptsIn coordinates for the polygon path
	 * @param yptsIn coordinates for the polygon path (must be same length as xptsIn)
	 * @param xpos x offset of the polygon and left edge of the image
	 * @param ypos y offset of the polygon and top edge of the image
	 * @param width of the image area
	 * @param height of the image area
	 */
	
	public static void fillPolygonWithImage(Canvas g, Paint mPaint, Bitmap img, int alpha, boolean bTile, int[] xptsIn, int[] yptsIn, int xpos, int ypos, int width, int height) {

		
		// The polygon points are offsets from xpos,ypos. Tiling or scaling covers the whole width
		// by height box, and the polygon clip trims it.
		if (width > 0 && height > 0 && img != null && xptsIn.length == yptsIn.length) {
			int alen = xptsIn.length;
			Path path = new Path();
			path.moveTo(xptsIn[0]+xpos,yptsIn[0]+ypos);
			for ( int i = 1; i < alen; i++) {
				path.lineTo(xptsIn[i]+xpos,yptsIn[i]+ypos);
			}
			path.close();
			
			g.save();
			g.clipPath(path);
			// get the image to be scaled or tiled:
			mPaint.setFilterBitmap(true);
			mPaint.setAlpha(alpha);
			if (bTile) {
				int imgHeight = img.getHeight();
				int imgWidth = img.getWidth();
				int xend = xpos + width;
				int yend = ypos + height;
				for (int y = ypos; y < yend; y += imgHeight) {
					for (int x = xpos; x < xend; x += imgWidth) {
						g.drawBitmap(img,x,y,mPaint);
					}
				}
			} else {
				Bitmap img2 = sizeImage(img,width,height);
				if (img2 != null) {
					g.drawBitmap(img2,xpos,ypos,mPaint);
				}
			}
			mPaint.setFilterBitmap(false);
			g.restore();
		}
	}
	
	/** one call to get images drawn onto the clip area which can be
	 *  truecolor alpha  
	 * when tiling, tiles start at the top left of the area; otherwise the image is scaled to fill it
	 * @return true if the image was drawn
	 */

	public static boolean fillRectWithImage (Canvas g, Paint mPaint, Bitmap img, int alpha, boolean bTile, int xpos, int ypos, int width, int height) {
		boolean bRet = false;
		g.save();
		// Only the clip limits drawing to the rectangle. Tiles past its edges are cut.
		g.clipRect(xpos,ypos,xpos+width,ypos+height);
		// get the image to be scaled or tiled:
		mPaint.setFilterBitmap(true);
		mPaint.setAlpha(alpha);
		if (bTile) {
			int imgHeight = img.getHeight();
			int imgWidth = img.getWidth();
			int xend = xpos + width;
			int yend = ypos + height;
			for (int y = ypos; y < yend; y += imgHeight) {
				for (int x = xpos; x < xend; x += imgWidth) {
					g.drawBitmap(img,x,y,mPaint);
				}
			}
			// Tiling always reports success. Scaling reports success only when a bitmap came back.
			bRet = true;
		} else {
			Bitmap img2 = sizeImage(img,width,height);
			if (img2 != null) {
				g.drawBitmap(img2,xpos,ypos,mPaint);
				bRet = true;
			}
		}
		
		mPaint.setFilterBitmap(false);
		g.restore();
		return bRet;
	}
	
	/**
	 * draw the resource image associated with this decor node
	 * as a background for the widget
	 * @param sSel -- selector to use "sbg" or "bg" for selected or normal
	 * @param ctx -- context to get the bitmap properly 
	 * @param g -- current graphics context
	 * @param mPaint -- painter
	 * @param dn -- decoration node
	 * @param xpos,ypos,width,height -- positioning
	 * @return true if an image was drawn
	 */
	
	public static boolean backgroundResourceImageBase(String sSel, Context ctx, Canvas g, Paint mPaint, DecorNode dn, int xpos, int ypos, int width, int height) {
		
		boolean bRet = false;
		
		if (width > 0 && height > 0) {
			Bitmap img = dn.hasResourceImage(ctx,sSel);
			if (img != null) {
				
				// alpha of image, kept at 255 when it does not parse
				
				ParenNode pnChild = dn.nodeHasTag(sSel, "alpha");
				// Opacity defaults to 255, fully opaque, when the selector group has no alpha
				// entry or no value under it.
				int alpha = 255;
				if (pnChild != null) {
					pnChild = pnChild.firstChild();
					if (pnChild != null) {
						int alphaTemp = BPSocket.parseInt(pnChild.TID());
						// Integer.MAX_VALUE from parseInt marks text that did not parse, and that
						// case keeps the default.
						if (alphaTemp != Integer.MAX_VALUE) {
							alpha = alphaTemp;
						}
					}
				}
				
				// if there is a tile keyword in this group:
				
				pnChild = dn.nodeHasTag(sSel, "tile");
				// Only the presence of a tile entry matters; any value under it is ignored.
				boolean bTile = pnChild != null;
				
				bRet = fillRectWithImage (g, mPaint, img, alpha, bTile, xpos, ypos, width, height);
			}
		}
		return bRet;
	}
	
	/**
	 * Draws the normal ("bg") resource image as the widget background.
	 */
	public static boolean backgroundResourceImage(Context ctx, Canvas g, Paint mPaint, DecorNode dn, int xpos, int ypos, int width, int height) {
		return backgroundResourceImageBase("bg",ctx,g,mPaint,dn,xpos,ypos,width,height);
	}
	
	/**
	 * Draws the selected ("sbg") resource image as the widget background.
	 */
	public static boolean selBackgroundResourceImage(Context ctx, Canvas g, Paint mPaint, DecorNode dn, int xpos, int ypos, int width, int height) {
		return backgroundResourceImageBase("sbg",ctx,g,mPaint,dn,xpos,ypos,width,height);
	}
	
	/**
	 * return the input bitmap scaled to the given size, the bitmap itself
	 * if it already has that size, or null if scaling fails
	 */
	
	public static Bitmap sizeImage(Bitmap image, int width, int height) {
		Bitmap result;
		if (image == null) {
			result = null;
		} else if (image.getWidth() == width && image.getHeight() == height) {
			// The same instance is returned when no scaling is needed, so callers may get the
			// caller's own bitmap back.
			result = image;
		} else {
			result = null;
			try {
				// Any failure while scaling is swallowed, and null comes back, which callers treat
				// as nothing to draw.
				result = Bitmap.createScaledBitmap(image,width,height,true);
			} catch (Exception ex) {
				;
			}
		}
		return result;
	}
}
