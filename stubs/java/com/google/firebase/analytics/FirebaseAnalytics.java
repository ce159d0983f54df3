// Stand-in for Firebase Analytics (com.google.firebase.analytics), which no registry here
// serves. Only what GoogleFirebase uses; it sends nothing and keeps the events it was given,
// so they can be read back (getEvents).
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {
    private static FirebaseAnalytics instance = null;
    private final List<Pair<String, Bundle>> events = new ArrayList<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }

    /**
     * Keeps any name and bundle, with none of the checks on event and parameter names that the
     * real class makes.
     */
    public synchronized void logEvent(String name, Bundle params) {
        events.add(new Pair<>(name, params));
    }

    /** Forgets the events logged so far. */
    public synchronized void resetAnalyticsData() {
        events.clear();
    }

    /** The events logged since the last reset, oldest first. */
    public synchronized List<Pair<String, Bundle>> getEvents() {
        return new ArrayList<>(events);
    }
}
