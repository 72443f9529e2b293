/*
 * Built once per activity: the constructor reads the full display metrics, and the tablet and
 * small-device checks use them to pick a CDN picture size. Each server call builds a GET with
 * query parameters or a form POST against _ApiV2.server. It runs the request on SubApp's networkIO
 * pool through the shared OkHttp client, wrapped by Firebase Performance Monitoring, and posts the
 * filled DataRequest back to the caller's listener. The home and category listings are handed to
 * _ApiV2 instead.
 */
package com.taldario.puzzle;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.taldario.utilities.BitmapProcessing;
import com.taldario.utilities.DataRequest;
import com.taldario.utilities.DbManage;
import com.taldario.utilities.ImageLoader;
import com.taldario.utilities.dataRequestProtocol;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Per-screen helper: screen measures, language, saved games, image loading and the server calls.
 * Every server call answers dataRequestProtocol.get_data on the main thread with its rif set, as
 * in _ApiV2; response_code is the HTTP status once the reply body was read, 0 when the call failed.
 */
public class _Api {

    /**
     * call casts this activity's Application to SubApp, so the activity must run inside a SubApp
     * application.
     */
    public Activity main = null;
    public Language language = null;
    public DbManage db_puzzle = null;
    public ImageLoader imageloader = null;
    public BitmapProcessing bitmapprocessing = new BitmapProcessing();

    public float density = 1;
    /**
     * getRealMetrics measures the whole display, system bars included, in pixels.
     */
    public float realWidth = 0;
    public float realHeight = 0;
    /**
     * Width in dp, e.g. 1080 px at density 3 gives 360.
     */
    public float dpWidth = 0;

    /**
     * Pictures are served as "<path>_<size>.<jpg|png>", e.g. app_images/shop.jpg_big.jpg.
     */
    private static final String image_server = "https://cdn.puzzle-assets.example/app.magic.puzzle/";
    /**
     * Ordered smallest to largest; AutoresizeAtlantisPiece moves one index up or down, so the
     * order is the rule.
     */
    private static final String[] sizes = {"very_small", "small", "medium", "big"};

    public _Api(Activity main) {
        this.main = main;
        language = new Language(main);
        db_puzzle = new DbManage(main);
        imageloader = new ImageLoader(main);

        DisplayMetrics metrics = new DisplayMetrics();
        main.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        density = metrics.density;
        realWidth = metrics.widthPixels;
        realHeight = metrics.heightPixels;
        dpWidth = realWidth / density;
    }

    public String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            // BigInteger drops leading zero bytes, so %032x pads the hex back to 32 characters;
            // any exception yields "" instead.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * jpg false asks for the PNG version of the same picture.
     */
    public String getImageAppTypeFromS3(String path, String size, boolean jpg) {
        // E.g. ("app_images/shop.jpg", "big", true) gives image_server +
        // "app_images/shop.jpg_big.jpg".
        return image_server + path + "_" + size + (jpg ? ".jpg" : ".png");
    }

    /**
     * Shared by every _Api instance, so ids stay distinct across screens until the counter wraps.
     */
    private static final AtomicInteger viewIdGenerator = new AtomicInteger(15000000);

    public int generateUniqueViewId() {
        while (true) {
            // Reads the value, then claims it with compareAndSet; if another thread advanced the
            // counter in between, the loop retries. Each winner returns the old value. After
            // 16777215 the counter restarts at 1, below its starting value.
            int currentId = viewIdGenerator.get();
            int nextId = currentId + 1;
            if (nextId > 16777215) nextId = 1;
            if (viewIdGenerator.compareAndSet(currentId, nextId)) {
                return currentId;
            }
        }
    }

    /** At least 600dp on the shorter side. */
    public boolean isTablet() {
        Configuration c = main.getResources().getConfiguration();
        return c.smallestScreenWidthDp >= 600;
    }

    /** Less than 640dp on the longer side. */
    public boolean isSmallDevice() {
        // The longer side is used whatever the orientation, e.g. 1080x2400 px at density 3 is
        // 800dp, so the device is not small.
        return Math.max(realWidth, realHeight) / density < 640;
    }

    /**
     * The CDN size for a wanted one: a step larger on tablets, a step smaller on small devices.
     */
    public String AutoresizeAtlantisPiece(String size) {
        int i = java.util.Arrays.asList(sizes).indexOf(size);
        // A size not in the list is returned unchanged.
        if (i < 0) return size;
        // Tablet is tested first, so a tablet is never stepped down.
        if (isTablet()) i++;
        else if (isSmallDevice()) i--;
        // The clamp keeps the ends: "big" on a tablet stays "big", "very_small" on a small device
        // stays "very_small", "medium" on a tablet becomes "big".
        return sizes[Math.max(0, Math.min(sizes.length - 1, i))];
    }

