/*
 * Singleton that reports app activity in two ways: screen and select-content events through
 * Firebase Analytics, and "BigStats" entries posted to a stats server. The BigStats path needs a
 * user id kept in default SharedPreferences under "@logger/userId". logger uses that id when
 * present; otherwise it first registers with the server, stores the returned id and then posts the
 * entry. Both network calls are enqueued asynchronously on the OkHttp client shared through
 * _AppSingleTone, so logger returns before anything is sent.
 */
package com.taldario.puzzle;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class _AppShared {

    private Context context = null;
    private Boolean tokenAlreadyStored = false;

    private static _AppShared me;
    private _AppShared(){};

    /**
     * Stats endpoints are built as server + "stats/" + appId + "/BigStats/register" or
     * "/BigStats/set".
     */
    private String server = "https://set.puzzlemaker.example/";
    public String appId = "magic_puzzle";
    public FirebaseAnalytics mFirebaseAnalytics = null;

    /**
     * Posts one form-encoded stats entry. Failures are only printed, and the response is closed unread.
     */
    private void LogBigStats(String type, String title, String userId){
        FormBody requestBody = new FormBody.Builder()
                .add("type", type)
                .add("title", title)
                .add("user", userId)
                .build();

        Request request = new Request.Builder()
                .url(server+"stats/"+appId+"/BigStats/set")
                .post(requestBody)
                .build();

        // Uses the OkHttp client held by _AppSingleTone rather than one of its own.
        Call call = _AppSingleTone.getInstance().client.newCall(request);
        FirebasePerfOkHttpClient.enqueue(call, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull final Response response) {
                response.close();
            }
        });
    }

    private void RegisterAndLogBigStats(final String type, final String title){
        Request request = new Request.Builder()
                .url(server+"stats/"+appId+"/BigStats/register")
                .build();

        Call call = _AppSingleTone.getInstance().client.newCall(request);
        FirebasePerfOkHttpClient.enqueue(call, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull final Response response) {
                // Any exception in here, including a JSON parse error or a body read error, is
                // dropped, and the finally block closes the response in every case.
                try {
                    String userId = "";
                    if (response.isSuccessful()) {
                        // The register reply is read as a JSON object; its "resp" string becomes
                        // the user id, and a reply without "resp" or with an unsuccessful status
                        // logs nothing.
                        JSONObject rispostaJson = new JSONObject(response.body().string());
                        if(rispostaJson.has("resp")){
                            userId =rispostaJson.getString("resp");
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                            SharedPreferences.Editor editor = prefs.edit();
                            // Storing the id before posting means later logger calls skip
                            // registration and go straight to LogBigStats.
                            editor.putString("@logger/userId",userId);
                            editor. apply();
                            LogBigStats(type,title,userId);
                        }
                    }
                } catch (Exception e){}
                finally { response.close(); }
            }
        });
    }


    /**
     * Only the first call sets context and creates the FirebaseAnalytics instance; a context
     * passed on later calls is ignored.
     */
    public static _AppShared getInstance(Context context){
            if(me == null){
                    me = new _AppShared();
                    me.context = context;
                    me.mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            }
            return me;
    }

    public void LogEvent(Activity c, String name){
        // Records name as the current screen of the given activity in Firebase Analytics.
        mFirebaseAnalytics.setCurrentScreen(c, name, null);
    }

    public void logger(String type, String Title){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String userId = prefs.getString("@logger/userId","");
        // A missing or whitespace-only stored id counts as unregistered, so registration runs
        // before the entry is posted.
        if(userId.trim().equals("")){
            RegisterAndLogBigStats(type,Title);
        } else {
            LogBigStats(type,Title,userId);
        }
    }

    public void LogEvent(String category,String evento){
        Bundle bundle = new Bundle();
        // The event name goes in ITEM_NAME and the category in CONTENT_TYPE of a SELECT_CONTENT
        // event.
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, evento);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, category);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

}
