/*
 * One jigsaw piece: it cuts its shaped image out of a source bitmap, holds its on-screen position,
 * draws itself, and decides where it snaps when dropped. The constructor traces the outline with
 * calculatePuzzlePath and add_puzzle_attach, reading the already-built neighbours in
 * main.puzzle_matrix so that facing edges get a matching tab and hole. It writes its own edge
 * choices into card_size for later neighbours to read. After a drag, check_position tries the
 * board slot first, then the group logic in main, then each neighbour. A match places the piece
 * with do_fly_incastro and starts the zoom animation, which draw plays frame by frame.
 */
package com.taldario.magicjigsaw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlend;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.ScriptIntrinsicHistogram;
import android.renderscript.ScriptIntrinsicLUT;

import com.taldario.puzzle.R;

public class PuzzlePieceClass {

    private Bitmap mBitmapIn;
    private Bitmap mBitmapPuzzle;
    private RenderScript mRS;
    private Allocation mInAllocation;
    private Allocation mPuzzleAllocation;
    private Allocation mOutAllocation;
    private Allocation mOutAllocation2;
    private ScriptIntrinsicBlur mScriptBlur;
    private Allocation mAllocationHist;
    private ScriptIntrinsicHistogram mScriptHistogram;
    private ScriptIntrinsicLUT mScriptLUT;
    private ScriptIntrinsicBlend mScriptBlend;
    private Allocation mCutterAllocation;

    /**
     * Geometry of this piece, shared with its neighbours. calculatePuzzlePath writes
     * real_offset_*, the external_*_margin flags and the *_outside flags here, and later
     * neighbours read them to match their own edges.
     */
    public Card_size card_size=null;
    /**
     * Identifies the piece inside a group: group lists are keyed by this value turned into a
     * string.
     */
    public int index=0;
    /**
     * Destination of the slide animation in draw; it is used only while animate is true.
     */
    public int target_x=0;
    public int target_y=0;
    public boolean animate=false;
    public Path puzzlePath=null;
    public boolean loaded=false;
    /**
     * Radius of each connector half-disc, taken from card_size.piece_incastro_size.
     */
    public float circle_size=0;
    /**
     * Centre of the piece square inside the bitmap: the signed offset plus half the piece size.
     */
    public float centerX=0;
    public float centerY=0;
    public MainGameView main=null;
    public boolean is_zoom_animating=false;
    /**
     * Milliseconds-style time accumulated by animate_zoom since start_zoom_animation reset it to
     * 0.
     */
    long token=0;



    private boolean touched;
    /**
     * Starts as the source image and is replaced in the constructor by the cut-out copy of the
     * same size.
     */
    public Bitmap bitmap;
    /**
     * x and y are the centre of bitmap in view coordinates, not its top-left corner; draw
     * subtracts half the bitmap size before drawing.
     */
    public int x;
    public int y;
    private Context ctx;






