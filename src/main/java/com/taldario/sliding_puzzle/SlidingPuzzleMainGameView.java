package com.taldario.sliding_puzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;

import com.taldario.game_common.GameThread;
import com.taldario.game_common.MainGameViewTemplate;
import com.taldario.puzzle.SlidingPuzzle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Game view of the sliding puzzle: draws the background, the board and the tiles on GameThread
 * and hands touches to SlidingPuzzleHelper.
 */
public class SlidingPuzzleMainGameView extends MainGameViewTemplate implements SurfaceHolder.Callback {

    public SlidingPuzzle main = null;
    public Bitmap scaled = null;
    public SlidingPuzzleHelper helper = null;
    public LoadingElementSlidingPuzzle loadingelement = null;

    /**
     * True once the surface exists and the board size is known, so the pieces can be cut.
     */
    public Boolean isInitialized = false;

    /**
     * Set by initialize_game; a start asked before the surface exists runs in surfaceCreated.
     */
    public boolean start_requested = false;

    public SlidingPuzzleMainGameView(Context context) {
        super(context);
        initialize();
    }

    public SlidingPuzzleMainGameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    public SlidingPuzzleMainGameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public void initialize() {
        getHolder().setFormat(PixelFormat.RGBA_8888);
        setWillNotDraw(false);
        getHolder().addCallback(this);
        setFocusable(true);

        thread = new GameThread(getHolder(), this);
        helper = new SlidingPuzzleHelper(this);
        loadingelement = new LoadingElementSlidingPuzzle(this);
    }

    public void initialize_game() {
        start_requested = true;
        main.initialize_game_now();
    }

    /**
     * Same scaling as the jigsaw view: the aspect ratio is kept and the longer view side is
     * filled.
     */
    public void ScaleNow(Bitmap bitmap) {
        scaled = scale_to_view(bitmap);
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder surfaceHolder) {
        helper.define_area_size();
        main.define_bg();

        start_thread();

        isInitialized = true;
        if (start_requested) {
            main.initialize_game_now();
        }
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder surfaceHolder) {
        stop_thread();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            if (main.menu.isDrawerOpen(Gravity.RIGHT)) {
                return false;
            }
        } catch (Exception e) {
        }

        // Until the pieces are cut the board is empty, and an empty board would pass the win
        // check.
        if (!loadingelement.has_done) {
            return true;
        }
        synchronized (thread.surfaceHolder) {
            helper.handle_touch_movement(event);
        }
        return true;
    }

    @Override
    public void render(Canvas canvas) {
        try {
            if (scaled != null) {
                canvas.drawBitmap(scaled, 0, 0, null);
            } else {
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            }

            if (!loadingelement.has_done) {
                loadingelement.draw(canvas);
                return;
            }

            helper.draw(canvas);
        } catch (Exception e) {
        }
    }

    /**
     * Saves one entry per tile (index and current cell) and a last entry describing the game, the
     * one Fragment_Home and Fragment_SlidingPuzzle_Categories look for to offer the resume.
     */
    public void store_data() {
        try {
            // With no pieces nothing is stored, so an earlier saved session is left as it was.
            if (helper.puzzle.size() == 0) {
                return;
            }

            JSONArray array = new JSONArray();
            for (int i = 0; i < helper.puzzle.size(); i++) {
                JSONObject json = new JSONObject();
                json.put("index", helper.puzzle.get(i).index);
                json.put("current_x", helper.puzzle.get(i).current_x);
                json.put("current_y", helper.puzzle.get(i).current_y);
                array.put(json);
            }

            JSONObject info = new JSONObject();
            info.put("info_element", "ok");
            info.put("game", "sliding_puzzle");
            info.put("image", main.image);
            info.put("type", main.type);
            info.put("gameType", main.gameType);
            array.put(info);

            main.api.db_puzzle.store_puzzle_session(array.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the tiles back in the cells saved by store_data, when the saved game is a sliding
     * puzzle of the same image and piece count; otherwise the shuffled layout stays.
     */
    public void restore_previous_if_needed() {
        try {
            JSONArray array = new JSONArray(main.api.db_puzzle.read_data());

            boolean same_game = false;
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                if (obj.has("info_element") && obj.getString("game").equals("sliding_puzzle")
                        && obj.getString("image").equals(main.image)) {
                    same_game = true;
                }
            }
            if (!same_game || array.length() != helper.puzzle.size() + 1) {
                return;
            }

            int side = helper.puzzle_matrix.length;
            SlidingPuzzlePIeceStruct[][] matrix = new SlidingPuzzlePIeceStruct[side][side];
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                if (!obj.has("index")) {
                    continue;
                }
                for (SlidingPuzzlePIeceStruct piece : helper.puzzle) {
                    if (piece.index == obj.getInt("index")) {
                        piece.current_x = obj.getInt("current_x");
                        piece.current_y = obj.getInt("current_y");
                        piece.x = helper.getRealXPositionAt(piece.current_x, piece.current_y, piece.bitmap.getWidth(), helper.piece_size);
                        piece.y = helper.getRealYPositionAt(piece.current_x, piece.current_y, piece.bitmap.getHeight(), helper.piece_size);
                        matrix[piece.current_x][piece.current_y] = piece;
                    }
                }
            }
            helper.puzzle_matrix = matrix;
        } catch (Exception e) {
        }
    }
}