    // --- server calls ---

    public void getConfiguration(dataRequestProtocol dp) {
        call("home", get("getConfiguration"), dp);
    }

    public void get_Last_ForHome(SubApp source, dataRequestProtocol dp) {
        // _ApiV2 takes the SubApp rather than this activity.
        _ApiV2.getHomeImages(source, dp);
    }

    public void getPuzzleCategories(SubApp source, dataRequestProtocol dp) {
        _ApiV2.getPuzzleCategories(source, dp);
    }

    public void getPuzzleForCategory(SubApp source, dataRequestProtocol dp, String category) {
        _ApiV2.getPuzzleForCategory(source, dp, category);
    }

    public void RandomPuzzle(dataRequestProtocol dp) {
        call("get_puzzle_random", get("getRandomPuzzle"), dp);
    }

    public void GetHitList(dataRequestProtocol dp, String rif_user) {
        call("GetHitList", get("getHitList", "user", rif_user), dp);
    }

    public void UpdateUser(dataRequestProtocol dp, String rif_user, String name) {
        call("UpdateUser", post("updateUser", "user", rif_user, "name", name), dp);
    }

    public void RegisterPoints(dataRequestProtocol dp, String rif_user, String points, String name) {
        call("RegisterPoints", post("registerPoints", "user", rif_user, "points", points, "name", name), dp);
    }

    /** The sudoku view gets one puzzle under rif "getSudokuRandom". */
    public void getSudokuRandom(dataRequestProtocol view) {
        call("getSudokuRandom", get("getSudokuRandom"), view);
    }

    public void getAtlantisLevels(dataRequestProtocol dp) {
        call("getAtlantisLevels", get("getAtlantisLevels"), dp);
    }

    public void getAtlantisCurrentLevel(dataRequestProtocol dp, String rif_user) {
        call("getAtlantisCurrentLevel", get("getAtlantisCurrentLevel", "user", rif_user), dp);
    }

    public void getAtlantisSingleLevel(dataRequestProtocol dp, String level) {
        call("getAtlantisSingleLevel", get("getAtlantisSingleLevel", "level", level), dp);
    }

    public void RegisterAtlantisLevel(dataRequestProtocol dp, String rif_user, String level) {
        call("RegisterAtlantisLevel", post("registerAtlantisLevel", "user", rif_user, "level", level), dp);
    }

    /** A GET of the v2 server's method, with name/value pairs as query parameters. */
    private Request get(String method, String... params) {
        HttpUrl.Builder url = HttpUrl.parse(_ApiV2.server + method).newBuilder();
        // params must come as name/value pairs; a name without a value throws
        // ArrayIndexOutOfBoundsException. A null value is sent as an empty string.
        for (int i = 0; i < params.length; i += 2) url.addQueryParameter(params[i], params[i + 1] == null ? "" : params[i + 1]);
        return new Request.Builder().url(url.build()).build();
    }

    /** A form POST to the v2 server's method. */
    private Request post(String method, String... params) {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < params.length; i += 2) form.add(params[i], params[i + 1] == null ? "" : params[i + 1]);
        return new Request.Builder().url(_ApiV2.server + method).post(form.build()).build();
    }

    private void call(String rif, Request request, dataRequestProtocol dp) {
        SubApp source = (SubApp) main.getApplication();
        source.getExecutors().networkIO().execute(() -> {
            DataRequest res = new DataRequest();
            // rif, url and type are filled before the request runs, so the listener sees them even
            // when the call fails.
            res.rif = rif;
            res.url = request.url().toString();
            res.type = request.method();
            try {
                // Any exception here, from the network or from reading the body, is swallowed, and
                // the listener is still called.
                Response response = FirebasePerfOkHttpClient.execute(source.getClient().newCall(request));
                try {
                    res.data = response.body().string();
                    // Set only after the body was read, so a failed read leaves the status unset.
                    res.response_code = response.code();
                } finally {
                    // Closing in finally releases the connection even when reading the body
                    // throws.
                    response.close();
                }
            } catch (Exception e) {
            }
            // The listener runs exactly once per call, on the main looper, so it may touch views.
            source.getExecutors().mainThread().execute(() -> dp.get_data(res));
        });
    }
}
