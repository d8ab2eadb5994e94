/*
 * Draws lyric sentences centred and stacked, highlights the current one and scrolls it into the
 * middle row as playback time advances. play(time) picks the highlight from the first sentence not
 * yet started, then posts a ScrollLineRunnable timed to fire one scroll duration before that
 * sentence begins. The runnable starts a 0-to-1 animator whose frames redraw with an upward bias.
 * On end, HighlightIndexUpdater moves the highlight to that sentence and schedules the following
 * one from its start time. pause banks elapsed wall-clock time into mLastProgress so resume
 * continues from there.
 */
package com.weltezo.android.lib.lrc;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.Nullable;

import com.weltezo.android.lib.lrc.Lyric.Sentence;

import java.util.ArrayList;
import java.util.List;

public class LyricView extends View {

    private static final int SCROLL_ANIMATION_DURATION = 300;

    private Lyric mLyric;
    private Paint mNormalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator mValueAnimator;
    private float mVSpacing, mFontHeight, mLineHeight;

    /**
     * -1 means no line is highlighted; onDraw then starts its window at sentence 0.
     */
    private int mHighlightIndex = -1;
    private ScrollLineRunnable mScrollLyricLineRunnable;
    private HighlightIndexUpdater mUpdateHighlightIndexListener;
    private int mTimeOffset;
    private boolean mRunning;
    /**
     * Playback time at the last sync; paired with the wall-clock milliseconds in
     * mUpdateLastProgressTimestamp, which is 0 while time is not being tracked.
     */
    private int mLastProgress;
    private long mUpdateLastProgressTimestamp;
    /**
     * Stays false until configureDefault or configurePaints runs; onDraw applies the defaults on
     * the first draw if the caller never configured paints.
     */
    private boolean mPaintsConfigured;
    /**
     * Reused every frame to hold the wrapped rows before they are drawn.
     */
    private List<DrawnLine> mLineList;

    public interface PaintConfigurer {
        void onConfigured(Paint normalPaint, Paint highlightPaint);
    }

    public LyricView(Context context) {
        super(context);
        init();
    }

