/*
 * Draws a loading indicator at the centre of the game view: a translucent disc of radius 110 with
 * a pie slice of radius 100 on top. The slice's sweep grows and then shrinks by 2 degrees on each
 * draw call. The animation state lives in current_degree and direction, so it advances only as
 * often as the owner redraws.
 */
package com.taldario.atlantis;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class LoadingElementAtlantis {

    public AtlantisMainGameView main = null;
    public boolean has_done = false;
    public Path loading = null;
    public int current_degree = 0;
    public int direction = 0;
    Path path = new Path();
    Paint paint = new Paint();

    public LoadingElementAtlantis(AtlantisMainGameView main)
    {
        this.main = main;
    }

    public void draw(Canvas canvas)
    {
        paint.setColor(Color.RED);
        paint.setAntiAlias( true );
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        Paint arc_paint = new Paint();
        arc_paint.setAntiAlias( true );
        RectF arc_rect = new RectF(main.getWidth() / 2f - 100,  main.getHeight() / 2f - 100, main.getWidth() / 2f + 100, main.getHeight() / 2f + 100);

        arc_paint.setColor(Color.parseColor("#373c40"));
        RectF disc_rect = new RectF(main.getWidth() / 2f - 110,  main.getHeight() / 2f - 110, main.getWidth() / 2f + 110, main.getHeight() / 2f + 110);
        Paint disc_paint = new Paint();
        disc_paint.setAntiAlias( true );
        disc_paint.setColor(Color.parseColor("#80c7d3dd"));

        canvas.drawArc(disc_rect,0, 360, true, disc_paint);

        canvas.drawArc(arc_rect,0, current_degree, true, arc_paint);
        // Trace: the sweep rises 0, 2, ... 360, direction flips to 1, then it falls back to 0,
        // where direction flips to 0 and it rises again.
        if(direction == 0)
            current_degree += 2;
        else
            current_degree -= 2;
        if(current_degree >= 360)
            direction = 1;
        if(current_degree <= 0)
            direction = 0;
    }


}
