/*
 * Checks the app's ad handling: the home banner and its bid fetching during home's lifecycle,
 * banner removal for premium, a single interstitial at the end of a sudoku, and the interstitial's
 * interval, premium rule and callback. InterstitialAd.shown is a static counter, so the tests
 * compare it with the value read before acting instead of with fixed numbers. isPremium lives in
 * the CommonData singleton, which outlasts a test, so notPremium resets it after each one.
 */
package com.taldario.common;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.taldario.TestSupport;
import com.taldario.puzzle.Fragment_Home;
import com.taldario.puzzle.MainActivity;
import com.taldario.puzzle.R;
import com.taldario.sudoku.SudokuPuzzleGame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.taldario.TestSupport.idle;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @After
    public void notPremium() {
        // Runs after every test, so a test that switches premium on cannot leave later tests
        // without ads.
        CommonData.getInstance().isPremium.setValue(false);
    }

    @Test
    public void homeBannerShowsTheAdPlaceholderUntilPremium() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        MainActivity main = c.get();
        FrameLayout banner = main.findViewById(R.id.bannerContainer);
        // Waits until the banner container holds exactly one child and it is an AdView.
        TestSupport.waitFor(() -> banner.getChildCount() == 1 && banner.getChildAt(0) instanceof AdView);
        assertTrue(banner.getChildAt(0).isShown());

        // the banner's bids are fetched while home is in front, also after the player comes back
        Field field = Fragment_Home.class.getDeclaredField("mAdManager_InsideActivity");
        // The field is private in Fragment_Home, so reflection reads the fragment's
        // AdManager_InsideActivity to reach its AdManager.
        field.setAccessible(true);
        AdManager ads = ((AdManager_InsideActivity) field.get(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container))).adManager;
        assertTrue(ads.fetchManager.started);
        // Stopping home turns fetching off; restart and resume turn it back on.
        c.pause().stop();
        assertFalse(ads.fetchManager.started);
        c.restart().resume();
        assertTrue(ads.fetchManager.started);

        CommonData.getInstance().isPremium.setValue(true);
        // Switching to premium empties the banner container right away, with no looper run needed.
        assertEquals(0, banner.getChildCount());
    }

    @Test
    public void sudokuEndShowsOneInterstitialForItsTwoCalls() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        RecyclerView tiles = home.findViewById(R.id.listview);
        // Position 1 is the sudoku tile.
        TestSupport.waitFor(() -> !home.AppConfigurationdata.isEmpty() && tiles.findViewHolderForAdapterPosition(1) != null);
        tiles.findViewHolderForAdapterPosition(1).itemView.performClick();
        SudokuPuzzleGame game = Robolectric.buildActivity(SudokuPuzzleGame.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Opening the game logs an analytics event whose text names the sudoku item.
        assertTrue(FirebaseAnalytics.getInstance(game).events.stream().anyMatch(e -> e.contains("item_name=sudoku")));
        ((View) game.findViewById(R.id.popupbg)).findViewWithTag("startNow").performClick();
        TestSupport.waitFor(() -> game.puzzle_view.load_puzzle_image_done);
        idle(61000); // a while since any interstitial shown at the start

        int before = InterstitialAd.shown;
        // Marks every board position as assigned, so check_end_puzzle sees a finished puzzle
        // without anything being played.
        for (boolean[] column : game.puzzle_view.assigned_position_matrix) Arrays.fill(column, true);
        game.puzzle_view.check_end_puzzle();
        idle(1000);
        // The end of the game calls for an interstitial twice, yet the counter moves by one.
        assertEquals(before + 1, InterstitialAd.shown);
        assertEquals(View.VISIBLE, game.findViewById(R.id.popupbg).getVisibility());
    }

    @Test
    public void atMostOneInterstitialPerIntervalNoneForPremiumAndTheCallbackAlwaysRuns() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Sets up mobile ads; each idle(0) lets the work they post run.
        CommonData.getInstance().initializeMobileAds(activity);
        idle(0);
        Interstitial ads = Interstitial.getInstance(activity);
        ads.onCreate();
        idle(0);
        int before = InterstitialAd.shown;
        int[] runs = {0};

        ads.TriggerNewView(activity, false, true, () -> runs[0]++);
        // The callback waits for the ad to close; idle(0) below lets the ad close.
        assertEquals(0, runs[0]); // runs once the ad is closed
        idle(0);
        assertEquals(1, runs[0]);
        assertEquals(before + 1, InterstitialAd.shown);

        // Inside the interval no ad is shown, and the callback runs at once.
        ads.TriggerNewView(activity, false, true, () -> runs[0]++);
        assertEquals(2, runs[0]);
        assertEquals(before + 1, InterstitialAd.shown);

        // After MIN_INTERVAL_MS the interval has passed, yet premium still gets no ad while its
        // callback runs.
        idle(Interstitial.MIN_INTERVAL_MS);
        CommonData.getInstance().isPremium.setValue(true);
        ads.TriggerNewView(activity, false, true, () -> runs[0]++);
        assertEquals(3, runs[0]);
        assertEquals(before + 1, InterstitialAd.shown);

        CommonData.getInstance().isPremium.setValue(false);
        // Without premium and past the interval, a second ad is shown and its callback runs once
        // the ad closes.
        ads.TriggerNewView(activity, false, true, () -> runs[0]++);
        idle(0);
        assertEquals(4, runs[0]);
        assertEquals(before + 2, InterstitialAd.shown);
    }
}
