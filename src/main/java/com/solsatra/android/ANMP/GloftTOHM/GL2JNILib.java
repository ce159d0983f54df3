/*
 * Static fields that the activity and GLive screens set and read, plus a check of the system
 * auto-rotate setting that needs context set first.
 */
package com.solsatra.android.ANMP.GloftTOHM;

import android.content.Context;
import android.provider.Settings;

/**
 * State the Java side shares with the engine.
 */
public class GL2JNILib {
	/** The game's context, set by the start. */
	public static Context context = null;
	/** Cleared when the GLive screen closes. */
	public static boolean isGLLiveActive = false;

	/**
	 * The game follows the device's orientation only while the user lets the screen rotate.
	 */
	public static boolean isChangeOrientationSupported() {
		// A missing setting reads as 0, so rotation then counts as off.
		return Settings.System.getInt(context.getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
	}
}
