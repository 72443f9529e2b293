package com.taldario.sudoku;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.taldario.TestSupport;
import com.taldario.puzzle.MainActivity;
import com.taldario.puzzle.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static com.taldario.TestSupport.idle;
import static com.taldario.TestSupport.touch;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class SudokuTest {

    static final int SUDOKU_TILE = 1;
    static final int CLOSE = 0, RESTART = 1, EXIT = 2, CHANGE_BG = 3, SOUND = 4, HELP = 5, NEW_SUDOKU = 6;

    // ---- the way a player gets there ----

    /** A fresh home screen's sudoku tile, clicked; the intent it starts (or null for a dialog). */
    static Intent sudokuTile(MainActivity home) {
        TestSupport.waitFor(() -> !home.AppConfigurationdata.isEmpty());
        RecyclerView tiles = home.findViewById(R.id.listview);
        TestSupport.waitFor(() -> tiles.findViewHolderForAdapterPosition(SUDOKU_TILE) != null);
        tiles.findViewHolderForAdapterPosition(SUDOKU_TILE).itemView.performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    static MainActivity home() {
        return Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
    }

    static ActivityController<SudokuPuzzleGame> open(Intent intent) {
        assertEquals(SudokuPuzzleGame.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SudokuPuzzleGame.class, intent).setup();
    }

    /** Home, sudoku tile, "start": waits for the board. */
    static ActivityController<SudokuPuzzleGame> play() {
        ActivityController<SudokuPuzzleGame> c = open(sudokuTile(home()));
        SudokuPuzzleGame game = c.get();
        popup(game).findViewWithTag("startNow").performClick();
        TestSupport.waitFor(() -> game.puzzle_view.load_puzzle_image_done);
        return c;
    }

    /** Waits while the clock moves on: Picasso hands its pictures over with a delay. */
    static void waitWithClock(java.util.function.BooleanSupplier condition) {
        TestSupport.waitFor(() -> {
            idle(50);
            return condition.getAsBoolean();
        });
    }

    static ViewGroup popup(SudokuPuzzleGame game) {
        return game.findViewById(R.id.popupbg);
    }

    /** The movable piece drawn on top, the one a touch on its centre picks up. */
    static SudokuPieceClass topPiece(SudokuMainGameView v) {
        for (int i = v.puzzle.size() - 1; i >= 0; i--) {
            if (v.puzzle.get(i).can_move) return v.puzzle.get(i);
        }
        return null;
    }

    /** A free cell whose digit is (or, with same false, is not) n. */
    static int[] freeCell(SudokuMainGameView v, int n, boolean same) {
        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 9; x++) {
                if (!v.assigned_position_matrix[x][y] && (v.solution.charAt(y * 9 + x) - '0' == n) == same) {
                    return new int[]{x, y};
                }
            }
        }
        return null;
    }

    /** Where piece p's centre lies when it sits in cell c. */
    static int[] spot(SudokuMainGameView v, SudokuPieceClass p, int[] c) {
        int left = v.getWidth() / 2 - v.puzzle_area_size / 2;
        int top = v.getHeight() / 2 - v.puzzle_area_size / 2;
        return new int[]{c[0] * v.piece_size + left - p.card_size.real_offset_x + p.bitmap.getWidth() / 2,
                c[1] * v.piece_size + top - p.card_size.real_offset_y + p.bitmap.getHeight() / 2};
    }

    /** A player's drag of piece p onto cell c. */
    static void drag(SudokuMainGameView v, SudokuPieceClass p, int[] c) {
        int[] to = spot(v, p, c);
        touch(v, MotionEvent.ACTION_DOWN, p.x, p.y);
        touch(v, MotionEvent.ACTION_MOVE, to[0], to[1]);
        touch(v, MotionEvent.ACTION_UP, to[0], to[1]);
    }

    /** Places the top piece on a free cell of its number; returns that cell. */
    static int[] placeOne(SudokuMainGameView v) {
        SudokuPieceClass p = topPiece(v);
        int[] cell = freeCell(v, p.sudoku_number, true);
        drag(v, p, cell);
        return cell;
    }

    static void menu(SudokuPuzzleGame game, int row) {
        game.findViewById(R.id.button).performClick();
        idle(500);
        shadowOf((ListView) game.findViewById(R.id.right_menu)).performItemClick(row);
        idle(500);
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("preferenze", Context.MODE_PRIVATE);
    }

    @Before
    public void picasso() { // what PicassoProvider does on a device
        TestSupport.startPicasso();
    }

    // ---- jobs ----

    @Test
    public void sudokuTileOpensTheGameAndStartLoadsASudokuFromTheServer() throws Exception {
        SudokuPuzzleGame game = play().get();
        SudokuMainGameView v = game.puzzle_view;
        assertEquals(View.GONE, popup(game).getVisibility());
        assertTrue(v.image.matches("sudoku_\\d\\.jpg"));
        assertEquals(81, v.puzzle.size());

        int left = v.getWidth() / 2 - v.puzzle_area_size / 2, top = v.getHeight() / 2 - v.puzzle_area_size / 2;
        for (SudokuPieceClass p : v.puzzle) {
            int x = p.card_size.x_table, y = p.card_size.y_table;
            assertEquals(v.solution.charAt(y * 9 + x) - '0', p.sudoku_number);
            boolean isGiven = v.given.charAt(y * 9 + x) != '0';
            assertEquals(isGiven, !p.can_move);
            assertEquals(isGiven, v.assigned_position_matrix[x][y]);
            int[] own = spot(v, p, new int[]{x, y});
            if (isGiven) {
                assertEquals(own[0], p.x);
                assertEquals(own[1], p.y);
            } else { // scattered around the board, not on it
                int sx = p.x - p.bitmap.getWidth() / 2 + p.card_size.real_offset_x;
                int sy = p.y - p.bitmap.getHeight() / 2 + p.card_size.real_offset_y;
                assertTrue(sx + v.piece_size <= left || sx >= left + v.puzzle_area_size
                        || sy + v.piece_size <= top || sy >= top + v.puzzle_area_size);
            }
        }
    }

    @Test
    public void aPieceSnapsAndLocksOnlyOnAFreeCellOfItsOwnNumber() {
        SudokuMainGameView v = play().get().puzzle_view;
        SudokuPieceClass p = topPiece(v);
        int[] wrong = freeCell(v, p.sudoku_number, false);
        drag(v, p, wrong);
        assertTrue(p.can_move);
        assertFalse(v.assigned_position_matrix[wrong[0]][wrong[1]]);
        assertEquals(spot(v, p, wrong)[0], p.x); // left where dropped

        int[] right = freeCell(v, p.sudoku_number, true);
        int[] to = spot(v, p, right);
        touch(v, MotionEvent.ACTION_DOWN, p.x, p.y);
        touch(v, MotionEvent.ACTION_MOVE, to[0] + v.piece_size / 10, to[1] - v.piece_size / 10);
        touch(v, MotionEvent.ACTION_UP, to[0] + v.piece_size / 10, to[1] - v.piece_size / 10); // near enough
        assertFalse(p.can_move);
        assertTrue(v.assigned_position_matrix[right[0]][right[1]]);
        assertEquals(to[0], p.x); // snapped into the cell
        assertEquals(to[1], p.y);

        touch(v, MotionEvent.ACTION_DOWN, p.x, p.y); // a locked piece is not picked up again
        assertTrue(v.puzzle_in_movement == null || v.puzzle_in_movement != p);
    }

    @Test
    public void fillingEveryCellShowsTheEndPopupAndRegistersPoints() {
        ActivityController<SudokuPuzzleGame> c = play();
        SudokuPuzzleGame game = c.get();
        SudokuMainGameView v = game.puzzle_view;
        while (topPiece(v) != null) {
            int[] cell = placeOne(v);
            assertTrue(v.assigned_position_matrix[cell[0]][cell[1]]);
        }
        idle(600);
        TestSupport.waitFor(() -> !prefs(game).getString("_rif_user_", "").isEmpty());
        assertEquals(View.VISIBLE, popup(game).getVisibility());
        assertNotNull(popup(game).findViewWithTag("share"));
        popup(game).findViewWithTag("new").performClick();
        c.pause(); // leaving a finished sudoku: nothing is left to resume
        assertEquals("", game.api.db_puzzle.read_data());
    }

    @Test
    public void shareMakesAnImageAndHandsItToAShareIntent() throws Exception {
        SudokuPuzzleGame game = play().get();
        SudokuMainGameView v = game.puzzle_view;
        v.surfaceCreated(v.getHolder()); // the surface brings the background
        waitWithClock(() -> v.scaled != null);
        while (topPiece(v) != null) placeOne(v);
        idle(600);
        TestSupport.waitFor(() -> popup(game).findViewWithTag("share") != null);

        // on a device the public Pictures folder lies inside external storage, as on a fresh start
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        popup(game).findViewWithTag("share").performClick();
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.taldario.puzzle.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/Pictures/image.png"));
        File png = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "image.png");
        try (FileInputStream in = new FileInputStream(png)) {
            assertEquals(500, BitmapFactory.decodeStream(in).getWidth());
        }
        assertEquals(View.GONE, popup(game).getVisibility());
    }

    @Test
    public void menuHelpSoundRestartAndExitWork() throws Exception {
        ActivityController<SudokuPuzzleGame> c = play();
        SudokuPuzzleGame game = c.get();
        SudokuMainGameView v = game.puzzle_view;
        SudokuMenuAdapter adapter = game.menu_adattatore;

        menu(game, HELP);
        assertNotNull(findText(popup(game), game.api.language.get_("help_sudoku")));
        popup(game).findViewWithTag("new").performClick(); // "continue"
        assertEquals(View.GONE, popup(game).getVisibility());

        menu(game, SOUND);
        assertEquals(1, prefs(game).getInt("sounds_status", 0));
        assertEquals(R.drawable.ic_music_off, adapter.list.get(SOUND).image_vector);
        menu(game, SOUND);
        assertEquals(0, prefs(game).getInt("sounds_status", 1));
        assertEquals(R.drawable.ic_music_on, adapter.list.get(SOUND).image_vector);

        int[] cell = placeOne(v);
        c.pause().resume(); // stores the game
        menu(game, RESTART);
        assertFalse(v.assigned_position_matrix[cell[0]][cell[1]]);
        int movable = 0;
        for (SudokuPieceClass p : v.puzzle) if (p.can_move) movable++;
        assertEquals(v.given.replaceAll("[1-9]", "").length(), movable);
        assertEquals("", game.api.db_puzzle.read_data());

        menu(game, CLOSE);
        assertFalse(game.menu.isDrawerOpen(Gravity.RIGHT));

        menu(game, EXIT);
        Intent exit = shadowOf(game).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), exit.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, exit.getFlags());
        assertTrue(game.api.db_puzzle.read_data().contains("\"sudoku_image\":\"" + v.image + "\""));
    }

    static String findText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return text;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                String t = findText(((ViewGroup) root).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    @Test
    public void menuNewSudokuAndChangeBackgroundWork() {
        SudokuPuzzleGame game = play().get();
        SudokuMainGameView v = game.puzzle_view;
        SudokuPieceClass first = v.puzzle.get(0);

        menu(game, NEW_SUDOKU);
        TestSupport.waitFor(() -> v.load_puzzle_image_done);
        assertEquals(81, v.puzzle.size());
        assertFalse(v.puzzle.contains(first));

        menu(game, CHANGE_BG);
        assertEquals(View.VISIBLE, popup(game).getVisibility());
        NestedScrollView options = findScroll(popup(game));
        TestSupport.waitFor(() -> options.getChildCount() > 0);
        View firstRow = ((ViewGroup) ((ViewGroup) options.getChildAt(0)).getChildAt(0)).getChildAt(0);
        firstRow.performClick();
        waitWithClock(() -> v.scaled != null);
        assertEquals(View.GONE, popup(game).getVisibility());
        assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(game).getString("_puzzle_bg_", "").isEmpty());
    }

    static NestedScrollView findScroll(View root) {
        if (root instanceof NestedScrollView) return (NestedScrollView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                NestedScrollView s = findScroll(((ViewGroup) root).getChildAt(i));
                if (s != null) return s;
            }
        }
        return null;
    }

    @Test
    public void leavingAndComingBackResumesTheSudokuFromTheHomeDialog() throws Exception {
        ActivityController<SudokuPuzzleGame> c = play();
        SudokuMainGameView v = c.get().puzzle_view;
        int[] cell = placeOne(v);
        SudokuPieceClass placed = v.puzzle.get(v.puzzle.size() - 1);
        SudokuPieceClass loose = topPiece(v);
        String image = v.image, solution = v.solution;
        c.pause().stop().destroy();

        MainActivity home = home();
        assertEquals(null, sudokuTile(home)); // a saved sudoku: the home asks first
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent resume = shadowOf(home).getNextStartedActivity();
        assertEquals(image, resume.getStringExtra("sudoku_image"));

        SudokuPuzzleGame game = open(resume).get();
        SudokuMainGameView w = game.puzzle_view;
        assertEquals(View.GONE, popup(game).getVisibility()); // no start needed
        TestSupport.waitFor(() -> w.load_puzzle_image_done);
        assertEquals(solution, w.solution);
        assertTrue(w.assigned_position_matrix[cell[0]][cell[1]]);
        for (SudokuPieceClass p : w.puzzle) {
            if (p.index == placed.index) {
                assertFalse(p.can_move);
                assertEquals(spot(w, p, cell)[0], p.x);
            }
            if (p.index == loose.index) {
                assertTrue(p.can_move);
                assertEquals(loose.x, p.x);
                assertEquals(loose.y, p.y);
            }
        }
        assertNotSame(v, w);
    }

    @Test
    public void theStoredSessionIsWhatTheHomeScreenReadsBack() throws Exception {
        SudokuPuzzleGame game = play().get();
        game.puzzle_view.store_data();
        JSONArray rows = new JSONArray(game.api.db_puzzle.read_data());
        assertEquals(82, rows.length());
        JSONObject info = rows.getJSONObject(81);
        assertFalse(info.has("index"));
        assertFalse(info.has("image")); // the home would take it for a jigsaw
        assertEquals(game.puzzle_view.image, info.getString("sudoku_image"));
    }
}
