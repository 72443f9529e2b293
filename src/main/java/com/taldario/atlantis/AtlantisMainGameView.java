/*
 * Runs the play screen of a grid puzzle on a SurfaceView. It sizes the cells from the view and the
 * game data's matrix dimensions, builds a scaled board image from the game map, and creates one
 * piece instance per piece definition. It then lets the user drag those pieces by touch. A
 * GameThread is started in surfaceCreated and joined in surfaceDestroyed, and onTouchEvent feeds
 * every event to update while holding the thread's surface holder. initialize_pieces needs main to
 * be set and the view to have a size first. Pieces are drawn only after CheckForFinishLoading sees
 * every piece report show_me and sets show_game.
 */
package com.taldario.atlantis;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.EmbossMaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;

import com.taldario.game_common.GameThread;
import com.taldario.game_common.MainGameViewTemplate;

import java.util.ArrayList;
import java.util.HashMap;

public class AtlantisMainGameView extends MainGameViewTemplate implements  SurfaceHolder.Callback {

    public Context context = null;
    public Atlantis main = null;

    public GameThread thread = null;
    public Bitmap bg_view = null;

    public Bitmap work_area_image = null;
    public Bitmap work_area_image_border = null;
    public boolean show_work_area = false;
    public boolean show_game = false;

    public Bitmap stone_bg = null;
    public Boolean isInitialized = false;

    /**
     * Draw and hit-test order; a dragged piece is moved to the end so it is drawn last and is
     * searched first on the next touch.
     */
    public ArrayList<AtlantisPieceIstance> pieces_to_render = new ArrayList<>();
    /**
     * create_piece adds the same instances, in the same order, to both lists, so an index in one
     * names the same piece in the other.
     */
    public ArrayList<AtlantisPieceIstance> pieces_to_render_shadow = new ArrayList<>();

    /**
     * Recomputed on every frame in render: the board is centred horizontally and its top sits at
     * 5% of the view height.
     */
    public float work_area_x_pos = 0;
    public float work_area_y_pos = 0;
    /**
     * Board side in screen pixels, max_row * cell_size, truncated; for example 8 * 100.0 gives
     * 800.
     */
    public int work_area_size = 0;

    public LoadingElementAtlantis loadingelement = null;


    /**
     * Reused by render for both the board and the border destination, so no Rect is allocated per
     * frame.
     */
    Rect work_area_rect = new Rect();

    /**
     * Returns a new ARGB_8888 bitmap of the given size filled with one colour; the caller owns it
     * and may recycle it.
     */
    public static Bitmap createImage(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(color);
        canvas.drawRect(0F, 0F, (float) width, (float) height, paint);
        return bitmap;
    }

