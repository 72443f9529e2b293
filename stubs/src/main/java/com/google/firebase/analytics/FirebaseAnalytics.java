// Stand-in for Firebase Analytics: events and screens are logged and kept in memory, nothing is sent.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    /** "event name: params" or "screen: name", in the order logged. */
    public final List<String> events = new ArrayList<>();

    public static class Param {
        public static final String ITEM_NAME = "item_name";
        public static final String CONTENT_TYPE = "content_type";
    }

    public static class Event {
        public static final String SELECT_CONTENT = "select_content";
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        String line = name + ": " + params;
        // Unlike real Analytics, nothing is sent; events grows for the whole process.
        events.add(line);
        Log.d("FirebaseAnalytics", line);
    }

    public synchronized void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        events.add("screen: " + screenName);
        Log.d("FirebaseAnalytics", "screen: " + screenName);
    }
}
