/*
 * Builds one jigsaw-style piece for the sudoku board by cutting an image to a rectangle with
 * optional half-circle tabs or notches on its sides, then draws it. The constructor keeps a copy
 * of the image. The add_* flags and card_size's side flags must be set before initialize, because
 * initialize reads them when it builds puzzlePath through calculatePuzzlePath and
 * add_puzzle_attach and then masks the copy with that path. calculatePuzzlePath writes clamped
 * offsets into the shared card_size, and add_puzzle_attach and get_real_position read them back.
 */
package com.taldario.sudoku;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.taldario.magicjigsaw.Card_size;

public class SudokuPieceBorderClass {

    private boolean touched;

    /**
     * Centre of the piece in view coordinates; draw places the bitmap's middle here.
     */
    public int x;
    public int y;
    private Context ctx;

    //dati caricati mi servono
    public int index=0;
    public int sudoku_number=0;
    public int target_x=0;
    public int target_y=0;

    //animazione
    public boolean animate=false;
    /**
     * Holds the constructor's copy until initialize replaces it with the masked piece.
     */
    public Bitmap bitmap;

    public boolean can_move=true;

    /**
     * Stays null until initialize runs calculatePuzzlePath.
     */
    public Path puzzlePath=null;

    public boolean loaded=false;

    public Card_size card_size=null;

    public SudokuMainGameView main=null;

    //add incastri

    public boolean add_top=false;
    /**
     * Each flag adds one tab or notch on that side when initialize runs; setting a flag afterwards
     * changes nothing until initialize is called again.
     */
    public boolean add_left=false;
    public boolean add_right=false;
    public boolean add_bottom=false;

    public float circle_size=0;
    /**
     * Uses the raw card_size offsets, not the clamped real offsets.
     */
    public float centerX=0;
    public float centerY=0;

