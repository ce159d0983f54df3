/*
 * Keeps string values in one private preferences file through a context that init must set first.
 * Every read and write fetches the preferences anew. Writes commit synchronously, so the value is
 * on disk when the setter returns.
 */
package com.solsatra.android.ANMP.GloftTOHM;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values the game keeps for its vendor's screens, such as the saved GLive login.
 */
public class DataSharing {
	private static final String PREFS_NAME = "DataSharing";
	private static Context context = null;

	/**
	 * Must run before any other method, because prefs() dereferences the stored context.
	 */
	public static void init(Context ctx) {
		context = ctx;
	}

	public static Context getContext() {
		return context;
	}

	private static SharedPreferences prefs() {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** The stored value, or "" when there is none. */
	public static String getSharedValue(String key) {
		return prefs().getString(key, "");
	}

	public static void setSharedValue(String key, String value) {
		prefs().edit().putString(key, value).commit();
	}

	public static void deleteSharedValue(String key) {
		prefs().edit().remove(key).commit();
	}
}