    /**
     * The cut-out depends on neighbours already stored in main.puzzle_matrix, so main and
     * card_size (including x_table and y_table) must be set before this runs.
     */
    public PuzzlePieceClass(Bitmap sourceBitmap, int piecesNumber, int pieceIndex, Context context, Card_size _card_size, MainGameView _main) {

        main=_main;
        ctx=context;
        card_size=_card_size;
        this.setX(100);
        this.setY(100);
        index=pieceIndex;



        bitmap=sourceBitmap;

        // Blank transparent ARGB_8888 canvas the size of the source, so the cut-out lines up pixel
        // for pixel with the source bitmap.
        Bitmap radialBitmap = Bitmap.createBitmap(
                bitmap.getWidth(),
                bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(radialBitmap);
        Paint paint = new Paint();

        Rect originalBitmapRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        calculatePuzzlePath(sourceBitmap.getWidth(),sourceBitmap.getHeight());
        // The default Paint fills the outline opaque. That alpha is what SRC_IN tests in the next
        // step, so the path must be drawn before the source bitmap.
        canvas.drawPath(puzzlePath, paint);


        // keep only the source pixels that fall inside the piece shape
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(sourceBitmap, originalBitmapRect, originalBitmapRect, paint);

        bitmap=radialBitmap;
    }


    /**
     * Builds puzzlePath as the piece square plus one half-disc per connector. With the EVEN_ODD
     * fill, a half-disc lying outside the square adds a tab and one lying inside cancels that
     * area, making a hole. The w and h arguments are not read; sizes come from card_size.
     */
    private void calculatePuzzlePath(int w, int h) {

        circle_size=card_size.piece_incastro_size;
        centerX = card_size.offset_x+card_size.piece_size_w/2f;
        centerY = card_size.offset_y+card_size.piece_size_h/2f;
        puzzlePath = new Path();

        // Negative offsets are clamped to 0, so real_offset_x and real_offset_y are never below
        // zero. Every later position formula subtracts these clamped values.
        int offset_x = card_size.offset_x<=0?0:(int)Math.abs(card_size.offset_x);
        int offset_y = card_size.offset_y<=0?0:(int)Math.abs(card_size.offset_y);

        card_size.real_offset_x=offset_x;
        card_size.real_offset_y=offset_y;


        // The square's bottom edge uses piece_size_w, so the square has the piece width on both
        // sides.
        puzzlePath.addRect(offset_x,offset_y, offset_x+card_size.piece_size_w,offset_y+card_size.piece_size_w, Path.Direction.CCW);

        puzzlePath.setFillType(Path.FillType.EVEN_ODD);

        //left neighbour
        if(card_size.x_table-1>=0){
            int new_x=card_size.x_table-1;
            int new_y=card_size.y_table;

            card_size.external_left_margin=true;

            if(main.puzzle_matrix[new_x][new_y]!=null){
                if (main.puzzle_matrix[new_x][new_y].card_size.right_outside){
                    add_puzzle_attach("left_inside");
                    card_size.left_outside=false;

                }else{
                    add_puzzle_attach("left_outside");
                    card_size.left_outside=true;

                }
            }
        }

        //right neighbour
        if(card_size.x_table+1<main.puzzle_matrix.length){
            card_size.external_right_margin=true;
            int new_x=card_size.x_table+1;
            int new_y=card_size.y_table;

            // An existing right neighbour dictates the complementary shape. An empty cell gets a
            // random tab or hole, each with probability one half, and later the right neighbour
            // reads right_outside to match it.
            if(main.puzzle_matrix[new_x][new_y]!=null){
                if (main.puzzle_matrix[new_x][new_y].card_size.left_outside){
                    add_puzzle_attach("right_inside");
                    card_size.right_outside=false;
                }else{
                    add_puzzle_attach("right_outside");

                    card_size.right_outside=true;

                }
            }else{
                if (Math.random()<0.5){
                    add_puzzle_attach("right_outside");
                    card_size.right_outside=true;

                }else{
                    add_puzzle_attach("right_inside");

                    card_size.right_outside=false;

                }

            }


        }

        //top neighbour
        if(card_size.y_table-1>=0){
            card_size.external_top_margin=true;


            int new_x=card_size.x_table;
            int new_y=card_size.y_table-1;


            if(main.puzzle_matrix[new_x][new_y]!=null){
                if (main.puzzle_matrix[new_x][new_y].card_size.bottom_outside){
                    add_puzzle_attach("top_inside");
                    card_size.top_outside=false;

                }else{
                    add_puzzle_attach("top_outside");
                    card_size.top_outside=true;

                }
            }else{
                add_puzzle_attach("top_outside");
                card_size.top_outside=true;

            }

        }

        //bottom neighbour
        if(card_size.y_table+1<main.puzzle_matrix[0].length){
            card_size.external_bottom_margin=true;
            int new_x=card_size.x_table;
            int new_y=card_size.y_table+1;


            if(main.puzzle_matrix[new_x][new_y]!=null){
                if (main.puzzle_matrix[new_x][new_y].card_size.top_outside){
                    add_puzzle_attach("bottom_inside");
                    card_size.bottom_outside=false;

                }else{
                    add_puzzle_attach("bottom_outside");
                    card_size.bottom_outside=true;

                }
            }else{

                // Same coin flip as on the right edge; the bottom neighbour built later reads
                // bottom_outside to pick its top shape.
                if (Math.random()<0.5){
                    add_puzzle_attach("bottom_outside");
                    card_size.bottom_outside=true;

                }else{
                    add_puzzle_attach("bottom_inside");

                    card_size.bottom_outside=false;

                }

            }

        }


    }


    /**
     * Appends one half-disc arc of radius circle_size to puzzlePath, centred on the midpoint of
     * the named edge. Angles grow clockwise on screen because y points down. The sweep picks the
     * half: for the bottom edge, sweeping +180 from 0 covers the lower half, which lies outside
     * the square and forms a tab, while -180 covers the upper half, which lies inside and forms a
     * hole. An unknown type string adds nothing.
     */
    public void add_puzzle_attach(String type){


        if(type.equals("bottom_inside")){
            RectF rf_bottom_inside = new RectF(card_size.real_offset_x+card_size.piece_size_w/2-circle_size,card_size.real_offset_y+card_size.piece_size_h-circle_size, card_size.real_offset_x+card_size.piece_size_w/2+circle_size, card_size.real_offset_y+card_size.piece_size_h+circle_size);
            // The oval is centred on the bottom-edge midpoint (real_offset_x + w/2, real_offset_y
            // + h) with half-size circle_size. Sweeping from 0 to -180 keeps the half above the
            // edge, inside the square.
            puzzlePath.addArc(rf_bottom_inside, 0,-180);
        }

        if(type.equals("bottom_outside")){
            RectF rf_bottom_outside = new RectF(card_size.real_offset_x+card_size.piece_size_w/2-circle_size,card_size.real_offset_y+card_size.piece_size_h-circle_size, card_size.real_offset_x+card_size.piece_size_w/2+circle_size, card_size.real_offset_y+card_size.piece_size_h+circle_size);
            puzzlePath.addArc(rf_bottom_outside, 0,180);
        }

        if(type.equals("top_inside")){
            RectF rf_top_inside = new RectF(card_size.real_offset_x+card_size.piece_size_w/2-circle_size,card_size.real_offset_y+0-circle_size, card_size.real_offset_x+card_size.piece_size_w/2+circle_size, card_size.real_offset_y+0+circle_size);
            // From 0 clockwise to 180 is the lower half of the oval, inside the square, so the top
            // edge gets a hole.
            puzzlePath.addArc(rf_top_inside, 0, 180);
        }

        if(type.equals("top_outside")){
            RectF rf_top_outside = new RectF(card_size.real_offset_x+card_size.piece_size_w/2-circle_size,card_size.real_offset_y+0-circle_size, card_size.real_offset_x+card_size.piece_size_w/2+circle_size, card_size.real_offset_y+0+circle_size);
            puzzlePath.addArc(rf_top_outside, 0, -180);
        }

        if(type.equals("right_outside")){
            RectF rf_right_outside = new RectF(card_size.real_offset_x+card_size.piece_size_w-circle_size,card_size.real_offset_y+card_size.piece_size_h/2-circle_size, card_size.real_offset_x+card_size.piece_size_w+circle_size, card_size.real_offset_y+card_size.piece_size_h/2+circle_size);
            // From -90 (top) clockwise through 0 to 90 is the right half, outside the square: a
            // tab on the right edge.
            puzzlePath.addArc(rf_right_outside, -90, 180);
        }

        if(type.equals("right_inside")){
            RectF rf_right_inside = new RectF(card_size.real_offset_x+card_size.piece_size_w-circle_size,card_size.real_offset_y+card_size.piece_size_h/2-circle_size, card_size.real_offset_x+card_size.piece_size_w+circle_size, card_size.real_offset_y+card_size.piece_size_h/2+circle_size);
            // From 90 through 180 to 270 is the left half, inside the square: a hole on the right
            // edge.
            puzzlePath.addArc(rf_right_inside, 90, 180);
        }

        if(type.equals("left_inside")){
            RectF rf_left_inside = new RectF(card_size.real_offset_x+0-circle_size,card_size.real_offset_y+card_size.piece_size_h/2-circle_size, card_size.real_offset_x+0+circle_size, card_size.real_offset_y+card_size.piece_size_h/2+circle_size);
            // Counter-clockwise from 90 through 0 to -90 is the right half, which lies inside the
            // square past its left edge: a hole.
            puzzlePath.addArc(rf_left_inside, 90, -180);
        }

        if(type.equals("left_outside")){
            RectF rf_left_outside = new RectF(card_size.real_offset_x+0-circle_size,card_size.real_offset_y+card_size.piece_size_h/2-circle_size, card_size.real_offset_x+0+circle_size, card_size.real_offset_y+card_size.piece_size_h/2+circle_size);
            // Counter-clockwise from -90 through 180 is the left half, outside the square: a tab
            // on the left edge.
            puzzlePath.addArc(rf_left_outside, -90, -180);
        }

    }

    /**
     * Draws the piece stretched from its normal size up to 20 px larger in each direction over
     * time. token accumulates the thread's deltaTime, and zoom_progress = token/40, so at token 20 the
     * piece is drawn 10 px larger. The rectangle is anchored at the normal top-left corner, so the
     * piece grows to the right and downward only. zoom_progress is not clamped, so the last frame can be
     * more than 20 px larger.
     */
    public void animate_zoom(Bitmap bmp, Canvas canvas){
        int final_width=20;
        int final_height=20;

        // Advances by the game thread's frame time, so the zoom runs at the same speed whatever
        // the frame rate.
        token+=main.thread.deltaTime;
        float zoom_progress=token/(float)40;

        int w=(int)((bmp.getWidth()*(1-zoom_progress))+((bmp.getWidth()+final_width)*zoom_progress));
        int h=(int)((bmp.getHeight()*(1-zoom_progress))+((bmp.getHeight()+final_height)*zoom_progress));

        // A null source rectangle takes the whole bitmap and scales it into the destination, whose
        // top-left stays at the normal drawing corner.
        canvas.drawBitmap(bmp, null, new Rect(x-bmp.getWidth()/2,y-bmp.getHeight()/2,x-bmp.getWidth()/2+w,y-bmp.getHeight()/2+h), null);

        // The animation ends only after a frame has been drawn at zoom_progress >= 1.
        if(zoom_progress>=1) {
            is_zoom_animating=false;
        }

    }


    /**
     * Looks for a correct neighbour whose touching edge lies within snapping range and moves this
     * piece against the first one found. Sides are checked in the order right, left, top, bottom.
     * It passes aggancio=false, so no group is formed and no sound plays. Returns the matched
     * neighbour, or null when none qualifies.
     */
    public PuzzlePieceClass check_adjacent_piece(){

        int x_temp=0;
        int y_temp=0;
        int x_temp2=0;
        int y_temp2=0;

        int right_x=card_size.x_table+1;
        int right_y=card_size.y_table;

        int left_x=card_size.x_table-1;
        int left_y=card_size.y_table;

        int top_x=card_size.x_table;
        int top_y=card_size.y_table-1;

        int bottom_x=card_size.x_table;
        int bottom_y=card_size.y_table+1;

        //---------------------------------------------------------------right incastro
        if(right_x<main.puzzle_matrix.length){
            PuzzlePieceClass piece = main.puzzle_matrix[right_x][right_y];

            // Both points add half their own bitmap width, so for equal bitmap sizes that term
            // cancels and the test compares the gap between centres with one piece width. Example:
            // this x=200, neighbour x=305, width 100 gives distance 5, below the threshold of 20,
            // so it matches.
            x_temp=piece.x+piece.bitmap.getWidth()/2-piece.card_size.piece_size_w/2;//x_table+1
            y_temp=piece.y+piece.bitmap.getHeight()/2;

            x_temp2=x+bitmap.getWidth()/2+piece.card_size.piece_size_w/2;
            y_temp2=y+bitmap.getHeight()/2;

            if(is_valid_incastro(get_distance(x_temp,y_temp,x_temp2,y_temp2))){

                int puzzle_id1=main.search_for_puzzles_map(this);
                int puzzle_id2=main.search_for_puzzles_map(piece);

                // A pair already in the same group is skipped so it is not snapped again. When
                // this piece's id is -1 the move goes ahead even if both ids are equal.
                if(puzzle_id1!=puzzle_id2 || puzzle_id1==-1){

                    do_fly_incastro(piece,"right",false);
                    return piece;
                }
            }
        }

        //---------------------------------------------------------------left incastro
        if(left_x>=0){
            PuzzlePieceClass piece = main.puzzle_matrix[left_x][left_y];

            x_temp=piece.x+piece.bitmap.getWidth()/2+piece.card_size.piece_size_w/2;
            y_temp=piece.y+piece.bitmap.getHeight()/2;

            x_temp2=x+bitmap.getWidth()/2-piece.card_size.piece_size_w/2;
            y_temp2=y+bitmap.getHeight()/2;

            if(is_valid_incastro(get_distance(x_temp,y_temp,x_temp2,y_temp2))){
                int puzzle_id1=main.search_for_puzzles_map(this);
                int puzzle_id2=main.search_for_puzzles_map(piece);

                if(puzzle_id1!=puzzle_id2 || puzzle_id1==-1){

                    do_fly_incastro(piece,"left",false);
                    return piece;
                }
            }
        }

        //---------------------------------------------------------------top incastro
        if(top_y>=0){
            PuzzlePieceClass piece = main.puzzle_matrix[top_x][top_y];

            x_temp=piece.x+piece.bitmap.getWidth()/2;
            // The vertical step uses the neighbour's piece_size_w, matching the square outline
            // drawn in calculatePuzzlePath.
            y_temp=piece.y+piece.bitmap.getHeight()/2+piece.card_size.piece_size_w/2;

            x_temp2=x+bitmap.getWidth()/2;
            y_temp2=y+bitmap.getHeight()/2-piece.card_size.piece_size_w/2;

            if(is_valid_incastro(get_distance(x_temp,y_temp,x_temp2,y_temp2))){
                int puzzle_id1=main.search_for_puzzles_map(this);
                int puzzle_id2=main.search_for_puzzles_map(piece);

                if(puzzle_id1!=puzzle_id2 || puzzle_id1==-1){

                    do_fly_incastro(piece,"top",false);
                    return piece;
                }
            }
        }


        //---------------------------------------------------------------bottom incastro
        if(bottom_y<main.puzzle_matrix[0].length){
            PuzzlePieceClass piece = main.puzzle_matrix[bottom_x][bottom_y];

            x_temp=piece.x+piece.bitmap.getWidth()/2;
            y_temp=piece.y+piece.bitmap.getHeight()/2-piece.card_size.piece_size_w/2;

            x_temp2=x+bitmap.getWidth()/2;
            y_temp2=y+bitmap.getHeight()/2+piece.card_size.piece_size_w/2;

            if(is_valid_incastro(get_distance(x_temp,y_temp,x_temp2,y_temp2))){
                int puzzle_id1=main.search_for_puzzles_map(this);
                int puzzle_id2=main.search_for_puzzles_map(piece);

                if(puzzle_id1!=puzzle_id2 || puzzle_id1==-1){

                    do_fly_incastro(piece,"bottom",false);
                    return piece;
                }
            }
        }


        return null;
    }


    /**
     * Called when a dragged piece is released. First it checks whether the bitmap's top-left
     * corner lies within 25% of the piece width of its board slot on both axes. If not, it lets
     * main handle group placement. Failing that, it tries each neighbour like
     * check_adjacent_piece, but with aggancio=true, so a match also joins the two pieces into a
     * group and plays the sound.
     */
    public void check_position() {

        double x_center=main.getWidth()/2;
        double y_center=main.getHeight()/2;

        // Board origin: the view centre minus half of main.square, so the board square is centred
        // in the view.
        x_center=x_center-main.square/2;
        y_center=y_center-main.square/2;

        // top-left corner of the piece's correct place on the board
        double x_real=x_center+((double)card_size.x_table*card_size.piece_size_w)-(card_size.real_offset_x);
        double y_real=y_center+((double)card_size.y_table*card_size.piece_size_h)-(card_size.real_offset_y);

        int x_temp;
        int y_temp;
        int x_temp2=x-bitmap.getWidth()/2;
        int y_temp2=y-bitmap.getHeight()/2;

        // Integer threshold computed as width*25/100, for example width 90 gives 22. Example:
        // board left 40, column 2, width 100, real_offset_x 10 gives x_real=230; a corner at x 245
        // is 15 away, inside the limit of 25, so the piece snaps.
        if(Math.abs(x_temp2-x_real)<card_size.piece_size_w*25/100 && Math.abs(y_temp2-y_real)<card_size.piece_size_w*25/100){

            // Converts the slot's top-left back to a centre, since x and y hold the bitmap centre.
            x=(int)x_real+bitmap.getWidth()/2;
            y=(int)y_real+bitmap.getHeight()/2;


            // Attaching neighbours and starting the zoom come before check_end_puzzle, so the
            // final check sees the snapped position.
            main.check_and_attach_incastro_pieces(this);
            start_zoom_animation();
            main.main.playSound(R.raw.vvv);



            main.check_end_puzzle();

            return;


        }

        // When main reports that the piece's group can be placed, main moves it and the neighbour
        // tests below are skipped.
        if(main.check_incastro_position(this)){
            main.check_and_move_incastro_map(this);
            return;
        }



            //---------------------------------------------------------------right incastro
            int right_x=card_size.x_table+1;
            int right_y=card_size.y_table;

            int left_x=card_size.x_table-1;
            int left_y=card_size.y_table;

            int top_x=card_size.x_table;
            int top_y=card_size.y_table-1;

            int bottom_x=card_size.x_table;
            int bottom_y=card_size.y_table+1;

            if(right_x<main.puzzle_matrix.length){
                PuzzlePieceClass piece = main.puzzle_matrix[right_x][right_y];

            x_temp=piece.x+piece.bitmap.getWidth()/2-piece.card_size.piece_size_w/2;//x_table+1
            y_temp=piece.y+piece.bitmap.getHeight()/2;

            x_temp2=x+bitmap.getWidth()/2+piece.card_size.piece_size_w/2;
            y_temp2=y+bitmap.getHeight()/2;

                // The same distance rule as check_adjacent_piece applies; a match here returns at
                // once, so at most one neighbour is joined per release.
                if(is_valid_incastro(get_distance(x_temp,y_temp,x_temp2,y_temp2))){

                    int puzzle_id1=main.search_for_puzzles_map(this);
                    int puzzle_id2=main.search_for_puzzles_map(piece);

                    if(puzzle_id1!=puzzle_id2 || puzzle_id1==-1){

                        do_fly_incastro(piece,"right",true);
                        return ;
                    }
                }
            }

            //---------------------------------------------------------------left incastro
            if(left_x>=0){
                PuzzlePieceClass piece = main.puzzle_matrix[left_x][left_y];

            x_temp=piece.x+piece.bitmap.getWidth()/2+piece.card_size.piece_size_w/2;
            y_temp=piece.y+piece.bitmap.getHeight()/2;

            x_temp2=x+bitmap.getWidth()/2-piece.card_size.piece_size_w/2;
            y_temp2=y+bitmap.getHeight()/2;

                if(is_valid_incastro(get_distance(x_temp,y_temp,x_temp2,y_temp2))){

                    int puzzle_id1=main.search_for_puzzles_map(this);
                    int puzzle_id2=main.search_for_puzzles_map(piece);

                    if(puzzle_id1!=puzzle_id2 || puzzle_id1==-1){

                        do_fly_incastro(piece,"left",true);
                        return ;
                    }
                }
            }

            //---------------------------------------------------------------top incastro
            if(top_y>=0){
                PuzzlePieceClass piece =  main.puzzle_matrix[top_x][top_y];

                x_temp=piece.x+piece.bitmap.getWidth()/2;
                y_temp=piece.y+piece.bitmap.getHeight()/2+piece.card_size.piece_size_w/2;

                x_temp2=x+bitmap.getWidth()/2;
                y_temp2=y+bitmap.getHeight()/2-piece.card_size.piece_size_w/2;

                if(is_valid_incastro(get_distance(x_temp,y_temp,x_temp2,y_temp2))){

                    int puzzle_id1=main.search_for_puzzles_map(this);
                    int puzzle_id2=main.search_for_puzzles_map(piece);

                    if(puzzle_id1!=puzzle_id2 || puzzle_id1==-1){

                        do_fly_incastro(piece,"top",true);
                        return ;
                    }
                }
            }

        //---------------------------------------------------------------bottom incastro
        if(bottom_y<main.puzzle_matrix[0].length){
            PuzzlePieceClass piece = main.puzzle_matrix[bottom_x][bottom_y];

            x_temp=piece.x+piece.bitmap.getWidth()/2;
            y_temp=piece.y+piece.bitmap.getHeight()/2-piece.card_size.piece_size_w/2;

            x_temp2=x+bitmap.getWidth()/2;
            y_temp2=y+bitmap.getHeight()/2+piece.card_size.piece_size_w/2;

            if(is_valid_incastro(get_distance(x_temp,y_temp,x_temp2,y_temp2))){
                int puzzle_id1=main.search_for_puzzles_map(this);
                int puzzle_id2=main.search_for_puzzles_map(piece);

                if(puzzle_id1!=puzzle_id2 || puzzle_id1==-1){

                    do_fly_incastro(piece,"bottom",true);
                    return;
                }
            }
        }


    }

    /**
     * Plain Euclidean distance in pixels, returned as a double so is_valid_incastro can compare it
     * without rounding.
     */
    public double get_distance(int x1, int y1, int x2, int y2){

        return Math.sqrt(Math.pow(y2 - y1, 2) + Math.pow(x2 - x1, 2));
    }

    /**
     * Re-aligns this piece to members of group pieces_map_index. The sign of the column difference
     * to ppc selects the left or the right neighbour, and the row difference selects top or
     * bottom; a difference of 0 selects right or bottom. A neighbour is used only if it is found
     * in the group's list under its index string. Both axes can move the piece, and the vertical
     * snap runs last, so it sets the final x and y.
     */
    public void do_aggancio(int pieces_map_index,PuzzlePieceClass ppc) {


        int right_x=card_size.x_table+1;
        int right_y=card_size.y_table;

        int left_x=card_size.x_table-1;
        int left_y=card_size.y_table;

        int top_x=card_size.x_table;
        int top_y=card_size.y_table-1;

        int bottom_x=card_size.x_table;
        int bottom_y=card_size.y_table+1;


        int delta_x = ppc.card_size.x_table-card_size.x_table;
        int delta_y = ppc.card_size.y_table-card_size.y_table;





        if(delta_x<0){
            if(left_x>=0){


                PuzzlePieceClass piece = main.puzzle_matrix[left_x][left_y];

                PuzzlePieceClass temp=main.puzzle_current_pieces.get(pieces_map_index).list.get(piece.index+"");
                if(temp!=null){

                    do_fly_incastro(piece,"left",true);

                }

            }

        }else{
            if(right_x<main.puzzle_matrix.length){


                PuzzlePieceClass piece = main.puzzle_matrix[right_x][right_y];

                PuzzlePieceClass temp=main.puzzle_current_pieces.get(pieces_map_index).list.get(piece.index+"");
                if(temp!=null){
                    do_fly_incastro(piece,"right",true);


                }

            }

        }




        if(delta_y<0){
            if(top_y>=0){


                PuzzlePieceClass piece = main.puzzle_matrix[top_x][top_y];

                PuzzlePieceClass temp=main.puzzle_current_pieces.get(pieces_map_index).list.get(piece.index+"");
                if(temp!=null){

                    do_fly_incastro(piece,"top",true);
                }

            }
        }else{
            if(bottom_y<main.puzzle_matrix[0].length){


                PuzzlePieceClass piece = main.puzzle_matrix[bottom_x][bottom_y];

                PuzzlePieceClass temp=main.puzzle_current_pieces.get(pieces_map_index).list.get(piece.index+"");
                if(temp!=null){

                    do_fly_incastro(piece,"bottom",true);
                }

            }
        }


    }

    /**
     * Places this piece so that its named side touches ppc. side names where ppc lies: "right"
     * puts this piece one width to ppc's left, and "top" puts it one width below ppc. The offset
     * from get_offset corrects for differing bitmap padding. Every call then makes main move ppc's
     * group and starts the zoom, which spreads to the whole group.
     */
    public void do_fly_incastro(PuzzlePieceClass ppc, String side, boolean aggancio) {


        if(side.equals("right")){
            int[] offsets = get_offset(this,ppc);//aggiusta il gap
            int offset_x = offsets[0];

            // Example: ppc at x=400, width 100, offset_x 10 gives x=310. The offset is added here
            // and subtracted on the left side because the correction always points toward ppc.
            this.setX(ppc.getX() - card_size.piece_size_w+ offset_x);//aggiusta il gap
            this.setY(ppc.getY());
        }


        if(side.equals("left")){

            int[] offsets = get_offset(this,ppc);//aggiusta il gap

            this.setX(ppc.getX() + card_size.piece_size_w - offsets[0] );
            this.setY(ppc.getY());

        }

        if(side.equals("top")){
            int[] offsets = get_offset(this,ppc);//aggiusta il gap

            this.setX(ppc.getX());
            this.setY(ppc.getY() + card_size.piece_size_w - offsets[1]);
        }

        if(side.equals("bottom")){
            int[] offsets = get_offset(this,ppc);//aggiusta il gap

            this.setX(ppc.getX());
            this.setY(ppc.getY() - card_size.piece_size_w + offsets[1]);
        }

        // aggancio=false only aligns the piece; true also records the pair in main's groups and
        // plays the sound.
        if(aggancio){
            main.add_puzzle_map(this, ppc);
            main.main.playSound(R.raw.vvv);
        }


        main.check_and_move_incastro_map(ppc);
        start_zoom_animation();


    }

    /**
     * Returns per-axis corrections [x, y] for placing two pieces side by side. An axis gets half
     * of the larger clamped offset when the pieces' real offsets differ, or when the offsets match
     * but their margin flags differ; otherwise it gets 0. Example: real_offset_x 0 and 20 gives
     * offset[0]=10. Integer halving drops odd remainders, so 15 gives 7.
     */
    public int[] get_offset(PuzzlePieceClass piece, PuzzlePieceClass other) {

        int[] offset={0,0};

        if(other.card_size.real_offset_x!=piece.card_size.real_offset_x){
            offset[0]=Math.max(other.card_size.real_offset_x/2,piece.card_size.real_offset_x/2) ;
        }else {

            if(piece.card_size.external_left_margin!=other.card_size.external_left_margin || piece.card_size.external_right_margin!=other.card_size.external_right_margin){
                offset[0]=Math.max(other.card_size.real_offset_x/2,piece.card_size.real_offset_x/2) ;
            }
        }


        if(other.card_size.real_offset_y!=piece.card_size.real_offset_y){


            offset[1]=Math.max(other.card_size.real_offset_y/2,piece.card_size.real_offset_y/2) ;

        }else {

            if(piece.card_size.external_top_margin!=other.card_size.external_top_margin || piece.card_size.external_bottom_margin!=other.card_size.external_bottom_margin){
                offset[1]=Math.max(other.card_size.real_offset_y/2,piece.card_size.real_offset_y/2) ;
            }
        }



        return offset;
    }

    /**
     * Returns the bitmap centre [x, y] of this piece's correct board slot, without moving it. The
     * formula is the same as in check_position and insert_into_position but is not truncated to
     * int.
     */
    public double[] get_real_position(){
        double[] result={0,0};


        double x_center=main.getWidth()/2;
        double y_center=main.getHeight()/2;
        double x_temp=0;
        double y_temp=0;

        x_center=x_center-main.square/2;
        y_center=y_center-main.square/2;

        x_temp=x_center+((double)card_size.x_table*card_size.piece_size_w)-(card_size.real_offset_x);
        y_temp=y_center+((double)card_size.y_table*card_size.piece_size_h)-(card_size.real_offset_y);

        result[0]=x_temp+bitmap.getWidth()/2;
        result[1]=y_temp+bitmap.getHeight()/2;



        return result;
    }

    /**
     * Runs once per frame. It first advances any slide toward target_x and target_y, then draws
     * either the zoom frame or the plain bitmap at the current centre.
     */
    public void draw(Canvas canvas){

        if(animate){

            if(x!=target_x){
                // 0.2*10 is the double 2.0, and the compound assignment narrows it back to int, so
                // each axis moves 2 px per frame toward the target.
                x+=target_x-x>=0 ? 0.2*10 : -0.2*10;
            }

            if(y!=target_y){
                y+=target_y-y>=0 ? 0.2*10 : -0.2*10;
            }

            // Once both axes are within 15 px the piece jumps to the target and the slide ends, so
            // a step of 2 can never overshoot forever.
            if(Math.abs(x-target_x)<5*3 && Math.abs(y-target_y)<5*3){
                x=target_x;
                y=target_y;

                animate=false;
            }
        }



        if(is_zoom_animating){

            animate_zoom(bitmap,canvas);
        }else{
            canvas.drawBitmap(bitmap, x-bitmap.getWidth()/2f,y-bitmap.getHeight()/2f, null);

        }


    }



    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /**
     * Hit test for a touch-down: a square of side piece width times main.zoom, centred on x and y.
     * Example: width 100 at zoom 1.5 accepts points within 75 px on each axis. A miss clears
     * touched, so each down event sets the flag afresh.
     */
    public void handleActionDown(int eventX, int eventY) {
        int distance = (int)(card_size.piece_size_w*main.zoom);
        if (eventX >= (getX() - distance  /2) && (eventX <= (getX() + distance /2))) {
            if (eventY >= (getY() - distance /2) && (eventY <= (getY() + distance /2))) {
                // piece touched
                setTouched(true);

            } else {
                setTouched(false);
            }
        } else {
            setTouched(false);
        }
    }

    /**
     * Groups this piece with every neighbour already lying within snapping range, using the same
     * edge-point distances as check_adjacent_piece. Nothing is moved and no animation starts. All
     * four sides are checked without early return, so one call can join several neighbours.
     */
    public void initialize_incastro_tree() {


        int right_x=card_size.x_table+1;
        int right_y=card_size.y_table;

        int left_x=card_size.x_table-1;
        int left_y=card_size.y_table;

        int top_x=card_size.x_table;
        int top_y=card_size.y_table-1;

        int bottom_x=card_size.x_table;
        int bottom_y=card_size.y_table+1;

        int x_temp=0;
        int y_temp=0;
        int x_temp2=0;
        int y_temp2=0;

        //---------------------------------------------------------------right incastro
        if(right_x<main.puzzle_matrix.length){
            PuzzlePieceClass piece = main.puzzle_matrix[right_x][right_y];

            x_temp=piece.x+piece.bitmap.getWidth()/2-piece.card_size.piece_size_w/2;//x_table+1
            y_temp=piece.y+piece.bitmap.getHeight()/2;

            x_temp2=x+bitmap.getWidth()/2+piece.card_size.piece_size_w/2;
            y_temp2=y+bitmap.getHeight()/2;

            if(is_valid_incastro(get_distance(x_temp,y_temp,x_temp2,y_temp2))){
                int puzzle_map_index1=main.search_for_puzzles_map(this);
                int puzzle_map_index2=main.search_for_puzzles_map(piece);

                if(puzzle_map_index1!=puzzle_map_index2 || puzzle_map_index1==-1){

                    main.add_puzzle_map(this, piece);
                }
            }
        }

        //---------------------------------------------------------------left incastro
        if(left_x>=0){
            PuzzlePieceClass piece = main.puzzle_matrix[left_x][left_y];

            x_temp=piece.x+piece.bitmap.getWidth()/2+piece.card_size.piece_size_w/2;
            y_temp=piece.y+piece.bitmap.getHeight()/2;

            x_temp2=x+bitmap.getWidth()/2-piece.card_size.piece_size_w/2;
            y_temp2=y+bitmap.getHeight()/2;

            if(is_valid_incastro(get_distance(x_temp,y_temp,x_temp2,y_temp2))){
                int puzzle_map_index1=main.search_for_puzzles_map(this);
                int puzzle_map_index2=main.search_for_puzzles_map(piece);

                if(puzzle_map_index1!=puzzle_map_index2 || puzzle_map_index1==-1){

                    main.add_puzzle_map(this, piece);
                }
            }
        }

        //---------------------------------------------------------------top incastro
        if(top_y>=0){
            PuzzlePieceClass piece = main.puzzle_matrix[top_x][top_y];

            x_temp=piece.x+piece.bitmap.getWidth()/2;
            y_temp=piece.y+piece.bitmap.getHeight()/2+piece.card_size.piece_size_w/2;

            x_temp2=x+bitmap.getWidth()/2;
            y_temp2=y+bitmap.getHeight()/2-piece.card_size.piece_size_w/2;

            if(is_valid_incastro(get_distance(x_temp,y_temp,x_temp2,y_temp2))){
                int puzzle_map_index1=main.search_for_puzzles_map(this);
                int puzzle_map_index2=main.search_for_puzzles_map(piece);

                if(puzzle_map_index1!=puzzle_map_index2 || puzzle_map_index1==-1){

                    main.add_puzzle_map(this, piece);
                }
            }
        }


        //---------------------------------------------------------------bottom incastro
        if(bottom_y<main.puzzle_matrix[0].length){
            PuzzlePieceClass piece = main.puzzle_matrix[bottom_x][bottom_y];

            x_temp=piece.x+piece.bitmap.getWidth()/2;
            y_temp=piece.y+piece.bitmap.getHeight()/2-piece.card_size.piece_size_w/2;

            x_temp2=x+bitmap.getWidth()/2;
            y_temp2=y+bitmap.getHeight()/2+piece.card_size.piece_size_w/2;

            if(is_valid_incastro(get_distance(x_temp,y_temp,x_temp2,y_temp2))){
                int puzzle_map_index1=main.search_for_puzzles_map(this);
                int puzzle_map_index2=main.search_for_puzzles_map(piece);

                if(puzzle_map_index1!=puzzle_map_index2 || puzzle_map_index1==-1){

                    main.add_puzzle_map(this, piece);
                }
            }
        }
    }

    /**
     * Moves the piece straight to its solved board slot. The top-left is truncated to int before
     * half the bitmap size is added, matching the snap position used by check_position.
     */
    public void insert_into_position() {
        double x_center=main.getWidth()/2;
        double y_center=main.getHeight()/2;
        double x_temp=0;
        double y_temp=0;

        x_center=x_center-main.square/2;
        y_center=y_center-main.square/2;

        x_temp=x_center+((double)card_size.x_table*card_size.piece_size_w)-(card_size.real_offset_x);
        y_temp=y_center+((double)card_size.y_table*card_size.piece_size_h)-(card_size.real_offset_y);

        setX((int)x_temp+bitmap.getWidth()/2);
        setY((int)y_temp+bitmap.getHeight()/2);

    }


    public boolean isTouched() {
        return touched;
    }

    /**
     * Snapping threshold: strictly under 20% of the piece width, computed in integer arithmetic,
     * so width 100 gives a limit of 20 px and width 99 gives 19.
     */
    public boolean is_valid_incastro(double distancia) {
        return distancia < card_size.piece_size_w*20/100;

    }

    public void setTouched(boolean touched) {
        this.touched = touched;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    /**
     * Restarts the zoom on this piece and, if it belongs to a group, on every other member too. A
     * whole group then pulses together after any snap.
     */
    public void start_zoom_animation() {
        token=0;
        is_zoom_animating=true;

        int puzzle_map_index = main.search_for_puzzles_map(this);
        if(puzzle_map_index != -1){


            for(String key: main.puzzle_current_pieces.get(puzzle_map_index).list.keySet()) {
                PuzzlePieceClass element = main.puzzle_current_pieces.get(puzzle_map_index).list.get(key);

                // This piece is skipped by index because its own token and flag were reset just
                // above.
                if(element.index!=index){
                    main.puzzle_current_pieces.get(puzzle_map_index).list.get(key).token=0;
                    main.puzzle_current_pieces.get(puzzle_map_index).list.get(key).is_zoom_animating=true;
                }

            }
        }

    }
}
