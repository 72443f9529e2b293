/*
 * Robolectric tests that open MainActivity's drawer entries and check what the leaderboard,
 * settings and "our apps" screens show after they talk to the game server over HTTP. The helpers
 * wait for the drawer to unlock, tap an entry, read whatever fragment sits in fragment_container,
 * and then wait with TestSupport.waitFor until RecyclerView rows are bound. gameRegisters sends
 * points the way a sudoku game does at its end. It wraps the shared OkHttp client in
 * _AppSingleTone with an interceptor that reports when the registerPoints answer arrives, and
 * restores the client afterwards. The server keeps its data from run to run, so the tests use
 * random names and small point values to keep their checks stable.
 */
package com.taldario.screens;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.firebase.messaging.RemoteMessage;
import com.taldario.TestSupport;
import com.taldario.push.MyFirebaseMessagingService;
import com.taldario.puzzle.Fragment_Classifica;
import com.taldario.puzzle.Fragment_Impostazioni;
import com.taldario.puzzle.Language;
import com.taldario.puzzle.LeNostreApp;
import com.taldario.puzzle.MainActivity;
import com.taldario.puzzle.R;
import com.taldario.puzzle._AppSingleTone;
import com.taldario.sudoku.SudokuPuzzleGame;
import com.taldario.utilities.DataRequest;
import com.taldario.utilities.DownloadData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's leaderboard, settings and "our apps" screens, against the game-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * TestSupport.startPicasso runs before every test, ahead of any activity being built.
     */
    @Before
    public void picasso() {
        TestSupport.startPicasso();
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() drives the activity through create, start, resume and visible, so the returned
     * activity already has its views.
     */
    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
    }

    /** Taps a drawer entry once the configuration has unlocked the drawer. */
    private static void drawer(MainActivity main, int position) {
        // Items are tapped only once the lock mode reads LOCK_MODE_UNLOCKED, so the open and the
        // click below never go to a locked drawer.
        TestSupport.waitFor(() -> main.drawer.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_UNLOCKED);
        main.drawer.openDrawer(GravityCompat.START);
        // The shadow's performItemClick goes through the ListView's item click listener at that
        // position, as a user tap would.
        shadowOf((ListView) main.findViewById(R.id.drawer_menu)).performItemClick(position);
        TestSupport.waitFor(() -> true);
    }

    /**
     * The current fragment in fragment_container; callers cast it to the screen they expect, so
     * reaching the wrong screen fails with a ClassCastException.
     */
    private static Object top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The leaderboard opened from the drawer, with the server's answer shown. */
    private static Fragment_Classifica leaderboard(MainActivity main) {
        // Drawer position 1 is the leaderboard; the Italian check later confirms that item 1 reads
        // "Classifica".
        drawer(main, 1);
        Fragment_Classifica board = (Fragment_Classifica) top(main);
        // Both conditions matter: the list must hold the server's entries, and row 0 must have a
        // bound view holder before callers read its text.
        TestSupport.waitFor(() -> !board.list.isEmpty() && board.listview.findViewHolderForAdapterPosition(0) != null);
        return board;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The hit row showing this name, scrolled into view; null when there is none. */
    private static View hitRow(Fragment_Classifica board, String name) {
        // The loop starts at 1 because row 0 is the player's own row, not a hit; with duplicate
        // names the earliest match is returned.
        for (int i = 1; i < board.list.size(); i++) {
            if (!board.list.get(i).title.equals(name)) continue;
            // RecyclerView binds only the rows near the visible area, so the row is scrolled to
            // and waited on before its view holder is read.
            board.listview.scrollToPosition(i);
            // Copied into an effectively final local so the lambda can capture it.
            int position = i;
            TestSupport.waitFor(() -> board.listview.findViewHolderForAdapterPosition(position) != null);
            return board.listview.findViewHolderForAdapterPosition(i).itemView;
        }
        return null;
    }

    /** A sudoku game registers points, as at the end of a game, with the stored user and name. */
    private void gameRegisters(int points) {
        // A fresh game activity is built only so register_points can be called on it.
        SudokuPuzzleGame game = Robolectric.buildActivity(SudokuPuzzleGame.class, new Intent()).setup().get();
        _AppSingleTone shared = _AppSingleTone.getInstance();
        // The original client is kept so the finally block can restore it, even when the wait runs
        // out.
        OkHttpClient working = shared.client;
        AtomicBoolean answered = new AtomicBoolean();
        // newBuilder keeps the client's settings and adds an application interceptor that sets
        // answered only after proceed has returned a response for a path ending in
        // /registerPoints.
        shared.client = working.newBuilder().addInterceptor(chain -> {
            Response r = chain.proceed(chain.request());
            if (chain.request().url().encodedPath().endsWith("/registerPoints")) answered.set(true);
            return r;
        }).build();
        try {
            game.register_points(points);
            // The limit here is 30000, much longer than the default, because the answer comes from
            // the server.
            TestSupport.waitFor(answered::get, 30000);
        } finally {
            shared.client = working;
        }
    }

    @Test
    public void leaderboardShowsTheServersRankingTheOwnRowAndAGamesPoints() {
        MainActivity main = launch();
        Fragment_Classifica board = leaderboard(main);
        // Row 0 is the player's own row with the change-name button; with nothing stored it shows
        // the name "user" and 0 points.
        View own = board.listview.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("user: 0 Points", text(own, R.id.name));
        assertEquals("Change name", text(own, R.id.set_name));
        View anna = hitRow(board, "Anna");
        assertEquals("420 Points", text(anna, R.id.points));
        // The rank comes from the position text, and the check asks only that Anna ranks at least
        // 1 and above Marco, because exact ranks can shift as other runs add players.
        int annaRank = Integer.parseInt(text(anna, R.id.position));
        assertTrue(annaRank >= 1 && annaRank < Integer.parseInt(text(hitRow(board, "Marco"), R.id.position)));

        // small points, so the seeded players stay in the server's top 50 over many runs
        gameRegisters(3);
        // Opening the leaderboard again from the drawer fetches it anew, so the own row now shows
        // the 3 points just registered.
        Fragment_Classifica again = leaderboard(main);
        assertEquals("user: 3 Points", text(again.listview.findViewHolderForAdapterPosition(0).itemView, R.id.name));
    }

    @Test
    public void aNameSetOnTheLeaderboardReachesTheServerAndTheNextPoints() {
        // A random six-character suffix keeps the name unique on a server that keeps names across
        // runs, so hitRow finds only this run's player.
        String name = "Tester " + UUID.randomUUID().toString().substring(0, 6);
        MainActivity main = launch();
        Fragment_Classifica board = leaderboard(main);
        board.listview.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.set_name).performClick();
        // Clicking set_name opens an AlertDialog whose custom view is the EditText filled in on
        // the next line.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A brief wait, with a limit of 500, comes after the positive button and before the
        // leaderboard is reopened.
        TestSupport.waitFor(() -> true, 500);

        // the server now answers the name as the player's own
        Fragment_Classifica again = leaderboard(main);
        // The server's answer now carries this name as user_name, and the own row shows it with 0
        // points.
        assertEquals(name, again.user_name);
        assertEquals(name + ": 0 Points", text(again.listview.findViewHolderForAdapterPosition(0).itemView, R.id.name));

        // Registering 400 points gives the named player a hit row whose points can be checked.
        gameRegisters(400);
        Fragment_Classifica after = leaderboard(main);
        View row = hitRow(after, name);
        assertNotNull(row);
        assertEquals("400 Points", text(row, R.id.points));
    }

    private static View settingRow(Fragment_Impostazioni settings, int i) {
        // The settings list has three rows: language at 0, sounds at 1 and push notifications at
        // 2. Reads wait until all three are laid out.
        TestSupport.waitFor(() -> settings.listview.getChildCount() == 3);
        return settings.listview.getChildAt(i);
    }

    private static void tap(Fragment_Impostazioni settings, int i) {
        // Uses the same item click path as a user tap on that settings row.
        shadowOf(settings.listview).performItemClick(i);
        TestSupport.waitFor(() -> true);
    }

    @Test
    public void eachSettingChangesOnATapAndTakesEffect() {
        // The controller is kept because the language change is later read from controller.get().
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        drawer(controller.get(), 2);
        Fragment_Impostazioni settings = (Fragment_Impostazioni) top(controller.get());
        assertEquals("Sounds", text(settingRow(settings, 1), R.id.titolo));
        assertEquals("Enabled", text(settingRow(settings, 1), R.id.stato_corrente));

        // sound off: a game started next is muted
        tap(settings, 1);
        assertEquals("Disabled", text(settingRow(settings, 1), R.id.stato_corrente));
        // A game built after the tap is expected to read sound_muted as 1.
        assertEquals(1, Robolectric.buildActivity(SudokuPuzzleGame.class, new Intent()).setup().get().sound_muted);

        // push off: a message no longer shows a notification
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Before push is turned off, one message gives exactly one notification.
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("message", "before")));
        assertEquals(1, notifications.size());
        assertEquals("Push notifications", text(settingRow(settings, 2), R.id.titolo));
        tap(settings, 2);
        assertEquals("Disabled", text(settingRow(settings, 2), R.id.stato_corrente));
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("message", "after")));
        // The count stays at 1 because the second message, sent after push was disabled, adds no
        // notification.
        assertEquals(1, notifications.size());

        // language: English -> Italiano; the screen comes back in Italian, drawer included
        assertEquals("English", text(settingRow(settings, 0), R.id.stato_corrente));
        // The tap moves the language from English to Italiano; the top fragment is then read again
        // and expected to show Italian labels.
        tap(settings, 0);
        MainActivity main = controller.get();
        assertEquals("it", Language.get_language(app));
        Fragment_Impostazioni italian = (Fragment_Impostazioni) top(main);
        assertEquals("Lingua", text(settingRow(italian, 0), R.id.titolo));
        assertEquals("Italiano", text(settingRow(italian, 0), R.id.stato_corrente));
        assertEquals("Notifiche push", text(settingRow(italian, 2), R.id.titolo));
        // Drawer item 1, the leaderboard, now carries its Italian label.
        assertEquals("Classifica", ((ListView) main.findViewById(R.id.drawer_menu)).getAdapter().getItem(1));
    }

    @Test
    public void ourAppsListsTheServersApps() throws Exception {
        MainActivity main = launch();
        // Position 3 starts LeNostreApp as a separate activity instead of swapping a fragment, so
        // the activity is built from the recorded intent.
        drawer(main, 3);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LeNostreApp.class.getName(), next.getComponent().getClassName());
        LeNostreApp apps = Robolectric.buildActivity(LeNostreApp.class, next).setup().get();
        ListView list = apps.findViewById(R.id.listview);
        // The server's answer lists two apps.
        TestSupport.waitFor(() -> list.getChildCount() == 2);
        assertEquals("Our apps", text(apps.getWindow().getDecorView(), R.id.title));
        assertEquals("Magic Puzzle", text(list.getChildAt(0), R.id.title));
        assertEquals("Sudoku with pictures", text(list.getChildAt(1), R.id.desc));

        // the same request, answered by a server whose connection drops mid-body: no success
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    while (!in.readLine().isEmpty()) ;
                    // Sends a chunked 200 whose first chunk, hex 10 meaning 16 bytes, is only the
                    // start of a JSON array. try-with-resources then closes the socket, so the
                    // body never completes.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n10\r\n[{\"title\":\"Cut\",".getBytes());
                } catch (IOException e) {
                }
            }).start();
            DataRequest req = new DataRequest();
            // rif and url are set as a getOurApps call would set them, but pointed at the local
            // socket's port.
            req.rif = "getOurApps";
            req.url = "http://127.0.0.1:" + server.getLocalPort() + "/getOurApps";
            DataRequest[] reply = new DataRequest[1];
            // The callback stores the reply in a one-element array so the lambda can write it and
            // the wait below can see it.
            new DownloadData(apps).get_data(req, r -> reply[0] = r);
            TestSupport.waitFor(() -> reply[0] != null);
            // The cut body is expected to come back as response code 0 with empty data, not as a
            // partial array.
            assertEquals(0, reply[0].response_code);
            assertEquals("", reply[0].data);
        }
    }
}