    public LyricView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LyricView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public LyricView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }


    private void init() {

        mUpdateHighlightIndexListener = new HighlightIndexUpdater();
        mValueAnimator = ValueAnimator.ofFloat(0, 1);
        mValueAnimator.setDuration(SCROLL_ANIMATION_DURATION);
        mValueAnimator.setInterpolator(new DecelerateInterpolator());
        mValueAnimator.addUpdateListener(animation -> invalidate());
        mValueAnimator.addListener(mUpdateHighlightIndexListener);

        mVSpacing = dp2px(8);
        mLineList = new ArrayList<>(20);
    }

    private void configureDefault() {
        mNormalPaint.setColor(Color.WHITE);
        mNormalPaint.setTextSize(dp2px(16));

        mHighlightPaint.setColor(Color.CYAN);
        mHighlightPaint.setTextSize(dp2px(16));
        mHighlightPaint.setFakeBoldText(true);
        mHighlightPaint.setShadowLayer(5, 2, 2, 0xFF00CCFF);

        calculateFontHeight();

        mPaintsConfigured = true;
    }

    /**
     * Only stores the spacing; mLineHeight picks it up at the next calculateFontHeight, which runs
     * from configurePaints or the first default configuration.
     */
    public void setVerticalSpacing(float spacing) {
        mVSpacing = spacing;
    }

    /**
     * The caller may change both paints. Font height is re-measured afterwards, and the defaults
     * are then never applied.
     */
    public void configurePaints(PaintConfigurer configurer) {
        configurer.onConfigured(mNormalPaint, mHighlightPaint);

        calculateFontHeight();

        mPaintsConfigured = true;
    }

    /**
     * Measures one CJK glyph with the highlight paint and uses that height for rows in both
     * paints.
     */
    private void calculateFontHeight() {
        Rect bounds = new Rect();
        mHighlightPaint.getTextBounds("中", 0, 1, bounds);

        mFontHeight = bounds.height();
        mLineHeight = mFontHeight + mVSpacing;
    }

    public void setLyric(Lyric lyric) {
        mLyric = lyric;
        mHighlightIndex = -1;
        mLastProgress = 0;
        mUpdateLastProgressTimestamp = 0;
        mTimeOffset = 0;

        if (mLyric != null) {
            // The offset in ms is added to every sentence time. A missing or unparsable tag leaves
            // it at 0.
            String offset = mLyric.getTagValue("offset");
            if (offset != null) {
                try {
                    mTimeOffset = Integer.parseInt(offset);
                } catch (Exception ignore) {
                }
            }
        }

        invalidate();
        // Stops any pending scroll or animation left from the previous lyric. Because the
        // timestamp was just zeroed, mLastProgress stays 0.
        pause();
    }

    /**
     * Example with starts 0, 2000, 5000 and offset 0: at time 3000 the next sentence is index 2,
     * and since 3000 < 5000 the highlight is 1. At 6000 nothing is upcoming, so the last sentence
     * is used, and 6000 ≥ 5000 highlights index 2.
     */
    public void play(int time) {
        if (!mRunning) {
            mRunning = true;
        }

        Sentence currentSentence = getNextSentence(time);
        if (currentSentence == null) {
            if (mLyric != null && !mLyric.getSentences().isEmpty()) {
                currentSentence = mLyric.getSentences().get(mLyric.getSentences().size() - 1);
            }
        }


        // The highlight is the line just before the upcoming one. Once the last sentence has
        // started, it is the last one itself.
        mHighlightIndex = currentSentence == null ? -1
                : currentSentence.getIndex() - (time < currentSentence.getTime() + mTimeOffset ? 1 : 0);

        invalidate();

        postRedrawWithProgress(time);
    }

    public void resume() {
        if (!mRunning) {
            play(mLastProgress);
        }
    }

    public void pause() {
        mRunning = false;

        if (mValueAnimator.isRunning()) {
            mValueAnimator.cancel();
        }
        // Adds the time played since the last sync; for example, pausing 1500 ms after play(10000)
        // leaves mLastProgress at 11500.
        if (mUpdateLastProgressTimestamp > 0) {
            mLastProgress += (System.currentTimeMillis() - mUpdateLastProgressTimestamp);
            mUpdateLastProgressTimestamp = 0;
        }

        if (mScrollLyricLineRunnable != null) {
            mScrollLyricLineRunnable.cancel();
        }
    }

    public boolean isRunning() {
        return mRunning;
    }

    /**
     * Records the sync point for pause and replaces any pending scroll with one for the next
     * upcoming sentence. Past the last sentence nothing is posted.
     */
    private void postRedrawWithProgress(int time) {

        mLastProgress = time;
        mUpdateLastProgressTimestamp = System.currentTimeMillis();

        if (mScrollLyricLineRunnable != null) {
            mScrollLyricLineRunnable.cancel();
        }

        Sentence s = getNextSentence(time);
        if (s != null) {
            mScrollLyricLineRunnable = new ScrollLineRunnable(s);
            // The delay ends SCROLL_ANIMATION_DURATION early so the scroll finishes as the
            // sentence starts. A sentence at 5000 with time 4000 waits 700 ms; with less than 300
            // ms left it fires at once.
            long duration = s.getTime() + mTimeOffset - time - SCROLL_ANIMATION_DURATION;

            postDelayed(mScrollLyricLineRunnable, Math.max(duration, 0));
        }
    }

    /**
     * Returns the first sentence in list order whose offset start is strictly after time, which is
     * the next upcoming one only when the list is ordered by time.
     */
    private Sentence getNextSentence(int time) {
        if (mLyric == null) {
            return null;
        }

        List<Sentence> sentenceList = mLyric.getSentences();
        int size = sentenceList.size();
        Sentence result = null;

        for (int i = 0; i < size; i++) {
            Sentence sentence = sentenceList.get(i);
            if (time < sentence.getTime() + mTimeOffset) {
                result = sentence;
                break;
            }
        }

        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mLyric == null || getVisibility() == View.GONE) {

            return;
        }

        if (!mPaintsConfigured) {
            configureDefault();
        }

        final int w = getWidth() - getPaddingLeft() - getPaddingRight();
        final int h = getHeight() - getPaddingTop() - getPaddingBottom();

        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.OVERLAY);
        canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        canvas.translate(getPaddingLeft(), getPaddingTop());

        mLineList.clear();

        List<Sentence> sentenceList = mLyric.getSentences();
        boolean animation = mValueAnimator.isRunning();
        // fullLine is the number of whole rows that fit; visibleLine, half of it, is the row where
        // the highlight sits.
        int fullLine = (int) (h / mLineHeight);
        int highlightLineStart = 0;
        float biasY = 0;

        final int firstIndex = mHighlightIndex;
        final int visibleLine = fullLine / 2;
        // With h = 400 and lineHeight 40, fullLine is 10 and visibleLine is 5. A highlight at 12
        // walks sentences 7 through 18, bounded by the list size.
        final int first = Math.max(0, firstIndex - visibleLine);
        final int last = Math.min(first + fullLine + 2, sentenceList.size());

        for (int i = first; i < last; i++) {
            Sentence s = sentenceList.get(i);
            String text = s.getText();
            boolean isHighlightLine = i == mHighlightIndex;
            Paint paint = isHighlightLine ? mHighlightPaint : mNormalPaint;

            if (isHighlightLine) {
                // Records a row index rather than a sentence index, because wrapped sentences
                // above take several rows.
                highlightLineStart = mLineList.size();
            }

            float textWidth = paint.measureText(text);
            int segments = 1;
            int perSegmentCharCount = text.length();
            DrawnLine line;

            // Lines wider than the view are split into roughly equal character chunks
            if (textWidth > w) {
                // Example: width 700 in a 300 view gives 3 segments; 20 characters give 7 per
                // segment, cut as 0–7, 7–14 and 14–20.
                segments = (int) Math.ceil(textWidth / w);
                perSegmentCharCount = text.length() / segments + 1;
            }

            for (int j = 0; j < segments; j++) {
                int from = j * perSegmentCharCount;
                int to = Math.min(from + perSegmentCharCount, text.length());
                String segmentLine = text.substring(from, to);

                if (segments != 1) {
                    textWidth = paint.measureText(segmentLine);
                }

                // Centres each row horizontally within the padded width.
                line = new DrawnLine(
                        0.5f * (w - textWidth),
                        segmentLine,
                        isHighlightLine
                );

                mLineList.add(line);
            }

            // While scrolling, mHighlightIndex still points at the old line, so everything moves
            // up by a fraction of that line's row count, carrying the next line toward the middle
            // row. The bias drops to 0 once the updater moves the highlight.
            if (animation && isHighlightLine) {
                biasY = mValueAnimator.getAnimatedFraction() * segments * mLineHeight;
            }
        }


        int skipLine;
        // Rows above the highlight beyond visibleLine are skipped so the highlight row lands in
        // the middle row.
        if (highlightLineStart > visibleLine) {
            skipLine = highlightLineStart - visibleLine;
        } else {
            skipLine = 0;
        }

        // Baseline of the first drawn row. Example: visibleLine 5, highlightLineStart 3, skipLine
        // 0 puts row 0 at fontHeight + 2·lineHeight and the highlight at fontHeight +
        // 5·lineHeight.
        float startY = (0.0f + mFontHeight) + (visibleLine - (highlightLineStart - skipLine)) * mLineHeight - biasY;

        for (int i = skipLine; i < mLineList.size(); i++) {
            DrawnLine line = mLineList.get(i);
            Paint paint = line.highlighted ? mHighlightPaint : mNormalPaint;

            canvas.drawText(line.text, line.offsetX, startY, paint);

            startY += mLineHeight;
        }
    }


    private float dp2px(float dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Adds 0.5 as rounding but returns the unrounded float.
        return dp * displayMetrics.density + 0.5f;
    }

    /**
     * Listener on the scroll animator that commits the highlight to the sentence the last
     * ScrollLineRunnable set.
     */
    private class HighlightIndexUpdater extends AnimatorListenerAdapter {
        private Sentence sentence;

        public void setSentence(Sentence sentence) {
            this.sentence = sentence;
        }

        /**
         * Restarts scheduling from this sentence's offset start time. Because getNextSentence uses
         * a strict comparison, this sentence is skipped and the one after it is scheduled.
         */
        @Override
        public void onAnimationEnd(Animator animation) {
            applyHighlight();
            if (sentence != null) {
                postRedrawWithProgress(sentence.getTime() + mTimeOffset);
            }
        }

        @Override
        public void onAnimationEnd(Animator animation, boolean isReverse) {
            onAnimationEnd(animation);
        }

        /**
         * Cancelling still moves the highlight to the target sentence, so the view does not stay
         * mid-scroll.
         */
        @Override
        public void onAnimationCancel(Animator animation) {
            applyHighlight();
        }

        private void applyHighlight() {
            if (sentence != null) {
                mHighlightIndex = sentence.getIndex();
                invalidate();
            }
        }
    }

    /**
     * Posted with postDelayed and never removed, so cancellation is a flag. A cancelled instance
     * still runs: it stops a running animation and sets the updater's sentence, but starts
     * nothing.
     */
    private class ScrollLineRunnable implements Runnable {
        private Sentence sentence;
        private boolean cancelled;

        public ScrollLineRunnable(Sentence sentence) {
            this.sentence = sentence;
        }

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            if (mValueAnimator != null && mValueAnimator.isRunning()) {
                mValueAnimator.cancel();
            }
            mUpdateHighlightIndexListener.setSentence(sentence);

            // A new scroll starts only while playing and not cancelled. A paused view keeps its
            // highlight until resume.
            if (mRunning && !cancelled && mValueAnimator != null) {
                mValueAnimator.start();
            }
        }
    }

    /**
     * One wrapped row ready to draw: its horizontal start, text and paint choice.
     */
    private static class DrawnLine {
        public final float offsetX;
        public final String text;
        public final boolean highlighted;

        public DrawnLine(float offsetX, String text, boolean highlighted) {
            this.offsetX = offsetX;
            this.text = text;
            this.highlighted = highlighted;
        }
    }
}
