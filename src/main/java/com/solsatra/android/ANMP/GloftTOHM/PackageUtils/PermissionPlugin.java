/*
 * Asks the user for Android runtime permissions and blocks the calling thread until the dialogs
 * and the system prompt are done. The resource-id overload of requestPermission runs the string
 * overload on a new thread and joins it. The string overload shows an explanation dialog, launches
 * PermissionActivity for a result, polls until onActivityResult stores the outcome, and after a
 * denial shows a Retry or Settings dialog. Button choices and results pass between threads through
 * static fields, and attach must supply the host activity before any request. Per-permission
 * markers in a "permissions" preference store tell a first request apart from a never-ask-again
 * denial.
 */
package com.solsatra.android.ANMP.GloftTOHM.PackageUtils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.solsatra.android.ANMP.GloftTOHM.GLUtils.SUtils;
import com.solsatra.android.ANMP.GloftTOHM.PackageUtils.plugin.ActivityPlugin;
import com.solsatra.android.ANMP.GloftTOHM.R;

public class PermissionPlugin implements ActivityPlugin {
	/**
	 * PermissionActivity returns these same codes through setResult, so its result code can be
	 * compared with them directly.
	 */
	public static final int RESULT_DENIED = 2;
	public static final int RESULT_GRANTED = 1;
	public static final int RESULT_NONE = 0;
	/**
	 * Set by attach and used for every dialog, activity launch and rationale check.
	 */
	private static Activity activity = null;
	/**
	 * A value of 0 means no result yet, and the polling loop in askSystemForPermission waits until
	 * it becomes non-zero.
	 */
	private static int activityResult = 0;
	private static String lastPermission = "";
	private static boolean dialogDismissed = false;
	/**
	 * Uses 0 for waiting, 1 for Cancel, 2 for Retry and 3 for Open Settings.
	 */
	private static int dialogChoice = 0;
	/**
	 * Written by the worker thread and read after join. Its start value of 3 matches none of the
	 * RESULT_ constants.
	 */
	private static int pendingResult = 3;

	/**
	 * Any name not listed falls back to "Storage", so unlisted permissions share one preference
	 * key; for example, CAMERA gives the key firstTimeAskingFor_Camera.
	 */
	public static String GetAliasOfPermission(String permissionName) {
		String permissionAlias = "Storage";
		if (permissionName.equals("android.permission.GET_ACCOUNTS")) {
			permissionAlias = "Contacts";
		} else if (permissionName.equals("android.permission.ACCESS_COARSE_LOCATION")) {
			permissionAlias = "Location";
		} else if (permissionName.equals("android.permission.SEND_SMS")) {
			permissionAlias = "Sms";
		} else if (permissionName.equals("android.permission.RECORD_AUDIO")) {
			permissionAlias = "Microphone";
		} else if (permissionName.equals("android.permission.READ_PHONE_STATE")) {
			permissionAlias = "Phone";
		} else if (permissionName.equals("android.permission.CAMERA")) {
			permissionAlias = "Camera";
		}
		return permissionAlias;
	}

