package com.taldario.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.ads.MobileAds;
import com.taldario.puzzle.MainActivity;
import com.taldario.puzzle.R;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Process-wide state shared by the ads and billing code: the premium state and the readiness of
 * the mobile ads SDK.
 */
public class CommonData {
    private static final String CHANNEL_ID = "news";
    /**
     * Created on first use, under the class lock that getInstance holds.
     */
    private static CommonData instance;
    /**
     * Raised under the class lock, so each notification gets a new id and no later one replaces an
     * earlier one; the first id is 1.
     */
    private static int notificationId = 0;

    // Stays null until billing has answered; null counts as not premium.
    public MutableLiveData<Boolean> isPremium = new MutableLiveData<>();
    /**
     * Null until the ads SDK reports back; readers compare with Boolean.TRUE, so null counts as
     * not ready.
     */
    public MutableLiveData<Boolean> isMobileAdsReady = new MutableLiveData<>();
    private boolean mobileAdsStarted = false;

    public static synchronized CommonData getInstance() {
        if (instance == null)
            instance = new CommonData();
        return instance;
    }

    public boolean isPremium() {
        // Boolean.TRUE.equals turns null, meaning no answer from billing yet, into false.
        return Boolean.TRUE.equals(isPremium.getValue());
    }

    /**
     * Every screen calls this; only the first call starts the ad SDKs, the later ones find
     * isMobileAdsReady already set or about to be.
     */
    public void initializeMobileAds(Context ctx) {
        if (mobileAdsStarted)
            return;
        // Set before the SDKs start, so a second call returns at once even while the first is
        // still starting.
        mobileAdsStarted = true;
        APSManager.init();
        // The application context keeps no screen alive; postValue may be called from any thread,
        // and the callback's thread is up to the SDK.
        MobileAds.initialize(ctx.getApplicationContext(), status -> isMobileAdsReady.postValue(true));
    }

    /**
     * Posts a notification that opens MainActivity; a media address, when given and readable,
     * becomes its picture. The picture is read on the calling thread.
     */
    public static void showNotification(Context context, String message, String media) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; creating one again with the same id does not make a
        // second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK lets a non-activity context start it; CLEAR_TOP brings an existing MainActivity
        // forward and closes the screens above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists from API 23 and is required from Android 12 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flags |= PendingIntent.FLAG_IMMUTABLE;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, flags));
        // Null or blank media gives a text-only notification.
        if (media != null && !media.trim().isEmpty()) {
            // Any failure, whether a bad address, the network or an undecodable picture, is
            // dropped and the notification is posted without a picture.
            try {
                URLConnection connection = new URL(media).openConnection();
                // Each wait is bounded to 10 s, so a slow host holds up the post only that long
                // per step.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                try (InputStream in = connection.getInputStream()) {
                    Bitmap picture = BitmapFactory.decodeStream(in);
                    if (picture != null)
                        builder.setLargeIcon(picture).setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture));
                }
            } catch (Exception e) {
            }
        }
        int id;
        // The method is static and may run on several threads, so the class itself is the lock.
        synchronized (CommonData.class) {
            id = ++notificationId;
        }
        manager.notify(id, builder.build());
    }
}
