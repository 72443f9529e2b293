/*
 * Runs a jigsaw game on a SurfaceView: load_puzzle_image scales and crops a picture to a square,
 * cuts it into a grid of PuzzlePieceClass pieces with extra margins for the interlocking tabs,
 * then restores a saved layout or scatters the shuffled pieces around the central board. A touch
 * picks the topmost piece and drags it, and every piece joined to it in the same group follows.
 * Groups are maps keyed by piece index, and check_and_move_incastro_map keeps them merged. The
 * order of the puzzle list is both draw order and hit-test priority, so a grabbed piece and its
 * group are moved to the end. render draws the background, the board frame and the pieces, while
 * check_end_puzzle hands groups near their slots to insert_into_position and shows the popup once
 * every piece is in place. main must be set before the surface is created, since surfaceCreated
 * and render read it.
 */
package com.taldario.magicjigsaw;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.renderscript.RenderScript;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import com.taldario.game_common.GameThread;
import com.taldario.game_common.MainGameViewTemplate;
import com.taldario.puzzle.Puzzle;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Puzzle object in main supplies density, storage, the chosen image, the drawer and the popup,
 * and each PuzzlePieceClass is constructed with this view.
 */
public class MainGameView extends MainGameViewTemplate implements SurfaceHolder.Callback {



    /**
     * Background drawn at the view's origin by render; while it is null, render clears the canvas
     * to transparent instead.
     */
    public Bitmap scaled;

    /**
     * A group of joined pieces keyed by String.valueOf(piece.index), so putting the same piece
     * twice keeps a single entry; groups live in puzzle_current_pieces and are merged, emptied and
     * removed by the methods below.
     */
    static class attached_pieces_map{
        ArrayMap<String,PuzzlePieceClass> list = new ArrayMap<>();

    }

    public Puzzle main = null;
    /**
     * Total piece count, laid out by load_puzzle_image as a square grid of (int)
     * sqrt(pieces_number) per side, so 4 gives 2 by 2 and 16 gives 4 by 4; also saved as obj_piece
     * and compared when a session is restored.
     */
    public int pieces_number = 4;
    public Context context = null;
    /**
     * Side in pixels of the square board frame centred in the view, computed in surfaceCreated;
     * load_puzzle_image scales the picture's shorter side to it and order_pieces keeps scattered
     * pieces out of it.
     */
    public int puzzle_area_size = 0;
    /**
     * Indexed [column][row], filled by load_puzzle_image.
     */
    public PuzzlePieceClass[][] puzzle_matrix = null;
    /**
     * Draw order as well as hit-test order: render paints from first to last, so the last piece is
     * on top, and ACTION_DOWN tests pieces from the last one backwards.
     */
    public ArrayList<PuzzlePieceClass> puzzle = new ArrayList<>();
    /**
     * Groups of joined pieces; emptied whenever order_pieces reshuffles.
     */
    public ArrayList<attached_pieces_map> puzzle_current_pieces = new ArrayList<>();

    /**
     * Side of one piece's cell without tab margins, set by load_puzzle_image; ACTION_MOVE keeps
     * the finger at least half of it away from the view edges.
     */
    public int piece_size = 0;

    RenderScript rs = null;

    public float zoom = 1f;
    /**
     * Side of the cropped square picture, whose solved image sits at the view centre; until
     * load_puzzle_image sets it, the position formulas use 10.
     */
    public int square = 10;

    /**
     * Board frame, recomputed on every render from the canvas size and puzzle_area_size.
     */
    int top = 0;
    int left = 0;
    int right = 0;
    int bottom = 0;

    /**
     * Drawn by render instead of the pieces until its has_done flag is set at the end of
     * load_puzzle_image.
     */
    public LoadingElement loadingelement = null;

    /**
     * Reused on every frame so render allocates no Paint or Rect.
     */
    Paint paintShape = new Paint();
    Rect myRectangle = new Rect();

    public MainGameView(Context context) {
        super(context);
        this.context = context;

        initialize();
    }

