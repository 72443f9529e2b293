// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: the registration token is made once
// and kept in the app's SharedPreferences. It needs FirebaseApp.initializeApp(context) first
// (the Application's onCreate); before that getToken() fails.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public synchronized Task<String> getToken() {
        Context context = FirebaseApp.getApplicationContext();
        if (context == null)
            return Task.forException(new IllegalStateException("FirebaseApp is not initialized"));
        SharedPreferences prefs = context.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            // A random UUID, not a server-issued token as in Firebase.
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).commit();
        }
        return Task.forResult(token);
    }
}