	public static boolean IsFirstTimeAskingForPermission(String permission) {
		boolean result = false;
		try {
			String permissionAlias = GetAliasOfPermission(permission);
			// A missing key returns the -1 default, which marks a permission that has never been
			// asked for. An exception is logged and the method answers false.
			if (SUtils.getPreferenceInt("firstTimeAskingFor_" + permissionAlias, -1, "permissions") == -1) {
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static boolean IsNeverAskAgainTicked(String permission) {
		// shouldShowRequestPermissionRationale is false both before the first request and after
		// never ask again, so a first-time check overrides the answer to false to tell the two
		// apart.
		boolean result = !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
		if (IsFirstTimeAskingForPermission(permission)) {
			result = false;
		}
		return result;
	}

	public static void SetAskedForPermission(String permission) {
		try {
			String permissionAlias = GetAliasOfPermission(permission);
			String key = "firstTimeAskingFor_" + permissionAlias;
			Integer value = -1;
			// The key moves from absent to 1 on the first call, then from 1 to 0 on the second,
			// and stays at 0 after that.
			if (SUtils.getPreferenceInt(key, -1, "permissions") == -1) {
				value = 1;
			} else {
				if (SUtils.getPreferenceInt(key, 0, "permissions") == 0) {
					return;
				}
				value = 0;
			}
			SUtils.setPreference(key, value, "permissions");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static int askSystemForPermission(String permission) {
		// Cleared before the launch so that a result left from an earlier request cannot end the
		// wait at once.
		activityResult = 0;
		Intent intent = new Intent();
		intent.setClassName(
				"com.solsatra.android.ANMP.GloftTOHM",
				"com.solsatra.android.ANMP.GloftTOHM.PackageUtils.PermissionActivity");
		intent.putExtra("permissionType", permission);
		activity.startActivityForResult(intent, 700);

		// Block until onActivityResult delivers the result of PermissionActivity
		while (activityResult == 0) {
			try {
				Thread.sleep(500L);
			} catch (Exception e) {
			}
		}
		return activityResult;
	}

	public static boolean isCameraPermissionEnabled() {
		return AndroidUtils.isPermissionEnabled("android.permission.CAMERA");
	}

	public static boolean isContactsPermissionEnabled() {
		return AndroidUtils
				.isPermissionEnabled("android.permission.GET_ACCOUNTS");
	}

	public static boolean isLocationPermissionEnabled() {
		return AndroidUtils.isPermissionEnabled(
				"android.permission.ACCESS_COARSE_LOCATION");
	}

	public static boolean isMicrophonePermissionEnabled() {
		return AndroidUtils.isPermissionEnabled(
				"android.permission.RECORD_AUDIO");
	}

	public static boolean isPhonePermissionEnabled() {
		return AndroidUtils
				.isPermissionEnabled("android.permission.READ_PHONE_STATE");
	}

	public static boolean isSMSPermissionEnabled() {
		return AndroidUtils
				.isPermissionEnabled("android.permission.SEND_SMS");
	}

	public static boolean isStoragePermissionEnabled() {
		// Storage is always reported as granted, without any system check.
		return true;
	}

	public static int requestCameraPermission(boolean allowAsking) {
		return requestPermission(
				"android.permission.CAMERA",
				R.string.request_camera_permission_title,
				R.string.request_camera_permission_message,
				R.string.request_camera_permission_deny_all_message,
				R.string.request_camera_permission_explanation,
				allowAsking);
	}

	public static int requestContactsPermission(boolean allowAsking) {
		return requestPermission(
				"android.permission.GET_ACCOUNTS",
				R.string.request_contacts_permission_title,
				R.string.request_contacts_permission_message,
				R.string.request_contacts_permission_deny_all_message,
				R.string.request_contacts_permission_explanation,
				allowAsking);
	}

	/**
	 * Always allows asking, and turns RESULT_GRANTED into true and any other result into false.
	 */
	public static boolean requestContactsPermission() {
		return requestPermission(
				"android.permission.GET_ACCOUNTS",
				R.string.request_contacts_permission_title,
				R.string.request_contacts_permission_message,
				R.string.request_contacts_permission_deny_all_message,
				R.string.request_contacts_permission_explanation,
				true) == RESULT_GRANTED;
	}

	public static int requestLocationPermission(boolean allowAsking) {
		return requestPermission(
				"android.permission.ACCESS_COARSE_LOCATION",
				R.string.request_location_permission_title,
				R.string.request_location_permission_message,
				R.string.request_location_permission_deny_all_message,
				R.string.request_location_permission_explanation,
				allowAsking);
	}

	public static int requestMicrophonePermission(boolean allowAsking) {
		return requestPermission(
				"android.permission.RECORD_AUDIO",
				R.string.request_mic_permission_title,
				R.string.request_mic_permission_message,
				R.string.request_mic_permission_deny_all_message,
				R.string.request_mic_permission_explanation,
				allowAsking);
	}

	// Runs the request on a background thread and returns its result once that thread ends
	public static int requestPermission(final String permission, final int titleRes,
			final int messageRes, final int denyAllMsgRes, final int explanationRes,
			final boolean allowAsking) {
		Thread permissionThread = new Thread() {
			@Override
			public void run() {
				// The resource ids are turned into strings on the worker thread before the string
				// overload does its blocking work.
				pendingResult = PermissionPlugin.requestPermission(
					permission,
					activity.getString(titleRes),
					activity.getString(messageRes),
					activity.getString(denyAllMsgRes),
					activity.getString(explanationRes),
					allowAsking);
			}
		};
		permissionThread.start();
		try {
			permissionThread.join();
		} catch (InterruptedException e) {
		}
		return pendingResult;
	}

	public static int requestPermission(String permission, String title,
			String message, String denyAllMessage, String explanationMessage, boolean allowAsking) {
		activityResult = 0;
		lastPermission = permission;
		// If the permission is already granted, the method returns at once with no dialog.
		if (ContextCompat.checkSelfPermission(SUtils.getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
			// Read before SetAskedForPermission updates the marker, so the first request, whose
			// key is still absent, is not taken for never ask again.
			boolean neverAskAgain = IsNeverAskAgainTicked(permission);
			SetAskedForPermission(permission);
			// Contacts is always treated as askable, so it never takes the never-ask-again path.
			if (permission.equals("android.permission.GET_ACCOUNTS")) {
				neverAskAgain = false;
			}

			if (neverAskAgain) {
				// No system prompt is shown in this case. With allowAsking set, the Settings
				// dialog waits for a button, and the result is RESULT_NONE either way.
				if (allowAsking) {
					// Reset so the wait in showPermissionsMessage lasts until this dialog's button
					// sets a new choice.
					dialogChoice = 0;
					showPermissionsMessage(title, denyAllMessage, neverAskAgain);
				}
				return RESULT_NONE;
			}
			showExplanationMessage(title, explanationMessage);
			dialogChoice = 0;
			int result = askSystemForPermission(permission);
			if (result == RESULT_DENIED) {
				dialogChoice = 0;
				// After a denial, no rationale means the system will not prompt again, so the
				// dialog offers Settings with the deny-all text; otherwise it offers Retry with
				// the normal message.
				boolean forceSettings = !ActivityCompat.shouldShowRequestPermissionRationale(activity,
						permission);
				showPermissionsMessage(title, forceSettings ? denyAllMessage : message, forceSettings);
				// Retry asks again from the start.
				if (dialogChoice == 2) {
					return requestPermission(permission, title, message, denyAllMessage, explanationMessage, allowAsking);
				}
				// Cancel (1) and Settings (3) both end as RESULT_NONE, and opening Settings does
				// not wait for the user to come back.
				return RESULT_NONE;
			}
			// Any result other than RESULT_DENIED counts as granted.
			return RESULT_GRANTED;
		} else {
			return RESULT_GRANTED;
		}
	}

	public static int requestPhonePermission(boolean allowAsking) {
		return requestPermission(
				"android.permission.READ_PHONE_STATE",
				R.string.request_phone_permission_title,
				R.string.request_phone_permission_message,
				R.string.request_phone_permission_deny_all_message,
				R.string.request_phone_permission_explanation,
				allowAsking);
	}

	public static int requestSMSPermission(boolean allowAsking) {
		return requestPermission(
				"android.permission.SEND_SMS",
				R.string.request_sms_permission_title,
				R.string.request_sms_permission_message,
				R.string.request_sms_permission_deny_all_message,
				R.string.request_sms_permission_explanation,
				allowAsking);
	}

	public static int requestStoragePermission(boolean allowAsking) {
		// Returns granted without checking anything and without asking.
		return RESULT_GRANTED;
	}

	private static void showExplanationMessage(final String title, final String message) {
		// Reset before the dialog is posted so that a flag left from the previous dialog cannot
		// end the wait early.
		dialogDismissed = false;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
						activity);
				android.app.AlertDialog dialog = builder.setTitle(title)
						.setMessage(message)
						.setNegativeButton(
								R.string.UTILS_SKB_OK,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialogDismissed = true;
									}
								})
						.create();

				// With cancel and outside touches turned off, the OK button is the only thing that
				// sets dialogDismissed and lets the caller go on.
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();

				// Looks up the platform's alertTitle id by name. getIdentifier returns 0 when it
				// is not found, and then the title is not centred.
				int textViewId = SUtils.getApplicationContext().getResources().getIdentifier("alertTitle", "id", "android");
				if (textViewId > 0) {
					TextView titleView = dialog.findViewById(textViewId);
					if (titleView != null) {
						titleView.setGravity(Gravity.CENTER);
					}
				}

				TextView messageView = dialog.findViewById(android.R.id.message);
				messageView.setGravity(Gravity.CENTER);
			}
		});
		while (!dialogDismissed) {
			try {
				Thread.sleep(100L);
			} catch (Exception e) {
			}
		}
	}

