package com.taldario.atlantis;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.taldario.utilities.ImageComplete;

import java.util.HashMap;
import java.util.Map;

// main piece manager class
public class AtlantisPieceIstance {
    private boolean touched = false;
    /**
     * This holds the cached shadow layout under "shadow_x" and "shadow_y".
     */
    public HashMap<String, Object> cached_data = new HashMap<>();
    public boolean is_positioned = false; // whether the piece is placed on the board
    public boolean help_given = false; // indica se l'aiuto e' stato gia' dato o in corso
    public boolean help_given_animation_in_progress = false; // indica se l'aiuto e' in corso
    public boolean show_me = false;
    public Boolean shadow_ready = false;

    // pezzo da mostrare
    public Bitmap bitmap = null;
    // shadow del pezzo da mostrare
    public Bitmap bitmap_shadow = null;

    // struct del pezzo
    public AtlantisPieceStruct struct = null;

    // main class to access gamedata and variables
    public AtlantisMainGameView main = null;

    // color of the piece
    public String color = "";

    // x and y position of the piece
    public int x_pos = 0;
    public int y_pos = 0;

    // size of the piece
    public int piece_size_w = 0;
    public int piece_size_h = 0;

    // x and y position of the piece shadow
    public int x_pos_shadow = 0;
    public int y_pos_shadow = 0;

    // size of the piece shadow
    public int piece_size_w_shadow = 0;
    public int piece_size_h_shadow = 0;

    // piece id in the pieces array
    public int counter = 0;

    // current piece animation width and height
    public int current_width = 0;
    public int current_heiht = 0;

    // animation variables
    public long token = 0;
    public float target_duration = 0;
    public float duration = 0;

    /**
     * This is the view height the cached shadow layout was computed for.
     */
    int last_height_screen_checker = 0;

