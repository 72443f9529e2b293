/*
 * Represents one draggable jigsaw piece of a sudoku board. The constructor cuts the supplied image
 * to a rectangle with semicircular tabs and holes chosen to fit neighbours already stored in
 * main.puzzle_matrix, and writes the chosen side flags back into the shared card_size so that
 * later neighbours can match them. x and y hold the centre of the cut bitmap: draw renders there,
 * handleActionDown tests touches against it, and check_position snaps the piece into the nearest
 * free slot whose piece carries the same sudoku_number. Snapping or set_to_real_position locks the
 * piece and records the slot through main.set_assigned_position, and a snap also starts a short
 * grow animation that draw advances each frame.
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
import com.taldario.puzzle.R;

public class SudokuPieceClass {


    ////////////////////////////////////////////////
    // GENERAL

    public Bitmap bitmap;
    public int index = 0;
    /**
     * Pieces with equal values are interchangeable when snapping, because get_nearest_position
     * accepts any free slot that belongs to a piece with the same number.
     */
    public int sudoku_number = 0;

    public int target_x = 0;
    public int target_y = 0;

    /**
     * Centre of the cut bitmap in view coordinates; drawing, snapping and positioning subtract
     * half the bitmap size to get its top-left corner.
     */
    public int x;
    public int y;

    private Context ctx;

    public boolean animate = false;
    /**
     * Cleared by a successful snap and by set_to_real_position; once false, handleActionDown
     * reports no touch.
     */
    public boolean can_move = true;

    private boolean touched;

    ////////////////////////////////////////////////
    // PUZZLE

    public Path puzzlePath = null;
    public boolean loaded = false;

    public Card_size card_size = null;

    public SudokuMainGameView main = null;

    /**
     * Radius of every tab and hole arc, copied from card_size.piece_incastro_size before any arc
     * is added.
     */
    public float circle_size = 0;
    public float centerX = 0;
    public float centerY = 0;

    public boolean is_zoom_animating = false;

    /**
     * Zoom progress counter, accumulated from main.thread.deltaTime and reset by
     * start_zoom_animation; the animation ends once it reaches 40.
     */
    long token = 0;

    ////////////////////////////////////////////////
    // FUNCTION

    SudokuPieceClass(Bitmap bmp, Card_size card_size, SudokuMainGameView main)
    {
        bitmap = bmp;

        this.main = main;

        this.card_size = card_size;

        // Same size as the source, so the source and destination rectangles of the masking draw
        // coincide.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        // Must run before the path is drawn: it builds puzzlePath and fills
        // card_size.real_offset_x/y, which the arcs and all later positioning read.
        calculatePuzzlePath(bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        // Only the coverage of the path matters; under SRC_IN the bitmap's pixels replace this
        // colour wherever the shape was painted and vanish elsewhere.
        paint.setColor(color);
        canvas.drawPath(puzzlePath, paint);

        // keep only the part of the image that lies inside the piece shape
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        // The uncut image is dropped; every later size calculation uses the cut bitmap's width and
        // height.
        bitmap = output;
    }

    private void calculatePuzzlePath(int bmp_w, int bmp_h) {

        circle_size = card_size.piece_incastro_size;

        // Uses the raw, possibly negative offsets, unlike the path below, which uses the clamped
        // ones.
        centerX = card_size.piece_size_w / 2 + card_size.offset_x;
        centerY = card_size.piece_size_h / 2 + card_size.offset_y;

        puzzlePath = new Path();

        // Negative offsets are clamped to 0, so the rectangle only ever shifts right or down
        // inside the bitmap; for example an offset_x of 15 gives 15 and one of -12 gives 0.
        int real_offset_x = (int)Math.abs(card_size.offset_x);
        real_offset_x = card_size.offset_x > 0 ? real_offset_x : 0;

        int real_offset_y = (int)Math.abs(card_size.offset_y);
        real_offset_y = card_size.offset_y > 0 ? real_offset_y : 0;

        card_size.real_offset_x = real_offset_x;
        card_size.real_offset_y = real_offset_y;

        puzzlePath.addRect(real_offset_x, real_offset_y, real_offset_x + card_size.piece_size_w, real_offset_y + card_size.piece_size_h, Path.Direction.CCW);

        // Even-odd filling turns each half-disc arc into a hole where it overlaps the rectangle
        // and into a tab where it lies outside it.
        puzzlePath.setFillType(Path.FillType.EVEN_ODD);

        int neighbour_x = 0;
        int neighbour_y = 0;

        // holes inward / tabs outward, matched against the neighbours
        if (card_size.x_table - 1 >= 0)
        {
            // A left column exists, so this side takes the opposite of the neighbour's right side.
            // If that slot is still null, no arc is added and left_outside keeps its current
            // value.
            neighbour_x = card_size.x_table - 1;
            neighbour_y = card_size.y_table;
            card_size.external_left_margin = true;

            if (main.puzzle_matrix[neighbour_x][neighbour_y] != null)
            {
                if (main.puzzle_matrix[neighbour_x][neighbour_y].card_size.right_outside)
                {
                    add_puzzle_attach("left_inside");
                    card_size.left_outside = false;
                }
                else
                {
                    add_puzzle_attach("left_outside");
                    card_size.left_outside = true;

                }
            }
        }
        else
        {
            // The leftmost column gets a hole on its outer edge.
            add_puzzle_attach("left_inside");
            card_size.left_outside = false;
        }

        // Mirrors the left rule, but an empty neighbour slot or the rightmost column gets a tab,
        // so a neighbour built later sees right_outside and answers with a hole.
        if (card_size.x_table + 1 < main.puzzle_matrix.length)
        {

            card_size.external_right_margin = true;

            neighbour_x = card_size.x_table + 1;
            neighbour_y = card_size.y_table;

            if (main.puzzle_matrix[neighbour_x][neighbour_y] != null)
            {
                if (main.puzzle_matrix[neighbour_x][neighbour_y].card_size.left_outside)
                {
                    add_puzzle_attach("right_inside");
                    card_size.right_outside = false;
                }
                else
                {
                    add_puzzle_attach("right_outside");
                    card_size.right_outside = true;
                }
            }
            else
            {
                add_puzzle_attach("right_outside");
                card_size.right_outside = true;
            }

        }
        else
        {
            add_puzzle_attach("right_outside");
            card_size.right_outside = true;
        }

        // Top follows the upper neighbour's bottom side; an empty slot above, or the top row, gets
        // a hole.
        if (card_size.y_table - 1 >= 0)
        {

            card_size.external_top_margin = true;

            neighbour_y = card_size.y_table - 1;
            neighbour_x = card_size.x_table;

            if (main.puzzle_matrix[neighbour_x][neighbour_y] != null)
            {
                if (main.puzzle_matrix[neighbour_x][neighbour_y].card_size.bottom_outside)
                {
                    add_puzzle_attach("top_inside");
                    card_size.top_outside = false;
                }
                else
                {
                    add_puzzle_attach("top_outside");
                    card_size.top_outside = true;
                }

            }
            else
            {
                add_puzzle_attach("top_inside");
                card_size.top_outside = false;
            }

        }
        else
        {
            add_puzzle_attach("top_inside");
            card_size.top_outside = false;
        }

        // Bottom follows the lower neighbour's top side; an empty slot below, or the bottom row,
        // gets a tab. The row count is read from column 0.
        if (card_size.y_table + 1 < main.puzzle_matrix[0].length)
        {

            card_size.external_bottom_margin = true;

            neighbour_y = card_size.y_table + 1;
            neighbour_x = card_size.x_table;

            if (main.puzzle_matrix[neighbour_x][neighbour_y] != null)
            {
                if (main.puzzle_matrix[neighbour_x][neighbour_y].card_size.top_outside)
                {
                    add_puzzle_attach("bottom_inside");
                    card_size.bottom_outside = false;
                }
                else
                {
                    add_puzzle_attach("bottom_outside");
                    card_size.bottom_outside = true;
                }
            }
            else
            {
                add_puzzle_attach("bottom_outside");
                card_size.bottom_outside = true;
            }

        }
        else
        {
            add_puzzle_attach("bottom_outside");
            card_size.bottom_outside = true;
        }
    }

    /**
     * adds the given attachment arc on one side of the piece
     * 
     * @param attachType
     *            side and direction of the attachment
     */
    public void add_puzzle_attach(String attachType) {

        // Each oval is a circle of radius circle_size centred on the midpoint of one side of the
        // shifted rectangle, and the start angle and sweep pick the half inside (hole) or outside
        // (tab). Angles start at three o'clock and positive sweeps run clockwise on screen, so 0
        // to -180 covers the upper half, inside the piece. A string that matches no branch adds
        // nothing.
        if (attachType.equals("bottom_inside")) {

            RectF oval = new RectF(card_size.piece_size_w / 2 + card_size.real_offset_x - circle_size, card_size.piece_size_h + card_size.real_offset_y - circle_size,
                    card_size.piece_size_w / 2 + card_size.real_offset_x + circle_size, card_size.piece_size_h + card_size.real_offset_y + circle_size);

            puzzlePath.addArc(oval, 0, -180);
        }

        // 0 to 180 covers the lower half, below the bottom edge, which gives a tab.
        if (attachType.equals("bottom_outside")) {

            RectF oval = new RectF(card_size.piece_size_w / 2 + card_size.real_offset_x - circle_size, card_size.piece_size_h + card_size.real_offset_y - circle_size,
                    card_size.piece_size_w / 2 + card_size.real_offset_x + circle_size, card_size.piece_size_h + card_size.real_offset_y + circle_size);

            puzzlePath.addArc(oval, 0, 180);

        }

        // At the top edge the lower half lies inside the piece, which gives a hole.
        if (attachType.equals("top_inside")) {

            RectF oval = new RectF(card_size.piece_size_w / 2 + card_size.real_offset_x - circle_size, card_size.real_offset_y + 0 - circle_size,
                    card_size.piece_size_w / 2 + card_size.real_offset_x + circle_size, card_size.real_offset_y + 0 + circle_size);

            puzzlePath.addArc(oval, 0, 180);

        }

        if (attachType.equals("top_outside")) {

            RectF oval = new RectF(card_size.piece_size_w / 2 + card_size.real_offset_x - circle_size, card_size.real_offset_y + 0 - circle_size,
                    card_size.piece_size_w / 2 + card_size.real_offset_x + circle_size, card_size.real_offset_y + 0 + circle_size);

            puzzlePath.addArc(oval, 0, -180);

        }


        // -90 sweeping 180 covers the right half, outside the right edge.
        if (attachType.equals("right_outside")) {

            RectF oval = new RectF(card_size.piece_size_w + card_size.real_offset_x - circle_size, card_size.piece_size_h / 2 + card_size.real_offset_y - circle_size,
                    card_size.piece_size_w + card_size.real_offset_x + circle_size, card_size.piece_size_h / 2 + card_size.real_offset_y + circle_size);

            puzzlePath.addArc(oval, -90, 180);

        }

        // 90 sweeping 180 covers the left half, inside the right edge.
        if (attachType.equals("right_inside")) {

            RectF oval = new RectF(card_size.piece_size_w + card_size.real_offset_x - circle_size, card_size.piece_size_h / 2 + card_size.real_offset_y - circle_size,
                    card_size.piece_size_w + card_size.real_offset_x + circle_size, card_size.piece_size_h / 2 + card_size.real_offset_y + circle_size);

            puzzlePath.addArc(oval, 90, 180);

        }

        // 90 sweeping back to -90 passes through 0, the right half, which is inside the left edge.
        if (attachType.equals("left_inside")) {

            RectF oval = new RectF(card_size.real_offset_x + 0 - circle_size, card_size.piece_size_h / 2 + card_size.real_offset_y - circle_size,
                    card_size.real_offset_x + 0 + circle_size, card_size.piece_size_h / 2 + card_size.real_offset_y + circle_size);

            puzzlePath.addArc(oval, 90, -180);

        }

        // -90 sweeping back through 180 covers the left half, outside the piece.
        if (attachType.equals("left_outside")) {

            RectF oval = new RectF(card_size.real_offset_x + 0 - circle_size, card_size.piece_size_h / 2 + card_size.real_offset_y - circle_size,
                    card_size.real_offset_x + 0 + circle_size, card_size.piece_size_h / 2 + card_size.real_offset_y + circle_size);

            puzzlePath.addArc(oval, -90, -180);

        }

    }

    public void animate_zoom(Bitmap bmp, Canvas canvas)
    {
        token+=main.thread.deltaTime;

        // Each side grows linearly by up to 20 pixels; a token of 20 gives 0.5 and a width of
        // w+10. Progress is not clamped, so a frame that reaches a token of 48 draws w+24 before
        // the flag clears.
        float percentage = ((float)token/(float)40);

        int new_w = (int)((bmp.getWidth())*(1-percentage)+(bmp.getWidth()+20)*(percentage));
        int new_h = (int)((bmp.getHeight())*(1-percentage)+(bmp.getHeight()+20)*(percentage));

        // The top-left corner stays where the unscaled bitmap sits, so the piece grows toward the
        // right and bottom rather than around its centre.
        canvas.drawBitmap(bmp, null, new Rect(
                x - bmp.getWidth() / 2, y - bmp.getHeight() / 2, (x - bmp.getWidth() / 2) + new_w, (y - bmp.getHeight() / 2) + new_h), null);

        if (percentage >= 1) is_zoom_animating = false;

    }

    public void check_position()
    {
        double area_left = main.getWidth()/2;
        double area_top = main.getHeight()/2;

        // area_left and area_top are the top-left corner of the puzzle area, which is centred in
        // the view.
        area_left = area_left - main.puzzle_area_size/2;
        area_top = area_top - main.puzzle_area_size/2;

        // The slot is chosen among the free slots of pieces with this sudoku_number, so the piece
        // may land on another piece's home.
        int[] nearest_position = get_nearest_position();

        // Top-left corner the bitmap needs for that slot: the slot's column times the piece width
        // from the area's left edge, minus the clamped offset. These locals shadow the
        // target_x/target_y fields, which stay unchanged.
        double target_x = ((nearest_position[0]*card_size.piece_size_w) + area_left) - card_size.real_offset_x;
        double target_y = ((nearest_position[1]*card_size.piece_size_h) + area_top) - card_size.real_offset_y;

        int x_ = (x-bitmap.getWidth()/2);
        int y_ = (y-bitmap.getHeight()/2);

        // Snaps only when the bitmap's top-left corner is strictly within a quarter of the piece
        // width on both axes; the width is used for the vertical test too. With a piece_size_w of
        // 100 the tolerance is 25 pixels.
        if ((Math.abs(x_ - target_x) < ((card_size.piece_size_w*25)/100)) && (Math.abs(y_ - target_y) < ((card_size.piece_size_w*25)/100)))
        {

            // Converts the slot's top-left corner back to the centre that x and y hold.
            x = (int)target_x+bitmap.getWidth()/2;
            y = (int)target_y+bitmap.getHeight()/2;

            start_zoom_animation();

            main.main.playSound(R.raw.vvv);
            // Locking comes before the end check, and check_end_puzzle runs after
            // set_assigned_position so that it sees this slot as taken.
            can_move = false;
            main.set_assigned_position(nearest_position[0],nearest_position[1]);
            main.check_end_puzzle();
        }

    }

    public void draw (Canvas canvas)
    {
        // Both paths place the bitmap's top-left corner at the centre minus half its size.
        if (is_zoom_animating) animate_zoom(bitmap, canvas);
        else canvas.drawBitmap(bitmap, x - bitmap.getWidth() / 2.0F, y - bitmap.getHeight() / 2.0F, null);
    }

    public int getX()
    {
        return x;
    }

    public int getY()
    {
        return y;
    }

    public int [] get_nearest_position()
    {

        // Distances are measured between top-left corners: this piece's current corner and each
        // candidate's home corner from get_real_position.
        int x_ = (x-bitmap.getWidth()/2);
        int y_ = (y-bitmap.getHeight()/2);

        double min_distance = -1;

        int id = -1;

        for (int i=0; i<main.puzzle.size(); i++)
        {
            if (main.puzzle.get(i).sudoku_number == sudoku_number)
            {
                // Slots already taken by a snapped or placed piece are skipped; this piece's own
                // slot counts while it is free.
                if (main.assigned_position_matrix[main.puzzle.get(i).card_size.x_table][main.puzzle.get(i).card_size.y_table]==false)
                {
                    double [] real_position = main.puzzle.get(i).get_real_position();

                    double new_distance = Math.sqrt(
                            Math.pow(x_-real_position[0],2) +
                                    Math.pow(y_-real_position[1],2)
                    );

                    // The first candidate is always taken, and later ones replace it only when
                    // strictly closer, so ties keep the earlier list entry.
                    if ((id == -1) || (min_distance>new_distance))
                    {
                        min_distance = new_distance;
                        id = i;
                    }
                }
            }
        }

        // If no candidate was found, id is still -1; callers therefore need at least one free slot
        // with this number.
        return new int[] {main.puzzle.get(id).card_size.x_table,main.puzzle.get(id).card_size.y_table};
    }

    public double [] get_real_position()
    {
        // Same layout formula as check_position, applied to this piece's own grid cell; returns
        // the bitmap's top-left corner as x, then y.
        double area_left = main.getWidth()/2;
        double area_top = main.getHeight()/2;

        area_left = area_left - main.puzzle_area_size/2;
        area_top = area_top - main.puzzle_area_size/2;

        double target_x = ((card_size.x_table*card_size.piece_size_w) + area_left) - card_size.real_offset_x;
        double target_y = ((card_size.y_table*card_size.piece_size_h) + area_top) - card_size.real_offset_y;

        return new double[]{target_x,target_y};
    }

    public void handleActionDown(int eventX, int eventY) {

        // Locked pieces never report a touch, so a snapped piece cannot be dragged again.
        if (can_move == false)
        {
            setTouched(false);
            return;
        }

        // hit_size is the full side of a square hit box. The square is the piece
        // width scaled by zoom and centred on x/y. For example, a width of 80 with zoom 1.5
        // accepts touches within 60 px of the centre on each axis.
        int hit_size = (int) (card_size.piece_size_w * main.zoom);

        // touch falls inside the square around the piece centre
        if (eventX >= (x - (hit_size / 2)) && eventX <= (x + (hit_size / 2))) {
            // Both bounds are inclusive, and the same width-based size is used vertically.
            if (eventY >= (y - (hit_size / 2)) && eventY <= (y + (hit_size / 2))) {

                setTouched(true);

            } else {
                setTouched(false);
            }
        } else {
            setTouched(false);
        }

    }

    public boolean isTouched() {
        return touched;
    }

    public void setTouched(boolean touched) {
        this.touched = touched;
    }

    public void setX(int _x)
    {
        x = _x;
    }

    public void setY(int _y)
    {
        y = _y;
    }

    public void set_to_real_position()
    {

        // Places the piece on its own home cell without the snap tolerance, animation, sound or
        // end check; it still locks the piece and marks the cell assigned.
        double area_left = main.getWidth()/2;
        double area_top = main.getHeight()/2;

        area_left = area_left - main.puzzle_area_size/2;
        area_top = area_top - main.puzzle_area_size/2;

        double target_x = ((card_size.x_table*card_size.piece_size_w) + area_left) - card_size.real_offset_x;
        double target_y = ((card_size.y_table*card_size.piece_size_h) + area_top) - card_size.real_offset_y;

        x = (int)target_x + bitmap.getWidth()/2;
        y = (int)target_y + bitmap.getHeight()/2;

        can_move = false;

        main.set_assigned_position(card_size.x_table,card_size.y_table);

    }

    public void start_zoom_animation()
    {
        // Restarts progress at 0; from then on draw calls animate_zoom until the progress reaches
        // 1.
        token = 0;
        is_zoom_animating = true;
    }

}
