/*
 * Robolectric tests that set the Android id, SIM values, app signature and network state through
 * shadows. They then check that both porting versions report the same device facts and the same
 * fallbacks. The app is started fresh in @Before, so the porting layers are initialised before any
 * fact is read.
 */
package com.solsatra.android.ANMP.GloftTOHM;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.solsatra.glot.PortingJNI;
import com.solsatra.glotv3.PortingJNIv3;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device facts the engine reads through PortingJNI and PortingJNIv3 after the start. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFactsTest {
    private Activity app;

    @Before
    public void start() {
        app = TestSupport.startApp().get();
    }

    @Test
    public void bothVersionsGiveTheDeviceFacts() {
        // When an Android id is set, the identifier is that id unchanged.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c");
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimCountryIso("fr");
        shadowOf(telephony).setSimOperator("20801");
        // The expected barrels hold this signature's hashCode in the first slot and zeros after,
        // so they follow whatever signature bytes are installed here.
        Signature signature = new Signature("3082abcd");
        // The package info is edited in place, so the porting layers see this signature on their
        // next lookup.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {signature};
        int[] barrels = {signature.hashCode(), 0, 0, 0};

        assertEquals("5f3a9c", PortingJNI.getIdentifier());
        // Region and language come from the default locale, en_US here, while country and carrier
        // come from the SIM values set above.
        assertEquals("en_US", PortingJNI.getDeviceRegion());
        assertEquals("fr", PortingJNI.getDeviceCountry());
        assertEquals("20801", PortingJNI.getDeviceCarrier());
        assertEquals("en", PortingJNI.getDeviceLanguage());
        assertArrayEquals(barrels, PortingJNI.GetBarrels());

        assertEquals("5f3a9c", PortingJNIv3.getIdentifier());
        assertEquals("en_US", PortingJNIv3.getDeviceRegion());
        assertEquals("fr", PortingJNIv3.getDeviceCountry());
        assertEquals("20801", PortingJNIv3.getDeviceCarrier());
        assertEquals("en", PortingJNIv3.getDeviceLanguage());
        assertArrayEquals(barrels, PortingJNIv3.GetBarrels());
    }

    @Test
    public void missingFactsFallBack() {
        // Every source is emptied so the fallback chain is taken.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimCountryIso("");
        shadowOf(telephony).setSimOperator("");

        // No Android id, serial or cpu serial here: the Wi-Fi MAC is the identifier.
        assertEquals(PortingJNI.getMac(), PortingJNI.getIdentifier());
        assertEquals(PortingJNIv3.getMac(), PortingJNIv3.getIdentifier());
        // With no SIM country, the country falls back to the locale's, US here; an empty operator
        // makes the carrier "0".
        assertEquals("US", PortingJNI.getDeviceCountry());
        assertEquals("US", PortingJNIv3.getDeviceCountry());
        assertEquals("0", PortingJNI.getDeviceCarrier());
        assertEquals("0", PortingJNIv3.getDeviceCarrier());
    }

    @Test
    public void connectivityFollowsTheActiveNetwork() {
        // The shadowed connectivity manager starts with an active network; clearing it makes
        // hasConnectivity false.
        assertTrue(PortingJNI.hasConnectivity());
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(PortingJNI.hasConnectivity());
    }
}
