/*
 * Sends the social library's debug and error messages to the Android log, all under one tag so
 * they can be filtered together.
 */
package com.solsatra.GLSocialLib;

import android.util.Log;

/**
 * Console of the social library: its messages go to the Android log.
 */
public class ConsoleAndroidGLSocialLib {
	private static final String TAG = "GLSocialLib";

	public static void Log_Debug(String message) {
		Log.d(TAG, message);
	}

	public static void Log_Major_Error(String message) {
		Log.e(TAG, message);
	}
}
