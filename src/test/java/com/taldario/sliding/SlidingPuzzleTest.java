/*
 * Robolectric tests, with native graphics, that reach the sliding puzzle the way a player does.
 * Each test goes from the home tile list through the categories screen and the category pager to
 * the SlidingPuzzle activity, and each hop is built from the intent the previous activity started.
 * Once started, a game's helper holds a 4x4 puzzle_matrix with one empty cell. drag sends the
 * touch sequence a finger would make, and assertBoard checks that the matrix, each piece's current
 * cell and its pixel position agree. The tests cover shuffling, legal and illegal slides, solving,
 * the side menu and resuming a saved game.
 */
package com.taldario.sliding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.taldario.TestSupport;
import com.taldario.puzzle.Fragment_SlidingPuzzle_Categories;
import com.taldario.puzzle.Fragment_SlidingPuzzle_SingleCategories;
import com.taldario.puzzle.MainActivity;
import com.taldario.puzzle.R;
import com.taldario.puzzle.SlidingPuzzle;
import com.taldario.sliding_puzzle.SlidingPuzzleHelper;
import com.taldario.sliding_puzzle.SlidingPuzzlePIeceStruct;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.taldario.TestSupport.idle;
import static com.taldario.TestSupport.touch;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlidingPuzzleTest {

    @Before
    public void picasso() { // what PicassoProvider does on a device
        TestSupport.startPicasso();
    }

    /**
     * Adapter positions of the two sliding-game tiles in home's list; NO_NUMBERS opens categories
     * whose gameType is no_numbers.
     */
    static final int SLIDING = 3, NO_NUMBERS = 4; // home tiles

    // ---- the way a player gets there ----

    static MainActivity next(MainActivity from) {
        // Builds the activity that the previous one actually started, so each hop follows real
        // navigation; every screen along this way is a MainActivity.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, i).setup().get();
    }

    static Fragment shown(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static View row(RecyclerView list, int position) {
        // Rows that are off screen or not yet bound have no view holder, so row waits, with the
        // clock running, until one exists.
        await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Home, then the sliding categories screen reached from the given home tile. */
    static MainActivity categories(int homeTile) {
        MainActivity home = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        RecyclerView tiles = home.findViewById(R.id.listview);
        row(tiles, homeTile).performClick();
        MainActivity cat = next(home);
        Fragment_SlidingPuzzle_Categories f = (Fragment_SlidingPuzzle_Categories) shown(cat);
        // 4 is the smaller of the two category counts (the plain game has no Original), so both
        // game types can wait on it.
        await(() -> f.list.size() >= 4);
        return cat;
    }

    static List<String> titles(Fragment_SlidingPuzzle_Categories f) {
        List<String> t = new ArrayList<>();
        for (int i = 0; i < f.list.size(); i++) {
            // Binds every row in turn through row, so the titles come from the drawn views rather
            // than the data list.
            t.add(((TextView) row(f.listview, i).findViewById(R.id.title)).getText().toString());
        }
        return t;
    }

    /** Numbered game of the first picture of "Animals", opened from its category's pager. */
    static Intent animalsFox() {
        MainActivity cat = categories(SLIDING);
        Fragment_SlidingPuzzle_Categories f = (Fragment_SlidingPuzzle_Categories) shown(cat);
        // The row is found by its title because Original shifts the positions by one between game
        // types.
        row(f.listview, titles(f).indexOf("Animals")).performClick();
        MainActivity pager = next(cat);
        Fragment_SlidingPuzzle_SingleCategories single = (Fragment_SlidingPuzzle_SingleCategories) shown(pager);
        // selected_page is the pager page the tap opened, and it must belong to the animals
        // category.
        assertEquals("animals", single.list.get(single.selected_page).category);
        // The pager's pages appear later; page returns null until the page holding fox.jpg has its
        // list.
        await(() -> page(pager) != null);
        row(page(pager).listview, 0).performClick();
        Intent game = shadowOf(pager).getNextStartedActivity();
        assertEquals(SlidingPuzzle.class.getName(), game.getComponent().getClassName());
        return game;
    }

    static Fragment_SlidingPuzzle_SingleCategories.ArrayListFragment page(MainActivity pager) {
        // The pager's pages are children of the shown fragment; several can be alive at once, so
        // the animals page is picked by its first picture.
        for (Fragment p : shown(pager).getChildFragmentManager().getFragments()) { // the screen's own pages
            if (p instanceof Fragment_SlidingPuzzle_SingleCategories.ArrayListFragment) {
                Fragment_SlidingPuzzle_SingleCategories.ArrayListFragment a = (Fragment_SlidingPuzzle_SingleCategories.ArrayListFragment) p;
                if (!a.list.isEmpty() && a.list.get(0).s3_image.equals("puzzles/animals/fox.jpg")) return a;
            }
        }
        return null;
    }

    /** Opens the game, lets its surface appear, presses start and waits for the tiles. */
    static SlidingPuzzle play(Intent intent) {
        return start(Robolectric.buildActivity(SlidingPuzzle.class, intent).setup().get());
    }

    static SlidingPuzzle start(SlidingPuzzle game) {
        // The surface callback is invoked directly so the view has its holder before start is
        // pressed; the start button is found by its tag in the popup.
        game.game_view.surfaceCreated(game.game_view.getHolder());
        popup(game).findViewWithTag("startNow").performClick();
        System.gc(); // Picasso holds its target weakly: the picture must still arrive
        // has_done gates every later board check; until it is set the helper's pieces are not
        // ready to inspect.
        await(() -> game.game_view.loadingelement.has_done);
        return game;
    }

    static ViewGroup popup(SlidingPuzzle game) {
        return game.findViewById(R.id.popupbg);
    }

    /** Waits with the clock running: Picasso batches its results on a delayed message. */
    static void await(BooleanSupplier condition) {
        // Each check first advances the clock by 100 through idle, so delayed messages get
        // delivered between checks; the overall limit is 60000.
        TestSupport.waitFor(() -> {
            idle(100);
            return condition.getAsBoolean();
        }, 60000);
    }

    /** A player's drag of the tile in cell (cx, cy) to the centre of cell (tx, ty). */
    static void drag(SlidingPuzzle game, int cx, int cy, int tx, int ty) {
        SlidingPuzzleHelper h = game.game_view.helper;
        // puzzle_matrix is indexed [x][y]; the touch starts at the tile's current pixel position
        // p.x, p.y.
        SlidingPuzzlePIeceStruct p = h.puzzle_matrix[cx][cy];
        // The pixel position the tile would have if it stood in cell (tx, ty).
        int[] to = h.getPositionForGrid(p, tx, ty);
        touch(game.game_view, MotionEvent.ACTION_DOWN, p.x, p.y);
        // A halfway move comes before the final one, so the view sees a drag path rather than a
        // jump; from (100,100) to (300,100) the middle move is at (200,100).
        touch(game.game_view, MotionEvent.ACTION_MOVE, (p.x + to[0]) / 2f, (p.y + to[1]) / 2f);
        touch(game.game_view, MotionEvent.ACTION_MOVE, to[0], to[1]);
        touch(game.game_view, MotionEvent.ACTION_UP, to[0], to[1]);
    }

    /**
     * Row-major, with y outer and x inner, writing each cell's index or "-" for the free cell
     * followed by a comma, so two board states compare as strings.
     */
    static String layout(SlidingPuzzleHelper h) {
        StringBuilder s = new StringBuilder();
        for (int y = 0; y < 4; y++)
            for (int x = 0; x < 4; x++) s.append(h.puzzle_matrix[x][y] == null ? "-" : h.puzzle_matrix[x][y].index).append(',');
        return s.toString();
    }

    /** 15 tiles, one free cell, every tile where the matrix says. */
    static void assertBoard(SlidingPuzzleHelper h) {
        // There must be fifteen pieces, and the loop below requires exactly one null cell among
        // the 16.
        assertEquals(15, h.puzzle.size());
        int free = 0;
        for (int x = 0; x < 4; x++)
            for (int y = 0; y < 4; y++) {
                SlidingPuzzlePIeceStruct p = h.puzzle_matrix[x][y];
                if (p == null) { free++; continue; }
                assertEquals(x, p.current_x);
                assertEquals(y, p.current_y);
                // A piece's pixel position must equal what getPositionForGrid gives for its cell,
                // which keeps the drawn board and the matrix in step.
                assertArrayEquals(h.getPositionForGrid(p, x, y), new int[]{p.x, p.y});
            }
        assertEquals(1, free);
    }

    // ---- jobs ----

    @Test
    public void categoriesShowServerCategoriesAndOriginalOnlyForTheNumberedGame() {
        // The numbered game puts Original before the server's categories; the plain game, checked
        // below, lacks it.
        Fragment_SlidingPuzzle_Categories numbered = (Fragment_SlidingPuzzle_Categories) shown(categories(SLIDING));
        assertEquals(List.of("Original", "New", "Animals", "Cities", "Landscapes"), titles(numbered));

        Fragment_SlidingPuzzle_Categories plain = (Fragment_SlidingPuzzle_Categories) shown(categories(NO_NUMBERS));
        assertEquals("no_numbers", plain.gameType);
        assertEquals(List.of("New", "Animals", "Cities", "Landscapes"), titles(plain));
    }

    @Test
    public void originalTileOpensTheBundledPicture() {
        MainActivity cat = categories(SLIDING);
        // Row 0 is Original; its intent carries type original, and the game then uses the bundled
        // image path.
        row(((Fragment_SlidingPuzzle_Categories) shown(cat)).listview, 0).performClick();
        Intent i = shadowOf(cat).getNextStartedActivity();
        assertEquals("original", i.getStringExtra("type"));
        SlidingPuzzle game = play(i);
        assertEquals("images/_sliding_puzzle/image.jpg", game.image);
        assertBoard(game.game_view.helper);
    }

    @Test
    public void categoryPagerOpensTheGameWithItsPicture() {
        Intent i = animalsFox();
        assertEquals("puzzles/animals/fox.jpg", i.getStringExtra("image"));
        // The numbered game's intent carries an empty gameType, unlike no_numbers.
        assertEquals("", i.getStringExtra("gameType"));
        SlidingPuzzle game = play(i);
        assertEquals("puzzles/animals/fox.jpg", game.image);
        // The preview ImageView holds a bitmap once the picture has arrived.
        assertNotNull(((BitmapDrawable) ((ImageView) game.findViewById(R.id.image_preview)).getDrawable()).getBitmap());
    }

    @Test
    public void startShufflesTheNumberedTilesByLegalMovesAndAnEmptyBoardIsNoWin() {
        // Built without play, so a tap can be sent between pressing start and the tiles being
        // ready.
        SlidingPuzzle game = Robolectric.buildActivity(SlidingPuzzle.class, animalsFox()).setup().get();
        game.game_view.surfaceCreated(game.game_view.getHolder());
        popup(game).findViewWithTag("startNow").performClick();
        // a tap before the tiles are cut
        touch(game.game_view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(game.game_view, MotionEvent.ACTION_UP, 100, 100);
        await(() -> game.game_view.loadingelement.has_done);
        // More clock time passes before the popup is checked as gone.
        idle(1000);
        assertEquals(View.GONE, popup(game).getVisibility());

        SlidingPuzzleHelper h = game.game_view.helper;
        assertBoard(h);
        // legal moves keep (inversions + row of the free cell) odd, as in the solved board
        List<Integer> order = new ArrayList<>();
        int freeRow = -1, misplaced = 0;
        for (int y = 0; y < 4; y++)
            for (int x = 0; x < 4; x++) {
                SlidingPuzzlePIeceStruct p = h.puzzle_matrix[x][y];
                // freeRow records the row of the free cell; pieces away from their real cell are
                // counted as misplaced.
                if (p == null) { freeRow = y; continue; }
                order.add(p.index);
                if (p.real_x != x || p.real_y != y) misplaced++;
            }
        // Counts the pairs that are out of order when the pieces are read row by row. In the
        // solved board there are 0 inversions and the free cell is on row 3, giving 3, which is
        // odd; swapping any two tiles would change the inversions by an odd number and make the
        // sum even.
        int inversions = 0;
        for (int i = 0; i < order.size(); i++)
            for (int k = i + 1; k < order.size(); k++) if (order.get(i) > order.get(k)) inversions++;
        assertEquals(1, (inversions + freeRow) % 2);
        // More than 5 misplaced pieces shows that start really shuffled the board.
        assertTrue("shuffled: " + misplaced, misplaced > 5);

        // each tile carries its number: its centre is no longer the picture's plain colour
        Bitmap tile = h.puzzle.get(0).bitmap;
        // Pixel (2,2) is near the corner, away from the drawn number.
        assertNotEquals(tile.getPixel(2, 2), tile.getPixel(tile.getWidth() / 2, tile.getHeight() / 2));
    }

    @Test
    public void aTileSlidesOnlyIntoTheFreeCellAlongItsRowOrColumn() {
        SlidingPuzzle game = play(animalsFox());
        SlidingPuzzleHelper h = game.game_view.helper;
        int[] free = h.getFreeGrid();
        int fx = free[0], fy = free[1];
        // Takes the cell to the left of the free cell, or to the right when the free cell is in
        // column 0, so nx always stays on the board.
        int nx = fx > 0 ? fx - 1 : fx + 1;   // row neighbour
        int dy = fy > 0 ? fy - 1 : fy + 1;   // diagonal neighbour

        String before = layout(h);
        // Cell (nx, dy) touches the free cell only at a corner, so a drag from there must leave
        // the board unchanged.
        SlidingPuzzlePIeceStruct diagonal = h.puzzle_matrix[nx][dy];
        drag(game, nx, dy, fx, fy);
        assertEquals(before, layout(h));
        assertSame(diagonal, h.puzzle_matrix[nx][dy]);
        assertBoard(h);

        // When the free cell is on row 2 or 3, row 0 is at least two away, and otherwise row 3 is;
        // for example fy=1 gives far=3, two cells away.
        int far = fy >= 2 ? 0 : 3;            // same column, two or more cells away
        // Only a tile right next to the free cell may move, so this drag also changes nothing.
        drag(game, fx, far, fx, fy);
        assertEquals(before, layout(h));

        // The row neighbour shares fy with the free cell; dragging it in moves it to (fx, fy) and
        // leaves its old cell empty.
        SlidingPuzzlePIeceStruct moved = h.puzzle_matrix[nx][fy];
        drag(game, nx, fy, fx, fy);
        assertSame(moved, h.puzzle_matrix[fx][fy]);
        assertNull(h.puzzle_matrix[nx][fy]);
        assertBoard(h);
    }

    @Test
    public void solvingShowsTheEndPopupAndRegistersThePoints() {
        SlidingPuzzle game = play(animalsFox());
        SlidingPuzzleHelper h = game.game_view.helper;
        // the player has put every tile home but the last, which waits beside the free corner
        SlidingPuzzlePIeceStruct[][] m = new SlidingPuzzlePIeceStruct[4][4];
        // Puts each piece on its home cell, except the piece whose home is (2,3), which goes to
        // (3,3). That leaves (2,3) free, one drag away from solved. Pixel positions come from
        // getPositionForGrid so they match the cells.
        for (SlidingPuzzlePIeceStruct p : h.puzzle) {
            p.current_x = p.real_x == 2 && p.real_y == 3 ? 3 : p.real_x;
            p.current_y = p.real_y;
            int[] c = h.getPositionForGrid(p, p.current_x, p.current_y);
            p.x = c[0];
            p.y = c[1];
            m[p.current_x][p.current_y] = p;
        }
        // The whole matrix is replaced so it matches the pieces' new cells.
        h.puzzle_matrix = m;
        // No user reference is stored before the game is solved.
        assertEquals("", prefs(game).getString("_rif_user_", ""));

        drag(game, 3, 3, 2, 3);
        idle(1000);
        assertEquals(View.VISIBLE, popup(game).getVisibility());
        assertNotNull(popup(game).findViewWithTag("restart"));
        // A written _rif_user_ shows that the points registration got its answer.
        await(() -> !prefs(game).getString("_rif_user_", "").isEmpty());
        // The stored game data is expected to read empty once the puzzle is solved.
        assertEquals("", game.api.db_puzzle.read_data());
    }

    static Bitmap screen(Activity a) {
        View decor = a.getWindow().getDecorView();
        // Draws the whole window into an ARGB_8888 bitmap; createBitmap needs a laid-out decor
        // view with nonzero width and height.
        Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(b));
        return b;
    }

    static SharedPreferences prefs(Context c) {
        // Mode 0 equals Context.MODE_PRIVATE; this "preferenze" file is where _rif_user_ is read
        // from.
        return c.getSharedPreferences("preferenze", 0);
    }

    @Test
    public void menuRestartsChangesTheBackgroundAndExits() {
        SlidingPuzzle game = play(animalsFox());
        SlidingPuzzleHelper h = game.game_view.helper;
        // scaled is the background bitmap; its current object is kept below so a change can be
        // detected.
        await(() -> game.game_view.scaled != null);
        ListView menu = game.findViewById(R.id.right_menu);
        game.findViewById(R.id.button).performClick();
        await(() -> screen(game) != null && game.menu.isDrawerOpen(menu)); // the slide moves as frames draw

        String before = layout(h);
        menu.performItemClick(null, 1, 0); // restart
        // A restart reshuffles, so the layout differs from before yet still passes assertBoard.
        assertNotEquals(before, layout(h));
        assertBoard(h);

        Bitmap bg = game.game_view.scaled;
        menu.performItemClick(null, 3, 0); // change background
        // The background choices are reached through popup child 0, then its child 1, then that
        // child's child 0, which is the NestedScrollView; this path follows the popup's exact view
        // layout.
        NestedScrollView choices = (NestedScrollView) ((ViewGroup) ((ViewGroup) popup(game).getChildAt(0)).getChildAt(1)).getChildAt(0);
        await(() -> choices.getChildCount() > 0);
        ViewGroup firstRow = (ViewGroup) ((ViewGroup) choices.getChildAt(0)).getChildAt(0);
        // Taps the second view in the first row of choices.
        firstRow.getChildAt(1).performClick();
        assertEquals(View.GONE, popup(game).getVisibility());
        // The choice is saved under _puzzle_bg_ in the default shared preferences, a different
        // file from "preferenze".
        assertNotEquals("", PreferenceManager.getDefaultSharedPreferences(game).getString("_puzzle_bg_", ""));
        // A new scaled bitmap object, not the one kept earlier, shows that the background was
        // redrawn.
        await(() -> game.game_view.scaled != null && game.game_view.scaled != bg);

        menu.performItemClick(null, 2, 0); // exit
        Intent exit = shadowOf(game).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), exit.getComponent().getClassName());
        // Exit goes home with FLAG_ACTIVITY_CLEAR_TASK set, so the finished game does not stay in
        // the task.
        assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void leavingAndComingBackResumesTheGame() {
        ActivityController<SlidingPuzzle> c = Robolectric.buildActivity(SlidingPuzzle.class, animalsFox()).setup();
        SlidingPuzzle game = start(c.get());
        SlidingPuzzleHelper h = game.game_view.helper;
        int[] free = h.getFreeGrid();
        // Slides the tile to the left of the free cell into it, or the tile in column 1 when the
        // free cell is in column 0, so the saved layout differs from the shuffle.
        drag(game, free[0] > 0 ? free[0] - 1 : 1, free[1], free[0], free[1]);
        String left = layout(h);
        game.onBackPressed(); // closes: the pause saves the game
        // The rest of the lifecycle runs here, so the save on pause happens before the home screen
        // is built.
        c.pause().stop().destroy();

        // home offers the resume and opens the same game, where the tiles are as they were left
        MainActivity home = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        View resume = home.findViewById(R.id.riprendi_button);
        // The resume button is visible now that a game has been saved.
        assertEquals(View.VISIBLE, resume.getVisibility());
        resume.performClick();
        Intent back = shadowOf(home).getNextStartedActivity();
        assertEquals(SlidingPuzzle.class.getName(), back.getComponent().getClassName());
        // The resumed game still needs start pressed; after that the tiles must match the layout
        // recorded when the game was left.
        SlidingPuzzle again = play(back);
        assertEquals("puzzles/animals/fox.jpg", again.image);
        assertEquals(left, layout(again.game_view.helper));
        assertBoard(again.game_view.helper);

        // the sliding categories screen offers the same game first
        Fragment_SlidingPuzzle_Categories f = (Fragment_SlidingPuzzle_Categories) shown(categories(SLIDING));
        // With a saved game, the first category reads "Continue" where Original would otherwise
        // be.
        assertEquals("Continue", titles(f).get(0));
    }
}
