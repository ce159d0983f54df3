/*
 * Reads device identifiers, locale, carrier, connectivity and the app's signing-signature hash
 * codes through static methods that share one Context stored by Init. Init has to run before the
 * methods that read that Context. Without it, most of those methods catch the failure and fall
 * back to fixed values such as null, "XX" or "0", or to the process's default Locale, and
 * hasConnectivity returns false. getIdentifier calls the identifier readers in a fixed order and
 * returns the first non-null result. GetBarrels refills and returns one shared static array.
 */
package com.solsatra.glot;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Locale;

public class PortingJNI {
    /**
     * Read by every method that needs system services, resources or package info; it stays null
     * until Init runs.
     */
    private static Context appContext;

    /**
     * Must be called before the context-based methods; a later call replaces the context for all
     * of them.
     */
    public static void Init(Context context) {
        appContext = context;
    }

    /******************************************************************
     * Device ID
     *******************************************************************/

    public static String getAndroidID() {
        try {
            String AndroidId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);

            // A null ID makes length() throw, and the catch below turns that, like an empty ID or
            // a missing context, into a null result.
            if (AndroidId.length() > 0) {
                return AndroidId;
            }
        } catch (Exception e) {
        }

        return null;
    }

    public static String getSerial() {
        String SerialId = null;

        // Build.SERIAL is read only from API level 9 upward; on older devices the result stays
        // null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            SerialId = Build.SERIAL;
        }

        // The constant-first equals also copes with a null serial; a reported "unknown" counts as
        // no serial.
        if ( "unknown".equals(SerialId)) {
            SerialId = null;
        }

        return SerialId;
    }

    public static String getSerialNo() {
        String SerialId = null;

        try {
            // SystemProperties is reached by reflection, and any failure in lookup or invoke
            // leaves the result null.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            // get is static, so the receiver passed to invoke is ignored.
            SerialId = (String) get.invoke(c, "ro.serialno");

            if (SerialId.length() <= 0 || "unknown".equals(SerialId) ) {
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

            // The whole output is split on newlines and colons, so a line "Serial :
            // 00ab" yields the key followed by " 00ab". The stored value keeps that surrounding
            // whitespace.
            String msg = output.toString();
            String patterns = "\n|:";

            String[] parts = msg.split(patterns);

            // The loop keeps going after a match, so if several Serial keys appear, the last valid
            // one wins.
            for(int i = 0; i < parts.length; i++)
            {
                if(parts[i].trim().equals("Serial"))
                {
                    // Stripping zeros rejects an absent or all-zero value: " 0000000000000000"
                    // becomes " ", trims to "", and is skipped.
                    if (i + 1 < parts.length &&  !parts[i+1].replace("0","").trim().equals(""))
                    {
                        // Because of the split, a value that contains a colon is cut at its first
                        // colon.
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
            WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wInfo = wifiManager.getConnectionInfo();
            String MacId = wInfo.getMacAddress();

            if (MacId != null && MacId.length() > 0) {
                return MacId;
            }
        } catch (Exception e) {
        }

        // This is returned when the context, Wi-Fi service or address is unavailable, so this
        // method does not return null.
        return "00:00:00:00:00:00";
    }

    /**
     * Stops at the first non-null source, so later sources such as getCPUSerial, which starts a
     * process, run only when the earlier ones give null.
     */
    public static String getIdentifier() {
        String id = PortingJNI.getAndroidID();
        if (id != null) {
            return id;
        }

        id = PortingJNI.getSerial();
        if (id != null) {
            return id;
        }

        id = PortingJNI.getSerialNo();
        if (id != null) {
            return id;
        }

        id = PortingJNI.getCPUSerial();
        if (id != null) {
            return id;
        }

        id = PortingJNI.getMac();
        if (id != null) {
            return id;
        }

        return "ErrorDetectDeviceInfo";
    }

    /******************************************************************
     * Devices System
     *******************************************************************/

    public static long getSystemUpTimeMillis() {
        // Counts milliseconds since boot, including deep sleep, so the value keeps rising while
        // the device sleeps but restarts after a reboot.
        return android.os.SystemClock.elapsedRealtime();
    }

    /******************************************************************
     * Devices Others
     *******************************************************************/

    public static String getDeviceName() {
        // Joins manufacturer and model with one space.
        return Build.MANUFACTURER+ " " +Build.MODEL;
    }

    public static String getDeviceFirmware() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceRegion() {
        try {
            // Joins language and country with an underscore, such as "en_US"; a locale with no
            // country gives "en_".
            Locale cLocale = appContext.getResources().getConfiguration().locale;
            return cLocale.getLanguage() + "_" + cLocale.getCountry();
        } catch( Exception e) {
            // Reached only when the app resources could not be read, including when Init never
            // ran.
            try {
                Locale cLocale = Locale.getDefault();
                return cLocale.getLanguage() + "_" + cLocale.getCountry();
            } catch( Exception e1) {
            }
        }
        return "XX_XX";

    }

    public static String getDeviceCountry() {
        // try to get country from SIM information
        if (appContext != null) {
            try {
                TelephonyManager manager = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
                // The SIM country is a lowercase ISO code such as "us", while the locale fallbacks
                // give uppercase codes such as "US", so callers can get either case.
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
                // The SIM operator is the MCC and MNC digits together, such as "310260"; "0" means
                // no SIM data or no context.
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
            Locale cLocale = appContext.getResources().getConfiguration().locale;
            return cLocale.getLanguage();
        } catch( Exception e) {
            try {
                Locale cLocale = Locale.getDefault();
                return cLocale.getLanguage();
            } catch( Exception e1) {
            }
        }

        return "XX";
    }


    /**
     * Returns true only when an active network exists and reports itself connected; a missing
     * context, service or network gives false.
     */
    public static boolean hasConnectivity() {
        if (appContext == null) {
            return false;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }

        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info == null) {
            return false;
        }

        return info.isConnected();
    }

    /******************************************************************
     * Barrels
     *******************************************************************/
    private static int[] barrels = new int[4];
    /**
     * Zeroing first keeps slots from an earlier call with more signatures from lingering; with two
     * signatures, slots 2 and 3 end as 0.
     */
    public static int[] GetBarrels() {
        // clear barrels
        barrels[3] = 0;
        barrels[2] = 0;
        barrels[1] = 0;
        barrels[0] = 0;

        try {
            // Asks the package manager for this app's own signatures; any failure leaves all four
            // slots at 0.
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

        } catch (Exception e) {
        }

        // Each call returns this same array object, so a result kept from an earlier call is
        // overwritten by the next call.
        return barrels;
    }
}
