/*
 * Robolectric tests of the jigsaw, run with native graphics on a fixed screen size. They cover the
 * categories grid, a category's pager of images, the Puzzle activity with its piece-count popup,
 * dragging pieces into place, finishing and resuming a game, the side menu, and a photo picked
 * from the gallery. Each next screen is built from the intent the previous one recorded. Helpers
 * wait for list cells and started intents, find buttons by their text, and drive MainGameView with
 * synthetic touch sequences. Tests that alter server replies wrap the client held by
 * _AppSingleTone with an interceptor and restore it in a finally block.
 */
package com.taldario.jigsaw;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.taldario.TestSupport;
import com.taldario.magicjigsaw.MainGameView;
import com.taldario.magicjigsaw.PuzzlePieceClass;
import com.taldario.puzzle.Fragment_Piuzzle_ViewByCategories;
import com.taldario.puzzle.Fragment_Puzzle_Categories;
import com.taldario.puzzle.MainActivity;
import com.taldario.puzzle.Puzzle;
import com.taldario.puzzle.R;
import com.taldario.puzzle._AppSingleTone;
import com.taldario.utilities.DataRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jigsaw, reached as a player does: categories grid, category pager, the Puzzle screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class JigsawTest {

    /**
     * The image path that the first Animals image opens; most game tests play this picture.
     */
    static final String FOX = "puzzles/animals/fox.jpg";

    /**
     * With a null data the activity starts with no extra and shows the home screen; a JSON string
     * such as a categories type opens that screen instead.
     */
    static MainActivity main(String data) {
        Intent i = new Intent();
        if (data != null) i.putExtra("data", data);
        return Robolectric.buildActivity(MainActivity.class, i).setup().get();
    }

    static Fragment_Puzzle_Categories categories() {
        MainActivity m = main("{\"type\":\"puzzles_categories\"}");
        Fragment_Puzzle_Categories f = (Fragment_Puzzle_Categories) m.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Six entries are expected when nothing is saved: the fixed tiles plus the server's
        // categories; a saved game adds a seventh.
        TestSupport.waitFor(() -> f.list.size() == 6);
        return f;
    }

    static View cell(RecyclerView list, int position) {
        TestSupport.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static Intent started(Activity a) {
        // peek leaves the intent on record, so the wait does not consume it;
        // getNextStartedActivity then takes it off.
        TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    static Button button(View root, String text) {
        // A depth-first search of the view tree for a Button whose text matches exactly; it
        // returns null when there is none.
        if (root instanceof Button && ((Button) root).getText().toString().equals(text)) return (Button) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button b = button(((ViewGroup) root).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    /** Opens Puzzle, chooses the piece count when asked, and lets the system create its surface. */
    static ActivityController<Puzzle> play(Intent intent, String pieces) {
        // setup() runs the whole start of the lifecycle, so the popup's visibility reflects what
        // the activity decided on start.
        ActivityController<Puzzle> c = Robolectric.buildActivity(Puzzle.class, intent).setup();
        View popup = c.get().findViewById(R.id.popupbg);
        // The popup must be visible exactly when a piece count is to be chosen, so a null pieces
        // argument asserts that nothing is asked.
        assertEquals(pieces != null, popup.getVisibility() == View.VISIBLE);
        if (pieces != null) button(popup, pieces).performClick();
        MainGameView v = c.get().game_view;
        v.thread.setRunning(true); // no drawing thread: Robolectric's surface holder has no surface
        // surfaceCreated is invoked directly with the view's own holder; the test then waits for
        // load_puzzle_image_done before any piece is touched.
        v.surfaceCreated(v.getHolder());
        TestSupport.waitFor(() -> v.load_puzzle_image_done);
        return c;
    }

    static Intent puzzleIntent(String image) {
        // Any activity serves as the context for an explicit component, so a throwaway one is
        // built and no running screen is needed.
        Intent i = new Intent(Robolectric.buildActivity(Activity.class).get(), Puzzle.class);
        i.putExtra("image", image);
        i.putExtra("app_data", "");
        return i;
    }

    /**
     * A finger drag that puts the piece's centre on (x, y). The finger takes the piece where no
     * other piece lies over it, as a player picks a piece by its visible part.
     */
    static void drag(MainGameView v, PuzzlePieceClass piece, double x, double y) {
        // k keeps grab offsets one pixel inside half a piece; m is the margin that both start and
        // end must keep from the view's edges. For example, piece_size 100 gives k = 49, m = 50
        // and offsets 0, -49, 49, -24, 24.
        int k = v.piece_size / 2 - 1, m = v.piece_size / 2;
        float gx = 0, gy = 0;
        search:
        for (int ox : new int[]{0, -k, k, -k / 2, k / 2}) {
            for (int oy : new int[]{0, -k, k, -k / 2, k / 2}) {
                int sx = piece.x + ox, sy = piece.y + oy, ex = (int) x + ox, ey = (int) y + oy;
                if (Math.min(sx, ex) > m && Math.max(sx, ex) < v.getWidth() - m && Math.min(sy, ey) > m
                        && Math.max(sy, ey) < v.getHeight() - m && topmost(v, sx, sy) == piece) {
                    gx = ox;
                    gy = oy;
                    break search;
                }
            }
        }
        // When no offset qualifies, gx and gy stay 0 and the piece is grabbed at its centre.
        long t = SystemClock.uptimeMillis();
        // Start and end are shifted by the same offset, so the piece's centre still ends exactly
        // on (x, y).
        float sx = piece.x + gx, sy = piece.y + gy, ex = (float) x + gx, ey = (float) y + gy;
        // Down, a move halfway, a move to the end and up, 10 ms apart, make one continuous drag.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, sx, sy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (sx + ex) / 2, (sy + ey) / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, ex, ey, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, ex, ey, 0));
    }

    /** The piece a touch there takes: the last moved one first, then the top of the pile. */
    static PuzzlePieceClass topmost(MainGameView v, int x, int y) {
        int h = v.piece_size / 2;
        PuzzlePieceClass last = v.last_moved;
        // A hit is a square of half a piece each way from the piece's (x, y), with the edges
        // included.
        if (last != null && Math.abs(x - last.x) <= h && Math.abs(y - last.y) <= h) return last;
        // The list is scanned from its end, so the later entry is taken first.
        for (int i = v.puzzle.size() - 1; i >= 0; i--) {
            PuzzlePieceClass q = v.puzzle.get(i);
            if (Math.abs(x - q.x) <= h && Math.abs(y - q.y) <= h) return q;
        }
        return null;
    }

    static boolean inPlace(PuzzlePieceClass piece) {
        double[] real = piece.get_real_position();
        // An exact match after the real position is truncated to int, so a piece one pixel off
        // counts as out of place.
        return piece.x == (int) real[0] && piece.y == (int) real[1];
    }

    /** The game's end rule: within a quarter piece of its place (the deal may leave one there). */
    static boolean placed(PuzzlePieceClass piece) {
        double[] real = piece.get_real_position();
        // For example, a piece 200 px wide gives a tolerance of 50 px; the comparison is strict,
        // so a piece exactly 50 px off is not placed.
        int tolerance = piece.card_size.piece_size_w * 25 / 100;
        return Math.abs(piece.x - real[0]) < tolerance && Math.abs(piece.y - real[1]) < tolerance;
    }

    /** As at the app's start: Picasso's provider (in the manifest) hands Picasso the context. */
    @Before
    public void startPicassoProvider() {
        TestSupport.startPicasso();
    }

    @Test
    public void categoriesGridShowsServerCategoriesAndFixedTiles_randomTileOpensAPuzzle() throws Exception {
        // as on a real network, the reload of onResume answers later than the first load: the grid
        // is bound twice while Picasso's pictures of the first binding are on their way
        _AppSingleTone app = _AppSingleTone.getInstance();
        OkHttpClient working = app.client;
        AtomicInteger calls = new AtomicInteger();
        app.client = working.newBuilder().addInterceptor(chain -> {
            // getAndIncrement returns the count before it rises, so only the second categories
            // request sleeps 400 ms; the others pass straight through.
            if (chain.request().url().encodedPath().endsWith("/getPuzzleCategories") && calls.getAndIncrement() == 1) {
                try {
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                    // The interrupt is rethrown as an IOException, the checked exception an OkHttp
                    // interceptor may throw.
                    throw new IOException(e);
                }
            }
            return chain.proceed(chain.request());
        }).build();
        Fragment_Puzzle_Categories f;
        try {
            f = categories();
            // Waits on the clock rather than on a condition: one second covers the 400 ms delay,
            // so both bindings have happened before the checks.
            long end = System.currentTimeMillis() + 1000;
            TestSupport.waitFor(() -> System.currentTimeMillis() > end); // the second answer is bound
        } finally {
            // The client is restored before the assertions below run, so a failure there cannot
            // leave the delay in place.
            app.client = working;
        }
        String[] titles = {"Custom", "Play now", "New", "Animals", "Cities", "Landscapes"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) cell(f.listview, i).findViewById(R.id.title)).getText().toString());
        }
        for (int i = 0; i < 20; i++) TestSupport.idle(50); // Picasso hands its pictures over
        // each fixed tile keeps its own picture: no late Picasso load of a category covers it
        assertEquals(served("https://cdn.puzzle-assets.example/app.magic.puzzle/app_images/CameraNext.png").getPixel(0, 0), centre(cell(f.listview, 0)));
        assertEquals(served("https://cdn.puzzle-assets.example/app.magic.puzzle/app_images/stella.png").getPixel(0, 0), centre(cell(f.listview, 1)));

        cell(f.listview, 1).performClick(); // random: the server picks the image
        Intent puzzle = started(f.main);
        assertEquals(Puzzle.class.getName(), puzzle.getComponent().getClassName());
        // The server's choice is only checked to be an image path under puzzles/.
        assertTrue(puzzle.getStringExtra("image").startsWith("puzzles/"));
    }

    @Test
    public void categoryOpensItsPagerOfImages_anImageOpensThePuzzle() throws Exception {
        Fragment_Puzzle_Categories f = categories();
        cell(f.listview, 3).performClick(); // Animals
        Intent next = started(f.main);
        // The chosen category travels as open_rif inside the JSON data extra.
        assertEquals("animals", new JSONObject(next.getStringExtra("data")).getString("open_rif"));
        MainActivity m = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Fragment_Piuzzle_ViewByCategories byCategory = (Fragment_Piuzzle_ViewByCategories) m.getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        assertEquals(4, byCategory.list.size()); // news first, then by title
        // With news at index 0 and the titles sorted after it, Animals is page 1, where the pager
        // opens.
        assertEquals(1, ((ViewPager) m.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("Animals", m.getTitle().toString());
        Fragment_Piuzzle_ViewByCategories.ArrayListFragment page = null;
        for (Fragment fr : byCategory.getChildFragmentManager().getFragments()) { // the screen's own pages
            // Each page fragment carries its index under num; the one with 1 is the Animals page.
            if (fr instanceof Fragment_Piuzzle_ViewByCategories.ArrayListFragment && fr.getArguments().getInt("num") == 1) {
                page = (Fragment_Piuzzle_ViewByCategories.ArrayListFragment) fr;
            }
        }
        // Copied into an effectively final local so that the lambda below may use it.
        Fragment_Piuzzle_ViewByCategories.ArrayListFragment animals = page;
        // The page loads its images on its own, and three are expected for Animals.
        TestSupport.waitFor(() -> animals.list.size() == 3);

        cell(animals.listview, 0).performClick();
        Intent puzzle = started(m);
        assertEquals(Puzzle.class.getName(), puzzle.getComponent().getClassName());
        assertEquals(FOX, puzzle.getStringExtra("image"));
    }

    @Test
    public void aCategoryWithNoTitleInTheLanguageIsListedAndSorted() throws Exception {
        // the server's reply gains a category titled in Italian only
        _AppSingleTone app = _AppSingleTone.getInstance();
        OkHttpClient working = app.client;
        // Only the categories reply is rewritten: its body is read once, the first [ gains an
        // entry titled only under it, and the body is rebuilt with the same content type.
        app.client = working.newBuilder().addInterceptor(chain -> {
            Response r = chain.proceed(chain.request());
            if (!chain.request().url().encodedPath().endsWith("/getPuzzleCategories")) return r;
            MediaType type = r.body().contentType();
            String body = r.body().string().replaceFirst("\\[", "[{\"category\":\"solo\",\"it\":\"Solo\"},");
            return r.newBuilder().body(ResponseBody.create(type, body)).build();
        }).build();
        Fragment_Puzzle_Categories f;
        try {
            MainActivity m = main("{\"type\":\"puzzles_categories\"}");
            f = (Fragment_Puzzle_Categories) m.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            // Seven entries now: the usual six plus the added category.
            TestSupport.waitFor(() -> f.list.size() == 7);
        } finally {
            app.client = working;
        }
        // Index 3 comes after the three fixed tiles, so the untitled category sits before Animals,
        // which moves to index 4.
        assertEquals("solo", f.list.get(3).category); // untitled: first of the server's sorted ones
        cell(f.listview, 4).performClick(); // Animals
        MainActivity m = Robolectric.buildActivity(MainActivity.class, started(f.main)).setup().get();
        Fragment_Piuzzle_ViewByCategories byCategory = (Fragment_Piuzzle_ViewByCategories) m.getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        // the same reply to the category screen's own request
        DataRequest reply = new DataRequest();
        reply.rif = "getPuzzleCategories";
        reply.response_code = 200;
        reply.data = f.PuzzleCategoryData;
        byCategory.get_data(reply);
        // Five entries: news plus the four server categories, so the category with no title in the
        // language is still listed.
        assertEquals(5, byCategory.list.size());
        assertEquals("news", byCategory.list.get(0).category);
    }

    @Test
    public void backOnTheCategoriesAfterLeavingAPuzzleTheResumeTileIsThere() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("data", "{\"type\":\"puzzles_categories\"}")).setup();
        Fragment_Puzzle_Categories f = (Fragment_Puzzle_Categories) c.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        TestSupport.waitFor(() -> f.list.size() == 6); // nothing saved yet
        // The categories activity is paused and stopped, as when another screen covers it.
        c.pause().stop();
        play(puzzleIntent(FOX), "4").pause(); // the game is saved as the player leaves it
        // restart then resume runs onRestart, onStart and onResume, and the reload on resume finds
        // the saved game.
        c.restart().resume();
        TestSupport.waitFor(() -> f.list.size() == 7);
        // The resume tile is placed first, ahead of the fixed tiles.
        assertEquals("riprendi", f.list.get(0).category);
    }

    @Test
    public void theImageIsCutIntoTheChosenPieces_aPieceSnapsInPlace_neighboursJoin() {
        Puzzle p = play(puzzleIntent(FOX), "9").get(); // the piece count is asked first
        MainGameView v = p.game_view;
        assertEquals(9, v.puzzle.size());
        // Nine pieces make a 3 × 3 grid, so each piece is a third of the square's side; a 600 px
        // square gives 200 px pieces.
        assertEquals(v.square / 3, v.piece_size);
        // The chosen count is stored in preferences under piece_number.
        assertEquals(9, p.getSharedPreferences("preferenze", 0).getInt("piece_number", 0));
        for (PuzzlePieceClass piece : v.puzzle) assertFalse(inPlace(piece)); // scattered round the board

        // dropped a few pixels off its place, the corner snaps into it
        PuzzlePieceClass corner = v.puzzle_matrix[2][2];
        double[] real = corner.get_real_position();
        // Dropped 6 px right and 5 px up of its place; inPlace then demands exact coordinates, so
        // the game must have moved it onto them.
        drag(v, corner, real[0] + 6, real[1] - 5);
        assertTrue(inPlace(corner));

        // the top-left piece dropped beside the top-middle one joins it; they then move as one
        PuzzlePieceClass a = v.puzzle_matrix[0][0], b = v.puzzle_matrix[1][0];
        // b is moved to the middle of the board first, away from its place, so any join below
        // comes from dropping a beside it.
        drag(v, b, v.getWidth() / 2.0, v.getHeight() / 2.0);
        double[] ra = a.get_real_position(), rb = b.get_real_position();
        // a's target is b's current position plus the difference of their real positions, nudged 3
        // px right and 2 px up; for example, b at (300, 400) with ra - rb = (-200, 0) puts a at
        // (103, 398).
        drag(v, a, b.x + ra[0] - rb[0] + 3, b.y + ra[1] - rb[1] - 2);
        // search_for_puzzles_map returns -1 for a piece in no group; both pieces must report the
        // same group.
        int group = v.search_for_puzzles_map(a);
        assertNotEquals(-1, group);
        assertEquals(group, v.search_for_puzzles_map(b));
        int dx = a.x - b.x, dy = a.y - b.y;
        // Only b is dragged, so a unchanged offset proves a moved along with it.
        drag(v, b, b.x + 40, b.y - 30);
        assertEquals(dx, a.x - b.x);
        assertEquals(dy, a.y - b.y);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi") // 1080 px wide: the popup reaches its 800 px cap
    public void thePieceCountPopupShowsAllNineChoicesWhole() {
        Puzzle p = Robolectric.buildActivity(Puzzle.class, puzzleIntent(FOX)).setup().get();
        // The popup's first child is the box holding the buttons; its right edge in window
        // coordinates bounds each choice.
        View box = ((ViewGroup) p.findViewById(R.id.popupbg)).getChildAt(0);
        int[] at = new int[2];
        box.getLocationInWindow(at);
        int right = at[0] + box.getWidth();
        // Each value in piece_options must end no further right than the box, so no choice is
        // clipped.
        for (int n : p.piece_options) {
            Button b = button(box, String.valueOf(n));
            b.getLocationInWindow(at);
            assertTrue(n + " is cut off", at[0] + b.getWidth() <= right);
        }
    }

    @Test
    public void theLastPieceEndsTheGame_pointsReachTheServer() throws Exception {
        Puzzle p = play(puzzleIntent(FOX), "4").get();
        MainGameView v = p.game_view;
        View popup = p.findViewById(R.id.popupbg);
        // A snapshot of the pieces is iterated, so changes the drops make to the game's list do
        // not affect the loop.
        PuzzlePieceClass[] pieces = v.puzzle.toArray(new PuzzlePieceClass[0]);
        for (PuzzlePieceClass piece : pieces) {
            if (placed(piece)) continue; // set in place with its group, or dealt next to its place
            double[] real = piece.get_real_position();
            // Each remaining piece is dropped exactly on its real position.
            drag(v, piece, real[0], real[1]);
            shadowOf(Looper.getMainLooper()).idle(); // the popup follows after 500 ms
            // Advancing the looper a further second lets the delayed popup appear before the check
            // below.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            boolean all = true;
            for (PuzzlePieceClass q : pieces) all &= placed(q);
            // The popup must stay hidden after each earlier drop and appear only once every piece
            // counts as placed.
            assertEquals(all, popup.getVisibility() == View.VISIBLE);
        }
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertTrue(button(popup, "Restart") != null && button(popup, "New") != null);

        // Waits for a non-empty _rif_user_, since the score query below needs that id.
        TestSupport.waitFor(() -> !p.getSharedPreferences("preferenze", 0).getString("_rif_user_", "").isEmpty());
        String user = p.getSharedPreferences("preferenze", 0).getString("_rif_user_", "");
        Request hits = new Request.Builder().url("https://api-cdn.puzzlemaker.example/s1-api/magic-puzzle/api-v2/getHitList?user=" + user).build();
        try (Response r = new OkHttpClient().newCall(hits).execute()) {
            // The server's score list must report 4 points for this user under
            // data.current.points.
            assertEquals("4", new JSONObject(r.body().string()).getJSONObject("data").getJSONObject("current").getString("points"));
        }
        assertEquals("", p.api.db_puzzle.read_data()); // a finished puzzle is not offered for resume

        button(popup, "New").performClick();
        // Choosing New closes this Puzzle activity.
        assertTrue(p.isFinishing());
    }

    @Test
    public void leavingAndComingBackFromHomeResumesTheSavedPuzzle() {
        ActivityController<Puzzle> c = play(puzzleIntent(FOX), "4");
        MainGameView v = c.get().game_view;
        PuzzlePieceClass moved = v.puzzle_matrix[1][0];
        // One piece is moved to a known spot, so the saved layout differs from a fresh deal.
        drag(v, moved, v.getWidth() / 2.0 + 7, 150);
        Map<Integer, int[]> saved = new HashMap<>();
        // Positions are keyed by piece index because the resumed game may list its pieces in
        // another order.
        for (PuzzlePieceClass piece : v.puzzle) saved.put(piece.index, new int[]{piece.x, piece.y});
        // The activity is destroyed, so only saved state can bring the layout back.
        c.pause().stop().destroy();

        MainActivity home = main(null);
        Button resume = home.findViewById(R.id.riprendi_button);
        assertEquals(View.VISIBLE, resume.getVisibility());
        resume.performClick();
        Intent again = started(home);
        // The resume intent carries force_piece_number, so the piece count is not asked again.
        assertEquals("ok", again.getStringExtra("force_piece_number"));

        Puzzle p = play(again, null).get(); // the saved piece count: nothing is asked
        assertEquals(4, p.game_view.puzzle.size());
        for (PuzzlePieceClass piece : p.game_view.puzzle) {
            // Every piece must reappear exactly where it was left.
            assertTrue(Arrays.equals(saved.get(piece.index), new int[]{piece.x, piece.y}));
        }
    }

    @Test
    public void menuRestartsShufflesAndChangesTheBackground() throws Exception {
        Puzzle p = play(puzzleIntent(FOX), "4").get();
        MainGameView v = p.game_view;
        // The default background must exist first, so its replacement can be detected by reference
        // below.
        TestSupport.waitFor(() -> v.scaled != null); // the default background
        PuzzlePieceClass piece = v.puzzle.get(0);
        double[] real = piece.get_real_position();
        drag(v, piece, real[0], real[1]);
        assertTrue(inPlace(piece));

        // The view with id button opens the right-hand menu drawer.
        p.findViewById(R.id.button).performClick();
        View decor = p.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        TestSupport.waitFor(() -> { // the drawer slides in as frames are drawn
            // Each poll advances the looper 100 ms and draws the whole window into an off-screen
            // bitmap, which drives the opening animation forward.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            decor.draw(new Canvas(frame));
            return p.menu.isDrawerOpen(GravityCompat.END);
        });
        ListView items = p.findViewById(R.id.right_menu);
        shadowOf(items).performItemClick(1); // restart
        // Restart reshuffles the deal, so the piece placed earlier is no longer exactly on its
        // spot.
        assertFalse(inPlace(piece));

        shadowOf(items).performItemClick(4); // sound off
        // Sound off is stored as 1 under sounds_status.
        assertEquals(1, p.getSharedPreferences("preferenze", 0).getInt("sounds_status", 0));

        shadowOf(items).performItemClick(3); // change background: the server's list
        ViewGroup popup = p.findViewById(R.id.popupbg);
        // Five clickable images are expected from the server's list of backgrounds.
        TestSupport.waitFor(() -> images(popup).length == 5);
        Bitmap before = v.scaled;
        images(popup)[2].performClick();
        assertEquals(View.GONE, popup.getVisibility());
        // The chosen file name is stored in the default preferences under _puzzle_bg_.
        assertEquals("sky.jpg", PreferenceManager.getDefaultSharedPreferences(p).getString("_puzzle_bg_", ""));
        TestSupport.waitFor(() -> v.scaled != null && v.scaled != before);
        // A pixel of the large served image is compared with the centre of the scaled background,
        // which relies on that image being one colour.
        assertEquals(served("https://cdn.app-host.example/app.magic.puzzle/bg/sky.jpg_big.jpg").getPixel(10, 10),
                v.scaled.getPixel(v.scaled.getWidth() / 2, v.scaled.getHeight() / 2));
    }

    /** The stand-in's picture at that address. */
    static Bitmap served(String url) throws Exception {
        // Downloads the bytes and decodes them; decodeByteArray returns null for data it cannot
        // decode.
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            byte[] data = r.body().bytes();
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        }
    }

    /** The colour in the middle of a grid cell's picture. */
    static int centre(View cell) {
        // Expects the cell's image to hold a BitmapDrawable; any other drawable type throws
        // ClassCastException.
        Bitmap b = ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.image)).getDrawable()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    static ImageView[] images(View root) {
        // Gathers the clickable image views depth-first, so their order follows the layout.
        List<ImageView> out = new ArrayList<>();
        collect(root, out);
        return out.toArray(new ImageView[0]);
    }

    static void collect(View v, List<ImageView> out) {
        // Only image views with click listeners are kept, which skips decorative images inside the
        // popup.
        if (v instanceof ImageView && v.hasOnClickListeners()) out.add((ImageView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY) // native BitmapFactory.decodeFile needs java.io opened to it
    public void aPickedPhotoBecomesAPuzzle() throws Exception {
        Fragment_Puzzle_Categories f = categories();
        MainActivity m = f.main;
        // Read permission is granted up front, so no runtime permission request comes between the
        // dialog and the picker.
        shadowOf(m.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        cell(f.listview, 0).performClick(); // custom
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button of the dialog the custom tile opens goes on to the picker.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the work posted by the click start the pick activity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = started(m);
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // A real 300 × 200 PNG is written to the cache, so the game can decode it from its path.
        File photo = new File(m.getCacheDir(), "photo.png");
        Bitmap b = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = Uri.parse("content://com.example.gallery/images/7");
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
        // The RoboCursor answers the picked URI with one row whose DATA column holds the file
        // path.
        cursor.setResults(new Object[][]{{photo.getAbsolutePath()}});
        shadowOf(m.getContentResolver()).setCursor(uri, cursor);
        // Delivers the picker's result to the activity as if the gallery had returned this URI.
        shadowOf(m).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

        Intent puzzle = started(m);
        // The resolved file path, not the URI, is passed on under
        // puzzle_image_from_device_gallery.
        assertEquals(photo.getAbsolutePath(), puzzle.getStringExtra("puzzle_image_from_device_gallery"));
        ActivityController<Puzzle> c = play(puzzle, "4"); // cut from the decoded file
        assertEquals(4, c.get().game_view.puzzle.size());

        // left, then resumed from home
        c.pause().stop().destroy();
        MainActivity home = main(null);
        Button resume = home.findViewById(R.id.riprendi_button);
        assertEquals(View.VISIBLE, resume.getVisibility());
        resume.performClick();
        // The resume intent names the same device file again, so the saved game keeps its source
        // picture.
        assertEquals(photo.getAbsolutePath(), started(home).getStringExtra("puzzle_image_from_device_gallery"));
    }
}
