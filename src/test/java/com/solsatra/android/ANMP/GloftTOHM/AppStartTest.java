/*
 * Robolectric test that starts the app through TestSupport. It checks that the engine logged its
 * nativeInit call under the "engine" tag and that the activity was handed to every static helper.
 * It also checks that the billing helper exists and that GMPUtils eventually reports a connection.
 */
package com.solsatra.android.ANMP.GloftTOHM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.solsatra.android.ANMP.GloftTOHM.GLUtils.SUtils;
import com.solsatra.android.ANMP.GloftTOHM.GoogleFirebase.GoogleFirebase;
import com.solsatra.android.ANMP.GloftTOHM.iab.GMPHelper;
import com.solsatra.android.ANMP.GloftTOHM.iab.GMPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startLoadsTheEngineAndSetsTheHelpersGoing() throws Exception {
        Activity app = TestSupport.startApp().get();

        boolean engineCalled = false;
        // Any line under the tag with exactly that text counts; order and number of lines do not
        // matter.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("engine"))
            engineCalled |= item.msg.equals("nativeInit called");
        assertTrue("the engine's nativeInit was called", engineCalled);

        assertSame(app, GL2JNIActivity.getActivityContext());
        assertSame(app, PlatformAndroid.context);
        assertSame(app, SUtils.getContext());
        assertSame(app, GL2JNILib.context);
        assertSame(app, GoogleFirebase.context);
        assertNotNull(GMPHelper.getInstance());
        // Polled through waitFor rather than asserted at once, because the connection may complete
        // after start returns.
        TestSupport.waitFor(() -> GMPUtils.getInstance().isConnected());
        System.out.println("started: " + app.getClass().getSimpleName() + ", engine loaded, billing connected");
    }
}
