/*
 * Tests _Api the way the screens call it: each call gets reply as its callback, and await pumps
 * the main looper until a new DataRequest has arrived. One test covers failures: an unreachable
 * server leaves response_code at 0, and a missing resource gives 404, with rif naming the call
 * both times. Another registers points, finds them in the hit list, renames the user and reads the
 * new name back. The image test checks the URLs built by getImageAppTypeFromS3, then the loader's
 * resampling, view assignment, disk and fast caches, and its null result.
 */
package com.taldario.api;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.taldario.TestSupport;
import com.taldario.puzzle.SubApp;
import com.taldario.puzzle._Api;
import com.taldario.puzzle._ApiV2;
import com.taldario.utilities.DataRequest;
import com.taldario.utilities.FastCacheManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * _Api as the screens use it, against the game-server stand-in (bash build/server.sh start).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ApiTest {

    /**
     * A plain Activity built fresh in setUp for each test; its context backs _Api and the image
     * caches checked later.
     */
    private Activity activity;
    private _Api api;
    /**
     * Every DataRequest that reply has received, in arrival order; await compares its size before
     * and after a call to spot a new reply.
     */
    private final List<DataRequest> replies = new ArrayList<>();
    /**
     * One entry per reply, true when that reply ran on the main looper; its indexes follow the
     * order of replies, so get(1) is the test's second reply.
     */
    private final List<Boolean> onMainThread = new ArrayList<>();

    @Before
    public void setUp() {
        // Picasso must have its context before _Api loads any image in the test.
        TestSupport.startPicasso();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        api = new _Api(activity);
    }

    /**
     * Records how many replies there are, runs the call, then pumps the main looper until the
     * count grows (up to 15 s) and returns the newest reply; with one call in flight at a time,
     * that is the call's own reply.
     */
    private DataRequest await(Runnable call) {
        int before = replies.size();
        call.run();
        TestSupport.waitFor(() -> replies.size() > before);
        return replies.get(replies.size() - 1);
    }

    /**
     * Used as the callback for every _Api call here; it notes whether it is running on the main
     * looper before storing the reply.
     */
    private void reply(DataRequest r) {
        onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
        replies.add(r);
    }

    @Test
    public void failedCallsReachTheCallerOnTheMainThreadWithoutSuccessCode() {
        // no server at all: response_code stays 0, the rif still tells the caller which call failed
        String server = _ApiV2.server;
        // An address where the connection fails, so the call takes its failure path without
        // reaching any server.
        _ApiV2.server = "https://127.0.0.1:9/";
        DataRequest r;
        try {
            r = await(() -> api.GetHitList(this::reply, ""));
        } finally {
            _ApiV2.server = server;
        }
        assertEquals("GetHitList", r.rif);
        assertEquals(0, r.response_code);
        // Index 0 is this call's reply, because JUnit builds a new test instance, with empty
        // lists, for each test.
        assertTrue(onMainThread.get(0));

        // a server error is not a success either (Atlantis shows its "no connection" dialog on it)
        r = await(() -> api.getAtlantisSingleLevel(this::reply, "no-such-level"));
        assertEquals("getAtlantisSingleLevel", r.rif);
        assertEquals(404, r.response_code);
        assertTrue(onMainThread.get(1));
        // The application is cast to SubApp, so the test application must be a SubApp.
        r = await(() -> api.getPuzzleForCategory((SubApp) activity.getApplication(), this::reply, "no-such-category"));
        assertEquals("getPuzzleForCategory", r.rif);
        assertEquals(404, r.response_code);
    }

    @Test
    public void postedPointsAndNamesShowInTheHitList() throws Exception {
        // nanoTime makes the name unique for each run, so the hit-list search finds this run's
        // entry; the ampersand and the accented letter check that the name comes back unchanged.
        String name = "Zoë & Co " + System.nanoTime();
        DataRequest r = await(() -> api.RegisterPoints(this::reply, "", "987654", name));
        assertEquals("RegisterPoints", r.rif);
        assertEquals(200, r.response_code);
        // The new user's id is read from the RegisterPoints reply and used for the calls that
        // follow.
        String user = new JSONObject(r.data).getString("user");

        r = await(() -> api.GetHitList(this::reply, user));
        JSONObject data = new JSONObject(r.data).getJSONObject("data");
        assertEquals(user, data.getJSONObject("current").getString("rif_user"));
        assertEquals(name, data.getJSONObject("current").getString("name_user"));
        assertEquals("987654", data.getJSONObject("current").getString("points"));
        // ORs a match over every row of "hit", so the name may appear at any rank.
        boolean listed = false;
        for (int i = 0; i < data.getJSONArray("hit").length(); i++)
            listed |= name.equals(data.getJSONArray("hit").getJSONObject(i).getString("name_user"));
        assertTrue(listed);

        // The rename reply is not checked; the next GetHitList shows its effect.
        await(() -> api.UpdateUser(this::reply, user, "Renamed"));
        r = await(() -> api.GetHitList(this::reply, user));
        assertEquals("Renamed", new JSONObject(r.data).getJSONObject("data").getJSONObject("current").getString("name_user"));
    }

    @Test
    public void imageLoaderFitsCachesAndKeepsRecycledViews() {
        // The flag picks the extension: with true, "_" + size + ".jpg" is appended to the path;
        // with false, ".png", so "puzzles/a.jpg" and "medium" give "puzzles/a.jpg_medium.png".
        String url = api.getImageAppTypeFromS3("app_images/shop.jpg", "big", true);
        assertEquals("https://cdn.puzzle-assets.example/app.magic.puzzle/app_images/shop.jpg_big.jpg", url);
        assertEquals("https://cdn.puzzle-assets.example/app.magic.puzzle/puzzles/a.jpg_medium.png",
                api.getImageAppTypeFromS3("puzzles/a.jpg", "medium", false));

        // Every option value is a string: resample into a 200 by 100 box (the width is given as
        // "200.0"), tag "3", store a fast copy, and cache on disk under the md5 of the URL.
        Map<String, String> opt = new HashMap<>();
        opt.put("resample", "ok");
        opt.put("resample_w", "200.0");
        opt.put("resample_h", "100");
        opt.put("tag", "3");
        opt.put("store_fast_version", "ok");
        opt.put("cache", api.md5(url));
        ImageView view = new ImageView(activity);
        // The view's tag equals the "tag" option, so the loader may set the bitmap on this view.
        view.setTag("3");
        // One slot per load: the handler lambdas fill got and done, and waitFor polls done.
        Bitmap[] got = new Bitmap[3];
        boolean[] done = new boolean[3];
        api.imageloader.queueImageWithHandler(url, view, opt, b -> { got[0] = b; done[0] = true; });
        TestSupport.waitFor(() -> done[0]);

        // the server's 512x512 square, shrunk to fit 200x100
        assertNotNull(got[0]);
        // A 512 by 512 square fitted into 200 by 100: the height limit wins (100/512 is less than
        // 200/512), giving 100 by 100.
        assertEquals(100, got[0].getWidth());
        assertEquals(100, got[0].getHeight());
        assertSame(got[0], ((BitmapDrawable) view.getDrawable()).getBitmap());
        // The disk copy is named by the md5 of the URL, under getFilesDir.
        assertTrue(new File(activity.getFilesDir(), api.md5(url)).exists());
        // assertSame: the fast cache hands back the very Bitmap object the handler got.
        assertSame(got[0], FastCacheManager.getInstance(activity).ReadImageFast(url));

        // a row recycled for another position (tag changed) keeps its picture; the handler is told
        ImageView recycled = new ImageView(activity);
        // Tag "9" differs from the option's "3", so the handler still gets a bitmap but the view
        // gets no drawable.
        recycled.setTag("9");
        api.imageloader.queueImageWithHandler(url, recycled, opt, b -> { got[1] = b; done[1] = true; });
        TestSupport.waitFor(() -> done[1]);
        assertNotNull(got[1]);
        assertNull(recycled.getDrawable());

        // a picture the server does not have: null to the handler, the view untouched
        ImageView empty = new ImageView(activity);
        // Empty options: no tag, no resampling and no caching.
        api.imageloader.queueImageWithHandler("https://cdn.puzzle-assets.example/app.magic.puzzle/none", empty,
                new HashMap<>(), b -> { got[2] = b; done[2] = true; });
        TestSupport.waitFor(() -> done[2]);
        assertNull(got[2]);
        assertNull(empty.getDrawable());
    }
}
