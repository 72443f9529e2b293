/*
 * Draws an animated loading ring centered in the view. Each draw call paints a full translucent
 * disc, then a dark pie slice whose sweep grows or shrinks by 2 degrees per call.
 */
package com.taldario.magicjigsaw;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class LoadingElement {
	public MainGameView main = null;
	public boolean has_done = false;
	public Path loading = null;
	
	public int current_degree = 0;
	public int direction = 0;
	
	public LoadingElement(MainGameView main)
	{
		this.main = main;
	}
	
	
	
	public void draw(Canvas canvas)
	{
		Paint arc_border = new Paint();
		
		arc_border.setColor(Color.RED);
		arc_border.setAntiAlias(true);		
		 
		arc_border.setStyle(Paint.Style.FILL_AND_STROKE);
		Paint arc_fill = new Paint();
		arc_fill.setAntiAlias(true);      
		// Inner disc of radius 100 around the view center; the outer one, outer_rect, is radius 110 and
		// forms a ring.
		RectF inner_rect = new RectF(main.getWidth()/2-100,main.getHeight()/2-100,main.getWidth()/2+100,main.getHeight()/2+100); 
		arc_fill.setColor(Color.parseColor("#373c40"));
		RectF outer_rect = new RectF(main.getWidth()/2-110,main.getHeight()/2-110,main.getWidth()/2+110,main.getHeight()/2+110); 
		 
		arc_border = new Paint();
		arc_border.setAntiAlias(true);           
		arc_border.setColor(Color.parseColor("#80c7d3dd"));	
		// The outer disc is drawn first so the inner wedge paints over it.
		canvas.drawArc(outer_rect, 0.0f, 360.0f, true, arc_border);
		canvas.drawArc (inner_rect, 0.0f, (float)current_degree, true, arc_fill);
		
		// The sweep moves back and forth: from 0 it takes 180 calls to reach 360, where direction
		// flips to 1 and it counts down to 0, where it flips back.
		if (direction == 0)
			current_degree+=2;
		else
			current_degree-=2;
		if (current_degree >= 360)
			direction = 1;
		if (current_degree <=0)
			direction = 0;
	}
}
