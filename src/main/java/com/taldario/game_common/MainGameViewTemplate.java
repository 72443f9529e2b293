package com.taldario.game_common;

import android.content.Context;
import android.graphics.Bitmap;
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

    /**
     * Starts the game thread unless it runs. A Thread can't be started twice, so a terminated
     * thread is replaced by a new one.
     */
    public void start_thread() {
        if (thread.running) return;
        if (thread.getState() == Thread.State.TERMINATED) thread = new GameThread(getHolder(), this);
        if (thread.getState() == Thread.State.NEW) {
            thread.setRunning(true);
            thread.start();
        }
    }

    /** Stops the game thread and waits for it to end, so nothing draws on a surface being released. */
    public void stop_thread() {
        thread.setRunning(false);
        while (true) {
            try {
                thread.join();
                return;
            } catch (InterruptedException e) {
            }
        }
    }

    /** The bitmap scaled with its aspect ratio kept: a landscape view's width is filled, otherwise its height. */
    public Bitmap scale_to_view(Bitmap bitmap) {
        int width = getWidth();
        int height = getHeight();
        if (width > height) {
            height = (int) ((float) width / ((float) bitmap.getWidth() / bitmap.getHeight()));
        } else {
            width = (int) ((float) height * ((float) bitmap.getWidth() / bitmap.getHeight()));
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
