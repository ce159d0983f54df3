package com.solsatra.android.ANMP.GloftTOHM.PackageUtils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.core.app.ActivityCompat;

/**
 * Activity that only requests the single permission given in the "permissionType" extra. Its
 * result is 1 for granted and 2 for denied or abandoned.
 */
public class PermissionActivity extends Activity
	implements ActivityCompat.OnRequestPermissionsResultCallback {
	private final int stateFinished = 3;
	private final int stateRequesting = 1;
	private final int stateResumed = 2;
	private int state = stateRequesting;

	private void onActivityFinished(int res) {
		setResult(res);
		finish();
	}

	@Override // android.app.Activity
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String permission = extras.getString("permissionType");
			ActivityCompat.requestPermissions(this, new String[] { permission }, 701);
			state = stateRequesting;
			return;
		}
		// Without extras there is nothing to request, so it finishes as denied.
		onActivityFinished(PermissionPlugin.RESULT_DENIED);
	}

	@Override // android.app.Activity
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onActivityFinished(PermissionPlugin.RESULT_DENIED);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The finished state makes any later onResume ignore this activity.
		state = stateFinished;
		if (grantResults.length < 1) {
			onActivityFinished(PermissionPlugin.RESULT_DENIED);
			return;
		}
		int result = PermissionPlugin.RESULT_DENIED;
		if (requestCode != 701) {
			return;
		}

		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			result = PermissionPlugin.RESULT_GRANTED;
		}
		onActivityFinished(result);
	}

	@Override // android.app.Activity
	protected void onResume() {
		super.onResume();
		// The first resume after the request moves to the resumed state. A second resume while
		// still resumed means the user came back without a callback, so it finishes as denied.
		switch (state) {
			case stateRequesting:
				state = stateResumed;
				return;
			case stateResumed:
				onActivityFinished(PermissionPlugin.RESULT_DENIED);
				return;
			case stateFinished:
				return;
			default:
				return;
		}
	}
}
