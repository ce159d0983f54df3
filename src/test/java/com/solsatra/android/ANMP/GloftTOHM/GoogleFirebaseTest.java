/*
 * Checks that the game's analytics calls end up as events on the application's Firebase Analytics
 * instance, in call order and with their parameters. It also checks that nothing is recorded
 * before GoogleFirebase has an instance. The first test starts the app, clears recorded events,
 * sends three events and reads them back through getEvents. The second test empties the wrapper's
 * static analytics field by reflection, so its calls find no instance.
 */
package com.solsatra.android.ANMP.GloftTOHM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.solsatra.android.ANMP.GloftTOHM.GoogleFirebase.GoogleFirebase;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Analytics events sent through GoogleFirebase reach Firebase Analytics. */
@RunWith(RobolectricTestRunner.class)
public class GoogleFirebaseTest {

    /**
     * Reads from the same application-scoped instance that GoogleFirebase records into, so index 0
     * is the first call made after a reset.
     */
    private static List<Pair<String, Bundle>> events() {
        return FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).getEvents();
    }

    @Test
    public void eventsReachAnalyticsWithTheirParameters() {
        TestSupport.startApp();
        // Clears events sent while the app started, so the count of three below covers only the
        // calls that follow.
        GoogleFirebase.resetAnalyticsDataFirebase();

        GoogleFirebase.trackEventFirebase("LEVEL", "finish", "level_3", 120L);
        // A null value must leave the Value key out entirely, as checked below, rather than
        // storing null or a text form of it.
        GoogleFirebase.trackEventFirebase("MENU", "open", "shop", null);
        GoogleFirebase.sendDummyEventFirebase();

        List<Pair<String, Bundle>> events = events();
        assertEquals(3, events.size());
        assertEquals("LEVEL", events.get(0).first);
        assertEquals("finish", events.get(0).second.getString("Action"));
        assertEquals("level_3", events.get(0).second.getString("Label"));
        // The long 120L comes back as the string "120", so Value is stored as text and not as a
        // long.
        assertEquals("120", events.get(0).second.getString("Value"));
        assertEquals("MENU", events.get(1).first);
        assertFalse(events.get(1).second.containsKey("Value"));
        assertEquals("DUMMY_EVENT_TRACK", events.get(2).first);
        assertEquals("0", events.get(2).second.getString("Value"));

        // The wrapper's reset must also empty the list that getEvents returns.
        GoogleFirebase.resetAnalyticsDataFirebase();
        assertTrue(events().isEmpty());
    }

    @Test
    public void callsBeforeInitDoNothing() {
        // A null analytics field puts GoogleFirebase back in its state before initialisation.
        // Resetting the instance directly then clears whatever earlier tests recorded.
        ReflectionHelpers.setStaticField(GoogleFirebase.class, "analytics", null);
        FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).resetAnalyticsData();

        GoogleFirebase.trackEventFirebase("LEVEL", "finish", "level_3", 1L);
        GoogleFirebase.sendDummyEventFirebase();

        assertTrue(events().isEmpty());
    }
}
