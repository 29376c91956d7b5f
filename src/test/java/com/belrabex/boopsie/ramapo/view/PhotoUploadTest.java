/*
 * Drives the photo flow. The home menu's Add a photo starts PhotoPicker with the post address, the
 * kind and the uid. The picker takes a picture from a gallery result or from a camera file, posts
 * it, and finishes with a result. The main screen turns that result into a HostedWebView of the
 * named page, or into a toast showing the error. The camera test installs the Media provider to
 * answer the media store call, and the @After method clears the proxy that the failure test sets.
 */
package com.belrabex.boopsie.ramapo.view;

import static com.belrabex.boopsie.ramapo.AppDriver.parcel;
import static com.belrabex.boopsie.ramapo.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.TextView;

import com.belrabex.boopsie.ramapo.AppDriver;
import com.belrabex.boopsie.ramapo.CameraAPI.PhotoPicker;
import com.belrabex.boopsie.ramapo.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The Photo action: the picker takes a picture from the gallery or the camera, posts it to the
 * relay, and the main screen opens the page the relay names; a failed upload shows the error.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoUploadTest
{
	/**
	 * Clears the proxy set by failedUploadShowsTheError, so that later tests reach the relay.
	 */
	@After
	public void noProxy()
	{
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** The system's media provider, as far as a camera intent needs it: a scanned file's address. */
	public static class Media extends ContentProvider
	{
		/**
		 * Apart from call, the provider methods answer with true, null or zero.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
		public int delete(Uri uri, String s, String[] a) { return 0; }

		/**
		 * Returns a Bundle whose EXTRA_STREAM is the external files content URI with arg as its
		 * path parameter. The camera test reads that path back from the EXTRA_OUTPUT of the
		 * capture intent.
		 */
		public Bundle call(String method, String arg, Bundle extras)
		{
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, MediaStore.Files.getContentUri("external").buildUpon().appendQueryParameter("path", arg).build());
			return b;
		}
	}

	/** Opens the picker from the home screen's Photo action. */
	private static PhotoPicker openPicker(MofiHandler m, ShadowActivity.IntentForResult[] open)
	{
		// The list takes focus so that the menu key opens the screen's menu.
		m._cMenu.setFocusableInTouchMode(true);
		m._cMenu.requestFocus();
		AppDriver.key(m, KeyEvent.KEYCODE_MENU);
		AppDriver.choose(m, "Add a photo");
		open[0] = shadowOf(m).getNextStartedActivityForResult();
		// The picker intent must carry the photo service address with kind=visit, the kind again
		// as its own extra, and the user's guid.
		assertEquals(AppDriver.HOST + "/service/photo/?kind=visit", open[0].intent.getStringExtra("postUrl"));
		assertEquals("visit", open[0].intent.getStringExtra("kind"));
		assertEquals(m.mGuid, open[0].intent.getStringExtra("uid"));
		return Robolectric.buildActivity(PhotoPicker.class, parcel(open[0].intent)).setup().get();
	}

	/** Opens the picker and hands it a gallery picture. */
	private static ShadowActivity.IntentForResult pickFromGallery(MofiHandler m, PhotoPicker[] picker, byte[] png)
	{
		// The one-element array lets openPicker hand back the opening request together with the
		// picker it builds.
		ShadowActivity.IntentForResult[] open = new ShadowActivity.IntentForResult[1];
		PhotoPicker p = openPicker(m, open);
		p.findViewById(R.id.butt_photo_lib).performClick();
		ShadowActivity.IntentForResult gallery = shadowOf(p).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		Uri photo = Uri.parse("content://media/external/images/media/7");
		// The content resolver serves the given bytes for this media URI, and the gallery result
		// names that URI as the picked photo.
		shadowOf(p.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png));
		shadowOf(p).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(photo));
		picker[0] = p;
		return open[0];
	}

	@Test
	public void galleryPictureIsPostedAndItsPageOpens() throws Exception
	{
		MofiHandler m = AppDriver.home();
		// An 8x8 bitmap compressed to PNG gives the upload real image bytes, and its byte count
		// must appear on the relay's page.
		Bitmap bm = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, png);
		PhotoPicker[] p = new PhotoPicker[1];
		ShadowActivity.IntentForResult open = pickFromGallery(m, p, png.toByteArray());
		waitFor(() -> p[0].isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(p[0]).getResultCode());
		String page = shadowOf(p[0]).getResultIntent().getStringExtra("gotoUrl");
		assertEquals(AppDriver.HOST + "/i/Photos/?uid=" + m.mGuid, page);

		// The picker's result, fed to the main screen, opens the named page in HostedWebView with
		// the noshort flag set.
		shadowOf(m).receiveResult(open.intent, shadowOf(p[0]).getResultCode(), shadowOf(p[0]).getResultIntent());
		Intent browser = shadowOf(m).getNextStartedActivity();
		assertEquals(HostedWebView.class.getName(), browser.getComponent().getClassName());
		assertEquals(page, browser.getStringExtra("URL"));
		assertTrue(browser.getBooleanExtra("noshort", false));

		// Fetching the page directly shows that the relay recorded Photo 1 with exactly the
		// uploaded size.
		try (InputStream in = new URL(page).openStream())
		{
			String html = new String(in.readAllBytes(), "UTF-8");
			assertTrue(html, html.contains("Photo 1<br>" + png.size() + " bytes"));
		}
	}

	@Test
	public void cameraWritesThePhotoToExternalStorageAndItIsPosted() throws Exception
	{
		MofiHandler m = AppDriver.home();
		// Declaring a camera feature and installing the Media provider let the picker offer and
		// start the capture intent.
		shadowOf(m.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		PhotoPicker p = openPicker(m, new ShadowActivity.IntentForResult[1]);
		p.findViewById(R.id.butt_take_photo).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(p).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The path parameter names the file the camera should write, and it must sit in the
		// picker's external cache directory.
		File photo = new File(out.getQueryParameter("path"));
		assertEquals(p.getExternalCacheDir(), photo.getParentFile());
		// Five bytes written in place of a picture, then an OK result with no data, are enough for
		// the picker to post the file.
		Files.write(photo.toPath(), new byte[] { 1, 2, 3, 4, 5 });
		shadowOf(p).receiveResult(camera.intent, Activity.RESULT_OK, null);
		waitFor(() -> p.isFinishing());
		assertEquals(AppDriver.HOST + "/i/Photos/?uid=" + m.mGuid, shadowOf(p).getResultIntent().getStringExtra("gotoUrl"));
	}

	@Test
	public void failedUploadShowsTheError() throws Exception
	{
		MofiHandler m = AppDriver.home();
		// The proxy is set only after home has loaded, so only the upload goes through the failing
		// port.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "9");
		PhotoPicker[] p = new PhotoPicker[1];
		ShadowActivity.IntentForResult open = pickFromGallery(m, p, new byte[] { 1, 2, 3 });
		waitFor(() -> p[0].isFinishing());
		// A failed upload finishes with result code 1 instead of RESULT_OK. The main screen then
		// shows the exception text as a toast.
		assertEquals(1, shadowOf(p[0]).getResultCode());
		shadowOf(m).receiveResult(open.intent, shadowOf(p[0]).getResultCode(), shadowOf(p[0]).getResultIntent());
		waitFor(() -> ShadowToast.getLatestToast() != null);
		String shown = ((TextView)ShadowToast.getLatestToast().getView()).getText().toString();
		assertTrue(shown, shown.startsWith("java.net.ConnectException"));
	}
}