    /**
     * Number of cells on each side of the square board; initialize_pieces overwrites it with the
     * larger of the matrix height and width.
     */
    public int max_row = 8;
    /**
     * Cell side in pixels; stays 0 until initialize_pieces runs, and it is capped at
     * max_cell_size.
     */
    public double cell_size = 0;
    public double max_cell_size = 200f;
    /**
     * Index c is used on the shadow list while bounds come from pieces_to_render; that holds
     * because create_piece fills both lists with the same objects. With no pieces, all_done stays
     * true and the game is shown at once.
     */
    public void CheckForFinishLoading(){
        Boolean all_done = true;
        for(int c=0; c<pieces_to_render.size(); c++){
            if(pieces_to_render_shadow.get(c).show_me == false){
                all_done = false;
            }
        }


        if(all_done==true){
            loadingelement.has_done = true;
            show_game = true;
            // SetGameVisibility is posted to the UI thread because this can be called from the
            // game thread; any exception is ignored.
            try {
                main.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        main.SetGameVisibility(true);
                    }
                });
            }catch(Exception e){}
        }
    }
    /**
     * Returns false if placing piece with its top-left cell at pos would put any of its cells on a
     * cell of another piece that is already on the board. For example, a cell offset (0,1) at pos
     * row 2, col 3 lands on (2,4); another piece with offset (1,0) and top position (1,4) also
     * covers (2,4), so the result is false.
     */
    public Boolean ComputeCurrentGameMatrix(HashMap<String, Double> pos, AtlantisPieceIstance piece){

        for(int ft=0; ft<pieces_to_render.size(); ft++) {
            HashMap<String, Double> pos2 = pieces_to_render.get(ft).getCurrentTopPosition();
            double piece_in_top_col = pos2.get("col");
            double piece_in_top_row = pos2.get("row");

            // Skips the piece itself, matched by trimmed index, and any piece whose top position
            // is -1 on either axis, which marks it as off the board.
            if(piece.struct.index.trim().equals(pieces_to_render.get(ft).struct.index.trim()) == false && piece_in_top_col != -1 && piece_in_top_row != -1) {
                // If pos itself is -1 on either axis, nothing is compared and the result is true.
                if(pos.get("row") != -1 && pos.get("col") != -1) {
                    for (int c = 0; c < piece.struct.n_piece_map.size(); c++) {
                        for (int c2 = 0; c2 < pieces_to_render.get(ft).struct.n_piece_map.size(); c2++) {
                            double myrow = piece.struct.n_piece_map.get(c).row + pos.get("row");
                            double ptrow = pieces_to_render.get(ft).struct.n_piece_map.get(c2).row + piece_in_top_row;
                            double mycol = piece.struct.n_piece_map.get(c).col + pos.get("col");
                            double ptcol = pieces_to_render.get(ft).struct.n_piece_map.get(c2).col + piece_in_top_col;

                            if (myrow == ptrow && mycol == ptcol) {
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return true;

    }
    public void CreateSinglePieceBitmap(Canvas canvas) {



    }

    /**
     * Draws a blue path with rounded corners (radius 10) on a 400 px bitmap, then paints the red
     * square over it with SRC_IN so red stays only where the path was drawn. The result is drawn
     * onto target at the origin through an emboss mask filter.
     */
    public void CreateSinglePieceBitmap4(Canvas target) {

        int size = 400;
        Bitmap heightmap = createImage(size,size,Color.RED);

        Bitmap bm = Bitmap.createBitmap(heightmap.getWidth(), heightmap.getHeight(), heightmap.getConfig());
        Canvas canvas = new Canvas(bm);

        Paint paintx = new Paint();
        paintx.setColor(Color.BLUE);
        paintx.setAntiAlias(true);


        Path path = new Path();

        paintx.setPathEffect(new CornerPathEffect(10) );

        path.moveTo(20, 20);
        path.lineTo(20, size);
        path.lineTo(size, size);
        path.lineTo(size, 20);
        path.close();
        canvas.drawPath(path, paintx);

        paintx.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(heightmap, 0, 0, paintx);
        canvas.drawBitmap(bm, 0, 0, null);

        float[] lightSourceloat = new float[] { 2,5,5 };

        // EmbossMaskFilter arguments: light direction {2,5,5}, ambient 0.41, specular 3, blur
        // radius 4.8.
        EmbossMaskFilter emboss = new EmbossMaskFilter(lightSourceloat,0.41f, 3, 4.8f);

// create a paint object, and set the mask filter into it.

        Paint objectPaint = new Paint();

        objectPaint.setMaskFilter(emboss);

        target.drawBitmap(bm,0,0,objectPaint);


    }


    /**
     * Draws a 400 px red square at the target's origin through the same emboss filter as
     * CreateSinglePieceBitmap4.
     */
    public void CreateSinglePieceBitmap5(Canvas canvas) {

        int size = 400;
        Bitmap bm = createImage(size,size,Color.RED);

        float[] lightSourceloat = new float[] { 2,5,5 };

        EmbossMaskFilter emboss = new EmbossMaskFilter(lightSourceloat,0.41f, 3, 4.8f);

// create a paint object, and set the mask filter into it.

        Paint objectPaint = new Paint();

        objectPaint.setMaskFilter(emboss);

        canvas.drawBitmap(bm,0,0,objectPaint);


    }

    /**
     * Pixel margin that render adds on each side of the board when it draws
     * work_area_image_border.
     */
    public int getBorderSize(){
        return 10;
    }

    /**
     * Builds the board at a fixed 50 px per cell; render then scales it to work_area_size, so the
     * image does not depend on screen size. Map keys have the form "r:<row>c:<col>". A cell whose
     * key is absent or whose value is "-1" is not playable and stays transparent.
     */
    public void define_work_area(){

        work_area_size = (int) (max_row * cell_size);




        String color;


        int mcell_size = 50;
        work_area_image = createImage(max_row*mcell_size, max_row*mcell_size, Color.TRANSPARENT);

        for(int cr=0; cr<max_row; cr++){
            for(int cc=0; cc<max_row; cc++){
                String key = "r:" + String.valueOf(cr) + "c:" + String.valueOf(cc);
                if(main.atlantis_game_data.game_map.get(key)!=null) {
                    if(main.atlantis_game_data.game_map.get(key).trim().equals("-1")==false) {
                        Bitmap tile = createImage(mcell_size, mcell_size, Color.DKGRAY);
                        // combineImages returns the image that is kept, so work_area_image is
                        // reassigned after each tile; the temporary tile is then recycled.
                        work_area_image = main.api.bitmapprocessing.combineImages(work_area_image, tile, cc * mcell_size, cr * mcell_size);
                        tile.recycle();
                    }
                }
            }
        }

        // grid lines between adjacent playable cells
        color = "#4e5f53";
        for(int cr=0; cr<max_row; cr++){
            for(int cc=0; cc<max_row; cc++){

                String key = "r:" + String.valueOf(cr) + "c:" + String.valueOf(cc);
                // For cc = 0 or cr = 0 these keys hold -1, so a line at the board's outer edge is
                // drawn only if the map holds such a key.
                String key_prec_c = "r:" + String.valueOf(cr) + "c:" + String.valueOf(cc-1);
                String key_prec_r = "r:" + String.valueOf(cr-1) + "c:" + String.valueOf(cc);
                if(main.atlantis_game_data.game_map.get(key)!=null && main.atlantis_game_data.game_map.get(key_prec_c)!=null) {
                    if(main.atlantis_game_data.game_map.get(key).trim().equals("-1")==false && main.atlantis_game_data.game_map.get(key_prec_c).trim().equals("-1")==false) {
                        // A 1 px vertical line at the left edge of the cell, drawn when this cell
                        // and its left neighbour are both playable.
                        Bitmap tile = createImage(1, mcell_size, Color.parseColor(color));
                        work_area_image = main.api.bitmapprocessing.combineImages(work_area_image, tile, cc * mcell_size, cr * mcell_size);
                        tile.recycle();
                    }
                }
                if(main.atlantis_game_data.game_map.get(key)!=null && main.atlantis_game_data.game_map.get(key_prec_r)!=null) {
                    if(main.atlantis_game_data.game_map.get(key).trim().equals("-1")==false && main.atlantis_game_data.game_map.get(key_prec_r).trim().equals("-1")==false) {
                        // A 1 px horizontal line at the top edge of the cell, drawn when this cell
                        // and the cell above are both playable.
                        Bitmap tile = createImage(mcell_size, 1, Color.parseColor(color));
                        work_area_image = main.api.bitmapprocessing.combineImages(work_area_image, tile, cc * mcell_size, cr * mcell_size);
                        tile.recycle();
                    }
                }
            }
        }

        show_work_area = true;
    }
    /**
     * Rebuilds all piece instances from the game data and needs cell_size to be set first. Pixel
     * sizes are cell_size times the piece's cells, truncated; for example, 3 cells at 62.5 gives
     * 187. Each piece starts at -500,-500 and gets a sequential counter. CreatePiece runs before
     * the piece is added to both lists.
     */
    public void create_piece(){

        pieces_to_render.clear();
        pieces_to_render_shadow.clear();

        int cnt = 0;
        for(String key:main.atlantis_game_data.pieces.keySet()){
            int h = main.atlantis_game_data.pieces.get(key).h;
            int w = main.atlantis_game_data.pieces.get(key).w;
            String color = main.atlantis_game_data.pieces.get(key).color;

            AtlantisPieceIstance piece = new AtlantisPieceIstance();
            piece.struct = main.atlantis_game_data.pieces.get(key);
            piece.main = this;
            piece.piece_size_w = (int) (cell_size * w);
            piece.piece_size_h = (int) (cell_size * h);
            piece.x_pos = -500;
            piece.y_pos = -500;
            piece.piece_size_w_shadow = (int) (cell_size * w);
            piece.piece_size_h_shadow = (int) (cell_size * h);
            piece.x_pos_shadow = 0;
            piece.y_pos_shadow = 0;
            piece.counter = cnt;

            piece.color = color;

            cnt = cnt + 1;

            piece.CreatePiece();

            pieces_to_render.add(piece);
            pieces_to_render_shadow.add(piece);
        }

    }
    public AtlantisMainGameView(Context context) {
        super(context);
         this.context = context;
         initialize();
    }

    public AtlantisMainGameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initialize();
    }

    public AtlantisMainGameView(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);
        this.context = context;
        initialize();
    }
    public void define_bg(Bitmap bitmap){
        bg_view = bitmap;
    }

    public void define_stone_bg(Bitmap image) {

        stone_bg = image;

    }


    /**
     * The surface is placed above the window with an RGBA_8888 format, so pixels cleared in render
     * stay transparent. The thread is only created here; surfaceCreated starts it.
     */
    public void initialize() {
        setWillNotDraw(false);
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.RGBA_8888);
        loadingelement = new LoadingElementAtlantis(this);
        getHolder().addCallback(this);
        setFocusable(true);
        thread = new GameThread(getHolder(), this);

    }
    /**
     * main.initialize_app is called only while no background bitmap has been set; if main is null,
     * only the flag is set.
     */
    public void initialize_game(){
        isInitialized = true;
        if(main!=null){
            if(bg_view==null){
                main.initialize_app();
            }
        }

    }
    /**
     * The board takes at most 50% of the height and 90% of the width. The divisions are integer
     * divisions, so Math.floor has no effect; for example, 1600x1000 with max_row 8 gives hcell
     * 100 and wcell 112, so cell_size is 100.
     */
    public void initialize_pieces(){


        double max_h =  main.atlantis_game_data.matrix_sizes.get("h").intValue();
        double max_w =  main.atlantis_game_data.matrix_sizes.get("w").intValue();
        max_row = (int) Math.max(max_h,max_w);


        double hcell =  Math.floor((((getHeight()*50)/100)/max_row));
        double wcell =  Math.floor((((getWidth()*90)/100)/max_row));
        // On small devices each axis is divided by its own matrix size instead of the larger one.
        // With h 6, w 8 and height 1600, hcell becomes 133 instead of 100.
        if(main.api.isSmallDevice()){
            hcell =  Math.floor((((getHeight()*50)/100)/main.atlantis_game_data.matrix_sizes.get("h").intValue()));
            wcell =  Math.floor((((getWidth()*90)/100)/main.atlantis_game_data.matrix_sizes.get("w").intValue()));
        }


        cell_size = Math.min(wcell,hcell);
        if(cell_size > max_cell_size){
            cell_size = max_cell_size;
        }


        // define_work_area must run before create_piece: both read cell_size, and define_work_area
        // also uses the max_row set above.
        define_work_area();
        create_piece();


    }



    /**
     * A NEW thread is started directly. A TERMINATED one, left by surfaceDestroyed, is replaced
     * because a Java Thread cannot be started twice.
     */
    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {

        isInitialized = true;
        if (thread.running == false) {
            if (thread.getState() == Thread.State.NEW) {
                thread.setRunning(true);
                thread.start();
            }
            if (thread.getState() == Thread.State.TERMINATED) {
                thread = new GameThread(getHolder(), this);
                thread.setRunning(true);
                thread.start();
            }
        }

        initialize_game();

    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * Stops the loop and then retries join, ignoring interrupts, so this returns only after the
     * game thread has ended.
     */
    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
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

    /**
     * movement_x and movement_y hold the touch point at grab time, and start_x and start_y hold
     * the piece position then; a move sets the position to start plus the finger's offset from the
     * grab point.
     */
    public int movement_x = 0;
    public int movement_y = 0;
    public int start_x = 0;
    public int start_y = 0;

    /**
     * Null when no drag is in progress; last_moved is tried first on the next touch so the most
     * recently dragged piece wins.
     */
    public AtlantisPieceIstance puzzle_in_movement = null;
    public AtlantisPieceIstance last_moved = null;

    public boolean lock = false;

    public int selected_to_move = -1;
    public int zoom = 1;

    /**
     * Runs update under the same lock the game thread uses on the surface holder, and always
     * consumes the event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event){

        synchronized (thread.surfaceHolder) {
            update(event);
            return true;
        }//synch

    }
    public void update(MotionEvent event) {


        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            if (puzzle_in_movement == null) {

                if (last_moved != null) {
                    last_moved.handleActionDown((int) event.getX(), (int) event.getY());
                    if (last_moved.isTouched()) {
                        movement_x = (int) event.getX();
                        movement_y = (int) event.getY();
                        start_x = last_moved.x_pos;
                        start_y = last_moved.y_pos;
                        puzzle_in_movement = last_moved;
                        selected_to_move = -1;
                        lock = true;
                    }
                }

                if (puzzle_in_movement == null) {

                    int nearest_index = -1;
                    double last_score = 0;
                    // Scans from the end of the list, which is the top of the drawing order.
                    // handleActionDown returns -1 on no result, otherwise a distance, and the
                    // smallest distance is kept as the fallback.
                    for (int cf = pieces_to_render.size() - 1; cf >= 0; cf--) {
                        double distance = pieces_to_render.get(cf).handleActionDown((int) event.getX(), (int) event.getY());
                        if(distance!=-1){
                            if(last_score == 0 || last_score > distance){
                                nearest_index = cf;
                                last_score = distance;
                            }
                        }
                        if (pieces_to_render.get(cf).isTouched()) {
                            movement_x = (int) event.getX();
                            movement_y = (int) event.getY();
                            start_x = pieces_to_render.get(cf).x_pos;
                            start_y = pieces_to_render.get(cf).y_pos;
                            puzzle_in_movement = pieces_to_render.get(cf);
                            last_moved = puzzle_in_movement;
                            selected_to_move = -1;
                            lock = true;

                            // The grabbed piece moves to the end of the list so it is drawn on
                            // top.
                            pieces_to_render.remove(cf);
                            pieces_to_render.add(puzzle_in_movement);
                            break;
                        }
                    }



                    // no direct hit: grab the nearest piece if it is close enough
                    int min_side = Math.min(getWidth(),getHeight());
                    // Fallback grab radius is 25% of the view's shorter side in integer pixels;
                    // for example, 1080x1920 gives 270.
                    double hit_area = ((min_side*25)/100);
                    if(nearest_index!=-1 && puzzle_in_movement == null  && last_score < hit_area){
                        puzzle_in_movement = pieces_to_render.get(nearest_index);
                        last_moved = pieces_to_render.get(nearest_index);
                        pieces_to_render.get(nearest_index).setTouched(true);
                        lock = true;

                        pieces_to_render.remove(nearest_index);
                        pieces_to_render.add(puzzle_in_movement);


                        // When the start and movement fields are 0, as after ACTION_UP, this
                        // places the piece at the touch point, and later moves keep it under the
                        // finger.
                        puzzle_in_movement.setX((int) (start_x + (event.getX() - movement_x)));
                        puzzle_in_movement.setY((int) (start_y + (event.getY() - movement_y)));
                    }




                    return;
                }
            }
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (puzzle_in_movement != null) {
                if (puzzle_in_movement.isTouched()) {
                    // Moves are ignored while the finger is within 60 px of the view edge.
                    int edge_margin = 60;


                    if ((int) event.getX() > edge_margin && (int) event.getX() < getWidth()-edge_margin) {

                        // Positions are treated as the piece centre: an axis is updated only if
                        // centre ± half the size stays inside the view. For example, width 1080,
                        // piece 200 wide and new x 1000 give a right extent of 1100, so x is not
                        // updated.
                        float target_plus_x = start_x + (event.getX() - movement_x) + (puzzle_in_movement.piece_size_w / 2);
                        float target_minus_x = start_x + (event.getX() - movement_x) + (-puzzle_in_movement.piece_size_w / 2);

                        if (target_plus_x < getWidth() && target_minus_x  > 0) {
                            puzzle_in_movement.setX((int) (start_x + (event.getX() - movement_x)));
                        }
                    }


                    if ((int) event.getY() > edge_margin && (int) event.getY() < getHeight()-edge_margin) {

                        float target_minus_y = start_y + (event.getY() - movement_y) + (-puzzle_in_movement.piece_size_h / 2);
                        float target_plus_y = start_y + (event.getY() - movement_y) + (puzzle_in_movement.piece_size_h / 2);

                        if (target_plus_y < getHeight() && target_minus_y  > 0) {
                            puzzle_in_movement.setY((int) (start_y + (event.getY() - movement_y)));

                        } else {

                            // If the piece already overhangs the bottom, only upward moves (a
                            // smaller y) are applied so it can be pulled back in.
                            if (target_plus_y > getHeight() && target_minus_y  > 0) {

                                if ((int) (start_y + (event.getY() - movement_y)) < puzzle_in_movement.y_pos) {
                                    puzzle_in_movement.setY((int) (start_y + (event.getY() - movement_y)));
                                }


                            }
                        }


                    }



                }
            }
        }
        // Drag offsets are reset to 0 and the touched flag is cleared before check_position runs
        // on the released piece.
        if (event.getAction() == MotionEvent.ACTION_UP) {

            movement_x = 0;
            movement_y = 0;
            selected_to_move = -1;
            start_x = 0;
            start_y = 0;

            if (puzzle_in_movement != null) {

                if (puzzle_in_movement.isTouched()) {
                    puzzle_in_movement.setTouched(false);
                    puzzle_in_movement.check_position();
                }
            }
            puzzle_in_movement = null;

        }
    }
    @Override
    public void render(Canvas canvas) {
        try {

            // Clears to transparent pixels, not to a colour, so whatever lies under the top-most
            // surface shows through.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);


            if (work_area_image != null && show_work_area == true && show_game==true) {

                work_area_x_pos = (getWidth() / 2f) - (work_area_size / 2f);
                work_area_y_pos = ((getHeight() * 5f) / 100f) ;

                work_area_rect.left = (int) work_area_x_pos;
                work_area_rect.top = (int) work_area_y_pos;
                work_area_rect.right = (int) (work_area_x_pos + work_area_size);
                work_area_rect.bottom = (int) (work_area_y_pos + work_area_size);

                canvas.drawBitmap(work_area_image, null, work_area_rect, null);
            }

            // The border uses the same centre and top as the board, grown by getBorderSize on
            // every side.
            if (work_area_image_border != null && show_work_area == true && show_game==true) {

                int x = (getWidth() / 2) - (work_area_size / 2) - getBorderSize();
                int y = ((getHeight() * 5) / 100) - getBorderSize() ;

                work_area_rect.left = x;
                work_area_rect.top = y;
                work_area_rect.right = x + work_area_size+ getBorderSize()*2;
                work_area_rect.bottom = y + work_area_size+ getBorderSize()*2;

                canvas.drawBitmap(work_area_image_border, null, work_area_rect, null);
            }


            // Static help for pieces whose help animation has finished is drawn in a pass before
            // all pieces, so it lies beneath every piece.
            for (int cp = 0; cp < pieces_to_render.size(); cp++) {

                if (pieces_to_render.get(cp).show_me == true && show_game==true ) {
                    if(pieces_to_render.get(cp).help_given == true && pieces_to_render.get(cp).help_given_animation_in_progress == false){
                        pieces_to_render.get(cp).ShowHelp(canvas);
                    }

                }


            }

            // Each piece is drawn after its own shadow, in pieces_to_render's order, so the piece
            // moved last by a drag is drawn on top.
            for (int cp = 0; cp < pieces_to_render.size(); cp++) {

                if (pieces_to_render.get(cp).show_me == true && show_game==true) {
                    pieces_to_render.get(cp).ShowShadow(canvas);
                    pieces_to_render.get(cp).Show(canvas);

                    if(pieces_to_render.get(cp).help_given == true && pieces_to_render.get(cp).help_given_animation_in_progress == true){
                        pieces_to_render.get(cp).ShowHelpAnimation(canvas);
                    }
                }


            }



            if(loadingelement.has_done==false && show_game==true){

                loadingelement.draw(canvas);
            }

        } catch (Exception e) {

        }

    }
}
