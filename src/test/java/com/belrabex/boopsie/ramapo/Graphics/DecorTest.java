/*
 * Draws decor strings from the service into bitmaps the way a widget's background is drawn, then
 * checks pixels and the app's shared image cache. The helper paints the background gradient and
 * then any "bg" shapes into an area that starts x pixels from the bitmap's left edge. Pixels
 * inside and outside that area show whether shapes are placed from the area's corner and whether
 * drawing stays inside it. Each test first brings the app to its home screen, because the shape
 * drawing is handed that activity.
 */
package com.belrabex.boopsie.ramapo.Graphics;

import static com.belrabex.boopsie.ramapo.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.belrabex.boopsie.ramapo.AppDriver;
import com.belrabex.boopsie.ramapo.BoopsieApplication;
import com.belrabex.boopsie.ramapo.view.AsyncFullSizeImageCache;
import com.belrabex.boopsie.ramapo.view.MofiHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Decor sent by the service ("B-Decor-*" headers) drawn as a widget's background: gradients and
 * shapes, placed in the area the widget gives them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DecorTest
{
	/**
	 * The bitmap is x + width wide and 20 high and starts fully transparent, so any pixel left of
	 * x tells whether something was painted outside the widget's area.
	 */
	private static Bitmap draw(MofiHandler m, String sDecor, int x, int width)
	{
		DecorNode dn = DecorNode.FromAttributes(sDecor, 0);
		Bitmap b = Bitmap.createBitmap(x + width, 20, Bitmap.Config.ARGB_8888);
		Canvas g = new Canvas(b);
		BGraphics.backgroundGradient(g, new Paint(), dn, Color.WHITE, x, 0, width, 20);
		if (dn.hasShape("bg"))
			BGraphics.drawShapes(m, g, new Paint(), "bg", dn, x, 0, width, 20, false);
		return b;
	}

	@Test
	public void gradientBackgroundAndShapesAreDrawnInTheWidgetsArea() throws Exception
	{
		MofiHandler m = AppDriver.home();
		Bitmap gradient = draw(m, "defs(lg(id(#g) gd(lr) c(#FF0000) c(#0000FF))) bg(url(#g))", 0, 40);
		assertEquals(0xFF, Color.alpha(gradient.getPixel(20, 10)));

		// shapes that are not inset are placed from the area's corner, here the second column
		Bitmap shapes = draw(m, "bg(rect(x(2) y(2) width(6) height(6) fill(c(#FF0000))) ellipse(cx(15) cy(10) rx(3) ry(3) fill(c(#00FF00))))", 20, 20);
		// Trace: the area starts at x = 20, so the rect at x(2) y(2) of size 6 covers 22 to 28
		// across and 2 to 8 down, which holds (25, 5); the ellipse centred at (15, 10) lands at
		// (35, 10).
		assertEquals(Color.RED, shapes.getPixel(25, 5));
		assertEquals(Color.GREEN, shapes.getPixel(35, 10));
		// Pixel (5, 5) lies left of the area, so it must keep the bitmap's initial 0.
		assertEquals(0, shapes.getPixel(5, 5));
	}

	@Test
	public void imageFillsAreFetchedFromTheAddressAsGiven() throws Exception
	{
		MofiHandler m = AppDriver.home();
		String sPolygon = "http://img.mofi.example/Covers/cover1.png";
		String sEllipse = "http://img.mofi.example/Covers/cover2.png";
		draw(m, "bg(polygon(pt(0 0) pt(10 0) pt(10 10) fill(url(" + sPolygon + "))) ellipse(cx(5) cy(5) rx(4) ry(4) fill(url(" + sEllipse + "))))", 0, 20);
		AsyncFullSizeImageCache cache = ((BoopsieApplication)m.getApplication()).getGlobalImageCache();
		// waitFor runs the main looper for up to 10 s until the cache holds an image under each
		// address exactly as written in the decor.
		waitFor(() -> cache.getImageForUrl(sPolygon) != null && cache.getImageForUrl(sEllipse) != null);
	}
}
