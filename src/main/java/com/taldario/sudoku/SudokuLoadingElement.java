/*
 * Draws a loading indicator centred on the game view: a full ring behind a pie slice whose angle
 * grows by 2 degrees per draw call to a full circle and then shrinks back. The caller draws it
 * once per frame, and the angle and direction persist between calls.
 */
package com.taldario.sudoku;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class SudokuLoadingElement {

    public SudokuMainGameView main = null;
    public boolean has_done = false;
    public Path loading = null;
    long token = 0;
    int current_degree = 0;
    int direction = 0;

    public SudokuLoadingElement (SudokuMainGameView main) {
        this.main = main;
    }

    public void draw(Canvas canvas) {
        token += main.thread.deltaTime;

        Paint sweep_paint = new Paint();
        sweep_paint.setAntiAlias(true);

        // The slice box is 200 pixels square around the view centre and the ring box is 10 pixels
        // larger on each side, so the ring shows as a band. On a 1080x1920 view the slice spans x
        // 440..640 and y 860..1060.
        RectF inner_rect = new RectF (main.getWidth()/2 - 100,main.getHeight()/2 - 100,main.getWidth()/2 + 100,main.getHeight()/2 + 100);
        sweep_paint.setColor(Color.parseColor("#373c40"));
        RectF outer_rect = new RectF (main.getWidth()/2 - 100 - 10,main.getHeight()/2 - 100 - 10,main.getWidth()/2 + 100 + 10,main.getHeight()/2 + 100 + 10);
        Paint ring_paint = new Paint();
        ring_paint.setAntiAlias(true);
        ring_paint.setColor(Color.parseColor("#80c7d3dd"));
        canvas.drawArc(outer_rect,0,360,true,ring_paint);
        canvas.drawArc(inner_rect,0,current_degree,true,sweep_paint);

        // sweep grows to a full circle, then shrinks back to zero
        if (direction == 0)
        {
            current_degree += 2;
         }
        else
        {
            current_degree -= 2;
        }

        // Stepping by 2 from 0, the angle reaches 360 exactly, turns to shrinking, reaches 0 and
        // turns back, so one full cycle takes 360 frames.
        if (current_degree >= 360) direction = 1;
        if (current_degree <= 0) direction = 0;

    }

}
