/*
 * Plays Atlantis as a player would. The helpers open it from the home screen's third tile,
 * optionally after registering a user and a finished level on the server. They then wait until the
 * level's pieces are ready in the tray, render frames into bitmaps, and drag pieces with touch
 * events onto cells taken from the level's game_map. Helpers, tests and the activity share state
 * through the "preferenze" preferences: show_intro, _rif_user_ and sounds_status. The tests cover
 * the intro, tray and board drawing, placement rules, help, points and level saving, the levels
 * list, the end screen and the menu.
 */
package com.taldario.atlantis;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.taldario.TestSupport;
import com.taldario.puzzle.Fragment_Home;
import com.taldario.puzzle.MainActivity;
import com.taldario.puzzle.R;
import com.taldario.utilities.DataRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import static com.taldario.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.taldario.TestSupport.idle;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AtlantisTest {

    @Before
    public void picasso() {
        TestSupport.startPicasso();
    }

    /**
     * The preferences file the app reads and writes; each test's application gets it afresh.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("preferenze", Context.MODE_PRIVATE);
    }

    /**
     * Builds Atlantis from the intent the home tile really started, so it gets the same app_data
     * extra.
     */
    static Atlantis openFromHome(String finishedLevel) {
        return Robolectric.buildActivity(Atlantis.class, tapAtlantisTile(finishedLevel)).setup().get();
    }

    /** A player taps the home screen's Atlantis tile; finishedLevel: the level the server holds for them. */
    static Intent tapAtlantisTile(String finishedLevel) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        if (finishedLevel != null) {
            DataRequest[] reply = new DataRequest[1];
            // Registers a new user with 0 points so the server can hold a finished level for them.
            main.api.RegisterPoints(r -> reply[0] = r, "", "0", "user");
            waitFor(() -> reply[0] != null);
            // Takes the "user" value from the raw reply text with a regex instead of parsing JSON;
            // {"user":"abc"} gives abc, and with no such field the whole text would be left as it
            // is.
            String user = reply[0].data.replaceAll(".*\"user\":\"([^\"]*)\".*", "$1");
            reply[0] = null;
            main.api.RegisterAtlantisLevel(r -> reply[0] = r, user, finishedLevel);
            waitFor(() -> reply[0] != null);
            // commit, not apply, so the id is stored before Atlantis reads it.
            prefs().edit().putString("_rif_user_", user).commit();
        }
        Fragment_Home home = (Fragment_Home) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Position 2 is the Atlantis tile; the wait covers the home configuration arriving from
        // the server and the list binding that row.
        waitFor(() -> !main.AppConfigurationdata.isEmpty() && home.listview.findViewHolderForAdapterPosition(2) != null);
        home.listview.findViewHolderForAdapterPosition(2).itemView.performClick();
        // In Robolectric the click only records the started intent; getNextStartedActivity takes
        // it off that record.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Atlantis.class.getName(), intent.getComponent().getClassName());
        assertEquals(main.AppConfigurationdata, intent.getStringExtra("app_data"));
        return intent;
    }

    /**
     * Turns off the intro first, so the level loads at once, then waits for the given level.
     */
    static Atlantis playing(String finishedLevel, String level) {
        prefs().edit().putBoolean("show_intro", false).commit();
        Atlantis a = openFromHome(finishedLevel);
        waitForLevel(a, level);
        return a;
    }

    /** Until the level's pieces and their tray shadows have arrived. */
    static void waitForLevel(Atlantis a, String level) {
        AtlantisMainGameView g = a.game_view;
        // Beyond the pieces and their shadows, the loading element must also report has_done
        // before a level counts as ready.
        waitFor(() -> {
            if (a.atlantis_game_data == null || !a.atlantis_game_data.level_rif.equals(level)) return false;
            if (g.pieces_to_render_shadow.size() != a.atlantis_game_data.pieces.size()) return false;
            for (int i = 0; i < g.pieces_to_render_shadow.size(); i++)
                if (!g.pieces_to_render_shadow.get(i).show_me || !g.pieces_to_render_shadow.get(i).shadow_ready) return false;
            return g.loadingelement.has_done;
        });
    }

    /** One frame as the game thread draws it. */
    static Bitmap frame(Atlantis a) {
        // A bitmap of the view's size; with the NATIVE graphics mode, render really draws, so
        // pixels can be compared.
        Bitmap b = Bitmap.createBitmap(a.game_view.getWidth(), a.game_view.getHeight(), Bitmap.Config.ARGB_8888);
        a.game_view.render(new Canvas(b));
        return b;
    }

    static void touch(AtlantisMainGameView g, int action, double x, double y) {
        // Coordinates go straight to dispatchTouchEvent, so they are in the game view's own space;
        // both the down time and the event time are 0.
        MotionEvent e = MotionEvent.obtain(0, 0, action, (float) x, (float) y, 0);
        g.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Drags a piece from the tray so that its top-left cell lands on (row, col). */
    static void drop(Atlantis a, AtlantisPieceIstance p, int row, int col) {
        AtlantisMainGameView g = a.game_view;
        // Renders once first, so shadow positions and sizes match the current layout before the
        // down event.
        frame(a);
        touch(g, MotionEvent.ACTION_DOWN, p.getShadowPosition("x") + p.getShadowPieceSize("w") / 2 + 1,
                p.getShadowPosition("y") + p.getShadowPieceSize("h") / 2);
        // Work-area origin plus col cells plus half the piece: the piece's centre, placed so that
        // its top-left cell covers (row, col); for example, col 2, cell_size 100 and piece_size_w
        // 200 give work_area_x_pos + 300.
        double x = g.work_area_x_pos + col * g.cell_size + p.piece_size_w / 2.0;
        double y = g.work_area_y_pos + row * g.cell_size + p.piece_size_h / 2.0;
        touch(g, MotionEvent.ACTION_MOVE, x, y);
        touch(g, MotionEvent.ACTION_UP, x, y);
    }

    static AtlantisPieceIstance piece(Atlantis a, String index) {
        // Matches on struct.index and throws instead of returning null, so a wrong index fails
        // right here.
        for (AtlantisPieceIstance p : a.game_view.pieces_to_render_shadow) if (p.struct.index.equals(index)) return p;
        throw new AssertionError("no piece " + index);
    }

    /** The top-left cell of a piece's place in the level's solution. */
    static int[] solution(Atlantis a, AtlantisPieceIstance p) {
        // 99 is a start value above any row or column, so the first cell found replaces it through
        // Math.min.
        int[] rc = {99, 99};
        a.atlantis_game_data.game_map.forEach((k, v) -> {
            if (!v.equals(p.struct.index)) return;
            // Keys look like "r:<row>c:<col>": substring(2) drops "r:" and the split on "c:"
            // leaves row and column, so "r:1c:3" gives 1 and 3.
            String[] parts = k.substring(2).split("c:");
            // Row and column take their minimum separately, giving the top-left corner of the
            // piece's bounding box.
            rc[0] = Math.min(rc[0], Integer.parseInt(parts[0]));
            rc[1] = Math.min(rc[1], Integer.parseInt(parts[1]));
        });
        return rc;
    }

    /** Places every piece where the level's solution has it. */
    static void solve(Atlantis a) {
        for (AtlantisPieceIstance p : a.game_view.pieces_to_render_shadow) {
            int[] rc = solution(a, p);
            drop(a, p, rc[0], rc[1]);
            // Each drop must place its piece; a wrong solution cell or drag point fails here.
            assertTrue(p.is_positioned);
        }
    }

    /** Solves the level, then presses "next" on the well-done dialog. */
    static void solveAndPressNext(Atlantis a) {
        solve(a);
        // A level started with no stored user gets its id only once solving has reached the
        // server.
        waitFor(() -> !prefs().getString("_rif_user_", "").isEmpty());
        // The well-done dialog comes up after a delay; one second of looper time lets it appear.
        idle(1000);
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is the translated text with %x% replaced by twice the piece count: 3 pieces
        // give 6, the points checked later.
        assertEquals(a.api.language.get_("atlantis_well_done_").replaceAll("%x%", String.valueOf(a.atlantis_game_data.piece_count * 2)),
                ((TextView) done.findViewById(android.R.id.message)).getText().toString());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the click run.
        idle(10);
    }

    static View item(RecyclerView list, int position) {
        // Waits until the list has bound that position, since rows appear only after layout.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void theTileOpensAtlantisAndTheFirstRunShowsTheIntro() {
        // Stops at resume instead of calling setup, so the intro can be checked before the
        // activity becomes visible.
        ActivityController<Atlantis> c = Robolectric.buildActivity(Atlantis.class, tapAtlantisTile(null)).create().start().resume();
        Atlantis a = c.get();
        TextView intro = a.findViewById(R.id.intro_atlantis_text);
        assertEquals(a.api.language.get_("atlantis_intro_1"), intro.getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.help).getVisibility());
        // The first opening clears show_intro, so later openings skip the intro.
        assertFalse(prefs().getBoolean("show_intro", true));
        assertTrue(a.levels_list.isEmpty());

        c.visible(); // the intro plays (idling runs its animations through) and fades out
        // Twelve seconds of looper time runs the intro's animations to their end.
        idle(12000);
        assertNull(a.findViewById(R.id.intro_atlantis_text));
        assertEquals(View.VISIBLE, a.findViewById(R.id.menu).getVisibility());
        waitForLevel(a, "1");
        assertEquals(3, a.levels_list.size());
    }

    @Test
    public void theLevelLoadsWithItsPiecesInTheTray() {
        Atlantis a = playing(null, "1");
        AtlantisMainGameView g = a.game_view;
        // Level 1 has three pieces.
        assertEquals(3, g.pieces_to_render.size());
        Bitmap f = frame(a);
        // The tray's upper edge, table_piece_h above the bottom of the view.
        int trayTop = g.getHeight() - a.table_piece_h;
        for (AtlantisPieceIstance p : g.pieces_to_render_shadow) {
            assertTrue(p.isOnStartPlace());
            // The size of one cell in the tray: the shadow's drawn size divided by the piece's
            // width and height in cells.
            double cw = p.getShadowPieceSize("w") / p.struct.w, ch = p.getShadowPieceSize("h") / p.struct.h;
            for (AtlantisSinglePieceNormalizedStruct c : p.struct.n_piece_map) {
                // The centre of each occupied cell of the piece in the tray must lie below the
                // tray's edge and show the colour found at a quarter of the piece bitmap's width
                // and height.
                int x = (int) (p.getShadowPosition("x") + (c.col + 0.5) * cw), y = (int) (p.getShadowPosition("y") + (c.row + 0.5) * ch);
                assertTrue(y > trayTop);
                assertEquals(p.bitmap.getPixel(p.bitmap.getWidth() / 4, p.bitmap.getHeight() / 4), f.getPixel(x, y));
            }
        }
        // the board: playable cells drawn, blocked ones (r:0c:3) left clear
        int half = (int) (g.cell_size / 2);
        // The centre of cell r:0c:0 is drawn opaque 0xff444444; the centre of r:0c:3 stays 0,
        // fully transparent.
        assertEquals(0xff444444, f.getPixel((int) g.work_area_x_pos + half, (int) g.work_area_y_pos + half));
        assertEquals(0, f.getPixel((int) (g.work_area_x_pos + 3 * g.cell_size) + half, (int) g.work_area_y_pos + half));
    }

    @Test
    public void aPieceIsPlacedWhereItFitsButNotOnABlockedOrTakenCell() {
        // Gives every media source empty media info so MediaPlayer works here; a non-null FXPlayer
        // then means a sound was played.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        Atlantis a = playing(null, "1");
        AtlantisMainGameView g = a.game_view;
        AtlantisPieceIstance corner = piece(a, "1"), other = piece(a, "2");

        drop(a, corner, 0, 2); // its second cell would be r:0c:3, blocked
        assertFalse(corner.is_positioned);
        assertTrue(corner.isOnStartPlace());
        // A refused drop plays no sound, so FXPlayer is still null.
        assertNull(a.FXPlayer);

        drop(a, corner, 0, 0);
        assertTrue(corner.is_positioned);
        // A placed piece's x_pos is the work area's left edge plus half the piece's width, so at
        // column 0 the piece sits centred on its cells.
        assertEquals((int) (g.work_area_x_pos + corner.piece_size_w / 2), corner.x_pos);
        assertNotNull(a.FXPlayer);

        drop(a, other, 0, 0); // r:0c:0 is taken
        assertFalse(other.is_positioned);
        // Cell r:0c:2 is free once the first piece sits at r:0c:0.
        drop(a, other, 0, 2);
        assertTrue(other.is_positioned);
    }

    @Test
    public void helpShowsWhereAPieceGoes() {
        Atlantis a = playing(null, "1");
        AtlantisMainGameView g = a.game_view;
        Bitmap before = frame(a);
        a.findViewById(R.id.help).performClick();
        AtlantisPieceIstance helped = null;
        // Finds the piece the help button marked; if several are marked, the last one in the list
        // is kept.
        for (AtlantisPieceIstance p : g.pieces_to_render) if (p.help_given) helped = p;
        assertNotNull(helped);

        // Frames are rendered here directly instead of by the thread, so its frame time is set by
        // hand to 16 ms.
        g.thread.deltaTime = 16; // the game thread's frame time
        // Up to 100 frames, 1.6 s of game time, for the help animation to finish.
        for (int i = 0; i < 100 && helped.help_given_animation_in_progress; i++) frame(a);
        assertFalse(helped.help_given_animation_in_progress);
        Bitmap after = frame(a);
        int half = (int) (g.cell_size / 2);
        // Walks the level's 3 by 4 board; a cell's pixel must change exactly when game_map gives
        // that cell to the helped piece.
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 4; c++) {
                int x = (int) (g.work_area_x_pos + c * g.cell_size) + half, y = (int) (g.work_area_y_pos + r * g.cell_size) + half;
                boolean mine = helped.struct.index.equals(a.atlantis_game_data.game_map.get("r:" + r + "c:" + c));
                assertEquals("r" + r + "c" + c, mine, before.getPixel(x, y) != after.getPixel(x, y));
            }
        }
    }

    @Test
    public void solvingALevelRegistersPointsAndLevelAndNextLoadsTheNextOne() throws Exception {
        Atlantis a = playing(null, "1");
        solveAndPressNext(a);
        // Pressing next loads level 2.
        waitForLevel(a, "2");

        String user = prefs().getString("_rif_user_", "");
        DataRequest[] reply = new DataRequest[1];
        a.api.getAtlantisCurrentLevel(r -> reply[0] = r, user);
        waitFor(() -> reply[0] != null);
        // The server now holds the finished level "1" for this user.
        assertEquals("1", new JSONObject(reply[0].data).getString("atlantis_level"));
        reply[0] = null;
        a.api.GetHitList(r -> reply[0] = r, user);
        waitFor(() -> reply[0] != null);
        // Six points: twice the piece count of the three-piece level.
        assertEquals(6, new JSONObject(reply[0].data).getJSONObject("data").getJSONObject("current").getInt("points"));
    }

    @Test
    public void leavingRightAfterSolvingShowsNoDialogOnTheClosedGame() {
        Atlantis a = playing(null, "1");
        solve(a);
        a.onBackPressed(); // before the well-done dialog's second is up
        idle(1000);
        assertTrue(a.isFinishing());
        // The well-done dialog was never created.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aLevelWithAnEmptyPiecesObjectParsesWithNoPieces() {
        // An empty "pieces" object parses to zero pieces and an empty list.
        AtlantisStruct level = new AtlantisStruct("{\"level_rif\":\"4\",\"game\":{\"piece_count\":0,\"pieces\":{}}}");
        assertEquals("4", level.level_rif);
        assertEquals(0, level.piece_count);
        assertTrue(level.pieces.isEmpty());
    }

    @Test
    public void theLevelsListShowsWhichAreUnlockedAndOpensOne() {
        // The server holds level 1 as finished, so play opens at level 2.
        Atlantis a = playing("1", "2");
        a.findViewById(R.id.livelli).performClick();
        RecyclerView list = a.findViewById(R.id.listview);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(3, list.getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            Atlantis.ViewHolder h = (Atlantis.ViewHolder) list.getChildViewHolder(item(list, i));
            assertEquals("Level " + (i + 1), h.title.getText().toString());
            // Levels 1 and 2 are open: each shows its done mark and a fully opaque preview, while
            // level 3 is hidden behind 0.3 alpha.
            assertEquals(i < 2 ? View.VISIBLE : View.GONE, h.done.getVisibility());
            assertEquals(i < 2 ? 1f : 0.3f, h.image_preview.getAlpha(), 0.01f);
        }

        item(list, 2).performClick(); // locked
        // Tapping a locked level leaves the current game at "2".
        assertEquals("2", a.current_game);
        item(list, 0).performClick();
        // Six hundred ms lets the list's hide animation finish.
        idle(600);
        assertEquals(View.GONE, list.getVisibility());
        waitForLevel(a, "1");
    }

    @Test
    public void finishingTheLastLevelShowsTheEndScreen() throws Exception {
        // Level 2 is finished on the server, so the game opens at level 3, the last one.
        Atlantis a = playing("2", "3");
        List<View> shown = new ArrayList<>();
        ((ViewGroup) a.findViewById(R.id.main_container)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            // Records each view added to main_container; the levels button must already be hidden
            // when the end screen arrives.
            public void onChildViewAdded(View parent, View child) {
                shown.add(child);
                assertEquals(View.GONE, a.findViewById(R.id.livelli).getVisibility());
            }

            public void onChildViewRemoved(View parent, View child) {
            }
        });
        solveAndPressNext(a); // idling runs the end screen's animations through: it shows, fades, restarts at level 1
        // Exactly one view, the end screen, was added.
        assertEquals(1, shown.size());
        assertEquals(a.api.language.get_("atlantis_end_1"), ((TextView) shown.get(0).findViewById(R.id.top_text)).getText().toString());
        assertEquals(a.api.language.get_("atlantis_end_2"), ((TextView) shown.get(0).findViewById(R.id.middle_text)).getText().toString());
        waitForLevel(a, "1");
        // By the time level 1 has loaded again, the end screen has been removed.
        assertNull(shown.get(0).getParent());

        solveAndPressNext(a); // replaying level 1 leaves the progress at 3
        DataRequest[] reply = new DataRequest[1];
        a.api.getAtlantisCurrentLevel(r -> reply[0] = r, prefs().getString("_rif_user_", ""));
        waitFor(() -> reply[0] != null);
        // The saved level stays "3"; replaying a lower level does not lower it.
        assertEquals("3", new JSONObject(reply[0].data).getString("atlantis_level"));
    }

    @Test
    public void theMenuSwitchesSoundShowsLevelsSharesAndExits() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        Atlantis a = playing(null, "1");
        RecyclerView menu = a.findViewById(R.id.menu_view);
        a.findViewById(R.id.menu).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.popup_bg).getVisibility());
        // Five entries; the clicks below use 0 for back, 1 for sound, 2 for levels, 3 for exit and
        // 4 for share.
        assertEquals(5, menu.getAdapter().getItemCount());

        item(menu, 1).performClick(); // sound off
        // The sound entry stores sounds_status 1.
        assertEquals(1, prefs().getInt("sounds_status", 0));
        item(menu, 0).performClick(); // back to the game
        assertEquals(View.GONE, a.findViewById(R.id.popup_bg).getVisibility());
        drop(a, piece(a, "1"), 0, 0);
        assertTrue(piece(a, "1").is_positioned);
        // With sound off, placing a piece creates no FXPlayer.
        assertNull(a.FXPlayer);

        item(menu, 2).performClick(); // levels
        assertEquals(View.GONE, a.findViewById(R.id.popup_bg).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.listview).getVisibility());

        a.findViewById(R.id.menu).performClick();
        item(menu, 4).performClick(); // share
        Intent share = shadowOf(a).getNextStartedActivity();
        // The started intent wraps the ACTION_SEND intent in EXTRA_INTENT, as a chooser does.
        Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(a.api.language.get_("atlantis_share_text_"), sent.getStringExtra(Intent.EXTRA_TEXT));

        item(menu, 3).performClick(); // exit
        Intent exit = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), exit.getComponent().getClassName());
        // The exit intent carries CLEAR_TASK, so home starts a fresh task.
        assertNotEquals(0, exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // home, with no saved jigsaw or sudoku, offers to continue Atlantis
        MainActivity home = Robolectric.buildActivity(MainActivity.class, exit).setup().get();
        TextView resume = home.findViewById(R.id.riprendi_button);
        assertEquals(View.VISIBLE, resume.getVisibility());
        assertEquals(a.api.language.get_("riprendi_at"), resume.getText().toString());
    }
}
