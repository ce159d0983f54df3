/*
 * Contract for a helper that the main activity attaches once to its layout. The activity then
 * forwards every activity result and lifecycle call to it, in the activity's own order.
 */
package com.solsatra.android.ANMP.GloftTOHM.PackageUtils.plugin;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

/**
 * A helper that the main activity attaches and hands its results and lifecycle calls.
 */
public interface ActivityPlugin {
	void attach(Activity activity, ViewGroup viewGroup);

	/** Returns true when the result was meant for this plugin. */
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	void onPause();

	void onResume();

	void onStop();

	void onDestroy();
}
