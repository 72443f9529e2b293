/*
 * Holds the sliding puzzle's board state and logic. LoadPieces cuts a centred image square into a
 * grid of pieces_number cells, leaving the bottom-right cell empty, then shuffles with
 * ReorderPuzzle. puzzle_matrix, indexed [column][row], records each piece's cell and marks the gap
 * with null; the puzzle list fixes drawing order. handle_touch_movement drags a piece next to the
 * gap along one axis through MoveElement. On release it snaps the piece to the gap or back to its
 * own cell, then checks for completion. Piece x and y are centre coordinates measured from the
 * board corner given by get_area_position.
 */
package com.taldario.sliding_puzzle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Random;

public class SlidingPuzzleHelper {

    /**
     * Cells including the gap; the side length is (int) Math.sqrt of this, so 16 gives a 4x4 board
     * with 15 pieces.
     */
    public int pieces_number = 16;

    public Bitmap work_area = null;

    public int area_size = 0;

    public int square = 10;
    public int piece_size = 0;
    public SlidingPuzzleMainGameView main = null;
    /**
     * Drawing order: later entries are painted over earlier ones, so a grabbed piece is moved to
     * the end.
     */
    public ArrayList<SlidingPuzzlePIeceStruct> puzzle = new ArrayList<SlidingPuzzlePIeceStruct>();

    /**
     * Indexed [column][row]; each cell holds its piece, and the one null cell is the gap.
     */
    public SlidingPuzzlePIeceStruct puzzle_matrix[][] = null;

    public SlidingPuzzleHelper(SlidingPuzzleMainGameView m) {
        main = m;
    }

    /**
     * Returns a new ARGB_8888 bitmap filled with one colour, used as the board background.
     */
    public static Bitmap createImage(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(color);
        canvas.drawRect(0F, 0F, (float) width, (float) height, paint);
        return bitmap;
    }

    Rect work_area_rect = new Rect();

    /**
     * The board side is 75% of the view's shorter side; for example, 1080x1920 gives 810.
     * LoadPieces and the position helpers read area_size, so this must run after the view has its
     * size and before them.
     */
    public void define_area_size() {
        int shorter_side = Math.min(main.getWidth(), main.getHeight());
        area_size = (shorter_side * 75) / 100;
    }

    /**
     * Piece dragged in the current gesture; null between gestures.
     */
    public SlidingPuzzlePIeceStruct puzzle_in_movement = null;
    public SlidingPuzzlePIeceStruct last_moved = null;
    /**
     * At touch down, movement_x/y store the finger position and start_x/y the piece centre;
     * ACTION_MOVE adds the finger delta to that centre.
     */
    public int movement_x = 0;
    public int movement_y = 0;

    public int start_x = 0;
    public int start_y = 0;


