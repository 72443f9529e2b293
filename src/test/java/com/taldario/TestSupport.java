package com.taldario;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Lets the app's background work (server calls, image loads) reach the main looper in tests. */
public final class TestSupport {

    /**
     * Static helpers only; never instantiated.
     */
    private TestSupport() {
    }

    /** What the manifest's PicassoProvider does at an app's start on a device: hands Picasso the context. */
    public static void startPicasso() {
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** Runs the main looper until the condition holds; fails after timeoutMs of real time. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        // The deadline is on the wall clock, not the looper's clock: idle() does not move real
        // time, and background threads run on real time.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Runs every task already due on the main looper, so replies that background threads
            // posted there are delivered here, on the test thread.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in " + timeoutMs + " ms");
            try {
                // Gives background threads real time to finish before the next poll.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * 15 seconds is enough for calls to the game server and image downloads.
     */
    public static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 15000);
    }

    /** Runs the main looper while its clock moves on by ms (animations, delayed posts). */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** One touch event on a view, as the screen hands it on. */
    public static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are equal, and meta state is 0.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        // The event goes back to the pool, so it must not be touched after this.
        e.recycle();
    }
}