    public MainGameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        initialize();
    }

    public MainGameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        initialize();
    }

    /**
     * For a 4000x3000 image and a 1000x1000 request the halves are 2000 and 1500: with 1 both fit,
     * so the value doubles to 2; with 2 the height gives 750 < 1000, so 2 is returned. An image no
     * larger than the request returns 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;

            // largest power of two that keeps both sides at least the requested size
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Decodes in two passes: the first, with inJustDecodeBounds, only fills outWidth and outHeight
     * so the sample size can be chosen before any pixels are allocated, and the second decodes at
     * that reduced size.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Moves every entry of group id1 into group id2 and leaves id1 empty rather than removing it,
     * so list positions of the other groups stay valid while callers loop;
     * check_and_move_incastro_map drops the empty group afterwards. A key already present in id2
     * is replaced.
     */
    public void MergeIncastro(int id1, int id2){

        for (String index : puzzle_current_pieces.get(id1).list.keySet()) {

            puzzle_current_pieces.get(id2).list.put(index,puzzle_current_pieces.get(id1).list.get(index));
        }
        puzzle_current_pieces.get(id1).list.clear();



    }

    /**
     * Fits bitmap to the view keeping its aspect ratio: in landscape the width is kept and the
     * height recomputed, otherwise the reverse. A 1000x500 bitmap gives 1920x960 on a 1920x1080
     * view and 3840x1920 on a 1080x1920 view, of which render shows the part starting at the
     * origin.
     */
    public void ScaleNow(Bitmap bitmap){

        int width = getWidth();
        int height = getHeight();

        int bitmap_w = bitmap.getWidth();
        int bitmap_h = bitmap.getHeight();

        if (width > height) {
            height = (int) ((float) width / ((float) bitmap_w / bitmap_h));
        } else {
            width = (int) ((float) height * ((float) bitmap_w / bitmap_h));
        }

        scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public boolean check_incastro_position(PuzzlePieceClass puzzle){

        return false;

    }

    /**
     * Puts puzzle1 into the group already holding puzzle2, or starts a new two-piece group when
     * puzzle2 has none; puzzle1's own group is not consulted here, and groups that come to share a
     * piece are merged by check_and_move_incastro_map on the next drag move.
     */
    public void add_puzzle_map(PuzzlePieceClass puzzle1, PuzzlePieceClass puzzle2){

        int puzzle2_map_index = search_for_puzzles_map(puzzle2);

        if(puzzle2_map_index != -1){
            puzzle_current_pieces.get(puzzle2_map_index).list.put(String.valueOf(puzzle1.index),puzzle1);
        } else {
            attached_pieces_map puzzle_added = new attached_pieces_map();
            puzzle_added.list.put(String.valueOf(puzzle1.index),puzzle1);
            puzzle_added.list.put(String.valueOf(puzzle2.index),puzzle2);
            puzzle_current_pieces.add(puzzle_added);
        }

    }

    /**
     * Called from check_end_puzzle when a piece sits near its solved slot: every other member of
     * its group gets insert_into_position, then the group is removed, so those pieces stop
     * following the dragged piece.
     */
    public void check_and_attach_incastro_pieces(PuzzlePieceClass puzzle_selected_to_move){

        //check pieces of incastro and removing it, attach it to the main pieces
        int puzzle1_map_index = search_for_puzzles_map(puzzle_selected_to_move);

        if(puzzle1_map_index != -1){

            for (String index : puzzle_current_pieces.get(puzzle1_map_index).list.keySet()) {

                // The selected piece itself is skipped; only its partners are inserted.
                if(!index.equals(String.valueOf(puzzle_selected_to_move.index))) {
                    puzzle_current_pieces.get(puzzle1_map_index).list.get(index).insert_into_position();
                }
            }

            //remove map
            puzzle_current_pieces.remove(puzzle1_map_index);
        }

    }

    /**
     * Runs on every ACTION_MOVE of a dragged piece: groups sharing a piece index are merged, empty
     * groups removed, and then every other member of the dragged piece's group is placed at its
     * solved offset from the dragged piece.
     */
    public void check_and_move_incastro_map(PuzzlePieceClass puzzle_selected_to_move){

        //merge puzzle map

        try {
            for (int e = 0; e < puzzle_current_pieces.size(); e++) {

                for (String index : puzzle_current_pieces.get(e).list.keySet()) {

                    //find element and merge them if they have exact the same index
                    for (int m = 0; m < puzzle_current_pieces.size(); m++) {

                        if (e != m) {

                            // An exception inside one inner scan is swallowed so the search
                            // continues with the next group.
                            try {
                                for (String index2 : puzzle_current_pieces.get(m).list.keySet()) {

                                    if (index.trim().equals(index2)) {
                                        MergeIncastro(m, e);
                                    }

                                }
                            } catch (Exception e2) {}
                        }
                    }
                }
            }

            //removing empty elements
            boolean empty_is_found = true;
            // Removes one empty group per pass and rescans from the start, because remove shifts
            // the later indices; it ends when a pass finds none.
            while(empty_is_found){

                empty_is_found = false;

                for(int g=0;g<puzzle_current_pieces.size();g++){
                    if(puzzle_current_pieces.get(g).list.size() == 0){
                        empty_is_found = true;
                        puzzle_current_pieces.remove(g);
                        break;
                    }
                }

            }
        } catch (Exception e2) {}

        //end merge map

        int puzzle1_map_index = search_for_puzzles_map(puzzle_selected_to_move);
        // area_x and area_y are the top-left corner of the solved square picture, centred in the
        // view like the board frame.
        double screenCenterX = getWidth() / 2f;
        double screenCenterY = getHeight() / 2f;

        double area_x = screenCenterX - square / 2f;
        double area_y = screenCenterY - square / 2f;

        if(puzzle1_map_index != -1){

            // Solved left edge of the dragged piece: column times cell width from the board
            // corner, minus real_offset_x.
            double xpart1 = ((puzzle_selected_to_move.card_size.x_table * puzzle_selected_to_move.card_size.piece_size_w) + area_x - (puzzle_selected_to_move.card_size.real_offset_x));
            double ypart1 = ((puzzle_selected_to_move.card_size.y_table * puzzle_selected_to_move.card_size.piece_size_h) + area_y - (puzzle_selected_to_move.card_size.real_offset_y));


            // Current left edge: x and y hold a piece's centre, so half the bitmap size is
            // subtracted.
            double xpart2 = (puzzle_selected_to_move.x - (puzzle_selected_to_move.bitmap.getWidth() / 2f));
            double ypart2 = (puzzle_selected_to_move.y - (puzzle_selected_to_move.bitmap.getHeight() / 2f));

            // Gap between where the dragged piece belongs and where it is now; every group member
            // is shifted by the same gap, so the group keeps its solved layout.
            double xdistance = xpart1 - xpart2;
            double ydistance = ypart1 - ypart2;

            for (String index : puzzle_current_pieces.get(puzzle1_map_index).list.keySet()) {

                xpart1 = ((puzzle_current_pieces.get(puzzle1_map_index).list.get(index).card_size.x_table * puzzle_current_pieces.get(puzzle1_map_index).list.get(index).card_size.piece_size_w) + area_x - (puzzle_current_pieces.get(puzzle1_map_index).list.get(index).card_size.real_offset_x));
                ypart1 = ((puzzle_current_pieces.get(puzzle1_map_index).list.get(index).card_size.y_table * puzzle_current_pieces.get(puzzle1_map_index).list.get(index).card_size.piece_size_h) + area_y - (puzzle_current_pieces.get(puzzle1_map_index).list.get(index).card_size.real_offset_y));

                if(!index.equals(String.valueOf(puzzle_selected_to_move.index))) {
                    // Solved left 100 and actual left 250 give xdistance -150; a neighbour with
                    // solved left 200 and a 120-pixel bitmap gets centre 200 + 60 + 150 = 410,
                    // keeping its solved 100-pixel lead over the dragged piece.
                    puzzle_current_pieces.get(puzzle1_map_index).list.get(index).x = (int) ((int) xpart1 + (puzzle_current_pieces.get(puzzle1_map_index).list.get(index).bitmap.getWidth() / 2) - xdistance);
                    puzzle_current_pieces.get(puzzle1_map_index).list.get(index).y = (int) ((int) ypart1 + (puzzle_current_pieces.get(puzzle1_map_index).list.get(index).bitmap.getHeight() / 2) - ydistance);
                }
            }
        }

    }

    /**
     * Linear search for the first group holding the piece's index as a string key; returns that
     * group's list position, or -1 when the piece is in no group.
     */
    public int search_for_puzzles_map(PuzzlePieceClass puzzle_selected_to_move){

        for(int g=0;g<puzzle_current_pieces.size();g++){
            if(puzzle_current_pieces.get(g).list.get(String.valueOf(puzzle_selected_to_move.index)) != null){
                return g;
            }
        }
        return -1;
    }

    /**
     * Moves each member of the piece's group to the end of puzzle, in the group's key order, so
     * the whole group is drawn above loose pieces and wins the next hit test; a piece with no
     * group is left in place here.
     */
    public void move_up_whole_incastro_pieces(PuzzlePieceClass puzzle_selected_to_move){

        int puzzle1_map_index = search_for_puzzles_map(puzzle_selected_to_move);

        if(puzzle1_map_index != -1){

            for (String index : puzzle_current_pieces.get(puzzle1_map_index).list.keySet()) {

                for (int u = 0; u < puzzle.size(); u++){

                    // Pieces are matched by index; break stops after the first match because each
                    // removal and re-append shifts the list.
                    if (puzzle.get(u).index == puzzle_current_pieces.get(puzzle1_map_index).list.get(index).index) {

                        PuzzlePieceClass p = puzzle.get(u);
                        puzzle.remove(u);
                        puzzle.add(p);

                        break;
                    }
                }
            }
        }
    }

    /**
     * all_ok starts true only for a non-empty list and turns false once any piece is outside
     * tolerance, but the loop still visits every piece so each near piece's group gets attached.
     */
    public void check_end_puzzle(){

        boolean all_ok = false;

        if(puzzle.size() != 0){
            all_ok = true;
        }

        for(int e=0;e<puzzle.size();e++){

            // Integer halves of view and square, then the same solved-position formula as
            // check_and_move_incastro_map.
            double puzzle_render_x = (getWidth() /2) - (square /2);
            double puzzle_render_y = (getHeight() /2) - (square /2);

            double puzzle_starting_x = ((puzzle.get(e).card_size.x_table * puzzle.get(e).card_size.piece_size_w) + puzzle_render_x - (puzzle.get(e).card_size.real_offset_x));
            double puzzle_starting_Y = ((puzzle.get(e).card_size.y_table * puzzle.get(e).card_size.piece_size_h) + puzzle_render_y - (puzzle.get(e).card_size.real_offset_y));

            int piece_left = puzzle.get(e).x - (puzzle.get(e).bitmap.getWidth() /2);
            int piece_top = puzzle.get(e).y - (puzzle.get(e).bitmap.getHeight() /2);

            // Tolerance is a quarter of the cell width on both axes: with 100-pixel cells each
            // edge must be less than 25 pixels from its solved value.
            if(Math.abs(piece_left - puzzle_starting_x) < (puzzle.get(e).card_size.piece_size_w * 25 / 100) && Math.abs(piece_top - puzzle_starting_Y) < (puzzle.get(e).card_size.piece_size_w * 25 / 100)){

                //search for a map
                check_and_attach_incastro_pieces(puzzle.get(e));
            } else {
                all_ok = false;
            }
        }

        if(all_ok == true){
            // Reached only when every piece lies within tolerance.
            main.show_popup();
        }
    }

    /**
     * Piece being dragged between ACTION_DOWN and ACTION_UP; null when no drag is in progress.
     */
    public PuzzlePieceClass puzzle_in_movement = null;
    /**
     * Most recently grabbed piece, tested first on the next ACTION_DOWN.
     */
    public PuzzlePieceClass last_moved = null;

    public boolean lock = false;

    public int selected_to_move = -1;

    /**
     * Scatters shuffled pieces into cells one piece plus 10 pixels wide, row by row from the
     * top-left, skipping cells whose centre falls inside the board shrunk by half a piece per side
     * or inside a 120-times-density square at the top right. A skipped cell uses no piece, so
     * pieces beyond the free cells keep their position. An empty puzzle makes puzzle.get(0) throw,
     * which the catch absorbs.
     */
    public void order_pieces(){

        try {
            //delete map
            puzzle_current_pieces.clear();

            double width = getWidth();
            double height = getHeight();

            // Cells per row and column come from the first piece's size: a 1080-pixel width with
            // 100-pixel cells gives floor(1080 / 110) = 9 columns.
            int hor_piecies_number = (int) Math.floor(width / (puzzle.get(0).card_size.piece_size_w + 10));
            int ver_piecies_number = (int) Math.floor(height / (puzzle.get(0).card_size.piece_size_h + 10));

            Collections.shuffle(puzzle);

            int current_piece = 0;

            for (int q = 0; q < ver_piecies_number; q++) {

                for (int w = 0; w < hor_piecies_number; w++) {
                    if (current_piece < puzzle.size()) {

                        // Cell top-left minus the piece's tab offset; the centre is then half the
                        // bitmap further, since x and y store centres.
                        int x_place = (puzzle.get(0).card_size.piece_size_w * w) + (w*10) - puzzle.get(current_piece).card_size.real_offset_x;
                        int y_place = (puzzle.get(0).card_size.piece_size_h * q) + (q*10) - puzzle.get(current_piece).card_size.real_offset_y;

                        int x_place_real = x_place + (puzzle.get(current_piece).bitmap.getWidth() / 2);
                        int y_place_real = y_place + (puzzle.get(current_piece).bitmap.getHeight() / 2);

                        int puzzle_top = (getHeight() / 2) - (puzzle_area_size / 2) + (puzzle.get(0).card_size.piece_size_w * 50 / 100);
                        int puzzle_left = (getWidth() / 2) - (puzzle_area_size / 2) + (puzzle.get(0).card_size.piece_size_w * 50 / 100);
                        int puzzle_bottom = (getHeight() / 2) + (puzzle_area_size / 2) - (puzzle.get(0).card_size.piece_size_w * 50 / 100);
                        int puzzle_right = (getWidth() / 2) + (puzzle_area_size / 2) - (puzzle.get(0).card_size.piece_size_w * 50 / 100);

                        // Only cells centred outside the inner board area are used, so scattered
                        // pieces stay off the solution area.
                        if (x_place_real <= puzzle_left || x_place_real >= puzzle_right || y_place_real <= puzzle_top || y_place_real >= puzzle_bottom) {

                            if (!(x_place_real > (getWidth() - (120 * main.api.density)) && y_place_real < (120 * main.api.density)) ) {  //avoid top right menu area

                                // The stored centre is 10 pixels right of and below the computed
                                // one.
                                puzzle.get(current_piece).x = x_place_real + 10;
                                puzzle.get(current_piece).y = y_place_real + 10;

                                current_piece++;

                            }
                        }
                    }
                }
            }



        } catch (Exception e2) {}



    }


    /**
     * Shared setup for all three constructors: registering the holder callback makes
     * surfaceCreated and surfaceDestroyed start and stop the game thread, and
     * setWillNotDraw(false) clears the flag SurfaceView sets to skip its own drawing.
     */
    public void initialize(){

        getHolder().setFormat(PixelFormat.RGBA_8888);

        rs = RenderScript.create(context);

        setWillNotDraw(false);
        getHolder().addCallback(this);

        setFocusable(true);
        // Gets the holder and this view; surfaceCreated replaces it with a new instance if it has
        // terminated.
        thread = new GameThread(getHolder(), this);

        //initialize loader
        loadingelement = new LoadingElement(this);

    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder surfaceHolder) {

        // Board side is 75% of the smaller of width and height less 100 dp on tablets, otherwise
        // 82% with 40 dp reserved: a 1080x2000 phone at density 3 gets min(1080, 1880) * 82 / 100
        // = 885 pixels.
        puzzle_area_size = Math.min(getWidth(), getHeight() - (int)(100 * main.api.density)) * 75 / 100;

        if(!main.api.isTablet()){
            puzzle_area_size = Math.min(getWidth(), getHeight() - (int)(40 * main.api.density)) * 82 / 100;
        }

        main.define_bg();

        // A Java Thread can be started only once, so a NEW thread is started directly and a
        // TERMINATED one, left by an earlier surfaceDestroyed, is replaced before starting.
        if (!thread.running) {

            Thread.State state = thread.getState();

            if (state == Thread.State.NEW) {
                thread.setRunning(true);
                thread.start();
            }

            if (state == Thread.State.TERMINATED) {
                thread = new GameThread(getHolder(), this);
                thread.setRunning(true);
                thread.start();

            }
        }

        //finally load data
        main.load_data_request();

    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder surfaceHolder, int format, int width, int height) {

    }


    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder surfaceHolder) {
        // Stops the loop and blocks until the thread ends, retrying join when interrupted, so the
        // thread is finished before this callback returns.
        boolean retry = true;
        thread.setRunning(false);

        while (retry) {
            try {
                thread.join();
                retry = false;

            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // the view leaves the window with its screen: the RenderScript context made in initialize goes too
        rs.destroy();
    }

    /**
     * Finger position when the drag started; each ACTION_MOVE offsets start_x and start_y, the
     * piece's position at that moment, by the finger's travel since then.
     */
    public int movement_x = 0;
    public int movement_y = 0;
    public int start_x = 0;
    public int start_y = 0;

    int secondary_x = 0;
    int secondary_y = 0;

    float start_distance = 0;

    boolean allow_zoom = false;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try{
            // Touches are refused while the right-hand drawer is open; if this check throws, the
            // touch is handled normally.
            if(main.menu.isDrawerOpen(Gravity.RIGHT)){
                return false;
            }
        } catch (Exception e2){}

        // Pieces are changed while holding the monitor of the thread's surface holder, so drawing
        // code that locks the same object cannot run in the middle of an update.
        synchronized (thread.surfaceHolder) {
            update(event);
        }
        return true;
    }

    /**
     * ACTION_DOWN picks a piece and raises its group, ACTION_MOVE moves the piece and its group,
     * and ACTION_UP releases it and calls check_position. getAction() is compared directly, so
     * pointer-down and pointer-up actions of a second finger match no branch; any exception drops
     * that event.
     */
    public void update(MotionEvent event){
        try {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {


                // A new grab is ignored while a drag is still active.
                if (puzzle_in_movement == null) {

                    // The last grabbed piece is tested first, so it can be picked up again even if
                    // another piece now overlaps it.
                    if(last_moved != null){
                        last_moved.handleActionDown((int) event.getX(),(int) event.getY());

                        if (last_moved.isTouched()) {

                            // remember where the drag started
                            movement_x = (int) event.getX();
                            movement_y = (int) event.getY();


                            start_x = last_moved.getX();
                            start_y = last_moved.getY();


                            puzzle_in_movement = last_moved;
                            selected_to_move = last_moved.index;
                            last_moved = puzzle_in_movement;

                            selected_to_move = -1;

                            lock = true;

                            move_up_whole_incastro_pieces(last_moved);
                        }


                    }

                    if(puzzle_in_movement == null) {


                        // Walks from the end of puzzle so the topmost piece under the finger is
                        // taken first.
                        for (int i = puzzle.size() - 1; i >= 0; i--) {

                            puzzle.get(i).handleActionDown((int) event.getX(),(int) event.getY());


                            if (puzzle.get(i).isTouched()) {

                                // remember where the drag started
                                movement_x = (int) event.getX();
                                movement_y = (int) event.getY();


                                start_x = puzzle.get(i).getX();
                                start_y = puzzle.get(i).getY();


                                puzzle_in_movement = puzzle.get(i);
                                selected_to_move = i;
                                last_moved = puzzle_in_movement;

                                selected_to_move = -1;

                                lock = true;

                                // Re-appending puts the grabbed piece on top; its group members
                                // follow in move_up_whole_incastro_pieces.
                                puzzle.remove(i);
                                puzzle.add(puzzle_in_movement);

                                move_up_whole_incastro_pieces(puzzle_in_movement);
                                // topmost touched piece found, stop checking the others
                                return;
                            }

                        }
                    }


                }

            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (puzzle_in_movement != null) {
                    if (puzzle_in_movement.isTouched()) {


                        // Horizontal movement applies only while the finger is more than half a
                        // piece from the left and right edges; start_x 300, movement_x 320 and a
                        // finger at 400 give x = 380.
                        if ((int) event.getX() > (piece_size / 2) && (int) event.getX() < (getWidth() - (piece_size / 2))) {
                            puzzle_in_movement.setX((int) (start_x + (event.getX() - movement_x)));
                        }

                        // Vertical movement also requires the piece's bottom edge, its centre plus
                        // half its bitmap height, to stay above the view's bottom.
                        if (((int) event.getY() > (piece_size / 2)) && ((int) event.getY() < (getHeight() - (piece_size / 2))) && (puzzle_in_movement.bitmap.getHeight() / 2f) +  start_y + (event.getY() - movement_y) < getHeight()) {
                            puzzle_in_movement.setY((int) (start_y + (event.getY() - movement_y)));
                        }


                        // The rest of the group is dragged along after every step.
                        check_and_move_incastro_map(puzzle_in_movement);
                    }
                }


            } else if (event.getAction() == MotionEvent.ACTION_UP) {

                // Drag origin is reset for the next grab.
                movement_x = 0;
                movement_y = 0;

                selected_to_move = -1;

                start_x = 0;
                start_y = 0;

                if (puzzle_in_movement != null) {
                    if (puzzle_in_movement.isTouched()) {

                        puzzle_in_movement.setTouched(false);
                        // The drag then ends whether or not the piece was still marked touched.
                        puzzle_in_movement.check_position();

                    }

                }
                puzzle_in_movement = null;

            }
        } catch (Exception e){}
    }

    /**
     * Saves the session as a JSON array: one {x, y, index} object per piece in current draw order,
     * then one object with custom_image when that string is non-blank, otherwise image, plus
     * obj_piece. Nothing is stored while puzzle is empty.
     */
    public void store_data(){
        try {

            JSONArray array = new JSONArray();

            if(puzzle.size() == 0){
                return;
            }

            for(int e=0;e<puzzle.size();e++){

                JSONObject json = new JSONObject();
                json.put("x",puzzle.get(e).x);
                json.put("y",puzzle.get(e).y);
                json.put("index",puzzle.get(e).index);

                array.put(json);
            }

            if(!main.custom_image.trim().equals("")) {
                JSONObject json = new JSONObject();
                json.put("custom_image", main.custom_image);
                json.put("obj_piece", pieces_number);
                array.put(json);
            } else {
                JSONObject json = new JSONObject();
                json.put("image", main.image);
                json.put("obj_piece", pieces_number);
                array.put(json);
            }

            //store puzzle
            main.api.db_puzzle.store_puzzle_session(array.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void render(Canvas canvas) {

        // Each frame draws the background or clears to transparent, then the board frame with a 5
        // dp black stroke, then either the loading element or every piece in list order; any
        // exception skips the rest of that frame.
        try{

            if(scaled != null){
                canvas.drawBitmap(scaled, 0, 0, null);
            } else {
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            }

            paintShape.setColor(Color.BLACK);
            paintShape.setStyle(Paint.Style.STROKE);
            paintShape.setStrokeWidth(5f * main.api.density);

            top = (canvas.getHeight()/2) - (puzzle_area_size /2);
            left = (canvas.getWidth()/2) - (puzzle_area_size /2);
            right = (canvas.getWidth()/2) + (puzzle_area_size /2);
            bottom = (canvas.getHeight()/2) + (puzzle_area_size /2);

            myRectangle.set(left, top, right, bottom);

            canvas.drawRect(myRectangle, paintShape);

            // Until load_puzzle_image sets has_done, only the loading element is shown over the
            // frame.
            if(!loadingelement.has_done){
                loadingelement.draw(canvas);
                return;
            }

            for (PuzzlePieceClass piece : puzzle) {
                if (piece != null) {
                    piece.draw(canvas);
                }
            }

        } catch (Exception e) {
        }

    }

    /**
     * Deletes the saved session first so the next load does not restore it, then reshuffles the
     * current pieces and clears their groups.
     */
    public void restart_current_game(){
        try{

            //clear previous istance
            main.api.db_puzzle.delete_puzzle_istance();
            order_pieces();

        } catch (Exception e){}


    }

    /**
     * Returns false, leaving the caller to shuffle, when no session is saved or its info entry
     * names another image, custom image or piece count. Otherwise copies x and y from each saved
     * entry onto the piece at the same list position, which right after load_puzzle_image is the
     * piece's creation order; true only if at least one piece was restored.
     */
    public boolean sort_previous_puzzle_pieces(){

        if(main.previous_puzzle_istance.toString().trim().equals("{}")){
            return false;
        } else {
            //check if correct data
            try {
                if(main.previous_puzzle_istance.get("info") != null){

                    // info is parsed again from its string form before its fields are compared.
                    JSONObject obj = new JSONObject(main.previous_puzzle_istance.get("info").toString());

                    if(obj!= null && obj.has("image") && !obj.getString("image").equals(main.image)){
                        return false;
                    }

                    if(obj!= null && obj.has("custom_image") && !obj.getString("custom_image").equals(main.custom_image)){
                        return false;
                    }

                    if(obj!= null && obj.has("obj_piece") && obj.getInt("obj_piece") != pieces_number){
                        return false;
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        boolean found_in_m = false;

        for(int r=0;r<puzzle.size(); r++){

            if(puzzle.get(r) != null && main.previous_puzzle_istance.get(String.valueOf(r)) != null){

                JSONObject json_obj = (JSONObject) main.previous_puzzle_istance.get(String.valueOf(r));

                try {
                    // Coordinates are read as strings and parsed; a bad entry is logged and
                    // skipped, leaving that piece where it was.
                    puzzle.get(r).x = Integer.parseInt(json_obj.getString("x"));
                    puzzle.get(r).y = Integer.parseInt(json_obj.getString("y"));

                    found_in_m = true;

                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        // initialize_incastro_tree runs for each piece only after all restored positions are in
        // place.
        if(found_in_m){
            for(int r=0;r<puzzle.size(); r++){
                puzzle.get(r).initialize_incastro_tree();


            }
        }

        return found_in_m;
    }

    public Boolean load_puzzle_image_done = false;

    /**
     * Prepares a new game from bitmap: scales it so its shorter side equals puzzle_area_size,
     * crops a square, cuts the grid, then restores a saved layout or shuffles. It needs
     * puzzle_area_size from surfaceCreated.
     */
    public void load_puzzle_image(Bitmap bitmap) {

        int puzzle_full_area_ratio = getWidth() / getHeight();

        int image_w = bitmap.getWidth();
        int image_h = bitmap.getHeight();

        float reference_ratio = (float) image_w / (float) image_h;

        // With an 885-pixel board, a 600x900 picture becomes 885x1327 and a 1200x800 one 1327x885.
        if (image_w < image_h) { //vertical image
            image_w = puzzle_area_size;
            image_h = (int) (image_w / reference_ratio);

        } else {
            //horizontal image
            image_h = puzzle_area_size;
            image_w = (int) (image_h * reference_ratio);

        }

        bitmap = Bitmap.createScaledBitmap(bitmap, image_w, image_h, true);


        // The square side is the shorter scaled side, so it equals puzzle_area_size; a portrait
        // picture is cut from its top rows, a landscape one 221 pixels in for the 1327-wide
        // example.
        int square_size = Math.min(image_w, image_h);

        // cut a square from the scaled image, centered horizontally
        bitmap = Bitmap.createBitmap(bitmap
                , (image_w - square_size) / 2, 0, square_size, square_size);

        square = square_size;



        int square_piece_size = 0 ;
        int current_index = 0;

        // Cell side without tabs: 885 pixels over 4 columns for 16 pieces gives floor(221.25) =
        // 221.
        piece_size = (int)Math.floor(square_size / Math.sqrt(pieces_number));

        int new_starting_width = 0;
        int new_starting_height = 0;
        float new_puzzle_piece_x_place_left = 0;
        float new_puzzle_piece_y_place_top = 0;

        square_piece_size = piece_size;

        int max_size = (int)Math.sqrt(pieces_number);
        puzzle_matrix = new PuzzlePieceClass[max_size][max_size];

        puzzle.clear();

        // Each tab margin is 20% of a cell, 44.2 pixels for 221-pixel cells; bitmap crops use its
        // integer part, 44.
        int incastro_area_size = 20;

        float incastro_area = 0;

        incastro_area = square_piece_size * incastro_area_size / 100f;

        // cut every piece together with the incastro margins towards its neighbours
        for (int row = 0; row < max_size; row++) {
            for (int column = 0; column < max_size; column++) {

                // Each piece bitmap extends one margin past every side that has a neighbour and
                // stops at the picture's edges: in a 4 by 4 grid of 221-pixel cells a corner piece
                // is 265 square, an edge piece 309 by 265 or 265 by 309, and a middle piece 309
                // square, starting 44 pixels up and left of its cell.
                Card_size card = new Card_size();
                final Bitmap piece_bitmap;

                // The branch is picked by the cell's place in the grid: corner, edge or middle.
                if (column == 0 && row == 0) { //top-left

                    new_puzzle_piece_x_place_left = - incastro_area;
                    new_puzzle_piece_y_place_top = - incastro_area;

                    new_starting_width = square_piece_size + (int) incastro_area ;
                    new_starting_height = square_piece_size + (int) incastro_area;

                    piece_bitmap = Bitmap.createBitmap(bitmap
                            , 0
                            , 0
                            , ( (new_starting_width) ), (new_starting_height) );

                    card.width = new_starting_width;
                    card.height = new_starting_height;
                    card.offset_x = new_puzzle_piece_x_place_left;
                    card.offset_y = new_puzzle_piece_y_place_top;

                }
                 else if (column == max_size - 1 && row == 0) { //top-right


                    new_puzzle_piece_x_place_left = incastro_area;
                    new_puzzle_piece_y_place_top = - incastro_area;

                    new_starting_width = square_piece_size + (int) incastro_area;
                    new_starting_height = square_piece_size + (int) incastro_area;

                    piece_bitmap = Bitmap.createBitmap(bitmap
                            , (column * square_piece_size) - (int) incastro_area
                            , 0
                            , ( (new_starting_width) ), (new_starting_height) );

                    card.width = new_starting_width;
                    card.height = new_starting_height;
                    card.offset_x = new_puzzle_piece_x_place_left;
                    card.offset_y = new_puzzle_piece_y_place_top;

                 } else if (column == 0 && row == max_size - 1) { //bottom-left

                    new_puzzle_piece_x_place_left = - incastro_area;
                    new_puzzle_piece_y_place_top = incastro_area;

                    new_starting_width = square_piece_size + (int) (incastro_area);
                    new_starting_height = square_piece_size + (int) (incastro_area);

                    piece_bitmap = Bitmap.createBitmap(bitmap
                            , 0
                            , (square_piece_size * row) - (int) (incastro_area)
                            , ( (new_starting_width) ), (new_starting_height) );


                    card.width = new_starting_width;
                    card.height = new_starting_height;
                    card.offset_x = new_puzzle_piece_x_place_left;
                    card.offset_y = new_puzzle_piece_y_place_top;

                 } else if (column == max_size - 1 && row == max_size - 1) { //bottom-right

                    new_puzzle_piece_x_place_left = incastro_area;
                    new_puzzle_piece_y_place_top = incastro_area;

                    new_starting_width = square_piece_size + (int) (incastro_area);
                    new_starting_height = square_piece_size + (int) (incastro_area);

                    piece_bitmap = Bitmap.createBitmap(bitmap
                            , (column * square_piece_size) - (int) (incastro_area)
                            , (square_piece_size * row) - (int) (incastro_area)
                            , ( (new_starting_width) ), (new_starting_height) );


                    card.width = new_starting_width;
                    card.height = new_starting_height;
                    card.offset_x = new_puzzle_piece_x_place_left;
                    card.offset_y = new_puzzle_piece_y_place_top;

                 } else if (column > 0 && column < max_size - 1 && row == 0) { //top

                    new_puzzle_piece_x_place_left = incastro_area;
                    new_puzzle_piece_y_place_top = 0;

                    new_starting_width = square_piece_size + (int) (incastro_area * 2);
                    new_starting_height = square_piece_size + (int) (incastro_area);

                    piece_bitmap = Bitmap.createBitmap(bitmap
                            , (column * square_piece_size) - (int) (incastro_area)
                            , (square_piece_size * row)
                            , ( (new_starting_width) ), (new_starting_height) );


                    card.width = new_starting_width;
                    card.height = new_starting_height;
                    card.offset_x = new_puzzle_piece_x_place_left;
                    card.offset_y = new_puzzle_piece_y_place_top;

                 } else if (column == 0 && row > 0 && row < max_size - 1) { //left side

                    new_puzzle_piece_x_place_left = 0;
                    new_puzzle_piece_y_place_top = incastro_area;

                    new_starting_width = square_piece_size + (int) (incastro_area);
                    new_starting_height = square_piece_size + (int) (incastro_area * 2);

                    piece_bitmap = Bitmap.createBitmap(bitmap
                            , 0
                            , (square_piece_size * row) - (int) incastro_area
                            , ( (new_starting_width) ), (new_starting_height) );


                    card.width = new_starting_width;
                    card.height = new_starting_height;
                    card.offset_x = new_puzzle_piece_x_place_left;
                    card.offset_y = new_puzzle_piece_y_place_top;
                 } else if (row == max_size - 1 && column > 0 && column < max_size - 1) { //bottom side

                    new_puzzle_piece_x_place_left = incastro_area;
                    new_puzzle_piece_y_place_top = incastro_area;

                    new_starting_width = square_piece_size + (int) (incastro_area * 2);
                    new_starting_height = square_piece_size + (int) (incastro_area);

                    piece_bitmap = Bitmap.createBitmap(bitmap
                            , (column * square_piece_size) - (int) (incastro_area)
                            , ( (square_piece_size * row) - (int) (incastro_area) )
                            , ( (new_starting_width) ), (new_starting_height) );


                    card.width = new_starting_width;
                    card.height = new_starting_height;
                    card.offset_x = new_puzzle_piece_x_place_left;
                    card.offset_y = new_puzzle_piece_y_place_top;
                 } else if (row > 0 && row < max_size - 1 && column == max_size - 1 ) { //right side

                    new_puzzle_piece_x_place_left = incastro_area;
                    new_puzzle_piece_y_place_top = incastro_area;

                    new_starting_width = square_piece_size + (int) (incastro_area);
                    new_starting_height = square_piece_size + (int) (incastro_area * 2);

                    piece_bitmap = Bitmap.createBitmap(bitmap
                            , (column * square_piece_size) - (int) (incastro_area)
                            , (square_piece_size * row) - (int) incastro_area
                            , ( (new_starting_width) ), (new_starting_height) );


                    card.width = new_starting_width;
                    card.height = new_starting_height;
                    card.offset_x = new_puzzle_piece_x_place_left;
                    card.offset_y = new_puzzle_piece_y_place_top;
                 } else if (column > 0 && column < max_size - 1 && row > 0 && row < max_size - 1) { //middle

                     new_puzzle_piece_x_place_left = incastro_area;
                     new_puzzle_piece_y_place_top = incastro_area;

                     new_starting_width = square_piece_size + (int)(incastro_area * 2);
                     new_starting_height = square_piece_size + (int)(incastro_area * 2);

                     piece_bitmap = Bitmap.createBitmap(bitmap
                             , (column * square_piece_size) - (int) (incastro_area)
                             , (square_piece_size * row) - (int) incastro_area
                             , ( (new_starting_width) ), (new_starting_height) );


                     card.width = new_starting_width;
                     card.height = new_starting_height;
                     card.offset_x = new_puzzle_piece_x_place_left;
                     card.offset_y = new_puzzle_piece_y_place_top;

                 } else {
                    new_puzzle_piece_x_place_left = 0;
                    new_puzzle_piece_y_place_top = 0;

                    new_starting_width = square_piece_size;
                    new_starting_height = square_piece_size;

                    piece_bitmap = null;


                    card.width = new_starting_width;
                    card.height = new_starting_height;
                    card.offset_x = new_puzzle_piece_x_place_left;
                    card.offset_y = new_puzzle_piece_y_place_top;

                 }

                // Every card also carries the tabless cell size, the margin and its column and
                // row, which the solved-position formulas in this view read.
                card.piece_size_w = card.piece_size_h = square_piece_size;
                card.piece_incastro_size = incastro_area;
                card.x_table = column;
                card.y_table = row;

                 PuzzlePieceClass piece = new PuzzlePieceClass(piece_bitmap
                         ,pieces_number
                         ,current_index
                         ,context
                         ,card
                         ,this);

                 // Starting centre comes from get_real_position; sort_previous_puzzle_pieces or
                 // order_pieces may then override it.
                 double[] position = piece.get_real_position();
                 piece.x = (int)position[0];
                 piece.y = (int)position[1];


                 current_index++;

                puzzle.add(piece);

                puzzle_matrix[column][row] = piece;

            }
        }


        //check for data
        if(!sort_previous_puzzle_pieces()){
            //order puzzle
            order_pieces();
        }


        // The cropped square is recycled only after every piece has been cut from it.
        bitmap.recycle();

        // has_done is set last, so render switches from the loading element to the pieces only
        // once the list is complete.
        loadingelement.has_done = true;
        load_puzzle_image_done = true;

     }


}
