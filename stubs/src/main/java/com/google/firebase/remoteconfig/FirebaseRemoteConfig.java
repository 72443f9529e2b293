// Stand-in for Firebase Remote Config: answers the values of remote_config.properties shipped on
// the classpath (stubs/src/main/resources); a missing key gives "", false or 0 as the real one does.
package com.google.firebase.remoteconfig;

import java.io.InputStream;
import java.util.Properties;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final Properties values = new Properties();

    private FirebaseRemoteConfig() {
        try (InputStream in = FirebaseRemoteConfig.class.getClassLoader().getResourceAsStream("remote_config.properties")) {
            if (in != null) values.load(in);
        } catch (Exception ignored) {
        }
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    public String getString(String key) {
        return values.getProperty(key, "").trim();
    }

    public boolean getBoolean(String key) {
        String v = getString(key);
        // Accepts only "true" or "1"; Remote Config also takes t, yes, y, on.
        return v.equalsIgnoreCase("true") || v.equals("1");
    }

    public double getDouble(String key) {
        try {
            return Double.parseDouble(getString(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
