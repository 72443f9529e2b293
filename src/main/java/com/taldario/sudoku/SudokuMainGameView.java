package com.taldario.sudoku;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;

import com.taldario.game_common.GameThread;
import com.taldario.game_common.MainGameViewTemplate;
import com.taldario.magicjigsaw.Card_size;
import com.taldario.utilities.DataRequest;
import com.taldario.utilities.dataRequestProtocol;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sudoku board: 9x9 numbered jigsaw pieces cut from the sudoku's image. The given cells start
 * locked in place, the other pieces are scattered around the board and snap into a free cell of
 * their own number.
 */
public class SudokuMainGameView extends MainGameViewTemplate implements SurfaceHolder.Callback, dataRequestProtocol {

    /**
     * solution and given must hold at least SIDE * SIDE = 81 characters, because load_puzzle_image
     * reads them with charAt by piece index.
     */
    public static final int SIDE = 9;

    public SudokuPuzzleGame main = null;
    public Bitmap scaled;

    // The sudoku as the server sends it: image name, 81 solved digits, 81 given digits (0 = empty)
    public String image = "";
    public String solution = "";
    public String given = "";

    public int puzzle_area_size = 0;
    public int piece_size = 0;
    public float zoom = 1f;

    /**
     * Both matrices are indexed [x][y], column first, and stay null until the first image is cut.
     */
    public SudokuPieceClass[][] puzzle_matrix = null;
    public boolean[][] assigned_position_matrix = null;
    /**
     * List order is the drawing order, and scanned from the end it is also the touch order.
     */
    public ArrayList<SudokuPieceClass> puzzle = new ArrayList<>();
    // the empty cells of the board, drawn under the pieces
    public ArrayList<SudokuPieceBorderClass> board = new ArrayList<>();

    public SudokuLoadingElement loadingelement = null;
    public Boolean load_puzzle_image_done = false;

    public SudokuPieceClass puzzle_in_movement = null;

    Paint paintShape = new Paint();
    Rect myRectangle = new Rect();

    public SudokuMainGameView(Context context) {
        super(context);
    }

    public SudokuMainGameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SudokuMainGameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs once main is set. Unless new_sudoku is true, a sudoku saved under the image the
     * activity was opened with is resumed at once; otherwise the start popup waits for the player.
     */
    public void initialize(boolean new_sudoku) {
        getHolder().setFormat(PixelFormat.RGBA_8888);
        setWillNotDraw(false);
        getHolder().addCallback(this);
        setFocusable(true);
        thread = new GameThread(getHolder(), this);
        loadingelement = new SudokuLoadingElement(this);

        // A parse failure or a different image falls back to the start popup, just as new_sudoku
        // does.
        Object info = main.previous_puzzle_istance.get("info");
        if (new_sudoku || info == null || main.previous_sudoku_image.trim().equals("")) {
            return;
        }
        try {
            JSONObject obj = new JSONObject(info.toString());
            if (!obj.getString("sudoku_image").equals(main.previous_sudoku_image)) {
                return;
            }
            image = obj.getString("sudoku_image");
            solution = obj.getString("solution");
            given = obj.getString("given");
        } catch (JSONException e) {
            return;
        }
        // previous_puzzle_istance is left as it is, so sort_previous_puzzle_pieces can put the
        // saved pieces back once the image is cut.
        main.close_popup();
        main.load_image();
    }

    public void get_new_sudoku() {
        // The loader shows until the new sudoku's pieces are built.
        loadingelement.has_done = false;
        load_puzzle_image_done = false;
        main.api.getSudokuRandom(this);
    }

    @Override
    public void get_data(DataRequest dataRequest) {
        if (!dataRequest.rif.trim().equals("getSudokuRandom")) {
            return;
        }
        try {
            // A non-200 answer takes the same path as malformed JSON.
            if (dataRequest.response_code != HttpURLConnection.HTTP_OK) {
                throw new JSONException("no sudoku");
            }
            JSONObject obj = new JSONObject(dataRequest.data);
            // All three keys are read before any field changes, so a missing key leaves the
            // previous sudoku whole.
            String new_solution = obj.getString("solution");
            String new_given = obj.getString("given");
            image = obj.getString("image");
            solution = new_solution;
            given = new_given;
        } catch (JSONException e) {
            // no sudoku came: the start popup lets the player ask again
            main.show_popup_start();
            return;
        }
        // a new sudoku starts with no saved positions
        main.previous_puzzle_istance.clear();
        main.load_image();
    }

