// Stand-in for Firebase's FirebaseApp: only keeps the application context for the other
// Firebase stand-ins (FirebaseMessaging). The Application calls initializeApp(this) in onCreate.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static Context appContext;

    public static void initializeApp(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** null until initializeApp has run. */
    public static Context getApplicationContext() {
        return appContext;
    }
}
