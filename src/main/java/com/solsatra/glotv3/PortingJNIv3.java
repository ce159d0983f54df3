/*
 * Reads device identifiers, locale, carrier and the app's signing-signature hash codes through
 * static methods that share one Context stored by Init. Each method that uses the Context checks
 * it for null first. When the Context is missing, it falls back to the default Locale or to fixed
 * values such as null, "XX", "0" or "00:00:00:00:00:00". getIdentifier calls the identifier
 * readers in a fixed order, returns the first non-null result, and uses "Undefined" as its last
 * resort. GetBarrels refills and returns one shared static array.
 */
package com.solsatra.glotv3;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Locale;

public class PortingJNIv3 {

    private static final String versionTag = "GLOTv3";
	    
    /**
     * Null until Init runs; each context-based method below checks it before use.
     */
    private static Context appContext;

    /**
     * Call before the context-based methods; a later call replaces the context they all read.
     */
    public static void Init(Context context) {
        appContext = context;
    }

    /******************************************************************
     * Device ID
     *******************************************************************/

    public static String getAndroidID() {
        if(null != appContext) {
            // This lookup has no surrounding try, so an exception from the content resolver
            // reaches the caller.
            String AndroidId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);

            // A null or empty ID, like a missing context, ends in the null return.
            if (AndroidId != null && AndroidId.length() > 0) {
                return AndroidId;
            }
        }
        return null;
    }

    public static String getSerial() {
        String SerialId = null;

        // Build.SERIAL is only read from API level 9; below that the serial stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            SerialId = Build.SERIAL;
        }

        // A reported "unknown" is treated the same as having no serial.
        if (SerialId != null && SerialId.equals("unknown")) {
            SerialId = null;
        }

        return SerialId;
    }

    public static String getSerialNo() {
        String SerialId = null;

        try {
            // SystemProperties is looked up by reflection; any failure there leaves the serial
            // null.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            SerialId = (String) get.invoke(c, "ro.serialno");

            // A null, empty or "unknown" property value all count as no serial.
            if (SerialId == null || SerialId.length() <= 0 || SerialId.equals("unknown") ) {
                SerialId = null;
            }

        } catch (Exception e) {
        }

        return SerialId;
    }

    public static String getCPUSerial() {
        String SerialId = null;
        Process process = null;

        try {
            String[] cmd = {"/system/bin/cat","/proc/cpuinfo"};
            process = new ProcessBuilder(cmd).start();

            InputStream inStream = process.getInputStream();

            byte[] byteBuff = new byte[1024];
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int count;

            // The output is read in chunks of up to 1024 bytes and kept whole, so a line that
            // falls across two chunks is still found.
            while ((count = inStream.read(byteBuff)) != -1)
            {
                output.write(byteBuff, 0, count);
            }

            // The whole output is split on newlines and colons, so a "Serial :
            // value" line yields the key and then the untrimmed value.
            String msg = output.toString();
            String patterns = "\n|:";

            String[] parts = msg.split(patterns);

            // A match does not end the loop, so the last valid Serial entry is the one kept.
            for(int i = 0; i < parts.length; i++)
            {
                if(parts[i].trim().equals("Serial"))
                {
                    // Removing zeros filters out empty and all-zero values: " 0000" leaves " ",
                    // which trims to "" and is skipped.
                    if (i + 1 < parts.length &&  !parts[i+1].replace("0","").trim().equals(""))
                    {
                        // The stored value keeps its leading space and loses anything after a
                        // second colon.
                        SerialId = parts[i+1];
                    }
                }
            }

            inStream.close();

        } catch (Exception e) {
        } finally {
            // Also closes the process's streams when reading failed.
            if (process != null) {
                process.destroy();
            }
        }

        return SerialId;
    }

    public static String getMac() {
        try {
    	    // Without a context, this goes straight to the all-zero fallback.
    	    if(null != appContext) {
                WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wInfo = wifiManager.getConnectionInfo();
                String MacId = wInfo.getMacAddress();

                if (MacId != null && MacId.length() > 0) {
                    return MacId;
                }
            }
        } catch (Exception e) {
        }

        // Returned whenever no address could be read, so callers always get a string.
        return "00:00:00:00:00:00";
    }

    /**
     * Each source is tried only when every earlier one gave null, so getCPUSerial's process runs
     * only after the cheaper lookups fail.
     */
    public static String getIdentifier() {
        String id = PortingJNIv3.getAndroidID();
        if (id != null) {
            return id;
        }

        id = PortingJNIv3.getSerial();
        if (id != null) {
            return id;
        }

        id = PortingJNIv3.getSerialNo();
        if (id != null) {
            return id;
        }

        id = PortingJNIv3.getCPUSerial();
        if (id != null) {
            return id;
        }

        id = PortingJNIv3.getMac();
        if (id != null) {
            return id;
        }

        return "Undefined";
    }

    /******************************************************************
     * Devices System
     *******************************************************************/

    public static long getSystemUpTimeMillis() {
        // Time since boot in milliseconds, including deep sleep.
        return android.os.SystemClock.elapsedRealtime();
    }

    /******************************************************************
     * Devices Others
     *******************************************************************/

    public static String getDeviceName() {
        return Build.MANUFACTURER+ " " +Build.MODEL;
    }

    public static String getDeviceFirmware() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceRegion() {
        try {
        	if(null != appContext) {
                Locale cLocale = appContext.getResources().getConfiguration().locale;
                // Produces values like "en_US"; a locale without a country gives "en_".
                return cLocale.getLanguage() + "_" + cLocale.getCountry();
        	}
        } catch( Exception e) {
        }

        // Used when there is no context or the resources could not be read.
        try {
            Locale cLocale = Locale.getDefault();
            return cLocale.getLanguage() + "_" + cLocale.getCountry();
        } catch( Exception e) {
        }
        return "XX_XX";

    }

    public static String getDeviceCountry() {
        // try to get country from SIM information
        if (appContext != null) {
            try {
                TelephonyManager manager = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
                // Gives a lowercase code such as "us", while the locale fallbacks give uppercase
                // ones such as "US".
                String country = manager.getSimCountryIso();
                if(country != null && !country.equals("")) {
                    return country;
                }
                // try to get country from system configuration
                country = appContext.getResources().getConfiguration().locale.getCountry();
                if(country != null && !country.equals("")) {
                    return country;
                }
            } catch( Exception e) {
            }
        }

        // try to get country from default locale
        String country = Locale.getDefault().getCountry();
        if(country != null && !country.equals("")) {
            return country;
        }

        return "XX";
    }

    public static String getDeviceCarrier() {
        try {
            if (appContext != null) {
                TelephonyManager manager = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
                // The operator string is MCC plus MNC, such as "310260"; anything unavailable
                // gives "0".
                String carrier = manager.getSimOperator();
                if(carrier != null && !carrier.equals("")) {
                    return carrier;
                }
            }
        } catch( Exception e) {
        }

        return "0";
    }

    public static String getDeviceLanguage() {
        try {
        	if(null != appContext) {
                // Gives only the language part, such as "en".
                Locale cLocale = appContext.getResources().getConfiguration().locale;
                return cLocale.getLanguage();
        	}
        } catch( Exception e) {
        }
        
        // Fallback when there is no context or reading the resources fails.
        try {
            Locale cLocale = Locale.getDefault();
            return cLocale.getLanguage();
        } catch( Exception e) {
        }

        return "XX";
    }

    /*****************************************************************
     * Barrels
     ****************************************************************/
    private static int[] barrels = new int[4];
    public static int[] GetBarrels() {
        // clear barrels
        barrels[3] = 0;
        barrels[2] = 0;
        barrels[1] = 0;
        barrels[0] = 0;

        try {
            if(null != appContext) {
                // Reads this app's own signing signatures; a failure or a missing context leaves
                // all slots at 0.
                Signature[] sigs = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(),
                            PackageManager.GET_SIGNATURES).signatures;
                if (sigs != null) {
                    // store the hash codes of up to four signatures
                    int count = 4;
                    if (sigs.length < 4) count = sigs.length;
                    for (int i = 0; i < count; ++i) {
                        barrels[i] = sigs[i].hashCode();
                    }
                }
            }

        } catch (Exception e) {
        }

        // The same array object comes back on every call, so earlier results held by callers
        // change with each call.
        return barrels;
    }
}