    /**
     * Draws the source into a new ARGB_8888 bitmap of the same size, so this object holds only its
     * own copy.
     */
    SudokuPieceBorderClass(Bitmap bitmap, Card_size card_size, SudokuMainGameView main){

        this.bitmap=bitmap;


        this.main=main;

        this.card_size=card_size;

        Bitmap puzzle_pezzo;
        puzzle_pezzo=Bitmap.createBitmap(this.bitmap.getWidth(), this.bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas ca= new Canvas(puzzle_pezzo);
        Paint paint_image=new Paint();
        Rect sourceRect = new Rect(0, 0, this.bitmap.getWidth(), this.bitmap.getHeight());
        ca.drawBitmap(this.bitmap, sourceRect, sourceRect, paint_image);

        this.bitmap=puzzle_pezzo;

    }

    /**
     * Gives the body rectangle a corner at the clamped offsets, then adds one half-disc on each
     * flagged side.
     */
    private void calculatePuzzlePath(int bmp_w, int bmp_h) {

        circle_size=card_size.piece_incastro_size;

        centerX=card_size.piece_size_w / 2.0F + card_size.offset_x;
        centerY=card_size.piece_size_h / 2.0F + card_size.offset_y;

        puzzlePath = new Path();

        // A positive offset is kept as it is; zero or a negative offset becomes 0. For example,
        // offset_x of -10 gives 0 and 20 gives 20.
        int real_offset_x=(int)Math.abs(card_size.offset_x);
        if (card_size.offset_x<=0){real_offset_x=0;}
        int real_offset_y=(int)Math.abs(card_size.offset_y);
        if (card_size.offset_y<=0){real_offset_y=0;}

        // Stored in card_size because add_puzzle_attach and get_real_position read the clamped
        // values from there.
        card_size.real_offset_x=real_offset_x;
        card_size.real_offset_y=real_offset_y;

        // The body is piece_size_w wide and piece_size_h high, so the tabs sit on its edges.
        puzzlePath.addRect(real_offset_x, real_offset_y, real_offset_x + card_size.piece_size_w, real_offset_y + card_size.piece_size_h, Path.Direction.CCW);

        // With even-odd filling, a half-disc inside the rectangle is covered twice and left empty,
        // which makes a notch; a half-disc outside is covered once, which makes a tab.
        puzzlePath.setFillType(Path.FillType.EVEN_ODD);


        if(add_left) {
            if (!card_size.left_outside) {

                add_puzzle_attach("left_inside");
            }
            if (card_size.left_outside) {

                add_puzzle_attach("left_outside");
            }
        }

        if(add_right){
            if(!card_size.right_outside) {
                add_puzzle_attach("right_inside");
            }
            if(card_size.right_outside){
                add_puzzle_attach("right_outside");
            }
        }

        if(add_top){
            if(!card_size.top_outside) {
                add_puzzle_attach("top_inside");
            }
            if(card_size.top_outside){
                add_puzzle_attach("top_outside");

            }

        }

        if(add_bottom){
            if(!card_size.bottom_outside) {
                add_puzzle_attach("bottom_inside");
            }
            if(card_size.bottom_outside){
                add_puzzle_attach("bottom_outside");

            }
        }



    }

    /**
     * Adds a half-disc whose circle is centred on the midpoint of one edge; "inside" sweeps the
     * half into the body and "outside" sweeps it away from it. It expects puzzlePath to exist and
     * the real offsets to be set, and a type string that matches no case adds nothing.
     */
    public void add_puzzle_attach(String type) {

        if (type.equals("bottom_inside")) {
            // With real offsets 20, piece size 100 and circle_size 15, the oval spans x 55 to 85
            // and y 105 to 135; a sweep of -180 covers the upper half, which lies in the body.
            RectF oval = new RectF(card_size.real_offset_x + ( card_size.piece_size_w / 2.0F) - circle_size, card_size.real_offset_y + card_size.piece_size_h - circle_size, card_size.real_offset_x + ( card_size.piece_size_w / 2.0F) + circle_size, card_size.real_offset_y + card_size.piece_size_h + (circle_size));
            puzzlePath.addArc(oval, 0, -180);
        }
        if (type.equals("bottom_outside")) {
            RectF oval = new RectF(card_size.real_offset_x + ( card_size.piece_size_w / 2.0F) - circle_size, card_size.real_offset_y + card_size.piece_size_h - circle_size, card_size.real_offset_x + ( card_size.piece_size_w / 2.0F) + circle_size, card_size.real_offset_y + card_size.piece_size_h + (circle_size));

            puzzlePath.addArc(oval, 0, 180);
        }

        if (type.equals("top_inside")) {
            RectF oval = new RectF(card_size.real_offset_x + ( card_size.piece_size_w / 2.0F) - circle_size, card_size.real_offset_y + 0 - circle_size, card_size.real_offset_x + ( card_size.piece_size_w / 2.0F) + circle_size, card_size.real_offset_y + 0 + (circle_size));
            puzzlePath.addArc(oval, 0, 180);
        }
        if (type.equals("top_outside")) {
            RectF oval = new RectF(card_size.real_offset_x + ( card_size.piece_size_w / 2.0F) - circle_size, card_size.real_offset_y + 0 - circle_size, card_size.real_offset_x + ( card_size.piece_size_w / 2.0F) + circle_size, card_size.real_offset_y + 0 + (circle_size));
            puzzlePath.addArc(oval, 0, -180);
        }
        if (type.equals("right_outside")) {
            RectF oval = new RectF(card_size.real_offset_x + ( card_size.piece_size_w ) - circle_size, card_size.real_offset_y + card_size.piece_size_h / 2.0F - circle_size, card_size.real_offset_x + ( card_size.piece_size_w ) + circle_size, card_size.real_offset_y + card_size.piece_size_h / 2.0F + (circle_size));
            puzzlePath.addArc(oval, -90, 180);
        }
        if (type.equals("right_inside")) {
            RectF oval = new RectF(card_size.real_offset_x + ( card_size.piece_size_w ) - circle_size, card_size.real_offset_y + card_size.piece_size_h / 2.0F - circle_size, card_size.real_offset_x + ( card_size.piece_size_w ) + circle_size, card_size.real_offset_y + card_size.piece_size_h / 2.0F + (circle_size));
            puzzlePath.addArc(oval, +90, 180);
        }
        if (type.equals("left_inside")) {
            RectF oval = new RectF(card_size.real_offset_x + 0 - circle_size, card_size.real_offset_y + card_size.piece_size_h / 2.0F - circle_size, card_size.real_offset_x + 0 + circle_size, card_size.real_offset_y + card_size.piece_size_h / 2.0F+ (circle_size));
            puzzlePath.addArc(oval, 90, -180);
        }
        if (type.equals("left_outside")) {
            RectF oval = new RectF(card_size.real_offset_x + 0 - circle_size, card_size.real_offset_y + card_size.piece_size_h / 2.0F - circle_size, card_size.real_offset_x + 0 + circle_size, card_size.real_offset_y + card_size.piece_size_h / 2.0F+ (circle_size));
            puzzlePath.addArc(oval, -90, -180);
        }
    }


    /**
     * With a bitmap 140 wide and x of 300, the left edge lands at 230.
     */
    public void draw(Canvas canvas){
            canvas.drawBitmap(bitmap,x-(bitmap.getWidth()/2f),y-(bitmap.getHeight()/2f),null);
    }

    public int getX(){return x;}
    public int getY(){return y;}

    public void setX(int x){
        this.x=x;
    }

    public void setY(int y){
        this.y=y;
    }



    /**
     * Returns where the bitmap's top-left corner goes so that its body rectangle fills its board
     * cell, with the board area centred in the view.
     */
    public double[] get_real_position(){

        //calcola offset zoomato
        double offset_x = ((double)(main.getWidth() / 2)) - ((double)(main.puzzle_area_size / 2));
        double offset_y = ((double)(main.getHeight() / 2)) - ((double)(main.puzzle_area_size / 2));


        // With a view 1080 wide, puzzle_area_size 900, x_table 2, piece width 100 and
        // real_offset_x 20, this gives 90 + 200 - 20 = 270.
        double offset_x_pieza = card_size.x_table * card_size.piece_size_w +offset_x-card_size.real_offset_x;
        double offset_y_pieza = card_size.y_table * card_size.piece_size_h +offset_y-card_size.real_offset_y;
        return new double[]{offset_x_pieza,offset_y_pieza};
    }

    /**
     * Turns the stored image into the shaped piece.
     */
    public void initialize(){

        Bitmap puzzle_pezzo;
        //disegna pezzo
        puzzle_pezzo=Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas ca= new Canvas(puzzle_pezzo);
        Paint paint_image=new Paint();
        Rect sourceRect = new Rect(0, 0, bitmap.getWidth(), this.bitmap.getHeight());
        // The bmp_w and bmp_h arguments are not used; the shape comes only from card_size and the
        // add_* flags.
        calculatePuzzlePath(bitmap.getWidth(),bitmap.getHeight());
        paint_image.setAntiAlias(true);
        ca.drawARGB(0, 0, 0, 0);
        // Only the alpha of this fill matters, since SRC_IN keeps the image's colour and takes its
        // alpha from what is already drawn.
        paint_image.setColor(0xff424242);
        ca.drawPath(puzzlePath, paint_image);
        // keep only the image pixels that fall inside the piece shape
        paint_image.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Must follow the path fill; drawn onto an empty canvas, SRC_IN would leave nothing
        // visible.
        ca.drawBitmap(bitmap, sourceRect, sourceRect, paint_image);

        this.bitmap=puzzle_pezzo;




    }

}
