/*
 * Draws a TextView's text glyph by glyph, each at its own alpha, so that new text fades in at
 * uneven, random rates. FadeTextView hands its public calls to a FadeTextHelper and swaps the
 * normal text drawing for the helper's draw. animateText sets the text and measures each
 * character's width. It then gives each character a random start alpha and progress threshold, and
 * runs a ValueAnimator from 0 to 1 whose value is stored as progress and triggers a redraw. On
 * each draw the helper walks the layout's lines and paints each glyph at an alpha that rises from
 * its start value to opaque once progress passes its threshold.
 */
package com.weltezo.android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.weltezo.android.AppStyleables;
import com.weltezo.android.widget.ease.EaseInterpolators;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.log.AppLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * 文字逐渐显示的效果
 */
public class FadeTextView extends AppCompatTextView {

    /**
     * Created in init from the three-argument constructor, which the other two constructors chain
     * to; every public method except animateText uses it without a null check.
     */
    private FadeTextHelper mFadeText;

    public FadeTextView(Context context) {
        this(context, null);
    }

    public FadeTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FadeTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr);
    }

    private void init(AttributeSet attrs, int defStyleAttr) {
        mFadeText = new FadeTextHelper();
        mFadeText.init(this, attrs, defStyleAttr);
    }

    /**
     * Only onAnimationEnd of the internal animator is forwarded to this listener.
     */
    public void setAnimationListener(Animator.AnimatorListener listener) {
        mFadeText.setAnimationListener(listener);
    }

    /**
     * Read when the animator is built, so a new duration takes effect on the next animateText.
     */
    public void setAnimationDuration(int duration) {
        mFadeText.setDuration(duration);
    }

    public int getAnimationDuration() {
        return mFadeText.getDuration();
    }

    /**
     * Sets the fade position directly and redraws. 0 shows only the start alphas and 1 is fully
     * opaque; a running animator overwrites the value on its next frame.
     */
    public void setProgress(float progress) {
        mFadeText.setProgress(progress);
    }

    /**
     * Replaces the text and restarts the fade from progress 0 with fresh random per-character
     * values.
     */
    public void animateText(CharSequence text) {
        if (mFadeText != null) {
            mFadeText.setText(text);
        }
    }

    /**
     * super.onDraw is not called, so TextView's own text rendering, along with its compound
     * drawables and anything else TextView.onDraw paints, is replaced by the helper's per-glyph
     * drawing.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        mFadeText.draw(canvas);
    }

    static class FadeTextHelper {
        private TextView textView;
        private Animator.AnimatorListener animationListener;

        /**
         * Text shown before the latest setText; starts as an empty string.
         */
        private CharSequence previousText;
        private CharSequence text;

        private float textSize;

        private TextPaint paint;
        private TextPaint previousPaint;

        // 每个字符的宽度
        private List<Float> charWidths = new ArrayList<>();
        /**
         * Per-index widths of previousText, built the same way as charWidths.
         */
        private List<Float> previousCharWidths = new ArrayList<>();

        /**
         * Starts at 1 so that text already present at inflation draws fully opaque rather than
         * faded.
         */
        private float progress;
        private int duration;
        private ValueAnimator animator;

        /**
         * Start alphas. Index 0 (128, half visible) is paired with threshold 0, and index 1
         * (invisible) with a random entry from THRESHOLD_LEVELS.
         */
        private static final List<Integer> ALPHA_LEVELS = Arrays.asList(128, 0);
        /**
         * Progress at which an initially invisible character begins to fade in; the latest, 0.6,
         * leaves that character the last 40% of the animation.
         */
        private static final List<Float> THRESHOLD_LEVELS = Arrays.asList(0.15f, 0.3f, 0.45f, 0.6f);
        private Random random;
        /**
         * One entry per UTF-16 unit of the TextView's text, parallel by index to charThresholds
         * and charWidths.
         */
        private List<Integer> charAlphas;
        List<Float> charThresholds;

        public void init(TextView textView, AttributeSet attrs, int defStyleAttr) {
            TypedArray ta = AppGlobals.getAppContext()
                    .obtainStyledAttributes(attrs, AppStyleables.Styleable.FadeTextView);
            // Duration is styleable index 0, defaulting to 2000 ms, resolved against the
            // application context.
            duration = ta.getInt(0, 2000);
            ta.recycle();

            this.textView = textView;
            this.previousText = "";
            this.text = textView.getText();
            this.progress = 1f;
            paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            previousPaint = new TextPaint(paint);

            // drawText reads one alpha and threshold per character, so this one-shot listener
            // fills them after the first layout for the text set at inflation.
            this.textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // removeOnGlobalLayoutListener exists from API 16; older releases only offer
                    // the deprecated removeGlobalOnLayoutListener.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        FadeTextHelper.this.textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        FadeTextHelper.this.textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    textSize = FadeTextHelper.this.textView.getTextSize();
                    randomizeChars();
                }
            });

            measure();
        }

        public void setAnimationListener(Animator.AnimatorListener listener) {
            animationListener = listener;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public int getDuration() {
            return duration;
        }

        public void setProgress(float progress) {
            this.progress = progress;
            textView.invalidate();
        }

        /**
         * The TextView is updated first because randomizeChars sizes its lists from
         * textView.getText(). The old text moves to previousText before measure so both widths
         * lists match their texts.
         */
        public void setText(CharSequence text) {
            textView.setText(text);
            previousText = this.text;
            this.text = text;

            measure();
            startAnimation();
        }

        /**
         * Size, color and typeface are copied from the TextView on each call, so style changes
         * made before animateText are picked up.
         */
        private void measure() {
            textSize = textView.getTextSize();

            // 计算文字宽度
            // Measure current
            paint.setTextSize(textSize);
            paint.setColor(textView.getCurrentTextColor());
            paint.setTypeface(textView.getTypeface());
            charWidths.clear();
            // One width per UTF-16 unit. glyphAt gives the whole surrogate pair at its high half
            // and an empty string at its low half, so a pair's width lands on the first index and
            // the second adds 0.
            if (!TextUtils.isEmpty(text)) {
                for (int i = 0; i < text.length(); i++) {
                    charWidths.add(paint.measureText(glyphAt(text, i)));
                }
            }

            // Measure previous
            previousPaint.setTextSize(textSize);
            previousPaint.setColor(textView.getCurrentTextColor());
            previousPaint.setTypeface(textView.getTypeface());
            previousCharWidths.clear();
            if (!TextUtils.isEmpty(previousText)) {
                for (int i = 0; i < previousText.length(); i++) {
                    previousCharWidths.add(previousPaint.measureText(glyphAt(previousText, i)));
                }
            }
        }

        /**
         * Returns what to draw or measure at index i. For a pair at indices 4 and 5, index 4 gives
         * both units and index 5 gives an empty string; an unpaired surrogate or any other char is
         * returned alone.
         */
        private static String glyphAt(CharSequence s, int i) {
            char c = s.charAt(i);
            if (Character.isLowSurrogate(c) && i > 0 && Character.isHighSurrogate(s.charAt(i - 1))) {
                return "";
            }
            if (Character.isHighSurrogate(c) && i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1))) {
                return s.subSequence(i, i + 2).toString();
            }
            return String.valueOf(c);
        }

        /**
         * Extra downward shift that vertical gravity puts on the text inside the padded box. For a
         * 100 px box and 40 px of text, TOP gives 0, BOTTOM gives 60 and anything else centers at
         * 30; text as tall as the box or taller gets 0.
         */
        private int getVerticalOffset(Layout layout) {
            int gravity = textView.getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
            int boxHeight = textView.getMeasuredHeight() - textView.getExtendedPaddingTop() - textView.getExtendedPaddingBottom();
            int textHeight = layout.getHeight();
            if (gravity == Gravity.TOP || textHeight >= boxHeight) {
                return 0;
            }
            return gravity == Gravity.BOTTOM ? boxHeight - textHeight : (boxHeight - textHeight) >> 1;
        }

        /**
         * Builds a new random alpha and threshold for each character of the TextView's current
         * text. Half-visible characters brighten from the first frame, while invisible ones wait
         * until progress reaches 0.15, 0.3, 0.45 or 0.6.
         */
        private void randomizeChars() {
            random = new Random();
            if (charAlphas == null) {
                charAlphas = new ArrayList<>();
            }
            if (charThresholds == null) {
                charThresholds = new ArrayList<>();
            }

            charAlphas.clear();
            charThresholds.clear();
            for (int i = 0; i < textView.getText().length(); i++) {
                int idx = random.nextInt(ALPHA_LEVELS.size());
                charAlphas.add(ALPHA_LEVELS.get(idx));

                if (idx == 0) {
                    charThresholds.add(0f);
                } else {
                    idx = random.nextInt(THRESHOLD_LEVELS.size());
                    charThresholds.add(THRESHOLD_LEVELS.get(idx));
                }
            }
        }

        private void startAnimation() {
            randomizeChars();

            // A new animator is made on every call; the previous one is stopped silently.
            if (animator != null) {
                // cancel would otherwise call onAnimationEnd and forward it to animationListener,
                // which then hears only the end of the latest animation.
                animator.removeAllListeners();
                animator.cancel();
            }
            animator = ValueAnimator.ofFloat(0, 1).setDuration(duration);
            animator.setInterpolator(EaseInterpolators.interpolator);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (animationListener != null) {
                        animationListener.onAnimationEnd(animation);
                    }
                }
            });
            animator.addUpdateListener(animation -> FadeTextHelper.this.onAnimationUpdate(animation));
            animator.start();
        }

        /**
         * Each frame stores the eased 0..1 value as progress; the redraw then recomputes every
         * glyph's alpha from it.
         */
        private void onAnimationUpdate(ValueAnimator animation) {
            progress = (float) animation.getAnimatedValue();
            textView.invalidate();
        }

        /**
         * The canvas is first shifted to the text box origin (left compound padding, top extended
         * padding plus gravity offset), so layout coordinates can be used as is. charIndex keeps
         * counting across lines, matching positions in text, so the per-character lists line up
         * with layout offsets.
         */
        protected void drawText(Canvas canvas) {
            if (TextUtils.isEmpty(text)) {
                return;
            }

            int alpha;
            float offset;
            float threshold;
            int charIndex = 0;
            Layout layout = textView.getLayout();
            canvas.translate(textView.getCompoundPaddingLeft(), textView.getExtendedPaddingTop() + getVerticalOffset(layout));
            for (int line = 0; line < layout.getLineCount(); line++) {
                int lineStart = layout.getLineStart(line);
                int lineEnd = layout.getLineEnd(line);
                float lineLeft = layout.getLineLeft(line);
                float baseline = layout.getLineBaseline(line);
                String lineString = text.subSequence(lineStart, lineEnd).toString();
                // x is rebuilt for each line from the summed widths that measure computed,
                // starting at the line's left edge, not from layout glyph positions.
                offset = 0;
                for (int i = 0; i < lineString.length(); i++, charIndex++) {
                    alpha = charAlphas.get(charIndex);
                    threshold = charThresholds.get(charIndex);
                    // Before its threshold a character keeps its start alpha; after it, alpha
                    // rises linearly in (progress - threshold) / (1 - threshold) to 255 at
                    // progress 1. Start 0, threshold 0.3 at progress 0.65 gives 255 * 0.5 = 127;
                    // start 128, threshold 0 at 0.5 gives 191.
                    if (progress < threshold) {
                        paint.setAlpha(alpha);
                    } else {
                        paint.setAlpha((int) (alpha + (255 - alpha) * ((progress - threshold) * (1f / (1 - threshold)))));
                    }
                    canvas.drawText(glyphAt(lineString, i), lineLeft + offset, baseline, paint);
                    offset += charWidths.get(charIndex);
                }
            }
        }

        /**
         * save/restoreToCount undoes drawText's translate even when it throws. Any exception is
         * logged at debug level, and that frame's text is left partly drawn or not drawn.
         */
        public void draw(Canvas canvas) {
            int saveCount = canvas.save();
            try {
                drawText(canvas);
            } catch (Exception e) {
                AppLogger.d("FadeTextView,%s", e);
            } finally {
                canvas.restoreToCount(saveCount);
            }
        }
    }
}
