package com.belrabex.boopsie.ramapo.view;

import static com.belrabex.boopsie.ramapo.AppDriver.HOST;
import static com.belrabex.boopsie.ramapo.AppDriver.click;
import static com.belrabex.boopsie.ramapo.AppDriver.next;
import static com.belrabex.boopsie.ramapo.AppDriver.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;

import com.belrabex.boopsie.ramapo.AppDriver;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The external viewer: audio and video go to other apps; a PDF is downloaded with its progress
 * shown, then opened.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerTest
{
	@Test
	public void mediaLinksGoToOtherAppsAndAPdfIsDownloadedFirst() throws Exception
	{
		MofiHandler m = AppDriver.home();
		next(m, () -> click(m, 4));
		click(m, 0);
		// getNextStartedActivity takes the intent off the queue, so each check below sees only
		// what the click just before it started.
		Intent audio = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, audio.getAction());
		assertEquals("audio/mp3", audio.getType());
		assertEquals(HOST + "/files/tour.mp3", audio.getDataString());
		click(m, 2);
		Intent video = shadowOf(m).getNextStartedActivity();
		assertEquals("video/mp4", video.getType());
		assertEquals(HOST + "/files/welcome.mp4", video.getDataString());

		// the phone's download folder; the PDF is fetched into it while the progress shows
		File downloads = new File(Environment.getExternalStorageDirectory(), "download");
		// without the folder the PDF can't be saved: the user is told, and no viewer opens
		click(m, 1);
		waitFor(() -> AppDriver.statusShows("FileNotFoundException"));
		assertTrue(shadowOf(m).getNextStartedActivity() == null);
		// Now that the folder exists, the same click can save the PDF and open it.
		downloads.mkdirs();
		click(m, 1);
		// This is read straight after the click, so the latest dialog is the one this click
		// showed.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		// Peek leaves the intent queued for the read below. The test polls because the viewer
		// starts only after the download.
		waitFor(() -> shadowOf(m).peekNextStartedActivity() != null);
		// The progress dialog must already be closed when the viewer is started.
		assertFalse(progress.isShowing());
		Intent pdf = shadowOf(m).getNextStartedActivity();
		assertEquals("application/pdf", pdf.getType());
		File got = new File(downloads, "guide.pdf");
		assertEquals("file://" + got.getPath(), pdf.getDataString());
		// The saved file must match the relay's copy byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("stubs/relay/files/guide.pdf").toPath()), Files.readAllBytes(got.toPath()));

		// once downloaded, the file opens at once
		click(m, 1);
		// This is read without waiting, so this click must start the viewer itself, with no new
		// download.
		assertEquals("file://" + got.getPath(), shadowOf(m).getNextStartedActivity().getDataString());
	}
}
