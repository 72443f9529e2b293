/*
 * Draws an animated loading indicator centred on the game view: a translucent disc of radius 110
 * with a solid pie wedge of radius 100 on top, whose sweep angle changes by 2 degrees on each draw
 * call. The sweep state lives in current_degree and direction, so the animation advances only as
 * often as draw is called.
 */
package com.taldario.sliding_puzzle;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class LoadingElementSlidingPuzzle {

    public SlidingPuzzleMainGameView main = null;
    /**
     * Set to true by SlidingPuzzleHelper.LoadPieces once the pieces are ready.
     */
    public boolean has_done = false;

    public Path loading = null;
    public int current_degree = 0;
    /**
     * 0 grows the wedge; any other value shrinks it.
     */
    public int direction = 0;

    public LoadingElementSlidingPuzzle(SlidingPuzzleMainGameView m) {
        main = m;
    }


    public void draw(Canvas c) {
        try {
            Paint arc_paint = new Paint();
            arc_paint.setAntiAlias(true);

            float radius_f = 100;
            RectF rectf = new RectF(main.getWidth() / 2.0F - radius_f, main.getHeight() / 2.0F - radius_f, main.getWidth() / 2.0F + radius_f, main.getHeight() / 2.0F + radius_f);

            arc_paint.setColor(Color.parseColor("#373c40"));
            radius_f = 110;
            RectF rectf_shadow = new RectF(main.getWidth() / 2.0F - radius_f, main.getHeight() / 2.0F - radius_f, main.getWidth() / 2.0F + radius_f, main.getHeight() / 2.0F + radius_f);

            Paint shadow_paint = new Paint();
            shadow_paint.setAntiAlias(true);
            shadow_paint.setColor(Color.parseColor("#80c7d3dd"));
            c.drawArc(rectf_shadow, 0, 360, true, shadow_paint);
            c.drawArc(rectf, 0, current_degree, true, arc_paint);

            // Sweep the arc back and forth between 0 and 360 degrees
            if (direction == 0) {
                current_degree = current_degree + 2;
            } else {
                current_degree = current_degree - 2;
            }
            // The bounds are checked after stepping, so the angle runs 0, 2, ..., 360 and then
            // back down to 0.
            if (current_degree >= 360) {
                direction = 1;
            }
            if (current_degree <= 0) {
                direction = 0;
            }
        } catch (Exception e) {

        }
    }



}
