/*
 * A WorkManager worker that sends the device's Firebase Cloud Messaging token to a server. The
 * constructor reads the stored user id, an optional "refreshedToken" input and WorkManager's
 * attempt count. doWork calls getToken. When no token was passed in, getToken asks
 * FirebaseMessaging for one and blocks for up to 30 seconds on a latch until the asynchronous
 * callback fires. It then posts a JSON body with the app id, OS, language, version code, token and
 * user id. Only an exception makes getToken return false, and doWork then asks for a retry until
 * the attempt count passes the limit.
 */
package com.taldario.workers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.ArrayMap;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.taldario.puzzle.BuildConfig;
import com.taldario.puzzle.Language;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SyncWorker extends Worker {
    private static final String TAG = "SyncWorker";
    /**
     * Each worker instance creates its own client.
     */
    private OkHttpClient client = new OkHttpClient();
    //questo del token
    private String server = "https://api-cdn.example/push-notification/token/set";
    private String appId = "YOUR_APP_ID";
    SharedPreferences spref;
    String userId;
    String currentToken;
    private Context mContext = null;
    int runAttemptCount = 0;
    /**
     * WorkManager counts attempts from 0. Because failure needs a count above 10, the twelfth run,
     * with count 11, is the first one that returns failure instead of retry.
     */
    int maxRunAttemptCount = 10;

    public SyncWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        mContext = context;
        spref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // An empty string is sent when no "@logger/userId" preference is stored.
        userId = spref.getString("@logger/userId", "");
        // With no "refreshedToken" input, currentToken stays null, which makes getToken fetch the
        // token from Firebase.
        if (getInputData().getString("refreshedToken") != null){
            currentToken = getInputData().getString("refreshedToken");
        }else{
            currentToken = null;
        }
        runAttemptCount = workerParams.getRunAttemptCount();
    }

    /**
     * Returns true after a post or when no token could be got. A failed or timed-out fetch also
     * returns true, so only exceptions lead to a retry.
     */
    private boolean getToken() {

        try {
            if (currentToken == null) {

                // doWork runs on a background thread, while the Task listener runs on the main
                // thread. The latch lets this thread wait for the result.
                final CountDownLatch latch = new CountDownLatch(1);
                // Get new FCM registration token
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(@NonNull Task<String> task) {
                                if (!task.isSuccessful()) {
                                    Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                                    // Counting down on failure too ends the wait at once instead
                                    // of after the full 30 seconds.
                                    latch.countDown();
                                    return;
                                }
                                // Get new FCM registration token
                                currentToken = task.getResult();
                                // Log
                                Log.d(TAG, "fetched: " + currentToken);
                                latch.countDown();

                            }
                        });
                // The boolean that signals a timeout is not read. A timeout simply leaves
                // currentToken null, and the next check handles that.
                latch.await(30, TimeUnit.SECONDS);

                Log.d(TAG, "countDown done: " + currentToken);
                // No token, so nothing is sent; the run still counts as a success.
                if (currentToken == null) return true;
            }
            Log.d(TAG, "token: " + currentToken);

            // SEND TOKEN TO SERVER
            ArrayMap<String, String> bodyJson = new ArrayMap<String, String>();
            bodyJson.put("app", appId);
            bodyJson.put("os", "android");
            bodyJson.put("language", Language.get_language(mContext) );
            bodyJson.put("appVersion", String.valueOf(BuildConfig.VERSION_CODE));
            bodyJson.put("token", currentToken);
            bodyJson.put("userId", userId);

            Gson gson = new Gson();
            String jsonRequest = gson.toJson(bodyJson);

            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(JSON, jsonRequest);
            Request request = new Request.Builder()
                    .url(server)
                    .post(body)
                    .build();

            // Runs the call synchronously and records it for Firebase Performance Monitoring. An
            // HTTP error status throws nothing, so it still returns true; try-with-resources
            // closes the response.
            try (Response response = FirebasePerfOkHttpClient.execute(client.newCall(request))) {
                Log.d(TAG, response.body().string());
            }
            return true;

        } catch (Exception e){
            return false;
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d(TAG, "started");
        boolean status = getToken();
        Log.d(TAG, "done with status " + status);
        // The failure-versus-retry choice depends only on runAttemptCount, which was fixed in the
        // constructor.
        if (status == false) {
            if (runAttemptCount > maxRunAttemptCount){
                return Result.failure();
            }else{
                return Result.retry();
            }
        }
        return Result.success();
    }
}
