/*
 * Robolectric tests of the home screen that MainActivity shows at launch. They cover the five game
 * tiles, the configuration load that unlocks the drawer, the latest-puzzles carousel, its retry
 * card when that call fails, and the intents the tiles start. Helpers launch the activity, take
 * the home fragment from the main container, and wait for a list tile to be bound. The failure
 * test swaps the OkHttp client held by the _AppSingleTone singleton for one with an interceptor,
 * and puts the working client back in a finally block so that the singleton is not left
 * redirected.
 */
package com.taldario.home;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.taldario.TestSupport;
import com.taldario.puzzle.Fragment_Home;
import com.taldario.puzzle.Fragment_Puzzle_Categories;
import com.taldario.puzzle.MainActivity;
import com.taldario.puzzle.R;
import com.taldario.puzzle._AppSingleTone;
import com.taldario.sudoku.SudokuPuzzleGame;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Before
    public void picasso() {
        TestSupport.startPicasso();
    }

    static MainActivity launch() {
        // setup() runs create, start, postCreate, resume and visible, so the fragment is attached
        // when this returns.
        return Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
    }

    static Fragment_Home home(MainActivity a) {
        // The cast expects home to be what the container shows after a plain launch; any other
        // fragment throws ClassCastException.
        return (Fragment_Home) a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static View tile(Fragment_Home home, int position) {
        RecyclerView list = home.listview;
        // A RecyclerView binds holders only after layout, so a position may have no holder at
        // first; waiting avoids reading a null itemView.
        TestSupport.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void startsOnHomeWithItsFiveGameTiles() {
        Fragment_Home home = home(launch());
        // The fragment's main field must be the very activity that hosts it.
        assertSame(home.getActivity(), home.main);
        String[] titles = {"Jigsaw puzzles", "Sudoku Puzzle", "Atlantis", "Sliding Puzzle", "Challenging puzzle"};
        assertEquals(5, home.listview.getAdapter().getItemCount());
        for (int i = 0; i < 5; i++) {
            assertEquals(titles[i], ((TextView) tile(home, i).findViewById(R.id.title)).getText().toString());
        }
    }

    @Test
    public void configurationLoadsAndUnlocksTheDrawer() {
        // Stopping after create() lets the drawer's starting lock be checked before the rest of
        // the lifecycle runs.
        ActivityController<MainActivity> created = Robolectric.buildActivity(MainActivity.class, new Intent()).create();
        MainActivity main = created.get();
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, main.drawer.getDrawerLockMode(GravityCompat.START));
        created.start().postCreate(null).resume().visible();
        TestSupport.waitFor(() -> main.drawer.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_UNLOCKED);
        // The loaded configuration is checked by a key it must contain, and the fragment must hold
        // the same string as the activity.
        assertTrue(main.AppConfigurationdata.contains("image_server"));
        assertEquals(main.AppConfigurationdata, home(main).AppConfigurationdata);
    }

    @Test
    public void latestPuzzlesCarouselFillsFromTheServer() {
        Fragment_Home home = home(launch());
        // The carousel fills from the server after launch, so the test waits for its three items.
        TestSupport.waitFor(() -> home.gallery.list.size() == 3);
        assertEquals("Red fox", home.gallery.list.get(0).title);
        assertEquals(3, home.gallery.viewPager.getAdapter().getCount());
        assertEquals(View.GONE, home.indicator_gallery.getVisibility());
        // sized beside the side panel's final width (the small-screen rule: 60% of what is left)
        assertEquals((int) ((home.api.realWidth - home.set_w_side) * 60 / 100), home.gallery.getLayoutParams().width);
    }

    @Test
    public void withNoServerAnswerTheRetryCardShowsAndRetryLoads() throws Exception {
        _AppSingleTone app = _AppSingleTone.getInstance();
        OkHttpClient working = app.client;
        int closedPort;
        // Binding port 0 lets the system pick a free port; closing the socket straight away leaves
        // a port that refuses connections.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        // the configuration still loads; the latest-puzzles call goes to a closed port
        app.client = working.newBuilder().addInterceptor(chain -> {
            Request r = chain.request();
            if (r.url().encodedPath().endsWith("/getHomeImages")) {
                // Only the host and port change, while path and query stay the same, so the
                // request fails on a refused connection rather than reaching the server.
                r = r.newBuilder().url(r.url().newBuilder().host("127.0.0.1").port(closedPort).build()).build();
            }
            return chain.proceed(r);
        }).build();
        try {
            MainActivity main = launch();
            Fragment_Home home = home(main);
            View card = main.findViewById(R.id.card_riprova_gallery);
            // The retry card turns visible once the failed call is reported.
            TestSupport.waitFor(() -> card.getVisibility() == View.VISIBLE);
            assertTrue(home.gallery.list.isEmpty());

            // The working client goes back in before retry is tapped, so the retried call reaches
            // the server.
            app.client = working;
            card.findViewById(R.id.riprova).performClick();
            // The card hides as soon as retry is clicked, before the reload has finished.
            assertEquals(View.GONE, card.getVisibility());
            TestSupport.waitFor(() -> home.gallery.list.size() == 3);
        } finally {
            // Runs on every exit path, a failed assertion included, so later tests get the working
            // client back.
            app.client = working;
        }
    }

    @Test
    public void gameTilesOpenTheirScreens() throws Exception {
        MainActivity main = launch();
        Fragment_Home home = home(main);
        // Tiles pass the configuration string on in their intents, so the test waits for it to
        // load before tapping.
        TestSupport.waitFor(() -> !main.AppConfigurationdata.isEmpty());

        tile(home, 1).performClick(); // sudoku, no saved game: the game starts at once
        // getNextStartedActivity removes the recorded intent, so the next call sees only the
        // jigsaw tile's intent.
        Intent sudoku = shadowOf(main).getNextStartedActivity();
        assertEquals(SudokuPuzzleGame.class.getName(), sudoku.getComponent().getClassName());
        assertEquals(main.AppConfigurationdata, sudoku.getStringExtra("app_data"));

        tile(home, 0).performClick(); // jigsaw: a new MainActivity showing the categories
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        String data = next.getStringExtra("data");
        assertEquals("puzzles_categories", new JSONObject(data).getString("type"));
        // A second MainActivity built from the recorded intent shows what the new screen does with
        // its data extra.
        MainActivity categories = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Fragment_Puzzle_Categories f = (Fragment_Puzzle_Categories) categories.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        assertNotNull(f);
        assertSame(categories, f.main);
        // The categories fragment keeps the incoming data string unchanged and gets the same
        // configuration as the home screen.
        assertEquals(data, f.previous_data);
        assertEquals(main.AppConfigurationdata, f.AppConfigurationdata);
    }
}
