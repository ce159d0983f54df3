/*
 * Reads build, telephony and secure-settings values through the context that SUtils holds, so
 * SUtils.setContext must run first. Each telephony call fetches the manager anew. The SIM and
 * roaming getters are instance methods while the rest are static, so callers need an instance for
 * those four.
 */
package com.solsatra.android.ANMP.GloftTOHM.GLUtils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.URLEncoder;

/**
 * Device and network facts for the GLive and video screens, read through SUtils's context.
 */
public class Device {

	private static TelephonyManager telephony() {
		return (TelephonyManager) SUtils.getContext().getSystemService(Context.TELEPHONY_SERVICE);
	}

	public static String getPhoneModel() {
		return Build.MODEL;
	}

	public static String getDevice() {
		return Build.DEVICE;
	}

	/**
	 * The telephony id, or "0" where the device has none or does not give it out; callers then
	 * fall back to the Android id.
	 */
	public static String getDeviceId() {
		// Any failure, such as a missing permission, gives the same "0" as a null or empty id.
		try {
			String id = telephony().getDeviceId();
			if (id != null && id.length() > 0) {
				return id;
			}
		} catch (Exception e) {
		}
		return "0";
	}

	/** The id the device gives this vendor's apps. */
	public static String getHDIDFV() {
		return Settings.Secure.getString(SUtils.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getNetworkCountryIso() {
		return telephony().getNetworkCountryIso();
	}

	public static String getNetworkOperator() {
		return telephony().getNetworkOperator();
	}

	public static String getNetworkOperatorName() {
		return telephony().getNetworkOperatorName();
	}

	public String getSimCountryIso() {
		return telephony().getSimCountryIso();
	}

	public String getSimOperator() {
		return telephony().getSimOperator();
	}

	public String getSimOperatorName() {
		return telephony().getSimOperatorName();
	}

	public boolean isNetworkRoaming() {
		return telephony().isNetworkRoaming();
	}

	/** Encodes a value for a URL's query; null becomes empty. */
	public static String ValidateStringforURL(String value) {
		try {
			// Null is encoded as the empty string. UTF-8 is always supported, so the catch is not
			// expected to run. For example, "a b&c" becomes "a+b%26c", the space turning into +
			// and the ampersand into %26.
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}