    public void handle_touch_movement(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (puzzle_in_movement == null) {
                // The last moved piece is tested first; on a hit, the list is neither scanned nor
                // reordered.
                if (last_moved != null) {
                    last_moved.handleActionDown((int) event.getX(), (int) event.getY());
                    if (last_moved.isTouched()) {
                        movement_x = (int) event.getX();
                        movement_y = (int) event.getY();
                        start_x = last_moved.x;
                        start_y = last_moved.y;
                        puzzle_in_movement = last_moved;
                    }
                }
                if (puzzle_in_movement == null) {
                    // Scanning from the end lets the topmost drawn piece win; the hit piece is
                    // moved to the end so it draws above the others.
                    for (int i = puzzle.size() - 1; i >= 0; i--) {
                        puzzle.get(i).handleActionDown((int) event.getX(), (int) event.getY());
                        if (puzzle.get(i).isTouched()) {
                            movement_x = (int) event.getX();
                            movement_y = (int) event.getY();
                            start_x = puzzle.get(i).x;
                            start_y = puzzle.get(i).y;
                            puzzle_in_movement = puzzle.get(i);
                            last_moved = puzzle.get(i);
                            puzzle.remove(i);
                            puzzle.add(puzzle_in_movement);
                            break;
                        }
                    }
                }
            }
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (puzzle_in_movement != null) {
                if (puzzle_in_movement.isTouched()) {
                    // Candidate centre = start + finger delta; for example, start 300, down at 320
                    // and now at 360 gives 340. MoveElement then clamps it.
                    int x = (int) (start_x + (event.getX() - movement_x));
                    int y = (int) (start_y + (event.getY() - movement_y));
                    MoveElement(puzzle_in_movement, start_x, start_y, x, y);
                }
            }

        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            movement_x = 0;
            movement_y = 0;
            start_x = 0;
            start_y = 0;
            if (puzzle_in_movement != null) {
                if (puzzle_in_movement.isTouched()) {
                    int[] to_fill = getFreeGrid();


                    int[] from_centre = getPositionForGrid(puzzle_in_movement, puzzle_in_movement.current_x, puzzle_in_movement.current_y);
                    int[] to_centre = getPositionForGrid(puzzle_in_movement, to_fill[0], to_fill[1]);
                    // The piece stays only if distance_from < 0.8 * distance_to. With distance_to
                    // 100, a piece 70 from home snaps back and one 85 away fills the gap. A piece
                    // released at its own cell centre has distance_from 0 and stays.
                    double distance_from = Math.sqrt(Math.pow(puzzle_in_movement.x - from_centre[0], 2) + Math.pow(puzzle_in_movement.y - from_centre[1], 2));
                    double distance_to = Math.sqrt(Math.pow(puzzle_in_movement.x - to_centre[0], 2) + Math.pow(puzzle_in_movement.y - to_centre[1], 2));
                    // Snap back to the original cell when clearly closer to it than to the free one
                    if (distance_from < distance_to - ((distance_to * 20) / 100)) {
                        to_fill[0] = puzzle_in_movement.current_x;
                        to_fill[1] = puzzle_in_movement.current_y;
                        to_centre[0] = from_centre[0];
                        to_centre[1] = from_centre[1];
                    }
                    // Clearing before assigning matters when the piece snaps back to its own cell:
                    // the second write restores it, while the reverse order would leave that cell
                    // null.
                    puzzle_matrix[puzzle_in_movement.current_x][puzzle_in_movement.current_y] = null;
                    puzzle_matrix[to_fill[0]][to_fill[1]] = puzzle_in_movement;
                    puzzle_in_movement.current_x = to_fill[0];
                    puzzle_in_movement.current_y = to_fill[1];
                    puzzle_in_movement.x = to_centre[0];
                    puzzle_in_movement.y = to_centre[1];
                    puzzle_in_movement.setTouched(false);
                }
            }
            puzzle_in_movement = null;
            CheckForEndGame();
        }
    }

    /**
     * Returns {minX, minY, maxX, maxY} for the piece centre over its own cell and the gap, or all
     * -1 when the gap is more than one cell away on either axis. Example: board left 100, width
     * 50, piece column 2, gap column 3 gives an x range of 225 to 275. Both axes use the bitmap
     * width as the half size.
     */
    public int[] getMovementFreeRange(SlidingPuzzlePIeceStruct piece) {
        int[] rect = new int[]{-1, -1, -1, -1};
        int[] free = getFreeGrid();
        if (Math.abs(free[0] - piece.current_x) <= 1 && Math.abs(free[1] - piece.current_y) <= 1) {
            rect[0] = get_area_position(0) + (Math.min(free[0], piece.current_x)) * piece.pieces_w + (piece.bitmap.getWidth() / 2);
            rect[1] = get_area_position(1) + (Math.min(free[1], piece.current_y)) * piece.pieces_h + (piece.bitmap.getWidth() / 2);

            rect[2] = get_area_position(0) + (Math.max(free[0], piece.current_x)) * piece.pieces_w + piece.pieces_w - (piece.bitmap.getWidth() / 2);
            rect[3] = get_area_position(1) + (Math.max(free[1], piece.current_y)) * piece.pieces_h + piece.pieces_h - (piece.bitmap.getWidth() / 2);
        }
        return rect;
    }

    /**
     * The piece moves only along the axis it shares with the gap: the same column lets y follow
     * the finger and the same row lets x. A value outside the range snaps to the nearer end. A
     * diagonal gap passes the range check but matches neither axis, so the piece stays put.
     */
    public void MoveElement(SlidingPuzzlePIeceStruct piece, int fx, int fy, int x, int y) {

        int[] free = getFreeGrid();
        int[] rect = getMovementFreeRange(piece);
        if (rect[0] == -1) {
            return;
        }
        if (free[0] == piece.current_x) {
            if (y >= rect[1] && y <= rect[3]) {
                piece.y = y;
            } else {
                if (Math.abs(rect[1] - y) < Math.abs(rect[3] - y)) {
                    piece.y = rect[1];
                } else {
                    piece.y = rect[3];
                }
            }
        }

        if (free[1] == piece.current_y) {
            if (x >= rect[0] && x <= rect[2]) {
                piece.x = x;
            } else {
                if (Math.abs(rect[0] - x) < Math.abs(rect[2] - x)) {
                    piece.x = rect[0];
                } else {
                    piece.x = rect[2];
                }
            }
        }
    }

    /**
     * The puzzle is solved when every piece's current cell equals its real cell; then the saved
     * instance is deleted and the popup shown.
     */
    public void CheckForEndGame() {
        Boolean finished = true;
        for (int i = 0; i < puzzle.size(); i++) {
            if (puzzle.get(i).current_x != puzzle.get(i).real_x || puzzle.get(i).current_y != puzzle.get(i).real_y) {
                finished = false;
            }
        }
        if (finished) {
            main.main.api.db_puzzle.delete_puzzle_istance();
            main.main.show_popup();
        }
    }


    public void defineWorkArea() {
        work_area = createImage(area_size, area_size, Color.DKGRAY);
    }


    /**
     * Scales the image so its shorter side equals area_size, then crops a square of that size,
     * centred horizontally and from the top edge. For example, 1600x1200 with area_size 600 scales
     * to 800x600 and crops from x 100.
     */
    public void LoadPieces(Bitmap bitmap) {
        int bitmap_width = bitmap.getWidth();
        int bitmap_height = bitmap.getHeight();
        float aspectRatio = bitmap_width / (float) bitmap_height;
        int width;
        int height;
        if (bitmap_width < bitmap_height) {
            width = area_size;
            height = (int) (width / aspectRatio);
        } else {
            height = area_size;
            width = (int) (height * aspectRatio);
        }
        Bitmap bm = Bitmap.createScaledBitmap(bitmap, width, height, true);
        int sq = Math.min(width, height);
        square = sq;
        Bitmap square_bitmap = Bitmap.createBitmap(bm, (width - sq) / 2, 0, sq, sq);
        int PuzzleOneSide = (int) Math.sqrt(pieces_number);
        puzzle_matrix = new SlidingPuzzlePIeceStruct[PuzzleOneSide][PuzzleOneSide];
        defineWorkArea();
        puzzle.clear();
        int counter_frames = 0;
        // For example, 810 / 4 floors to 202, leaving 2 pixels of the square unused.
        this.piece_size = (int) Math.floor(square / Math.sqrt(pieces_number));
        for (int i = 0; i < PuzzleOneSide; i++) {
            for (int k = 0; k < PuzzleOneSide; k++) {
                counter_frames++;
                // The last cell stays empty
                if ((counter_frames) >= pieces_number) {
                    continue;
                }
                Bitmap piece_bitmap = Bitmap.createBitmap(square_bitmap, (k * piece_size), (i * piece_size), piece_size, piece_size);
                SlidingPuzzlePIeceStruct puzzlePIeceStruct = new SlidingPuzzlePIeceStruct(piece_bitmap);
                puzzlePIeceStruct.helper = this;
                puzzlePIeceStruct.x = getRealXPositionAt(k, i, piece_bitmap.getWidth(), piece_size);
                puzzlePIeceStruct.y = getRealYPositionAt(k, i, piece_bitmap.getHeight(), piece_size);
                puzzlePIeceStruct.pieces_w = piece_size;
                puzzlePIeceStruct.pieces_h = piece_size;

                // The current and real cells start equal, so the board is solved until
                // ReorderPuzzle runs.
                puzzlePIeceStruct.current_x = k ;
                puzzlePIeceStruct.current_y = i ;
                puzzlePIeceStruct.real_x = k ;
                puzzlePIeceStruct.real_y = i ;
                // real_x_alt/real_y_alt name the next cell in reading order, wrapping to column 0
                // of the next row at the right edge.
                puzzlePIeceStruct.real_x_alt = k + 1;
                puzzlePIeceStruct.real_y_alt = i ;
                puzzlePIeceStruct.index = counter_frames - 1;
                if (puzzlePIeceStruct.real_x_alt >= PuzzleOneSide) {
                    puzzlePIeceStruct.real_x_alt = 0;
                    puzzlePIeceStruct.real_y_alt = i + 1;
                }
                puzzle.add(puzzlePIeceStruct);
                puzzle_matrix[k][i] = puzzlePIeceStruct;
                // Index labels are drawn only when resize_on_draw is false and gameType is blank.
                if (main.main.resize_on_draw == false && main.main.gameType.trim().equals("") )
                    puzzlePIeceStruct.DrawIndex();
            }
        }
        // The shuffle runs before restore_previous_if_needed, so whatever that restores is not
        // reshuffled; has_done is set last.
        ReorderPuzzle();
        main.restore_previous_if_needed();
        main.loadingelement.has_done = true;

    }

    /**
     * Shuffles in 1001 passes, each sliding a random neighbour of the gap into it. Only legal
     * slides from the solved board are made, so the result stays solvable. Neighbour checks off
     * the grid throw ArrayIndexOutOfBoundsException, which each small try block swallows to skip
     * that side.
     */
    public void ReorderPuzzle() {
        try {
            int PuzzleOneSide = (int) Math.sqrt(pieces_number);
            ArrayList<CellIdStruct> cells = new ArrayList<CellIdStruct>();
            int counter = 0;
            // Shuffle by repeatedly sliding a random neighbour into the empty cell
            do {
                for (int i = 0; i < PuzzleOneSide; i++) {
                    for (int k = 0; k < PuzzleOneSide; k++) {
                        if (puzzle_matrix[k][i] != null) {
                            continue;
                        }
                        cells.clear();
                        try {
                            if (puzzle_matrix[k - 1][i] != null) {
                                cells.add(new CellIdStruct( ( k - 1), i));
                            }
                        } catch (Exception e) {

                        }
                        try {
                            if (puzzle_matrix[k][i - 1] != null) {
                                cells.add(new CellIdStruct( (k), i - 1));
                            }
                        } catch (Exception e) {

                        }
                        try {
                            if (puzzle_matrix[k + 1][i] != null) {
                                cells.add(new CellIdStruct( (k + 1), i));
                            }
                        } catch (Exception e) {

                        }
                        try {
                            if (puzzle_matrix[k][i + 1] != null) {
                                cells.add(new CellIdStruct( k, (i + 1)));
                            }
                        } catch (Exception e) {

                        }
                        Random rn = new Random();
                        // The gap always has at least two neighbours on a grid of 2x2 or larger.
                        int index = rn.nextInt(cells.size());
                        SlidingPuzzlePIeceStruct piece = puzzle_matrix[cells.get(index).x][cells.get(index).y];
                        piece.current_x = (k);
                        piece.current_y = (i);

                        piece.x = getRealXPositionAt(k, i, piece.bitmap.getWidth(), piece_size);
                        piece.y = getRealYPositionAt(piece.current_x, piece.current_y, piece.bitmap.getHeight(), piece_size);

                        puzzle_matrix[piece.current_x][piece.current_y] = piece;
                        puzzle_matrix[cells.get(index).x][cells.get(index).y] = null;

                        // break ends only the column loop. Later rows are still scanned, so when
                        // the gap has moved down it is found again and may slide a second time in
                        // the same pass.
                        break;
                    }

                }
                counter++;
            } while (counter <= 1000);
        } catch (Exception e) {

        }
    }

    /**
     * Returns the centre of the given cell column; row is unused here.
     */
    public int getRealXPositionAt(int column, int row, int w, int p_size) {
        int x = get_area_position(0);
        return x + ((p_size) * (column)) + w / 2;
    }

    /**
     * Returns the centre y of the given row; column is unused. Example: top 96, size 202, row 2,
     * height 202 gives 96 + 404 + 101 = 601.
     */
    public int getRealYPositionAt(int column, int row, int h, int p_size) {
        int y = get_area_position(1);
        return y + (p_size) * (row) + h / 2;
    }

    /**
     * 0 gives the board's left edge, centring it horizontally (1080 wide with area 810: 540 - 405
     * = 135). 1 gives its top at 5% of the view height; any other value gives 0.
     */
    public int get_area_position(int type)   // type X/Y
    {
        if (type == 0) {
            return (main.getWidth() / 2) - (area_size / 2);
        } else if (type == 1) {
            return (main.getHeight() * 5) / 100;
        } else {
            return 0;
        }
    }

    /**
     * Draws the background first, then the pieces in list order; each piece draws inside its own
     * try, so one failure does not stop the rest.
     */
    public void draw(Canvas canvas) {
        try {
            if (work_area != null) {
                int x = get_area_position(0);
                int y = get_area_position(1);
                work_area_rect.set(x, y, x + area_size, y + area_size);
                canvas.drawBitmap(work_area, null, work_area_rect, null);
            }
        } catch (Exception e) {

        }

        for (int i = 0; i < puzzle.size(); i++) {
            try {
                puzzle.get(i).draw(canvas);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Returns {column, row} of the first null cell, scanned column by column, or {-1, 0} when no
     * cell is empty.
     */
    public int[] getFreeGrid() {
        int[] res = new int[2];
        res[0] = -1;
        for (int i = 0; i < puzzle_matrix.length; i++) {
            for (int k = 0; k < puzzle_matrix[i].length; k++) {
                if (puzzle_matrix[i][k] == null) {
                    res[0] = i;
                    res[1] = k;
                    return res;
                }
            }

        }
        return res;
    }

    /**
     * Centre of cell (x, y) for this piece's size, using the same formula as getRealXPositionAt
     * and getRealYPositionAt.
     */
    public int[] getPositionForGrid(SlidingPuzzlePIeceStruct piece, int x, int y) {
        int[] res = new int[2];
        res[0] = (get_area_position(0)) + piece.pieces_w * x + piece.bitmap.getWidth() / 2;
        res[1] = (get_area_position(1)) + piece.pieces_h * y + piece.bitmap.getHeight() / 2;
        return res;
    }


}