	public static void showPermissionsMessage(int title, int message, boolean forceSettings) {
		// Resolves the strings through the attached activity and blocks the caller until a button
		// is chosen, as the string overload does.
		showPermissionsMessage(activity.getString(title),
				activity.getString(message), forceSettings);
	}

	private static void showPermissionsMessage(final String title, final String message,
			final boolean forceSettings) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The positive button opens Settings (choice 3) by default. When forceSettings is
				// false it becomes Retry (choice 2), and Cancel always sets 1.
				int buttonMessageId = R.string.UTILS_SKB_OPEN_SETTINGS;
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialogChoice = 3;
						try {
							// Opens this package's details page. If starting it throws, the catch
							// opens the general application settings list instead.
							Intent intentSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intentSettings.setData(Uri.parse("package:com.solsatra.android.ANMP.GloftTOHM"));
							intentSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							activity.startActivity(intentSettings);
						} catch (Exception e) {
							Intent intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							activity.startActivity(intent);
						}
					}
				};
				if (!forceSettings) {
					buttonMessageId = R.string.UTILS_SKB_RETRY;
					clickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialogChoice = 2;
						}
					};
				}
				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
						activity);
				android.app.AlertDialog dialog = builder.setTitle(title).setMessage(message).setCancelable(false)
						.setNegativeButton(
								R.string.UTILS_SKB_CANCEL,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialogChoice = 1;
									}
								})
						.setPositiveButton(buttonMessageId, clickListener)
						.create();

				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();

				int textViewId = SUtils.getApplicationContext().getResources().getIdentifier("alertTitle", "id", "android");
				if (textViewId > 0) {
					TextView titleView = dialog.findViewById(textViewId);
					if (titleView != null) {
						titleView.setGravity(Gravity.CENTER);
					}
				}

				TextView messageView = dialog.findViewById(android.R.id.message);
				messageView.setGravity(Gravity.CENTER);
			}
		});
		// Callers set dialogChoice to 0 before this call, so the wait lasts until the UI thread
		// records a button.
		while (dialogChoice == 0) {
			try {
				Thread.sleep(100L);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void attach(Activity activity, ViewGroup viewGroup) {
		// Every later dialog and launch uses this activity, and clearing activityResult drops any
		// result still pending.
		PermissionPlugin.activity = activity;
		activityResult = 0;
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 700, which askSystemForPermission uses, is handled. Other codes return
		// false and leave activityResult as it is.
		if (requestCode != 700) {
			return false;
		}
		activityResult = resultCode;
		return true;
	}

	/**
	 * The lifecycle hooks do nothing, because request state lives only in the static fields.
	 */
	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onDestroy() {
	}
}
