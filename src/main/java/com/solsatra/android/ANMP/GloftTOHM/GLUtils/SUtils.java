/*
 * Holds one static context that setContext must supply before any other call. Through that context
 * it reads or writes int values in a named private preferences file, committing each write
 * synchronously.
 */
package com.solsatra.android.ANMP.GloftTOHM.GLUtils;

import android.content.Context;

/**
 * The context the helpers work with, and the game's named preference files.
 */
public class SUtils {
	private static Context context = null;

	public static void setContext(Context ctx) {
		context = ctx;
	}

	public static Context getContext() {
		return context;
	}

	public static Context getApplicationContext() {
		return context.getApplicationContext();
	}

	/**
	 * The serial key is simply the Android id that Device reads.
	 */
	public static String GetSerialKey() {
		return Device.getHDIDFV();
	}

	public static int getPreferenceInt(String key, int defaultValue, String prefsName) {
		return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getInt(key, defaultValue);
	}

	public static void setPreference(String key, int value, String prefsName) {
		context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
	}
}
