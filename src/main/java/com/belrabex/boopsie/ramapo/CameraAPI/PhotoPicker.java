/*
 * Lets the user take a photo with the camera app or pick one from the gallery, then uploads it and
 * returns the server's answer to the calling screen. Both sources end up in the same cache file,
 * and the upload always sends that file. post() opens a progress dialog and starts an
 * HttpPostWorker. The worker reports back through setProgressState, then through either
 * setReturnValue or networkException. Each of those last two deletes the file and finishes the
 * activity.
 */
package com.belrabex.boopsie.ramapo.CameraAPI;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.belrabex.boopsie.ramapo.R;
import com.belrabex.boopsie.ramapo.view.HttpPostWorker;
import com.belrabex.boopsie.ramapo.view.ProgressCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Takes a photo with the camera app or picks one from the gallery, posts it to "postUrl" with
 * "uid", "pin" and "kind", and finishes with RESULT_OK and the page the server names as "gotoUrl"
 * (empty when the answer names none), or with result 1 and the failure as "exception".
 */
public class PhotoPicker extends Activity implements ProgressCallback
{
	/**
	 * Request codes tell the two sources apart in onActivityResult. Only the gallery result needs
	 * copying before the upload.
	 */
	private static final int REQUEST_CAMERA = 1;
	private static final int REQUEST_GALLERY = 2;

	/**
	 * A single file, "photo.jpg" in the external cache. The camera writes it, a gallery pick
	 * overwrites it, and either way it is deleted when the activity finishes.
	 */
	private File mPhotoFile;
	private HttpPostWorker mPostWorker;
	/**
	 * Stays null until post(). A gallery copy that fails reaches networkException before any
	 * dialog exists.
	 */
	private ProgressDialog mProgress;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.C_CHOOSE_PHOTO);
		setContentView(R.layout.photo_picker);
		mPhotoFile = new File(getExternalCacheDir(), "photo.jpg");
		findViewById(R.id.butt_take_photo).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Without a camera the toast is shown and the chooser stays open.
				if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY))
				{
					Toast.makeText(PhotoPicker.this, R.string.C_NO_CAMERA, Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// EXTRA_OUTPUT makes the camera app write the image straight into mPhotoFile, so
				// the camera result needs no copying.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhotoFile));
				startActivityForResult(intent, REQUEST_CAMERA);
			}
		});
		findViewById(R.id.butt_photo_lib).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setType("image/*");
				startActivityForResult(intent, REQUEST_GALLERY);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled pick leaves the chooser open and posts nothing.
		if (resultCode != RESULT_OK)
			return;
		try
		{
			if (requestCode == REQUEST_GALLERY)
			{
				// The picked image comes as a content Uri. It is copied in 4096-byte chunks into
				// mPhotoFile so that both paths upload the same file.
				InputStream is = getContentResolver().openInputStream(data.getData());
				OutputStream os = new FileOutputStream(mPhotoFile);
				byte[] buf = new byte[4096];
				int n;
				while ((n = is.read(buf)) != -1)
					os.write(buf, 0, n);
				is.close();
				os.close();
			}
			post();
		}
		catch (Exception e)
		{
			// A failed copy is reported like a failed upload: result 1 with the exception text.
			networkException(e);
		}
	}

	private void post()
	{
		// The dialog exists before the worker starts, so setProgressState and setReturnValue
		// always find mProgress set.
		mProgress = ProgressDialog.show(this, getString(R.string.post_title), "");
		// The worker is created here on the main thread, so its callbacks also run on the main
		// thread.
		mPostWorker = new HttpPostWorker(this);
		mPostWorker.start();
		Intent in = getIntent();
		// A missing extra arrives as null and is sent as an empty form field.
		mPostWorker.go(in.getStringExtra("postUrl"), mPhotoFile, in.getStringExtra("uid"), in.getStringExtra("pin"), in.getStringExtra("kind"));
	}

	public void setProgressState(int progressState)
	{
		// Shows the worker's upload percentages, and first its running state, as "n%".
		mProgress.setMessage(progressState + "%");
	}

	public void setMaxVirtualProgress(long maxVirtualProgress)
	{
	}

	public long getMaxVirtualProgress()
	{
		return 0;
	}

	public void setReturnValue(String sResult)
	{
		mProgress.dismiss();
		mPhotoFile.delete();
		setResult(RESULT_OK, new Intent().putExtra("gotoUrl", sResult.startsWith("http") ? sResult : ""));
		finish();
	}

	public void networkException(Exception ex)
	{
		if (mProgress != null)
			mProgress.dismiss();
		mPhotoFile.delete();
		setResult(RESULT_FIRST_USER, new Intent().putExtra("exception", ex.toString()));
		finish();
	}
}
