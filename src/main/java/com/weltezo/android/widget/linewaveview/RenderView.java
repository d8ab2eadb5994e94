/*
 * Runs a drawing loop on a worker thread for a SurfaceView. The lock guards the thread reference
 * and the two flags, which tie thread creation to both a start request and a live surface.
 * startAnim starts a thread only when both hold, surfaceCreated starts one for a pending request,
 * and surfaceDestroyed stops the thread but keeps the request.
 */
package com.weltezo.android.widget.linewaveview;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * A SurfaceView drawn by its own render thread. Between {@link #startAnim()} and
 * {@link #stopAnim()} the thread draws a frame about every 16 ms: {@link #doDrawBackground} and
 * then {@link #onRender} with the milliseconds since the start. A start before the surface exists
 * takes effect once it is created; the thread stops when the surface goes away.
 */
public abstract class RenderView extends SurfaceView implements SurfaceHolder.Callback {
    private static final long FRAME_INTERVAL_MS = 16;

    private final Object lock = new Object();
    private RenderThread renderThread;
    private boolean surfaceReady;
    private boolean animRequested;

    public RenderView(Context context) {
        this(context, null);
    }

    public RenderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RenderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        getHolder().addCallback(this);
    }

    protected abstract void doDrawBackground(Canvas canvas);

    /**
     * @param duration milliseconds since the animation started
     */
    protected abstract void onRender(Canvas canvas, long duration);

    public void startAnim() {
        synchronized (lock) {
            animRequested = true;
            // A second startAnim while a thread runs does nothing, so at most one render thread
            // exists.
            if (surfaceReady && renderThread == null) {
                renderThread = new RenderThread(getHolder());
                renderThread.start();
            }
        }
    }

    public void stopAnim() {
        RenderThread thread;
        synchronized (lock) {
            animRequested = false;
            thread = renderThread;
            renderThread = null;
        }
        // Signalling and joining happen outside the lock. The join waits for the current frame to
        // be posted, so no drawing is under way once stopAnim returns, which surfaceDestroyed
        // relies on.
        if (thread != null) {
            thread.running = false;
            // A stopAnim called from onRender runs on the render thread; joining itself would
            // never return, so in that case it only clears the running flag.
            if (thread != Thread.currentThread()) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    // Restores the interrupt for the caller.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        synchronized (lock) {
            surfaceReady = true;
        }
        if (animRequested) {
            startAnim();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // stopAnim clears the request, so it is saved first and restored below.
        boolean restart = animRequested;
        stopAnim();
        synchronized (lock) {
            surfaceReady = false;
            // a surface created again resumes the animation that was running
            animRequested = restart;
        }
    }

    private class RenderThread extends Thread {
        private final SurfaceHolder holder;
        /**
         * volatile, so the false written by stopAnim on another thread is seen by the loop.
         */
        volatile boolean running = true;

        RenderThread(SurfaceHolder holder) {
            super("RenderView");
            this.holder = holder;
        }

        @Override
        public void run() {
            // Duration counts from this thread's start, so after a stop or a new surface it begins
            // again at 0.
            long startAt = SystemClock.elapsedRealtime();
            while (running) {
                long frameStart = SystemClock.elapsedRealtime();
                Canvas canvas = holder.lockCanvas();
                // When lockCanvas returns null, that frame is skipped.
                if (canvas != null) {
                    try {
                        doDrawBackground(canvas);
                        onRender(canvas, frameStart - startAt);
                    } finally {
                        // The canvas is posted even when a draw call throws, so the surface is not
                        // left locked.
                        holder.unlockCanvasAndPost(canvas);
                    }
                }
                // A frame that takes 10 ms sleeps for 6; one that takes 20 ms starts the next
                // frame at once.
                long wait = FRAME_INTERVAL_MS - (SystemClock.elapsedRealtime() - frameStart);
                if (wait > 0) {
                    try {
                        Thread.sleep(wait);
                    } catch (InterruptedException e) {
                        // An interrupt during the sleep ends the thread.
                        return;
                    }
                }
            }
        }
    }
}
