/*
 * Reports whether the application context currently holds a given runtime permission, by comparing
 * ContextCompat's check result with PERMISSION_GRANTED.
 */
package com.solsatra.android.ANMP.GloftTOHM.PackageUtils;

import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.solsatra.android.ANMP.GloftTOHM.GLUtils.SUtils;

public class AndroidUtils {
	public static boolean isPermissionEnabled(String permission) {
		int result =
			ContextCompat.checkSelfPermission(SUtils.getApplicationContext(), permission);
		return result == PackageManager.PERMISSION_GRANTED;
	}
}
