package com.taldario.game_common;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Base view driven by GameThread, which calls render once per frame on the canvas it locked.
 */
public class MainGameViewTemplate extends SurfaceView {

	public Context context = null;
	public GameThread thread = null;
	public MainGameViewTemplate(Context context)
	{
		super(context);
		this.context = context;
    }
	
	public MainGameViewTemplate(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public MainGameViewTemplate(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }
    
    /**
     * Empty by default; subclasses draw the frame here. It runs on the game thread.
     */
    public void render(Canvas canvas) {
    	
    }
}
