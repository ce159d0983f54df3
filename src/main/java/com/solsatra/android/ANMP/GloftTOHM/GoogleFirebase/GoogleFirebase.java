/*
 * Gives the rest of the app static access to one FirebaseAnalytics instance for logging events.
 * Init must run first, because until then every other method finds a null instance and returns
 * without doing anything.
 */
package com.solsatra.android.ANMP.GloftTOHM.GoogleFirebase;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class GoogleFirebase {
    
	public static Context context;
	/**
	 * Set only by Init; while it is null, analytics calls are skipped.
	 */
	private static FirebaseAnalytics analytics;
	private static String logTag = "GoogleFirebase";

	public static void Init(Context context) {

		GoogleFirebase.context = context;
		analytics = FirebaseAnalytics.getInstance(GoogleFirebase.context);
	}

	public static void sendDummyEventFirebase() {
		if (analytics == null)
			return;

		Bundle params = new Bundle();
		params.putString("Action", "NONE");
		params.putString("Label", "NONE");
		params.putString("Value", "0");
		analytics.logEvent("DUMMY_EVENT_TRACK", params);

	}

	/**
	 * The category becomes the event name, and action, label and value become string parameters. A
	 * null value is left out of the bundle, and any exception is swallowed so logging never
	 * reaches the caller.
	 */
	public static void trackEventFirebase(String category, String action, String label, Long value) {
		try {
		
			if (analytics == null)
				return;

			Bundle params = new Bundle();
			params.putString("Action", action);
			params.putString("Label", label);
			if (value != null)
				params.putString("Value", String.valueOf(value));
			analytics.logEvent(category, params);

		} catch (Exception e) {
		}
	}

	public static void resetAnalyticsDataFirebase() {
		if (analytics == null)
			return;
		analytics.resetAnalyticsData();
	}
	
	public static void imAliveFirebase() {
		if (analytics == null)
			return;
	}
}
