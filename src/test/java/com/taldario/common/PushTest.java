/*
 * Robolectric tests of push handling: the messaging service that the manifest registers is built
 * directly and given messages and a new token by hand. Results are read from the shadow
 * notification manager and from the server, which the test queries over HTTP. The first test shows
 * that each new job id posts one notification that opens MainActivity, that a repeated id posts
 * none, and that a stored setting of 1 silences later ones. The second test puts the app's
 * background-work setup and an online network in place, then polls the server until the token
 * arrives with the stored user id.
 */
package com.taldario.common;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.preference.PreferenceManager;

import androidx.startup.InitializationProvider;

import com.google.firebase.messaging.RemoteMessage;
import com.taldario.TestSupport;
import com.taldario.puzzle.MainActivity;
import com.taldario.push.MyFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The application Robolectric creates for this test; the service, the system services and the
     * preferences the test writes all hang off it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The service FCM would deliver to: the one the manifest registers for messaging events. */
    private MyFirebaseMessagingService service() {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveService(event, 0);
        // resolveService returns null when nothing handles the action, so an unregistered service
        // fails here with a NullPointerException before the name check.
        assertEquals(MyFirebaseMessagingService.class.getName(), info.serviceInfo.name);
        // create() runs the service's onCreate before it is returned, as the system does before it
        // delivers a message.
        return Robolectric.buildService(MyFirebaseMessagingService.class, event).create().get();
    }

    /**
     * Builds a data-only message carrying a job id and a text; with no notification payload,
     * anything shown must be posted by onMessageReceived itself.
     */
    private static RemoteMessage push(String jobId, String message) {
        Map<String, String> data = new HashMap<>();
        data.put("jobId", jobId);
        data.put("message", message);
        return new RemoteMessage(data);
    }

    @Test
    public void dataMessageNotifiesOncePerJobAndTheSettingMutesIt() {
        MyFirebaseMessagingService service = service();
        // The shadow lists the notifications that are currently posted, so size() grows only when
        // the service posts a new one.
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        service.onMessageReceived(push("job-1", "New puzzles today"));
        assertEquals(1, notifications.size());
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("New puzzles today", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // contentIntent is a PendingIntent; its saved Intent shows that tapping the notification
        // opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // The same job id a second time leaves the count at 1, so a repeated delivery of one job
        // is not shown twice.
        service.onMessageReceived(push("job-1", "New puzzles today"));
        assertEquals(1, notifications.size());

        // A different id adds a second notification rather than replacing the first, so the count
        // goes from 1 to 2.
        service.onMessageReceived(push("job-2", "More puzzles"));
        assertEquals(2, notifications.size());

        // the settings screen stores 1 for "off"
        app.getSharedPreferences("preferenze", Context.MODE_PRIVATE).edit().putInt("push_notification", 1).commit();
        // job-3 is new, yet the count stays at 2, so the setting is read again for each incoming
        // message.
        service.onMessageReceived(push("job-3", "Muted"));
        assertEquals(2, notifications.size());
    }

    @Test
    public void newTokenReachesTheServerWithTheLoggerUserId() {
        // Robolectric runs no manifest provider: start the app's androidx.startup one (WorkManager's)
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        // an online device: WorkManager's CONNECTED also wants a validated network (API 26+)
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // newInstance gives an empty capability set; after the two capabilities are added it is
        // attached to the active network, so the connectivity manager reports the device as
        // online.
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online);
        // The logger's user id goes in the default preferences; the final assertion expects it in
        // the body the server received.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("@logger/userId", "logger-42").commit();

        // A random token makes the match unique, so a token left on the server by an earlier run
        // cannot satisfy the wait.
        String token = "token-" + UUID.randomUUID();
        service().onNewToken(token);
        // onNewToken returns before the upload is done, so the test keeps asking the server until
        // the last recorded body contains this token.
        TestSupport.waitFor(() -> lastTokenPosted().contains(token), 30000);
        // The body is matched as raw text, so the check relies on the exact form
        // "userId":"logger-42" with no spaces.
        assertTrue(lastTokenPosted().contains("\"userId\":\"logger-42\""));
    }

    /**
     * Reads the most recent token body the server recorded; any failure, a network error included,
     * yields an empty string, so the waiting condition stays false instead of throwing.
     */
    private static String lastTokenPosted() {
        Request request = new Request.Builder().url("https://api-cdn.example/push-notification/token/last").build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        } catch (Exception e) {
            return "";
        }
    }
}
