/*
 * Uploads a file as a multipart form on the HttpWorker thread. The three text fields and the file
 * part's header are built first, and the closing delimiter after them. That gives the exact body
 * length before connecting. The body is streamed in 4096-byte chunks with a percentage after each
 * one. The trimmed answer or the exception is handed to the callback.
 */
package com.belrabex.boopsie.ramapo.view;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a photo file with the user's id, pin and kind as multipart form data, reporting the
 * upload as a percentage, then the server's answer or the failure.
 */
public class HttpPostWorker extends HttpWorker
{
	/**
	 * Separates the form parts. It must not occur inside any field or in the file's bytes.
	 */
	private static final String C_BOUNDARY = "----photo-upload-boundary";

	public HttpPostWorker(ProgressCallback callback)
	{
		super(callback);
	}

	public void go(final String sUrl, final File file, final String sGuid, final String sPin, final String sKind)
	{
		request(new Runnable()
		{
			public void run()
			{
				try
				{
					StringBuilder sb = new StringBuilder();
					field(sb, "uid", sGuid);
					field(sb, "pin", sPin);
					field(sb, "kind", sKind);
					sb.append("--").append(C_BOUNDARY).append("\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"")
						.append(file.getName()).append("\"\r\nContent-Type: image/jpeg\r\n\r\n");
					byte[] head = sb.toString().getBytes(BBUtils.C_UTF8);
					byte[] tail = ("\r\n--" + C_BOUNDARY + "--\r\n").getBytes(BBUtils.C_UTF8);
					// Fixed-length mode needs the exact byte count. For example, a 400-byte head,
					// a 100000-byte file and a 40-byte tail give 100440.
					long total = head.length + file.length() + tail.length;

					HttpURLConnection conn = (HttpURLConnection)new URL(sUrl).openConnection();
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + C_BOUNDARY);
					// Streams the body as it is written instead of buffering all of it.
					conn.setFixedLengthStreamingMode(total);
					OutputStream os = conn.getOutputStream();
					os.write(head);
					long sent = head.length;
					FileInputStream fis = new FileInputStream(file);
					byte[] buf = new byte[4096];
					int n;
					while ((n = fis.read(buf)) != -1)
					{
						os.write(buf, 0, n);
						sent += n;
						// Long arithmetic, so large files do not overflow. For the example, the
						// first chunk gives (400+4096)*100/100440 = 4.
						report((int)(sent * 100 / total));
					}
					fis.close();
					os.write(tail);
					os.close();
					// The last chunk can stop short of 100 because the tail is not yet counted.
					report(100);
					// A non-200 status throws inside readAnswer and ends in the catch below.
					finish(readAnswer(conn).trim(), null);
				}
				catch (Exception e)
				{
					finish(null, e);
				}
			}
		});
	}

	private static void field(StringBuilder sb, String sName, String sValue)
	{
		// A null value is sent as an empty field.
		sb.append("--").append(C_BOUNDARY).append("\r\nContent-Disposition: form-data; name=\"")
			.append(sName).append("\"\r\n\r\n").append(sValue == null ? "" : sValue).append("\r\n");
	}
}
