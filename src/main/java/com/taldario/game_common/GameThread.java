/*
 * Runs a render loop on its own thread while running is true. When the holder's surface is valid,
 * it locks a canvas, has the panel render into it under the holder's lock, posts it, and sleeps
 * out the rest of a 16 ms frame. deltaTime holds the time from the end of one render to the start
 * of the next, for the panel to read while it renders. update draws one frame on the caller's
 * thread instead.
 */
package com.taldario.game_common;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

public class GameThread extends Thread {
	/**
	 * Volatile so a setRunning call from another thread is seen by the loop at its next check.
	 */
	public volatile boolean running;
	public final SurfaceHolder surfaceHolder;
	private MainGameViewTemplate gamePanel;
	
	long lasttime = System.currentTimeMillis();
	public long deltaTime = 0;
	
	private static final int MAX_FRAME_SKIPS = 5;
	private static final int FRAME_PERIOD = 16; 
	
	public GameThread(SurfaceHolder surfaceHolder, MainGameViewTemplate gamePanel)
    {
        this.surfaceHolder = surfaceHolder;
        this.gamePanel = gamePanel;
    }
	
	private static final float MAX_FPS = 60;

	@Override
    public void run()
    {
		long beginTime;  
	    long timeDiff;  
	    int sleepTime;  
	    int framesSkipped;  
        Canvas canvas;
        while (running) {
        	
			// An invalid surface makes the loop spin and retry without sleeping until it becomes
			// valid or running goes false.
			if (!surfaceHolder.getSurface().isValid()) {
				continue;
			}
			

        
        	if (running) {
        		canvas = null;
        		try
        		{
        			canvas = surfaceHolder.lockCanvas();
        			if (canvas != null)
		            {
						synchronized (surfaceHolder) {
							beginTime = System.currentTimeMillis();
							framesSkipped = 0;
							
							// Measured before render against the time stamped after the previous
							// render, so it includes the prior sleep and any wait for the canvas.
							deltaTime = System.currentTimeMillis() - lasttime;
		                    gamePanel.render(canvas);

		                    lasttime = System.currentTimeMillis();
		                    
		                    timeDiff = System.currentTimeMillis() - beginTime;
		                    
		                    // For example, a render taking 5 ms leaves a sleep of 11 ms; a render
		                    // over 16 ms gives a negative value and no sleep.
		                    sleepTime = (int) (FRAME_PERIOD - timeDiff);
		                    
		                    if (sleepTime > 0) {
		                        try {
		                            Thread.sleep(sleepTime);
		                        }
		                        catch (InterruptedException e) 
		                        {
		                        	
		                        }
		                    }
		                    while (sleepTime < 0 && framesSkipped < MAX_FRAME_SKIPS) {
		                    	 
		                    	// we need to catch up
		                
		                    	sleepTime += FRAME_PERIOD; // add frame period to check if in next frame
		                
		                    	framesSkipped++;
		                    }
						}
		            }
        		}
        		finally
                {
        			// A null canvas from lockCanvas skips this frame; the loop tries again while running.
        			if (canvas == null)
        				continue;
                    try {
                    	surfaceHolder.unlockCanvasAndPost(canvas);
                    }
                    catch (Exception e) {} 
                }
        		
        	}
        	else running = false;
        }
    }
	
	public void setRunning(boolean run) {
        running = run;
    }
	
	
	public void update(){
		final Canvas canvas = surfaceHolder.lockCanvas();
		gamePanel.render(canvas);
		surfaceHolder.unlockCanvasAndPost(canvas);
	}
}