    // create piece asyncly
    public void CreatePiece(){
        
        // get the image
        // request parameters for the piece
        Map<String, String> piece_params = new HashMap<String, String>();
        piece_params.put("resample", "ok");
        // The piece image is requested at 100 px per unit of density.
        piece_params.put("resample_w", String.valueOf(main.main.api.density * 100));
        piece_params.put("resample_h", String.valueOf(main.main.api.density * 100));

        String piece_url = "https://cdn.puzzle-pieces.example/app.magic.puzzle/atlantis/pieces/"+struct.name+"_"+color+".png"+"_big.png";
        // The cache key is the MD5 of the image URL.
        piece_params.put("cache", main.main.api.md5(piece_url) );
            
        // request the image
        main.main.api.imageloader.queueImageWithHandler(
            "https://cdn.puzzle-pieces.example/app.magic.puzzle/atlantis/pieces/"+struct.name+"_"+color+".png"+"_big.png"
            , null, piece_params, new ImageComplete() {
            // on image get
            @Override
            public void onImageGet(Bitmap bitmap) {
                // scale to the piece size
                Bitmap src = Bitmap.createScaledBitmap(bitmap, piece_size_w, piece_size_h, false);

                Matrix matrix = new Matrix();

                // recreate bitmap with right width and height
                int width =  src.getWidth();
                int height = src.getHeight();

                // rotate ?
                if(struct.rotation > 0) {
                    matrix.postRotate(struct.rotation);
                }

                // mirror if necessary
                if(struct.mirrored){
                    matrix.preScale(-1.0f, 1.0f);
                }

                // Applying the matrix can swap width and height for 90/270 rotation.
                src = Bitmap.createBitmap(src, 0, 0, width, height, matrix, true);

                // set the bitmap
                AtlantisPieceIstance.this.bitmap = src;

                // show the piece
                show_me = true;

                // check for end loading
                main.CheckForFinishLoading();

            }
        });

        // get the image
        // request parameters for the shadow
        Map<String, String> shadow_params = new HashMap<String, String>();
        shadow_params.put("resample", "ok");
        shadow_params.put("resample_w", String.valueOf(50));
        shadow_params.put("resample_h", String.valueOf(50));

        String shadow_url = "https://cdn.puzzle-pieces.example/app.magic.puzzle/atlantis/pieces/"+struct.name+"_"+"0.png"+"_"+main.main.api.AutoresizeAtlantisPiece("very_small")+".png";
        shadow_params.put("cache", main.main.api.md5(shadow_url) );

        // request the shadow image
        main.main.api.imageloader.queueImageWithHandler(
            shadow_url
            , null, shadow_params, new ImageComplete() {
            // on image get
            @Override
            public void onImageGet(Bitmap bitmap) {
                // scale to the piece size
                Bitmap src = Bitmap.createScaledBitmap(bitmap, piece_size_w, piece_size_h, false);

                Matrix matrix = new Matrix();

                // rotate ?
                if(struct.rotation > 0) {
                    matrix.postRotate(struct.rotation);
                }

                // mirror if necessary
                if(struct.mirrored){
                    matrix.preScale(-1.0f, 1.0f);
                }

                // transform the bitmap
                src = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);

                // set the bitmap shadow
                bitmap_shadow = src;

                // shadow is active
                shadow_ready = true;
            }
        });
    }

    public void CreatePiece2(){
        Bitmap src = AtlantisMainGameView.createImage(piece_size_w, piece_size_h , Color.RED);
        Bitmap dst = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());

        Canvas canvas = new Canvas(dst);
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        paint.setAntiAlias(true);

        Path p = new Path();

        for(int i = 0; i < struct.n_piece_map.size(); i++){
            int row = struct.n_piece_map.get(i).row;
            double col = struct.n_piece_map.get(i).col;

            float left = (float) (col*main.cell_size);
            float top = (float) (row*main.cell_size);
            float right = (float) (left + main.cell_size);
            float bottom = (float) (top + main.cell_size);

            p.addRect(left, top, right, bottom, Path.Direction.CW);
        }

        canvas.drawPath(p, paint);

        // the image is kept only where the cells were drawn
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, 0, 0, paint);

        bitmap = dst;
    }

    // show the piece
    public void Show(Canvas canvas){
        // if no bitmap, return;
        if(bitmap == null){
            return;
        }

        // if piece is on start place return
        if(isOnStartPlace()){
            // he is on start place
            return;
        }

        // the piece normal width
        if(struct.rotation == 90 || struct.rotation == 270) {
            current_width =  bitmap.getHeight();
            current_heiht  = bitmap.getWidth();

            // build the px recentangle
            Rect png_rect = new Rect(x_pos-bitmap.getHeight()/2, y_pos-bitmap.getWidth()/2, current_width + (x_pos-bitmap.getHeight()/2), current_heiht + (y_pos-bitmap.getWidth()/2));

            // draw the piece
            canvas.drawBitmap(bitmap, null, png_rect, null);
        }
        else{
            current_width =  bitmap.getWidth();
            current_heiht  = bitmap.getHeight();

            // build the px recentangle
            Rect png_rect = new Rect(x_pos - bitmap.getWidth()/2, y_pos-bitmap.getHeight()/2, current_width + (x_pos - bitmap.getWidth()/2), current_heiht + (y_pos-bitmap.getHeight()/2));

            // draw the piece
            canvas.drawBitmap(bitmap, null, png_rect, null);
        }
    }

    public void ShowHelp(Canvas canvas){
        // get the posized width
        int help_width = 0;
        int help_height = 0;

        // if no bitmap, return;
        if(bitmap == null){
            return;
        }

        // if the help animation is running, return
        if(help_given_animation_in_progress) return;

        // the piece normal width
        help_width =  bitmap.getWidth();
        help_height  = bitmap.getHeight();

        // compute the x and y position of the piece
        int x_pos = -1;
        int y_pos = -1;

        // find the top left cell of the piece in the puzzle matrix
        for (int i = 0; i < main.main.atlantis_game_data.matrix_sizes.get("h"); i++) {
            for (int o = 0; o < main.main.atlantis_game_data.matrix_sizes.get("w"); o++) {
                String matrix_pos = "r:" + String.valueOf(i) + "c:" + String.valueOf(o);

                // get the matrix juice for this square
                try {

                    // get the juice
                    String juice = main.main.atlantis_game_data.game_map.get(matrix_pos).trim();

                    // this cell belongs to the piece
                    if (juice.equals(this.struct.index)) {
                        
                        if(y_pos == -1) y_pos = i;
                        y_pos = Math.min(y_pos, i);

                        if(x_pos == -1) x_pos = o;
                        x_pos = Math.min(x_pos, o);
                    }
                }catch(Exception e){

                }
            }
        }

        // Cell indices become pixels from the work area origin. If no cell matched, -1 gives one
        // cell left of and above the origin.
        x_pos = (int) (main.work_area_x_pos + x_pos * main.cell_size);
        y_pos = (int) (main.work_area_y_pos + y_pos * main.cell_size);

        // paint
        Paint paint = new Paint();
        // Alpha 42 of 255 draws the hint faintly.
        paint.setAlpha(42);

        // build the px recentangle
        Rect png_rect = new Rect(x_pos, y_pos, help_width + x_pos, help_height + y_pos);
        if(struct.rotation == 90 || struct.rotation == 270){
            png_rect = new Rect(x_pos, y_pos, help_height + x_pos, help_width + y_pos);
        }

        // draw the piece
        canvas.drawBitmap(bitmap, null, png_rect, paint);
    }

    public void ShowHelpAnimation(Canvas canvas){
        // get the posized width
        int help_width =  bitmap.getWidth();
        int help_height = bitmap.getHeight();

        // compute the x and y position of the piece
        int x_pos = -1;
        int y_pos = -1;

        // find the top left cell of the piece in the puzzle matrix
        for (int i = 0; i < main.main.atlantis_game_data.matrix_sizes.get("h"); i++) {
            for (int o = 0; o < main.main.atlantis_game_data.matrix_sizes.get("w"); o++) {
                String matrix_pos = "r:" + String.valueOf(i) + "c:" + String.valueOf(o);

                // get the matrix juice for this square
                try {

                    // get the juice
                    String juice = main.main.atlantis_game_data.game_map.get(matrix_pos).trim();

                    // this cell belongs to the piece
                    if (juice.equals(this.struct.index)) {

                        if(y_pos == -1) y_pos = i;
                        y_pos = Math.min(y_pos, i);

                        if(x_pos == -1) x_pos = o;
                        x_pos = Math.min(x_pos, o);
                    }
                }catch(Exception e){

                }
            }
        }

        x_pos = (int) (main.work_area_x_pos + x_pos * main.cell_size);
        y_pos = (int) (main.work_area_y_pos + y_pos * main.cell_size);

        // do animation things

        if(token == 0){
            // The duration is fixed on the first frame as 60 frame deltas less 10%. A delta of 16
            // gives 960, then 864.
            duration = main.thread.deltaTime * 60;
            duration = (duration - duration * 10 / 100);
        }

        token = token + main.thread.deltaTime;

        if(target_duration== 0) {
            target_duration = duration * 20  / main.thread.deltaTime;
        }

        // percentage
        float percentage = token / duration;

        // The hint starts 50 px larger than the bitmap and shrinks to its real size.
        float actual_help_width = help_width + 50 * (1-percentage);
        float actual_help_height = help_height + 50 * (1-percentage);

        float min = 60;
        float max = 144;
        // Alpha fades from 144 down to 60 over the animation.
        float actual_alpha = min + (max- min) * (1-percentage);

        // paint
        Paint paint = new Paint();
        paint.setAlpha((int) actual_alpha);

        // build the px recentangle
        Rect png_rect = new Rect(x_pos, y_pos, (int) actual_help_width + x_pos, (int) actual_help_height + y_pos);
        if(struct.rotation == 90 || struct.rotation == 270){
            png_rect = new Rect(x_pos, y_pos, (int) actual_help_height + x_pos, (int) actual_help_width + y_pos);
        }

        // draw the piece
        canvas.drawBitmap(bitmap, null, png_rect, paint);

        // The animation ends once a full duration has elapsed. token is not reset here.
        if(percentage >= 1){
            help_given_animation_in_progress = false;
        }
    }

    // show the piece shadow
    public void ShowShadow(Canvas canvas){

        // return se non c'e' un bitmap su cui lavorare
        if(bitmap_shadow == null){
            // early return
            return;
        }

        // the piece normal width
        current_width =  (int) getShadowPieceSize("w");
        current_heiht  = (int) getShadowPieceSize("h");

        // build the px recentangle
        Rect png_rect = new Rect((int) getShadowPosition("x"), (int) getShadowPosition("y"), (int) getShadowPosition("x") + (int) getShadowPieceSize("w"), (int) getShadowPosition("y") + (int) getShadowPieceSize("h"));
            
        // For 90/270 rotation the shadow rect swaps width and height.
        if(struct.rotation == 90 || struct.rotation == 270) {
            png_rect = new Rect((int) getShadowPosition("x"), (int) getShadowPosition("y"), (int) getShadowPosition("x") + (int) getShadowPieceSize("h"), (int) getShadowPosition("y") + (int) getShadowPieceSize("w"));
        }

        // draw the piece
        canvas.drawBitmap(bitmap_shadow, null, png_rect, null);

        // A piece on the start place is drawn at full size inside its shadow rect.
        if(isOnStartPlace()) {
            // draw the piece full
            canvas.drawBitmap(bitmap, null, png_rect, null);
        }
    }

    // check position for the piece in the table
    public void check_position(){
        // check if the piece occupies one or more spot in the puzzle square
        HashMap<String, Double> col_grid = getCurrentTopPosition();

        // left starting position
        double col_move = col_grid.get("col");
        double row_move = col_grid.get("row");

        // compute the x and y position of the piece
        x_pos = (int) getShadowPosition("x");
        y_pos = (int) getShadowPosition("y");

        // check the cells the piece would cover
        for (int i = 0; i < struct.n_piece_map.size(); i++) {
            // Every cell the piece would cover is checked, and a cell value of -1 rejects the
            // whole placement.
            int local_col = ((int) col_move + struct.n_piece_map.get(i).col);
            int local_row = ((int) row_move + struct.n_piece_map.get(i).row);

            String matrix_pos = "r:" + String.valueOf(local_row) + "c:" + String.valueOf(local_col);

            // get the matrix juice for this square
            try {

                // get the juice
                String juice = main.main.atlantis_game_data.game_map.get(matrix_pos).trim();

                // a blocked cell, do not place the piece
                if (juice.matches("^-1$")){
                    col_move = -1;
                    row_move = -1;
                }

            } catch (Exception e) {

            }
        }

        // reset the is_positioned variable
        is_positioned = false;

        // figure out if the col_move and row_move is in the standard range
        if(col_move != -1 && row_move != -1 && (main.ComputeCurrentGameMatrix(col_grid, this))) {
            // make the piece stick to the table

            // set the col grid
            x_pos = (int) (main.work_area_x_pos + (col_move * main.cell_size) + (piece_size_w/2));
            y_pos = (int) (main.work_area_y_pos + (row_move * main.cell_size) + (piece_size_h/2));

            // play a click sound
            main.main.PlayIncastroSound();

            // piece is positioned
            is_positioned = true;
        }

        // when we have done, check for end of the game
        main.main.check_for_end_game();
    }

    // get the top left coordinate cord like  r:3,c:2
    // remember that in puzzle the pieces are actually drawn with the center occupying piece_size_w x piece_size_w so x_pos and y_pos are the center of the piece drowabl area
    public HashMap<String, Double> getCurrentTopPosition(){
        HashMap<String, Double> coords = new HashMap<String, Double>();

        // find the right square with the math
        double actual_col = x_pos - (piece_size_w/2);
        double actual_row = y_pos - (piece_size_h/2);

        coords.put("row", -1.0);
        coords.put("col", -1.0);

        // ok transform it in a col x row number
        double right_col = actual_col - main.work_area_x_pos;
        double right_row = actual_row - main.work_area_y_pos;

        // determine the cell
        double col_move = Math.round(right_col/main.cell_size);
        double row_move = Math.round(right_row/main.cell_size);

        // do not permit piece to be moved out of the boundaries
        if(col_move < 0 || row_move < 0 || col_move >= main.main.atlantis_game_data.matrix_sizes.get("w") || row_move >= main.main.atlantis_game_data.matrix_sizes.get("h")){
            // early return
            // this piece can't be here
            return coords;
        }

        // do not permit piece to be moved out of the boundaries
        if(struct.w + col_move > main.main.atlantis_game_data.matrix_sizes.get("w") || struct.h + row_move > main.main.atlantis_game_data.matrix_sizes.get("h")){
            // early return
            // this piece can't be here
            return coords;
        }

        try {
            // populate the coords
            coords.put("row", row_move);
            coords.put("col", col_move);

        } catch (Exception e) {

        }

        return coords;
    }

    public double getShadowPieceSize(String what_to_return){
        // A placeholder size is returned until the shadow bitmap arrives.
        if(bitmap_shadow == null) return 10;

        // size of a cell of the shadow
        int part = 40;

        if(main.main.api.isSmallDevice()){
            part = ((int) main.main.api.density * 15);
            if(main.main.api.density <= 1.5){
                part = 20;
            }
        }

        // get the aspect ratio of the bitmap
        double aspect_ration = (double) bitmap_shadow.getWidth() / (double) bitmap_shadow.getHeight();

        // calculate the piece width and height
        double piece_size_w = struct.w * part;
        // Shadow height follows the shadow bitmap's aspect ratio. A piece 3 cells wide at part 40
        // is 120 wide, and with aspect 1.5 it is 80 high.
        double piece_size_h = (int) (piece_size_w / aspect_ration);

        // calculate the piece width and height with rotation
        if(struct.rotation == 90 || struct.rotation == 270){
            // For 90/270 rotation the piece's cell height sets the shadow width.
            piece_size_w = struct.h * part;
            piece_size_h = (int) (piece_size_w / aspect_ration);
        }

        if(what_to_return.trim().equals("w")){
            return piece_size_w;
        }
        else if(what_to_return.trim().equals("h")){
            return piece_size_h;
        }
        else{
            return 0;
        }
    }

    public double getShadowPosition(String what_coord){

        // get the height of the screen
        int current_screen_height = main.getHeight();

        // get the cached data if possible
        if(last_height_screen_checker == current_screen_height && cached_data.get("shadow_"+what_coord) != null){
            return (double) cached_data.get("shadow_"+what_coord);
        }

        // early return
        if(main.show_game == false) return 0;
        if(main.show_work_area == false) return 0;
        if(bitmap_shadow == null) return 0;

        // check if all bitmap shadows are ready
        for(int i = 0; i < main.pieces_to_render_shadow.size(); i++){
            if(main.pieces_to_render_shadow.get(i).shadow_ready == false){
                return 0;
            }
        }

        // update the last_height_screen_checker
        last_height_screen_checker = current_screen_height;

        // the number of pieces in a row
        double pieces_per_row = Math.floor((double) main.main.atlantis_game_data.pieces.size() / (double) 2);

        // min number of pieces
        if(pieces_per_row < 3){
            pieces_per_row = 3;
        }

        // coords
        double x_pos_for_current_col = 0;
        double y_pos_for_current_col = 0;

        // get the parent width and parent height
        int parent_width = main.getWidth();
        int parent_height = main.getHeight();

        // vertical offset of the pieces layer
        int layer_y_space = 0;

        // padding of the y
        int vertical_paddings = 20;

        // start position to be moved after
        double start_point_col = (parent_width * 50) / 100;
        double start_point_row = parent_height - main.main.table_piece_h  + layer_y_space + vertical_paddings;

        // put piece on different layer
        if(main.pieces_to_render_shadow.size() <= pieces_per_row){
            // update
            start_point_row = parent_height - main.main.table_piece_h  + layer_y_space + vertical_paddings + (main.main.table_piece_h / 4);
        }

        // default position
        x_pos_for_current_col = start_point_col;
        y_pos_for_current_col = start_point_row;

        // get the max size
        double max_size = 0;

        // pick the max
        for(int i = 0; i < main.pieces_to_render_shadow.size(); i++){
            max_size = Math.max(Math.max(main.pieces_to_render_shadow.get(i).getShadowPieceSize("w"), main.pieces_to_render_shadow.get(i).getShadowPieceSize("h")), max_size);
        }

        // space between pieces
        int space_between_pieces = (int) ((max_size * 40 / 100 ));

        // move at the first column
        if(counter < pieces_per_row){

            // first piece of the row
            if(counter <= 0){

                // y of the first pieces
                y_pos_for_current_col = start_point_row;

                // sum of the spaces and of the widths of the pieces in the first row
                int spaces_width = 0;
                int pieces_width = 0;

                for(int i = 0; i < main.pieces_to_render_shadow.size(); i++){
                    if(i < pieces_per_row) {
                        spaces_width = spaces_width + space_between_pieces;

                        // get the current piece width
                        double current_piece_width = main.pieces_to_render_shadow.get(i).getShadowPieceSize("w");

                        // rotation of 90after
                        if(main.pieces_to_render_shadow.get(i).struct.rotation == 90 || main.pieces_to_render_shadow.get(i).struct.rotation == 270){
                            current_piece_width = main.pieces_to_render_shadow.get(i).getShadowPieceSize("h");
                        }

                        pieces_width = pieces_width + (int) current_piece_width;
                    }
                }

                // center the row on the screen: its pieces with one gap between each two
                x_pos_for_current_col = (parent_width - (spaces_width - space_between_pieces + pieces_width)) / 2;
            }

            // move at the right
            else{
                if(main.pieces_to_render_shadow.get(counter - 1) != null){
                    // width of the previous piece
                    double previous_piece_width = 0;

                    // get the width of the previous
                    previous_piece_width = main.pieces_to_render_shadow.get(counter - 1).getShadowPieceSize("w");

                    // rotation of 90after
                    if(main.pieces_to_render_shadow.get(counter - 1).struct.rotation == 90 || main.pieces_to_render_shadow.get(counter - 1).struct.rotation == 270){
                        previous_piece_width = main.pieces_to_render_shadow.get(counter - 1).getShadowPieceSize("h");
                    }

                    // place it at the right of the previous piece
                    x_pos_for_current_col = main.pieces_to_render_shadow.get(counter - 1).getShadowPosition("x") + previous_piece_width + space_between_pieces;
                }
            }
        }
        else {
            // here we compute the start point to draw the pieces

            // elemi number
            int number_of_pieces_in_row = (int) pieces_per_row;
            int all_pieces = main.pieces_to_render_shadow.size();

            // max y row
            double first_row_bottom = 0;

            // find the bottom of the first row
            for(int i = 0; i < main.pieces_to_render_shadow.size(); i++){
                if(i < number_of_pieces_in_row){
                    // the old piece y + it's height
                    double old_piece_y_plus_it_height = main.pieces_to_render_shadow.get(i).getShadowPosition("y") + main.pieces_to_render_shadow.get(i).getShadowPieceSize("h");

                    if(main.pieces_to_render_shadow.get(i).struct.rotation == 90 || main.pieces_to_render_shadow.get(i).struct.rotation == 270){
                        // a rotated piece is drawn with its shadow width as its height
                        old_piece_y_plus_it_height = main.pieces_to_render_shadow.get(i).getShadowPosition("y") + main.pieces_to_render_shadow.get(i).getShadowPieceSize("w");
                    }

                    // The second row starts one gap below the lowest bottom edge found in the
                    // first row.
                    first_row_bottom = Math.max(old_piece_y_plus_it_height, first_row_bottom);
                }
            }

            // increase the y
            y_pos_for_current_col = first_row_bottom + space_between_pieces;

            // you are the first here
            if(counter == number_of_pieces_in_row){

                // sum of the spaces and of the widths of the pieces in the second row
                int spaces_width = 0;
                int pieces_width = 0;

                for(int i = number_of_pieces_in_row; i < main.pieces_to_render_shadow.size(); i++){
                    if(i < all_pieces) {
                        spaces_width = spaces_width + space_between_pieces;

                        // get the current piece width
                        double current_piece_width = main.pieces_to_render_shadow.get(i).getShadowPieceSize("w");

                        // rotation of 90after
                        if(main.pieces_to_render_shadow.get(i).struct.rotation == 90 || main.pieces_to_render_shadow.get(i).struct.rotation == 270){
                            current_piece_width = main.pieces_to_render_shadow.get(i).getShadowPieceSize("h");
                        }

                        pieces_width = pieces_width + (int) current_piece_width;
                    }
                }

                // center the row on the screen: its pieces with one gap between each two
                x_pos_for_current_col = (parent_width - (spaces_width - space_between_pieces + pieces_width)) / 2;
            }
            else{
                if(main.pieces_to_render_shadow.get(counter - 1) != null){
                    // width of the previous piece
                    double previous_piece_width = 0;

                    // get the width of the previous
                    previous_piece_width = main.pieces_to_render_shadow.get(counter - 1).getShadowPieceSize("w");

                    // rotation of 90after
                    if(main.pieces_to_render_shadow.get(counter - 1).struct.rotation == 90 || main.pieces_to_render_shadow.get(counter - 1).struct.rotation == 270){
                        previous_piece_width = main.pieces_to_render_shadow.get(counter - 1).getShadowPieceSize("h");
                    }

                    // place it at the right of the previous piece
                    x_pos_for_current_col = main.pieces_to_render_shadow.get(counter - 1).getShadowPosition("x") + previous_piece_width + space_between_pieces;
                }
            }
        }

        // Both coordinates are cached together, so an "x" call also fills the "y" cache.
        cached_data.put("shadow_x", x_pos_for_current_col);
        cached_data.put("shadow_y", y_pos_for_current_col);

        // return the value
        if(what_coord.trim().equals("x")){
            return x_pos_for_current_col;
        }
        else if(what_coord.trim().equals("y")){
            return y_pos_for_current_col;
        }
        else{
            return 0;
        }
    }

    // handle the touch down event
    // returns the distance from the shadow center if the piece is on the start place,
    // -1 otherwise, or the view width if the bitmaps are not ready
    public double handleActionDown(int screen_x_pos, int screen_y_pos) {
        // if shadow is not ready return
        if(bitmap_shadow == null){
            return main.getWidth();
        }

        // if no bitmap return
        if(bitmap == null){
            return main.getWidth();
        }

        // On the start place the result is the distance from the touch point to the shadow's
        // center.
        if(isOnStartPlace()){
            // the x and y position of the shadow
            double bounding_x = getShadowPosition("x");
            double bounding_y = getShadowPosition("y");

            // the piece width and height
            double piece_width = getShadowPieceSize("w");
            double piece_height = getShadowPieceSize("h");

            // get the width and height of the piece
            if(struct.rotation == 90 || struct.rotation == 270){
                piece_width = getShadowPieceSize("h");
                piece_height = getShadowPieceSize("w");
            }

            // center of the shadow
            bounding_x = bounding_x + piece_width/2;
            bounding_y = bounding_y + piece_height/2;

            // compute the distance
            double distance = Math.sqrt(Math.pow(screen_x_pos-bounding_x, 2) + Math.pow(screen_y_pos-bounding_y, 2));

            return distance;
        }

        // the px rect of the current piece
        double png_rect_x = (x_pos - piece_size_w/2);
        double png_rect_y = (y_pos - piece_size_h/2);

        // compute colum width
        double cell_size = ((double)piece_size_w / (double)struct.w);

        // default value of touched
        Boolean touched = false;

        // only if the touch is in a piece, we do the math
        for(int i = 0; i < struct.n_piece_map.size(); i++) {
            // margin in the touch event
            int touch_margin = Math.max(piece_size_w, piece_size_h) * 5 / 100;

            // calc the png_pixel_x for this piece to evaluate
            int png_pixel_x = (int) (png_rect_x + cell_size * struct.n_piece_map.get(i).col);
            int png_pixel_x_right = (int) (png_rect_x + cell_size + cell_size * struct.n_piece_map.get(i).col);

            // calc the png_pixel_y for this piece to evaluate
            int png_pixel_y = (int) (png_rect_y + cell_size * struct.n_piece_map.get(i).row);
            int png_pixel_y_bottom = (int) (png_rect_y + cell_size + cell_size * struct.n_piece_map.get(i).row);

            // if touched
            if (screen_x_pos >= (png_pixel_x - touch_margin) && screen_x_pos <= (png_pixel_x_right + touch_margin) && screen_y_pos >= (png_pixel_y - touch_margin) && screen_y_pos <= (png_pixel_y_bottom+ touch_margin)) {
                touched = true;
            }
        }

        // select the current piece as selected
        setTouched(touched);

        // return -1 to know we are not close to a touch event
        return -1;
    }

    // the piece is neither placed nor touched
    public Boolean isOnStartPlace(){
        // A piece is on the start place when it is neither placed on the board nor held.
        if(is_positioned == false && !touched) return true;
        return false;
    }


    public boolean isTouched() {
        return touched;
    }


    public void setTouched(boolean touched) {
        this.touched = touched;
    }

    public void setX(int value){
        x_pos = value;
    }

    public void setY(int value){
        y_pos = value;
    }


}
