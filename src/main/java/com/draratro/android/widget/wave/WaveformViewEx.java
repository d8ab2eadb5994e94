/*
 * Draws a sound file's waveform as one vertical line per position, with the selection highlighted,
 * whole-second labels, border lines and a playback line, and lets touch drags edit the selection
 * or scroll. setSoundFile turns the file's per-frame peaks into heights scaled to 0..1000, and
 * onDraw stretches them to the view height. start, end, offset and playbackPos are all kept in
 * positions; pixelsToMillisecs and millisecsToPixels convert using samples per frame and sample
 * rate, and the listener receives milliseconds. onTouchEvent keeps the dragged target and last x
 * between events, and onSizeChanged clamps the offset again once the real width is known.
 */
package com.draratro.android.widget.wave;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.draratro.android.widget.wave.soundfile.SoundFile;

/**
 * Waveform of a {@link SoundFile} with a selection. One pixel stands for one frame of the file
 * (getSamplesPerFrame samples), so positions ("pixels") run from 0 to {@link #maxPos()}; the view
 * shows them from the scroll offset on. The selection runs from {@link #getStart()} to
 * {@link #getEnd()}; drags move its start or end marker or scroll the wave, as
 * {@link #setEnabledDragMode} allows. A playback marker can be placed with
 * {@link #setPlaybackInMills}.
 */
public class WaveformViewEx extends View {

    /**
     * waveformOffsetUpdate comes from scrollToEnd and from each drag step of a whole pixel, but
     * never from setParameters or setSoundFile.
     */
    public interface WaveformListener {
        /** After every redraw. */
        void waveformDraw();

        /** The user let go of a selection marker; the selection in ms. */
        void waveformSelectionUpdate(int startMs, int endMs);

        /** What is shown moved: a scroll, or a selection marker being dragged; the offset in ms. */
        void waveformOffsetUpdate(int offsetMs);
    }

    /** Drag mode bits: move the selection start, move the selection end, scroll the wave. */
    public static final int DRAG_START = 1;
    public static final int DRAG_END = 2;
    public static final int DRAG_SCROLL = 4;

    /**
     * These are single values for the current gesture, not bits: TOUCH_SCROLL is 3 while
     * DRAG_SCROLL is 4, so the two sets of codes must not be mixed.
     */
    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_START = 1;
    private static final int TOUCH_END = 2;
    private static final int TOUCH_SCROLL = 3;

    private final Paint wavePaint = new Paint();
    private final Paint selectedWavePaint = new Paint();
    private final Paint borderPaint = new Paint();
    private final Paint playbackPaint = new Paint();
    private final Paint timeCodePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Turns dp sizes into pixels: stroke widths, text size and the 24dp touch reach.
     */
    private final float density;

    private SoundFile soundFile;
    /**
     * Null while no file with peaks and frames is set, which turns off drawing of the wave and all
     * touch handling.
     */
    private int[] heights;
    private WaveformListener listener;
    /**
     * Every setter and drag keeps 0 <= start <= end <= maxPos().
     */
    private int start;
    private int end;
    /**
     * Position shown at the left edge of the content area, always clamped to 0..maxOffset().
     */
    private int offset;
    /**
     * -1 hides the playback line.
     */
    private int playbackPos = -1;
    /**
     * Set by scrollToEnd and cleared by setParameters and scroll drags; while set, onSizeChanged
     * moves the view back to the end.
     */
    private boolean keepAtEnd;
    private boolean drawBorder = true;
    private boolean drawTimeCode = true;
    private int dragMode = DRAG_START | DRAG_END | DRAG_SCROLL;

    private int touchTarget = TOUCH_NONE;
    /**
     * x, in view coordinates, of the last move that was applied.
     */
    private float touchLastX;

    public WaveformViewEx(Context context) {
        this(context, null);
    }

