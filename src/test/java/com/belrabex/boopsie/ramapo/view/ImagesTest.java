/*
 * Checks that images reach the screen: catalog rows get covers from the batch image service and
 * from bundled resources, and a toolbar button gets its image by address. Each test starts from
 * AppDriver.home and waits on the image cache or on drawn pixels before it checks colours.
 */
package com.belrabex.boopsie.ramapo.view;

import static com.belrabex.boopsie.ramapo.AppDriver.click;
import static com.belrabex.boopsie.ramapo.AppDriver.next;
import static com.belrabex.boopsie.ramapo.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.LinearLayout;

import com.belrabex.boopsie.ramapo.AppDriver;
import com.belrabex.boopsie.ramapo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Row images through the batch image service, bundled images, and toolbar images by address.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagesTest
{
	/**
	 * Scans an array copy of the adapter's other-image cache for a loaded image whose key holds
	 * sEnd, either plainly or behind a geometry prefix built from the image's own size. For a
	 * 40x60 bitmap the second form is "-geometry 40x60/" followed by sEnd. Returns null until such
	 * an image has a bitmap.
	 */
	private static AsyncImage cached(MofiHandler m, String sEnd)
	{
		for (AsyncImage ai : m._cMenuAdapter.m_otherCache.toArray(new AsyncImage[0]))
		{
			if (ai.image != null && (ai.contains(sEnd) || ai.contains("-geometry " + ai.image.getWidth() + "x" + ai.image.getHeight() + "/" + sEnd)))
				return ai;
		}
		return null;
	}

	/**
	 * Draws the list child at index row, a visible child rather than an adapter position, and
	 * scans every pixel for an exact match with rgb after masking off alpha.
	 */
	private static boolean rowShows(MofiHandler m, int row, int rgb)
	{
		View v = m._cMenu.getChildAt(row);
		Bitmap bm = AppDriver.drawn(v);
		for (int x = 0; x < bm.getWidth(); x++)
			for (int y = 0; y < bm.getHeight(); y++)
				if ((bm.getPixel(x, y) & 0xFFFFFF) == rgb)
					return true;
		return false;
	}

	@Test
	public void catalogRowsShowTheirCoversFromTheBatchServiceAndBundledImages() throws Exception
	{
		MofiHandler m = AppDriver.home();
		next(m, () -> click(m, 0));
		String cover1 = "http://img.mofi.example/ramapo.library/cover1.png";
		String cover2 = "http://img.mofi.example/ramapo.library/cover2.png";
		waitFor(() -> cached(m, cover1) != null && cached(m, cover2) != null);
		AsyncImage ai = cached(m, cover1);
		assertTrue(ai.contains("-geometry " + ai.image.getWidth() + "x" + ai.image.getHeight() + "/" + cover1));
		assertTrue(ai.image.getWidth() > 1 && ai.image.getHeight() > 1);
		// Rows 0 and 2 are expected to show one colour and row 1 another, so each row shows its
		// own item's cover.
		waitFor(() -> rowShows(m, 0, 0x8B3A3A) && rowShows(m, 1, 0x3A6B8B) && rowShows(m, 2, 0x8B3A3A));

		// the bundled "r:" image comes from the app's own resources (the relay has none of that name)
		assertTrue(cached(m, "r:images/poweredby.png") != null);
		assertTrue(rowShows(m, 3, 0x8040A0));
	}

	@Test
	public void toolbarImagesArriveByAddressAndTheToolbarRepaints() throws Exception
	{
		MofiHandler m = AppDriver.home();
		View button = ((LinearLayout)m._toolbar.getChildAt(0)).findViewById(R.id.TBButton);
		waitFor(() -> button.getBackground() instanceof BitmapDrawable);
		Bitmap img = ((BitmapDrawable)button.getBackground()).getBitmap();
		assertEquals(0xF0C020, img.getPixel(img.getWidth() / 2, img.getHeight() / 2) & 0xFFFFFF);
	}
}
