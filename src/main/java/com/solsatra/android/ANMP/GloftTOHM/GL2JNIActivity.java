/*
 * Main activity that loads the native library when the class is first used. In onCreate it hands
 * itself to each static helper, builds an empty frame layout, and initialises the porting,
 * platform and Firebase layers. It then starts billing. The permission plugin is attached to that
 * layout and receives every lifecycle call and activity result. Results the plugin does not claim
 * go on to the default handling.
 */
package com.solsatra.android.ANMP.GloftTOHM;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.solsatra.android.ANMP.GloftTOHM.GLUtils.SUtils;
import com.solsatra.android.ANMP.GloftTOHM.GoogleFirebase.GoogleFirebase;
import com.solsatra.android.ANMP.GloftTOHM.PackageUtils.PermissionPlugin;
import com.solsatra.android.ANMP.GloftTOHM.PackageUtils.plugin.ActivityPlugin;
import com.solsatra.android.ANMP.GloftTOHM.iab.GMPHelper;
import com.solsatra.android.ANMP.GloftTOHM.iab.GMPUtils;
import com.solsatra.glot.PortingJNI;
import com.solsatra.glotv3.PortingJNIv3;

/**
 * The game's main activity: loads the engine and sets the Java helpers going.
 */
public class GL2JNIActivity extends Activity {
	static {
		// Runs once per process before any instance exists, so a missing library stops the class
		// from loading at all.
		System.loadLibrary("game");
	}

	private static GL2JNIActivity activity = null;
	private final ActivityPlugin permissionPlugin = new PermissionPlugin();

	public static Activity getActivityContext() {
		return activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stored before the helpers are set going, so getActivityContext already returns this
		// activity during the calls that follow.
		activity = this;
		SUtils.setContext(this);
		GL2JNILib.context = this;

		FrameLayout layout = new FrameLayout(this);
		setContentView(layout);

		PortingJNI.Init(this);
		PortingJNIv3.Init(this);
		// Constructed only for its side effects; the reference is dropped, and the static
		// nativeInit follows it.
		new PlatformAndroid(this);
		PlatformAndroid.nativeInit();
		GoogleFirebase.Init(this);
		permissionPlugin.attach(this, layout);

		// The constructor registers the helper as GMPHelper.getInstance and loads the product list
		// before the billing connection is started.
		new GMPHelper(this);
		new GMPUtils().startConnection(null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!permissionPlugin.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		permissionPlugin.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		permissionPlugin.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		permissionPlugin.onStop();
	}

	@Override
	protected void onDestroy() {
		// The plugin is torn down before the activity's own destroy, the reverse of the other
		// lifecycle calls, where super runs first.
		permissionPlugin.onDestroy();
		super.onDestroy();
	}
}