    public WaveformViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        wavePaint.setColor(Color.parseColor("#FFCCCCCC"));
        selectedWavePaint.setColor(Color.parseColor("#FFFF5A7E"));
        borderPaint.setColor(Color.parseColor("#FFFF5A7E"));
        borderPaint.setStrokeWidth(2 * density);
        playbackPaint.setColor(Color.BLACK);
        playbackPaint.setStrokeWidth(density);
        timeCodePaint.setColor(Color.GRAY);
        timeCodePaint.setTextSize(10 * density);
    }

    public void setListener(WaveformListener listener) {
        this.listener = listener;
    }

    public void setDrawBorder(boolean drawBorder) {
        this.drawBorder = drawBorder;
        invalidate();
    }

    public void setDrawTimeCode(boolean drawTimeCode) {
        this.drawTimeCode = drawTimeCode;
        invalidate();
    }

    /** A sum of DRAG_START, DRAG_END and DRAG_SCROLL. */
    public void setEnabledDragMode(int dragMode) {
        this.dragMode = dragMode;
    }

    public void setSoundFile(SoundFile soundFile) {
        this.soundFile = soundFile;
        // Cleared first so a file without peaks or frames leaves no waveform from the previous
        // file.
        heights = null;
        int[] maxValues = soundFile != null ? soundFile.getMaxValues() : null;
        // maxPos reads the file assigned above, so this is the new frame count.
        int frames = maxPos();
        if (maxValues != null && frames > 0) {
            // Starting at 1 keeps the division below from being by zero when every frame is
            // silent.
            int peak = 1;
            for (int i = 0; i < frames; i++) {
                peak = Math.max(peak, Math.abs(maxValues[i]));
            }
            heights = new int[frames];
            // The product is taken as long so it cannot overflow int; a frame of 50 with a peak of
            // 200 gives 250.
            for (int i = 0; i < frames; i++) {
                // scaled to 0..1000 of the loudest frame
                heights[i] = (int) (Math.abs(maxValues[i]) * 1000L / peak);
            }
        }
        // Both bounds are the same, so start <= end still holds after clamping.
        start = Math.min(start, frames);
        end = Math.min(end, frames);
        playbackPos = -1;
        setOffset(offset);
        invalidate();
    }

    public SoundFile getSoundFile() {
        return soundFile;
    }

    /** The last position: the number of frames. */
    public int maxPos() {
        return soundFile != null && soundFile.getMaxValues() != null ? soundFile.getFrameCount() : 0;
    }

    private double msPerPixel() {
        if (soundFile == null || soundFile.getSampleRate() <= 0) {
            return 0;
        }
        // For example, 1024 samples per frame at 44100 Hz gives about 23.22 ms per position.
        return soundFile.getSamplesPerFrame() * 1000.0 / soundFile.getSampleRate();
    }

    public int pixelsToMillisecs(int pixels) {
        // Rounded to nearest: at 23.22 ms per position, 100 positions give 2322 ms.
        return (int) (pixels * msPerPixel() + 0.5);
    }

    public int millisecsToPixels(int millisecs) {
        double msPerPixel = msPerPixel();
        // At 23.22 ms per position, 1000 ms gives 43.07 + 0.5, truncated to 43.
        return msPerPixel == 0 ? 0 : (int) (millisecs / msPerPixel + 0.5);
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    /** Sets the selection and the scroll offset, all in positions; the listener is not told. */
    public void setParameters(int start, int end, int offset) {
        int max = maxPos();
        this.start = clamp(start, 0, max);
        // end is clamped against the already clamped start, so setParameters(50, 20, 0) gives the
        // empty selection 50..50.
        this.end = clamp(end, this.start, max);
        keepAtEnd = false;
        setOffset(offset);
        invalidate();
    }

    /** Scrolls so that the last position is at the right edge (and keeps it there on resizes). */
    public void scrollToEnd() {
        keepAtEnd = true;
        setOffset(maxOffset());
        notifyOffset();
        invalidate();
    }

    /** The x, in window coordinates, at which a position is drawn. */
    public int posToWindowX(int pos) {
        int[] location = new int[2];
        getLocationInWindow(location);
        // Same x as onDraw uses, shifted by the view's place in the window; it lies outside the
        // view when the position is scrolled away.
        return location[0] + getPaddingLeft() + pos - offset;
    }

    public void setPlaybackInMills(int millisecs) {
        playbackPos = millisecsToPixels(millisecs);
        invalidate();
    }

    private int contentWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int maxOffset() {
        // 0 when the whole file fits, so it cannot scroll; with 1000 positions and 300 px of
        // content the offset runs 0..700.
        return Math.max(0, maxPos() - contentWidth());
    }

    private void setOffset(int newOffset) {
        offset = clamp(newOffset, 0, maxOffset());
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

    private void notifyOffset() {
        if (listener != null) {
            listener.waveformOffsetUpdate(pixelsToMillisecs(offset));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A resize changes how many positions fit, so the offset is clamped again, or moved to the
        // new end while keepAtEnd is set.
        setOffset(keepAtEnd ? maxOffset() : offset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int height = getHeight() - top - getPaddingBottom();
        int centerY = top + height / 2;
        if (heights != null && height > 0) {
            int width = contentWidth();
            // Stops at the content width or the last height, whichever comes first, so a short
            // file leaves the rest blank.
            for (int x = 0; x < width && offset + x < heights.length; x++) {
                int pos = offset + x;
                // At least 1 px either side of the center, so silent frames still show a line.
                float half = Math.max(1f, heights[pos] / 1000f * height / 2f);
                // Half-open: the position at end is not highlighted.
                Paint paint = pos >= start && pos < end ? selectedWavePaint : wavePaint;
                canvas.drawLine(left + x, centerY - half, left + x, centerY + half, paint);
            }
            if (drawTimeCode) {
                int oneSecond = millisecsToPixels(1000);
                if (oneSecond > 0) {
                    // First whole-second position at or after offset: with 43 positions per second
                    // and offset 100, (100 + 42) / 43 * 43 = 129.
                    for (int pos = (offset + oneSecond - 1) / oneSecond * oneSecond;
                            pos - offset < width; pos += oneSecond) {
                        canvas.drawText(String.valueOf(pixelsToMillisecs(pos) / 1000), left + pos - offset,
                                top + timeCodePaint.getTextSize(), timeCodePaint);
                    }
                }
            }
            if (drawBorder) {
                canvas.drawLine(left + start - offset, top, left + start - offset, top + height, borderPaint);
                canvas.drawLine(left + end - offset, top, left + end - offset, top + height, borderPaint);
            }
            if (playbackPos >= 0) {
                canvas.drawLine(left + playbackPos - offset, top, left + playbackPos - offset,
                        top + height, playbackPaint);
            }
        }
        // Called after every draw, even when no waveform is drawn.
        if (listener != null) {
            listener.waveformDraw();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the touch go to the parent.
        if (heights == null) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchLastX = x;
                touchTarget = pickTarget(x);
                // Returning false on the down event means the rest of this gesture is not
                // delivered here.
                return touchTarget != TOUCH_NONE;
            case MotionEvent.ACTION_MOVE: {
                int dx = (int) (x - touchLastX);
                // A move under one pixel leaves touchLastX as it is, so slow moves add up until a
                // whole pixel is reached.
                if (dx == 0) {
                    return true;
                }
                touchLastX = x;
                if (touchTarget == TOUCH_START) {
                    start = clamp(start + dx, 0, end);
                } else if (touchTarget == TOUCH_END) {
                    end = clamp(end + dx, start, maxPos());
                } else if (touchTarget == TOUCH_SCROLL) {
                    keepAtEnd = false;
                    // Dragging right gives a positive dx and lowers the offset, so the wave
                    // follows the finger.
                    setOffset(offset - dx);
                }
                notifyOffset();
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a marker drag reports the selection, on cancel as well as on release; a
                // scroll reports nothing here.
                if ((touchTarget == TOUCH_START || touchTarget == TOUCH_END) && listener != null) {
                    listener.waveformSelectionUpdate(pixelsToMillisecs(start), pixelsToMillisecs(end));
                }
                touchTarget = TOUCH_NONE;
                return true;
            default:
                return true;
        }
    }

    /** A marker within 24dp of the touch is taken first, the nearer one when both are. */
    private int pickTarget(float x) {
        // At density 2 the reach is 48 px either side of a marker.
        float reach = 24 * density;
        float startX = getPaddingLeft() + start - offset;
        float endX = getPaddingLeft() + end - offset;
        boolean nearStart = (dragMode & DRAG_START) != 0 && Math.abs(x - startX) <= reach;
        boolean nearEnd = (dragMode & DRAG_END) != 0 && Math.abs(x - endX) <= reach;
        if (nearStart && nearEnd) {
            // A tie goes to the start marker.
            return Math.abs(x - startX) <= Math.abs(x - endX) ? TOUCH_START : TOUCH_END;
        }
        if (nearStart) {
            return TOUCH_START;
        }
        if (nearEnd) {
            return TOUCH_END;
        }
        // A touch away from the markers scrolls if scrolling is enabled; otherwise the gesture is
        // dropped.
        return (dragMode & DRAG_SCROLL) != 0 ? TOUCH_SCROLL : TOUCH_NONE;
    }
}