    public void set_assigned_position(int x, int y) {
        // x is the column and y the row. This throws until load_puzzle_image has built the matrix.
        assigned_position_matrix[x][y] = true;
    }

    public void check_end_puzzle() {
        if (assigned_position_matrix == null || puzzle.size() == 0) {
            return;
        }
        // Any free cell ends the check. Once all 81 cells are set, every call shows the popup.
        for (int x = 0; x < SIDE; x++) {
            for (int y = 0; y < SIDE; y++) {
                if (!assigned_position_matrix[x][y]) {
                    return;
                }
            }
        }
        main.show_popup();
    }

    public void ScaleNow(Bitmap bitmap) {
        scaled = scale_to_view(bitmap);
    }

    /**
     * Cuts the image into the 9x9 pieces, each carrying its solved digit. Runs on a timer thread.
     */
    public void load_puzzle_image(Bitmap bitmap) {
        // For a 1080x1920 view at density 3 on a phone: min(1080, 1920 - 120) * 82 / 100 = 885.
        // Tablets keep 100dp of height free and use 75%.
        puzzle_area_size = Math.min(getWidth(), getHeight() - (int) (100 * main.api.density)) * 75 / 100;
        if (!main.api.isTablet()) {
            puzzle_area_size = Math.min(getWidth(), getHeight() - (int) (40 * main.api.density)) * 82 / 100;
        }

        // The shorter side is scaled to the board, then the centred square is cut.
        int image_w = bitmap.getWidth();
        int image_h = bitmap.getHeight();
        float reference_ratio = (float) image_w / (float) image_h;
        if (image_w < image_h) {
            image_w = puzzle_area_size;
            image_h = (int) (image_w / reference_ratio);
        } else {
            image_h = puzzle_area_size;
            image_w = (int) (image_h * reference_ratio);
        }
        // max(..., 1) stops a very thin image from asking for a zero size, which
        // createScaledBitmap rejects.
        bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(image_w, 1), Math.max(image_h, 1), true);
        int square_size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - square_size) / 2, (bitmap.getHeight() - square_size) / 2, square_size, square_size);

        // The remainder is unused: 885 / 9 = 98, so the pieces cover 882 pixels and the last 3
        // stay out.
        piece_size = square_size / SIDE;
        // Each piece also carries 20% of a piece towards its neighbours for the jigsaw tabs.
        float incastro_area = piece_size * 20 / 100f;
        int inc = (int) incastro_area;

        puzzle_in_movement = null;
        puzzle.clear();
        board.clear();
        // Each piece reads its left and top neighbours from the matrix while it is cut, so the
        // matrix is filled row by row, left to right, as the pieces are made.
        puzzle_matrix = new SudokuPieceClass[SIDE][SIDE];
        assigned_position_matrix = new boolean[SIDE][SIDE];

        Paint number = new Paint();
        number.setAntiAlias(true);
        number.setTextAlign(Paint.Align.CENTER);
        number.setTextSize(piece_size * 60 / 100f);
        number.setFakeBoldText(true);

        for (int y = 0; y < SIDE; y++) {
            for (int x = 0; x < SIDE; x++) {
                // An edge piece gets no tab on its outer side. A corner piece is 98 + 19 = 117
                // wide and an inner one 98 + 38 = 136, so the source rectangle never leaves the
                // square.
                int left = x > 0 ? inc : 0;
                int top = y > 0 ? inc : 0;
                Card_size card = new Card_size();
                card.width = piece_size + left + (x < SIDE - 1 ? inc : 0);
                card.height = piece_size + top + (y < SIDE - 1 ? inc : 0);
                card.offset_x = left;
                card.offset_y = top;
                card.piece_size_w = card.piece_size_h = piece_size;
                card.piece_incastro_size = incastro_area;
                card.x_table = x;
                card.y_table = y;

                Bitmap piece_bitmap = Bitmap.createBitmap(bitmap, x * piece_size - left, y * piece_size - top, card.width, card.height);
                SudokuPieceClass piece = new SudokuPieceClass(piece_bitmap, card, this);
                piece.index = y * SIDE + x;
                // The digit is the character's distance from '0'. A non-digit character gives a
                // value outside 0 to 9.
                piece.sudoku_number = solution.charAt(piece.index) - '0';
                puzzle_matrix[x][y] = piece;

                // the digit, white with a dark outline, in the middle of the piece
                Canvas c = new Canvas(piece.bitmap);
                float cx = card.real_offset_x + piece_size / 2f;
                // ascent is negative, so this centres the glyphs rather than the baseline on the
                // cell.
                float cy = card.real_offset_y + piece_size / 2f - (number.ascent() + number.descent()) / 2f;
                number.setStyle(Paint.Style.FILL);
                number.setColor(Color.WHITE);
                c.drawText(String.valueOf(piece.sudoku_number), cx, cy, number);
                // Unlike the sliding puzzle tiles, the stroke is drawn after the fill and covers
                // its edges.
                number.setStyle(Paint.Style.STROKE);
                number.setStrokeWidth(Math.max(1f, piece_size / 30f));
                number.setColor(Color.BLACK);
                c.drawText(String.valueOf(piece.sudoku_number), cx, cy, number);

                double[] position = piece.get_real_position();
                // position is taken as the bitmap's top-left corner, while x/y hold its centre.
                piece.x = (int) position[0] + piece.bitmap.getWidth() / 2;
                piece.y = (int) position[1] + piece.bitmap.getHeight() / 2;
                puzzle.add(piece);

                // '0' marks an empty cell. Any other character makes a given piece, put in its
                // cell at once with no slot under it.
                if (given.charAt(piece.index) != '0') {
                    piece.set_to_real_position();
                } else {
                    // the empty cell: a pale shape of the piece
                    Bitmap slot = Bitmap.createBitmap(card.width, card.height, Bitmap.Config.ARGB_8888);
                    slot.eraseColor(Color.argb(110, 255, 255, 255));
                    SudokuPieceBorderClass border = new SudokuPieceBorderClass(slot, card, this);
                    border.add_left = border.add_right = border.add_top = border.add_bottom = true;
                    border.initialize();
                    border.x = piece.x;
                    border.y = piece.y;
                    board.add(border);
                }
            }
        }

        // Saved positions take precedence. The pieces are scattered only when no saved row is
        // found.
        if (!sort_previous_puzzle_pieces()) {
            order_pieces();
        }

        // Both flags are set last, after the lists are complete, because touches, render and
        // store_data test them.
        loadingelement.has_done = true;
        load_puzzle_image_done = true;
    }

    /**
     * Puts back the pieces of a saved session: placed ones into their cell, the others where
     * they were left.
     */
    public boolean sort_previous_puzzle_pieces() {
        boolean found = false;
        for (SudokuPieceClass piece : puzzle) {
            Object row = main.previous_puzzle_istance.get(String.valueOf(piece.index));
            if (row == null || !piece.can_move) {
                continue;
            }
            try {
                // Every row must be a JSONObject. found is set before the fields are read, so a
                // row with bad fields still counts and stops order_pieces.
                JSONObject json = (JSONObject) row;
                found = true;
                if (json.has("cell_x")) {
                    int cell_x = json.getInt("cell_x");
                    int cell_y = json.getInt("cell_y");
                    double[] area = area_origin();
                    // This inverts the cell formula in store_data: cell corner plus board origin,
                    // minus the tab offset, plus half the bitmap to reach the centre.
                    piece.x = (int) (cell_x * piece_size + area[0] - piece.card_size.real_offset_x) + piece.bitmap.getWidth() / 2;
                    piece.y = (int) (cell_y * piece_size + area[1] - piece.card_size.real_offset_y) + piece.bitmap.getHeight() / 2;
                    piece.can_move = false;
                    // The cell comes from the saved row, not from the piece's own place in the
                    // grid.
                    set_assigned_position(cell_x, cell_y);
                } else {
                    piece.x = json.getInt("x");
                    piece.y = json.getInt("y");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return found;
    }

    /**
     * Top-left corner of the board, centred in the view, as the pieces compute it.
     */
    double[] area_origin() {
        // The halves are integer divisions taken before widening: 1080 / 2 - 885 / 2 = 540 - 442 =
        // 98.
        double area_left = getWidth() / 2;
        double area_top = getHeight() / 2;
        return new double[]{area_left - puzzle_area_size / 2, area_top - puzzle_area_size / 2};
    }

    /**
     * Scatters the movable pieces, shuffled, on a grid of cells around the board, keeping clear of
     * the menu button at the top right. When the cells run out the pieces are stacked on them again.
     */
    public void order_pieces() {
        ArrayList<SudokuPieceClass> movable = new ArrayList<>();
        for (SudokuPieceClass piece : puzzle) {
            if (piece.can_move) {
                movable.add(piece);
            }
        }
        if (movable.size() == 0) {
            return;
        }
        Collections.shuffle(movable);

        double[] area = area_origin();
        // Cells are one piece plus a 10-pixel gap, starting 10 pixels in from the top-left edge.
        int step = piece_size + 10;
        float density = main.api.density;
        ArrayList<int[]> cells = new ArrayList<>();
        for (int sy = 10; sy + piece_size <= getHeight(); sy += step) {
            for (int sx = 10; sx + piece_size <= getWidth(); sx += step) {
                // A cell is kept only when it shares no pixel with the board square.
                boolean outside = sx + piece_size <= area[0] || sx >= area[0] + puzzle_area_size
                        || sy + piece_size <= area[1] || sy >= area[1] + puzzle_area_size;
                // The menu button's zone is a 120dp square at the top right.
                boolean under_menu = sx + piece_size > getWidth() - 120 * density && sy < 120 * density;
                if (outside && !under_menu) {
                    cells.add(new int[]{sx, sy});
                }
            }
        }
        // With no free cell, the pieces are left where they already are.
        if (cells.size() == 0) {
            return;
        }
        for (int i = 0; i < movable.size(); i++) {
            SudokuPieceClass piece = movable.get(i);
            // When there are more pieces than cells, the index wraps round and stacks pieces on
            // the first cells again.
            int[] cell = cells.get(i % cells.size());
            // The cell is the corner of the piece's face, so the tab offset is taken off and half
            // the bitmap added to get the centre.
            piece.x = cell[0] - piece.card_size.real_offset_x + piece.bitmap.getWidth() / 2;
            piece.y = cell[1] - piece.card_size.real_offset_y + piece.bitmap.getHeight() / 2;
        }
    }

    public void restart_current_game() {
        try {
            main.api.db_puzzle.delete_puzzle_istance();
            // This is the same lock as onTouchEvent, so a drag cannot interleave with the reset.
            synchronized (thread.surfaceHolder) {
                for (SudokuPieceClass piece : puzzle) {
                    // Only pieces of empty cells are freed. Given pieces stay locked.
                    if (given.charAt(piece.index) == '0') {
                        piece.can_move = true;
                        piece.is_zoom_animating = false;
                        assigned_position_matrix[piece.card_size.x_table][piece.card_size.y_table] = false;
                    }
                }
                order_pieces();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Saves one row per piece (x, y, index, and the cell of a placed piece) and last the sudoku
     * itself under sudoku_image, which is what the home screen looks for to offer a resume.
     */
    public void store_data() {
        try {
            // a board whose pieces are all placed is over and is not saved again
            boolean all_placed = true;
            // Given pieces are included in this check.
            for (SudokuPieceClass piece : puzzle) all_placed &= !piece.can_move;
            if (puzzle.size() == 0 || !load_puzzle_image_done || all_placed) {
                return;
            }
            JSONArray array = new JSONArray();
            double[] area = area_origin();
            for (SudokuPieceClass piece : puzzle) {
                JSONObject json = new JSONObject();
                json.put("x", piece.x);
                json.put("y", piece.y);
                json.put("index", piece.index);
                if (!piece.can_move) {
                    // The face's left edge relative to the board is divided by piece_size and
                    // rounded, so a small offset still saves the right cell: 199 / 98 = 2.03 gives
                    // cell 2.
                    json.put("cell_x", Math.round((piece.x - piece.bitmap.getWidth() / 2 + piece.card_size.real_offset_x - area[0]) / piece_size));
                    json.put("cell_y", Math.round((piece.y - piece.bitmap.getHeight() / 2 + piece.card_size.real_offset_y - area[1]) / piece_size));
                }
                array.put(json);
            }
            // The last element is the sudoku itself, under the key names initialize reads back.
            JSONObject json = new JSONObject();
            json.put("sudoku_image", image);
            json.put("solution", solution);
            json.put("given", given);
            array.put(json);
            main.api.db_puzzle.store_puzzle_session(array.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder surfaceHolder) {
        // The game thread runs only while the surface exists.
        main.define_bg();
        start_thread();
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder surfaceHolder) {
        stop_thread();
    }

    /**
     * These hold the finger and the piece centre at ACTION_DOWN. A drag moves the piece by the
     * finger's offset from them.
     */
    public int movement_x = 0;
    public int movement_y = 0;
    public int start_x = 0;
    public int start_y = 0;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // While the side menu is open, touches are left to the menu.
            if (main.menu.isDrawerOpen(Gravity.RIGHT)) {
                return false;
            }
        } catch (Exception e2) {
        }
        synchronized (thread.surfaceHolder) {
            update(event);
        }
        return true;
    }

    public void update(MotionEvent event) {
        // Touches are dropped while the loader shows.
        if (!loadingelement.has_done) {
            return;
        }
        try {
            // getAction is compared unmasked, so second-finger actions match no branch.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                puzzle_in_movement = null;
                // Scanning from the end tests the topmost drawn piece first.
                for (int i = puzzle.size() - 1; i >= 0; i--) {
                    puzzle.get(i).handleActionDown((int) event.getX(), (int) event.getY());
                    if (puzzle.get(i).isTouched()) {
                        movement_x = (int) event.getX();
                        movement_y = (int) event.getY();
                        start_x = puzzle.get(i).getX();
                        start_y = puzzle.get(i).getY();
                        puzzle_in_movement = puzzle.get(i);
                        // the picked piece is drawn on top for the rest of the drag
                        puzzle.remove(i);
                        puzzle.add(puzzle_in_movement);
                        return;
                    }
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (puzzle_in_movement != null && puzzle_in_movement.isTouched()) {
                    // The finger must stay half a piece inside the view edges.
                    if ((int) event.getX() > (piece_size / 2) && (int) event.getX() < (getWidth() - (piece_size / 2))) {
                        puzzle_in_movement.setX((int) (start_x + (event.getX() - movement_x)));
                    }
                    if ((int) event.getY() > (piece_size / 2) && (int) event.getY() < (getHeight() - (piece_size / 2))) {
                        puzzle_in_movement.setY((int) (start_y + (event.getY() - movement_y)));
                    }
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (puzzle_in_movement != null && puzzle_in_movement.isTouched()) {
                    puzzle_in_movement.setTouched(false);
                    // snaps and locks the piece when it lies on a free cell of its number
                    puzzle_in_movement.check_position();
                }
                puzzle_in_movement = null;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void render(Canvas canvas) {
        try {
            if (scaled != null) {
                // Without a background, the canvas is cleared to transparent.
                canvas.drawBitmap(scaled, 0, 0, null);
            } else {
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            }

            double[] area = area_origin();
            int left = (int) area[0];
            int top = (int) area[1];

            paintShape.setColor(Color.BLACK);
            paintShape.setStyle(Paint.Style.STROKE);
            paintShape.setStrokeWidth(5f * main.api.density);
            myRectangle.set(left, top, left + puzzle_area_size, top + puzzle_area_size);
            canvas.drawRect(myRectangle, paintShape);

            // The board frame is drawn even while loading.
            if (!loadingelement.has_done) {
                loadingelement.draw(canvas);
                return;
            }

            // Slots are drawn first so the pieces cover them.
            for (SudokuPieceBorderClass border : board) {
                border.draw(canvas);
            }
            // the lines between the 3x3 boxes
            paintShape.setStrokeWidth(3f * main.api.density);
            for (int i = 1; i < 3; i++) {
                // With piece_size 98 the lines fall at 294 and 588. They span 9 * 98 = 882, inside
                // the 885 frame.
                int d = i * 3 * piece_size;
                canvas.drawLine(left + d, top, left + d, top + SIDE * piece_size, paintShape);
                canvas.drawLine(left, top + d, left + SIDE * piece_size, top + d, paintShape);
            }

            // List order is drawing order, so later pieces appear above earlier ones.
            for (SudokuPieceClass piece : puzzle) {
                piece.draw(canvas);
            }
        } catch (Exception e) {
        }
    }
}
