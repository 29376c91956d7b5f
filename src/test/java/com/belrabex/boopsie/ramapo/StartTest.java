package com.belrabex.boopsie.ramapo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;

import com.belrabex.boopsie.ramapo.view.MofiHandler;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launcher intent, splash, main screen with the home list from the relay. Also the
 * README's start command, which prints the screen and saves a picture of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest
{
	@Test
	public void launcherShowsTheHomeScreen() throws Exception
	{
		MofiHandler m = AppDriver.home();
		assertEquals("Library Search", m._cTitleView.getText());
		// The relay's home screen has 5 rows.
		assertEquals(5, m._cMenu.getCount());
		// One entry holds a row's title and subtitle joined by '|'.
		assertEquals("Catalog|Search books, films and music", m._cMenuAdapter.m_arColumns[0][0]);
		assertEquals(View.VISIBLE, m._toolbar.getVisibility());

		View screen = m.getWindow().getDecorView();
		Bitmap bm = AppDriver.drawn(screen);
		// Relative to the working directory; this is the picture the start command saves.
		File png = new File("target/home.png");
		FileOutputStream fos = new FileOutputStream(png);
		bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();
		assertTrue(png.length() > 0);
		System.out.println("Title: " + m._cTitleView.getText());
		for (String[] row : m._cMenuAdapter.m_arColumns)
			System.out.println("Row: " + row[0].replace('|', ' '));
		System.out.println("Screen saved to " + png.getPath());
	}
}
