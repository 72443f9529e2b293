package com.taldario.sliding_puzzle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * One tile of the sliding puzzle: x/y hold the centre of its bitmap on the view, current_* the cell
 * it sits in and real_* the cell it belongs to.
 */
public class SlidingPuzzlePIeceStruct {

    public Bitmap bitmap;
    public SlidingPuzzleHelper helper = null;

    public int x;
    public int y;
    public int pieces_w = 0;
    public int pieces_h = 0;

    public int current_x = 0;
    public int current_y = 0;
    public int real_x = 0;
    public int real_y = 0;
    public int real_x_alt = 0;
    public int real_y_alt = 0;
    public int index = 0;

    private boolean touched;

    public SlidingPuzzlePIeceStruct(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void draw(Canvas canvas) {
        // x and y are the centre, so the bitmap is drawn half its width and height up and left of
        // them.
        canvas.drawBitmap(bitmap, x - bitmap.getWidth() / 2f, y - bitmap.getHeight() / 2f, null);
    }

    /**
     * The hit box is the tile's cell, centred on x/y.
     */
    public void handleActionDown(int eventX, int eventY) {
        // The box uses pieces_w and pieces_h, not the bitmap size, and its edges are inclusive.
        // While both are 0, only a touch exactly on x/y hits.
        setTouched(eventX >= x - pieces_w / 2 && eventX <= x + pieces_w / 2
                && eventY >= y - pieces_h / 2 && eventY <= y + pieces_h / 2);
    }

    public boolean isTouched() {
        return touched;
    }

    public void setTouched(boolean touched) {
        this.touched = touched;
    }

    /**
     * Writes the tile's number (index + 1) in its centre. The cut bitmap is immutable, so the
     * number goes on a mutable copy that replaces it.
     */
    public void DrawIndex() {
        Bitmap numbered = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(numbered);
        String number = String.valueOf(index + 1);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(numbered.getWidth() / 2.5f);
        paint.setFakeBoldText(true);
        // ascent is negative, so this puts the middle of the glyphs, not the baseline, on the
        // bitmap's middle. With ascent -40 and descent 10 the baseline lands 15 below the centre.
        float text_y = numbered.getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(numbered.getWidth() / 25f);
        paint.setColor(Color.BLACK);
        canvas.drawText(number, numbered.getWidth() / 2f, text_y, paint);

        // The white fill goes over the black stroke, so only the outer half of the outline stays
        // visible.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawText(number, numbered.getWidth() / 2f, text_y, paint);

        bitmap = numbered;
    }
}
