/*
 * Fetches puzzle listings from a remote HTTP API through three static GET helpers that all follow
 * one pattern. Each helper runs on the SubApp's networkIO executor and executes the call through
 * the SubApp's OkHttp client, wrapped by Firebase Performance. It fills a new DataRequest with a
 * rif tag, the body text and the status code. The DataRequest then goes to the dataRequestProtocol
 * callback on the mainThread executor, so callers get one callback per request whether or not the
 * call succeeded.
 */
package com.taldario.puzzle;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.taldario.utilities.DataRequest;
import com.taldario.utilities.dataRequestProtocol;

import okhttp3.Request;
import okhttp3.Response;

public class _ApiV2 {

    /**
     * Base URL ending in a slash; each method appends its endpoint name directly, giving for
     * example server + "getHomeImages".
     */
    public static String server = "https://api-cdn.puzzlemaker.example/s1-api/magic-puzzle/api-v2/";

    public static void getHomeImages(SubApp source, final dataRequestProtocol data_requestProtocol){
        source.getExecutors().networkIO().execute(() -> {
            Response response = null;
            DataRequest res = new DataRequest();
            // rif identifies which request produced the result, so one callback can serve several
            // requests.
            res.rif = "get_Last_ForHome";
            try {
                Request request = new Request.Builder()
                        .url(server + "getHomeImages")
                        .build();
                // execute is synchronous and blocks until the reply arrives, which is why the
                // whole body runs on the networkIO executor rather than on the caller's thread.
                response = FirebasePerfOkHttpClient.execute(source.getClient().newCall(request));
                try {
                    res.data = response.body().string();
                    // response_code is set to the HTTP status only after the body has been read.
                    // Callers test it for 200 to tell a real payload from an error or a failed
                    // call.
                    res.response_code = response.code();
                } finally {
                    // Closing in finally releases the connection even when reading the body
                    // throws.
                    if (response != null) response.close();
                }
            } catch (Exception e) {
            }
            // The result is posted back to the main thread so the callback can update views
            // directly; this runs even after the catch above has swallowed a failure such as no
            // network, with only the fields set before it.
            source.getExecutors().mainThread().execute(() ->{
                data_requestProtocol.get_data(res);
            });
        });
    }

    public static void getPuzzleCategories(SubApp source, final dataRequestProtocol data_requestProtocol){
        source.getExecutors().networkIO().execute(() -> {
            Response response = null;
            DataRequest res = new DataRequest();
            res.rif = "getPuzzleCategories";
            try {
                Request request = new Request.Builder()
                        .url(server + "getPuzzleCategories")
                        .build();
                response = FirebasePerfOkHttpClient.execute(source.getClient().newCall(request));
                try {
                    res.data = response.body().string();
                    res.response_code = response.code();
                } finally {
                    if (response != null) response.close();
                }
            } catch (Exception e) {
            }
            source.getExecutors().mainThread().execute(() ->{
                data_requestProtocol.get_data(res);
            });
        });
    }

    public static void getPuzzleForCategory(SubApp source, final dataRequestProtocol data_requestProtocol, String category){
        source.getExecutors().networkIO().execute(() -> {
            Response response = null;
            DataRequest res = new DataRequest();
            res.rif = "getPuzzleForCategory";
            try {
                Request request = new Request.Builder()
                        .url(server + "getPuzzleForCategory/"+category)
                        .build();
                response = FirebasePerfOkHttpClient.execute(source.getClient().newCall(request));
                try {
                    res.data = response.body().string();
                    res.response_code = response.code();
                } finally {
                    if (response != null) response.close();
                }
            } catch (Exception e) {
            }
            source.getExecutors().mainThread().execute(() ->{
                data_requestProtocol.get_data(res);
            });
        });
    }

}
