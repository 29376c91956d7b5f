package com.belrabex.boopsie.ramapo.view;

import static com.belrabex.boopsie.ramapo.AppDriver.parcel;
import static com.belrabex.boopsie.ramapo.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.TextView;

import com.belrabex.boopsie.ramapo.AppDriver;
import com.belrabex.boopsie.ramapo.CameraAPI.PhotoPicker;
import com.belrabex.boopsie.ramapo.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The Photo action: the picker takes a picture from the gallery, posts it to the relay, and the
 * main screen opens the page the relay names; a failed upload shows the error.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoUploadTest
{
	@After
	public void noProxy()
	{
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Opens the picker from the home screen's Photo action and hands it a gallery picture. */
	private static ShadowActivity.IntentForResult pickFromGallery(MofiHandler m, PhotoPicker[] picker, byte[] png)
	{
		m._cMenu.setFocusableInTouchMode(true);
		m._cMenu.requestFocus();
		AppDriver.key(m, KeyEvent.KEYCODE_MENU);
		AppDriver.choose(m, "Add a photo");
		ShadowActivity.IntentForResult open = shadowOf(m).getNextStartedActivityForResult();
		assertEquals(AppDriver.HOST + "/service/photo/?kind=visit", open.intent.getStringExtra("postUrl"));
		assertEquals("visit", open.intent.getStringExtra("kind"));
		assertEquals(m.mGuid, open.intent.getStringExtra("uid"));
		PhotoPicker p = Robolectric.buildActivity(PhotoPicker.class, parcel(open.intent)).setup().get();
		p.findViewById(R.id.butt_photo_lib).performClick();
		ShadowActivity.IntentForResult gallery = shadowOf(p).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		Uri photo = Uri.parse("content://media/external/images/media/7");
		shadowOf(p.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png));
		shadowOf(p).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(photo));
		picker[0] = p;
		return open;
	}

	@Test
	public void galleryPictureIsPostedAndItsPageOpens() throws Exception
	{
		MofiHandler m = AppDriver.home();
		Bitmap bm = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, png);
		PhotoPicker[] p = new PhotoPicker[1];
		ShadowActivity.IntentForResult open = pickFromGallery(m, p, png.toByteArray());
		waitFor(() -> p[0].isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(p[0]).getResultCode());
		String page = shadowOf(p[0]).getResultIntent().getStringExtra("gotoUrl");
		assertEquals(AppDriver.HOST + "/i/Photos/?uid=" + m.mGuid, page);

		shadowOf(m).receiveResult(open.intent, shadowOf(p[0]).getResultCode(), shadowOf(p[0]).getResultIntent());
		Intent browser = shadowOf(m).getNextStartedActivity();
		assertEquals(HostedWebView.class.getName(), browser.getComponent().getClassName());
		assertEquals(page, browser.getStringExtra("URL"));
		assertTrue(browser.getBooleanExtra("noshort", false));

		try (InputStream in = new URL(page).openStream())
		{
			String html = new String(in.readAllBytes(), "UTF-8");
			assertTrue(html, html.contains("Photo 1<br>" + png.size() + " bytes"));
		}
	}

	@Test
	public void failedUploadShowsTheError() throws Exception
	{
		MofiHandler m = AppDriver.home();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "9");
		PhotoPicker[] p = new PhotoPicker[1];
		ShadowActivity.IntentForResult open = pickFromGallery(m, p, new byte[] { 1, 2, 3 });
		waitFor(() -> p[0].isFinishing());
		assertEquals(1, shadowOf(p[0]).getResultCode());
		shadowOf(m).receiveResult(open.intent, shadowOf(p[0]).getResultCode(), shadowOf(p[0]).getResultIntent());
		waitFor(() -> ShadowToast.getLatestToast() != null);
		String shown = ((TextView)ShadowToast.getLatestToast().getView()).getText().toString();
		assertTrue(shown, shown.startsWith("java.net.ConnectException"));
	}
}
