/*
 * Keeps an app-wide Context set by the constructor and downloads a URL's body with an HTTP GET
 * into a byte array. GetDataFromURL rejects connections that are not HTTP and any response other
 * than 200. It then reads either the reported content length or, when none is reported, until end
 * of stream. Any failure yields null.
 */
package com.solsatra.android.ANMP.GloftTOHM;

import android.content.Context;

import com.solsatra.GLSocialLib.ConsoleAndroidGLSocialLib;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class PlatformAndroid {

	/**
	 * Static, so each constructor call replaces the Context for every caller; it stays null until
	 * an instance is built.
	 */
	public static Context context = null;

	public PlatformAndroid(Context context) {
		PlatformAndroid.context = context;
	}

	public static byte[] GetDataFromURL(String url) {
		URLConnection urlConn = null;
		try {
			ConsoleAndroidGLSocialLib
					.Log_Debug("PlatformAndroid: Downloading data from url: "
							+ url);
			URL urlObj = new URL(url);
			urlConn = urlObj.openConnection();

			// HTTPS connections pass this check because HttpsURLConnection extends
			// HttpURLConnection; other schemes return null before any request.
			if (!(urlConn instanceof HttpURLConnection)) {
				ConsoleAndroidGLSocialLib
						.Log_Major_Error("PlatformAndroid: Unable to open connection");
				return null; /* ERROR */
			}

			InputStream is = null;
			int bufferSize = 0;

			try {
				HttpURLConnection httpConn = (HttpURLConnection) urlConn;
				httpConn.setAllowUserInteraction(false);
				httpConn.setInstanceFollowRedirects(true);
				httpConn.setRequestMethod("GET");
				httpConn.connect();
				int responseCode = httpConn.getResponseCode();

				if (responseCode != HttpURLConnection.HTTP_OK) {
					ConsoleAndroidGLSocialLib
							.Log_Debug("PlatformAndroidL: response code diff than ok: "
									+ responseCode);
					// Throwing sends a non-200 code down the same log-and-return-null path as
					// connection errors.
					throw new Exception();
				}

				is = httpConn.getInputStream();
				bufferSize = httpConn.getContentLength();
			} catch (Exception e) {
				ConsoleAndroidGLSocialLib
						.Log_Major_Error("PlatformAndroid: Unable to get input stream from URL. Exception: "
								+ e.toString());
				return null; /* Couldn't request url */
			}

			// getContentLength returns -1 when the server sends no length, so the stream is copied
			// in 4096-byte chunks instead.
			if (bufferSize < 0) /* read until the end of stream */
			{
				byte[] buf = new byte[4096];
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				int count = -1;
				while ((count = is.read(buf)) > 0)
					buffer.write(buf, 0, count);

				return buffer.toByteArray();
			} else {
				byte[] data = new byte[bufferSize];

				int count = -1;
				int position = 0;
				do {
					// A single read may return fewer bytes than requested, so the loop keeps
					// advancing position until the array is full or the stream ends.
					count = is.read(data, position, bufferSize - position);
					if (count <= 0)
						break;
					position += count;
				} while (position < bufferSize);

				return data;
			}
		} catch (Exception e) {
			return null;
		} finally {
			// Disconnecting also closes the response stream.
			if (urlConn instanceof HttpURLConnection) {
				((HttpURLConnection) urlConn).disconnect();
			}
		}
	}

	/**
	 * The body comes from native code through JNI; calling it before its library is loaded throws
	 * UnsatisfiedLinkError.
	 */
	public static native void nativeInit();
}
