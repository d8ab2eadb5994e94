/*
 * Shows short-lived bubble views for Barrage items: each one is inflated as a voice or text
 * bubble, placed left, right or at a random middle position, and tinted by side and ownership. An
 * AnimatorSet then grows it, fades it in and raises it, then shrinks it and fades it out.
 * mRunningAnimatorSetList and mBarrageList are kept index-aligned, oldest first, and adding past
 * mShowMaxCount cancels the oldest. The side of the oldest live bubble decides where the next one
 * goes. When a set ends, its view is removed, but only a normal end also removes its list entries.
 */
package com.weltezo.android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.weltezo.android.polo.Barrage;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.TimeFormatUtil;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.widget.ease.EaseInterpolators;
import com.draratro.android.R;

import java.util.Objects;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class BarrageLayout extends FrameLayout {
    /**
     * Initial value of mShowMaxCount; startAnim evicts the oldest bubble whenever this many are
     * already running.
     */
    private static final int DEFAULT_SHOW_MAX_COUNT = 2;
    /**
     * Length in ms of the scale and fade-in. The rise in showBarrage uses the barrage's own
     * showDuration, so the show phase lasts whichever is longer.
     */
    private static final int DEFAULT_SHOW_DURATION = 800;
    /**
     * Length in ms of the shrink-and-fade phase that follows the show phase.
     */
    private static final int DEFAULT_HIDE_DURATION = 600;
    /**
     * Default inset from each side edge, converted to pixels once when the class loads.
     */
    public static final int DEFAULT_BARRAGE_VIEW_MARGIN = ScreenUtils.dpToPx(30f);

    /**
     * Rise distances in pixels: showBarrage picks 20, 35 or 38 dp, and showLikeBarrage uses 38.
     */
    private static final int TRANSLATION_Y_18 = ScreenUtils.dpToPx(18f);
    private static final int TRANSLATION_Y_20 = ScreenUtils.dpToPx(20f);
    private static final int TRANSLATION_Y_28 = ScreenUtils.dpToPx(28f);
    private static final int TRANSLATION_Y_35 = ScreenUtils.dpToPx(35f);
    private static final int TRANSLATION_Y_38 = ScreenUtils.dpToPx(38f);
    private static final int TRANSLATION_Y_48 = ScreenUtils.dpToPx(48f);


    /**
     * Items in the order they were added; entry i belongs to the animation at index i of
     * mRunningAnimatorSetList.
     */
    private CopyOnWriteArrayList<BarrageItem> mBarrageList;
    private CopyOnWriteArrayList<AnimatorSet> mRunningAnimatorSetList;
    /**
     * Shared by all instances; it picks left or right for a first bubble and the position of a
     * middle bubble.
     */
    private static Random mRandom = new Random();
    /**
     * 左右显示的最大弹幕数
     */
    private int mShowMaxCount = DEFAULT_SHOW_MAX_COUNT;
    /**
     * 单侧弹幕可用的宽度
     */
    private float mChunkWidth;
    /**
     * 弹幕距离最左侧或最右侧的最小距离
     */
    private int mMinMarginStart = DEFAULT_BARRAGE_VIEW_MARGIN;

    /**
     * Receives the Barrage of a tapped bubble. It may be null, and it is read at click time, so it
     * can be set after bubbles are shown.
     */
    private BarrageLayout.OnBarrageClickListener mBarrageClickListener;

    public void setBarrageClickListener(OnBarrageClickListener listener) {
        mBarrageClickListener = listener;
    }

    public static interface OnBarrageClickListener {
        void onClick(Barrage barrage);
    }

    public BarrageLayout(@NonNull Context context) {
        this(context, null);
    }

    public BarrageLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BarrageLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mBarrageList = new CopyOnWriteArrayList<>();
        mRunningAnimatorSetList = new CopyOnWriteArrayList<>();
    }

    /**
     * The oldest bubble is evicted when mShowMaxCount are running (two by default) before the new
     * view is built. This happens even when createBarrageAnim returns null for an unsupported
     * content type. addBarrageView may evict once more, so the lists end up with at most
     * mShowMaxCount entries.
     */
    private void startAnim(BarrageItem barrageItem, boolean topOrBottomStacked) {
        if (mRunningAnimatorSetList.size() > mShowMaxCount - 1) {
            removeItemByIndex(0);
        }

        AnimatorSet animatorSet = createBarrageAnim(barrageItem, topOrBottomStacked);
        if (animatorSet == null) {
            return;
        }

        // Both lists are appended together so their indices stay matched for removeItemByIndex.
        mRunningAnimatorSetList.add(animatorSet);
        mBarrageList.add(barrageItem);
        animatorSet.start();
    }

    /**
     * Builds and attaches the bubble view, then chains show before hide in one set. Returns null
     * without changing the layout when the content type has no view.
     */
    private AnimatorSet createBarrageAnim(BarrageItem barrageItem, boolean topOrBottomStacked) {
        final View barrageView = getBarrageView(barrageItem);
        if (barrageView == null) return null;
        // The tapped item's Barrage goes to whatever listener is set at click time.
        ViewUtils.setDebouncedClickListener(barrageView, clickedView -> {
            if (mBarrageClickListener != null) {
                mBarrageClickListener.onClick(barrageItem.barrage);
            }
        });
        addBarrageView(barrageView, barrageItem, topOrBottomStacked);
        AnimatorSet animatorSet = new AnimatorSet();
        AnimatorSet showAnim = showBarrage(barrageView, barrageItem);
        AnimatorSet hideAnim = hideBarrage(barrageView);
        // The flag tells clearBarrage whether the end came from cancel(): onAnimationCancel runs
        // before onAnimationEnd. Both paths remove the view, but only a normal end touches the
        // lists.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            boolean cancelled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                clearBarrage(barrageItem, barrageView, animatorSet, cancelled);
            }
        });
        animatorSet.play(showAnim).before(hideAnim);
        return animatorSet;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Example: 1080 px wide with a 90 px margin gives a 450 px band per side. Until the first
        // size change it is 0.
        mChunkWidth = width / 2.0f - mMinMarginStart;
    }

    /**
     * Cancelling first makes the end listener see cancelled=true and remove only the view, so
     * these two index removals drop exactly one aligned entry. Callers pass 0 only when the lists
     * are non-empty.
     */
    private void removeItemByIndex(int index) {
        mRunningAnimatorSetList.get(index).cancel();
        mRunningAnimatorSetList.remove(index);
        mBarrageList.remove(index);
    }

    /**
     * The slot follows the oldest live bubble (index 0), so a new bubble takes the side it leaves
     * free. A bubble flagged mine always ends up on the right: directly when the layout is empty
     * or the oldest is on the left, otherwise after an eviction. Each recursive pass removes one
     * entry, so the recursion stops at the latest when the lists are empty.
     */
    private void addBarrageView(View barrageView, BarrageItem barrageItem, boolean topOrBottomStacked) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // On an empty layout the left and right helpers are passed true, giving the bubble the 5
        // dp offset and stacked rise. In the stacked case the bubble goes to the middle instead,
        // with that flag chosen at random.
        if (mRunningAnimatorSetList.size() == 0) {
            // 0 puts another user's unstacked first bubble on the left and 1 puts it on the right.
            int startLeft = mRandom.nextInt(2);
            if (barrageItem.barrage.mine) {
                setRightInfo(barrageView, layoutParams, barrageItem, true);
            } else {
                if (!topOrBottomStacked) {
                    if (startLeft == 0) {
                        setLeftInfo(barrageView, layoutParams, barrageItem, true);
                    } else {
                        setRightInfo(barrageView, layoutParams, barrageItem, true);
                    }
                } else {
                    setMiddleInfo(barrageView, layoutParams, barrageItem, mRandom.nextBoolean());
                }
            }
        } else {
            // Only the oldest entry decides. With the default cap, exactly one bubble is live at
            // this point.
            int side = mBarrageList.get(0).side;
            // Oldest on the left: the new bubble goes right, unstacked.
            if (side == 0) {
                setRightInfo(barrageView, layoutParams, barrageItem, false);
            } else if (side == 2) {
                // Oldest on the right: an own bubble evicts it to take the right slot, and any
                // other bubble goes left.
                if (barrageItem.barrage.mine) {
                    removeItemByIndex(0);
                    addBarrageView(barrageView, barrageItem, topOrBottomStacked);
                    return;
                }
                setLeftInfo(barrageView, layoutParams, barrageItem, false);
            } else if (side == 1) {
                // A middle bubble shares the layout with nothing, so it is evicted and placement
                // starts over.
                removeItemByIndex(0);
                addBarrageView(barrageView, barrageItem, topOrBottomStacked);
                return;
            }
        }
        addView(barrageView, layoutParams);
    }

    /**
     * Centres the bubble in the left band starting at mMinMarginStart. With a 450 px band, a 90 px
     * margin and a 200 px bubble, startX = 90 + 125 = 215. A bubble wider than the band can
     * compute a negative start, which is clamped to 0.
     */
    private void setLeftInfo(View barrageView, FrameLayout.LayoutParams layoutParams,
                             BarrageItem barrageItem, boolean topOrBottomStacked) {
        // Measured unconstrained before it is attached, to get its natural width for the position
        // maths.
        barrageView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int viewWidth = barrageView.getMeasuredWidth();
        int startX = (int) (mMinMarginStart + (mChunkWidth - viewWidth) / 2.0f);
        if (startX < 0) {
            startX = 0;
        }
        setBackgroundAndTextColor(barrageView, barrageItem, startX + viewWidth / 2, barrageItem.barrage.mine);

        // The top margin moves the vertically centred bubble down: 20 dp when unstacked and 5 dp
        // when stacked.
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        if (!topOrBottomStacked) {
            layoutParams.topMargin = ScreenUtils.dpToPx(20f);
        } else {
            layoutParams.topMargin = ScreenUtils.dpToPx(5f);
        }
        layoutParams.leftMargin = startX;

        // The side is read by the next addBarrageView call, and stacked is read by showBarrage for
        // the rise distance.
        barrageItem.side = 0;
        barrageItem.stacked = topOrBottomStacked;
    }

    /**
     * Same as setLeftInfo but with the band starting at half the width. The same numbers on a 1080
     * px view give 540 + 125 = 665, so a bubble as wide as the band ends mMinMarginStart from the
     * right edge.
     */
    private void setRightInfo(View barrageView, FrameLayout.LayoutParams layoutParams,
                              BarrageItem barrageItem, boolean topOrBottomStacked) {
        barrageView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int viewWidth = barrageView.getMeasuredWidth();
        int startX = (int) (getWidth() / 2.0f + (mChunkWidth - viewWidth) / 2.0f);
        if (startX < 0) {
            startX = 0;
        }
        setBackgroundAndTextColor(barrageView, barrageItem, startX + viewWidth / 2, barrageItem.barrage.mine);

        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        if (!topOrBottomStacked) {
            layoutParams.topMargin = ScreenUtils.dpToPx(20f);
        } else {
            layoutParams.topMargin = ScreenUtils.dpToPx(5f);
        }
        layoutParams.leftMargin = startX;

        barrageItem.side = 2;
        barrageItem.stacked = topOrBottomStacked;
    }

    /**
     * Picks a random start inside a band mChunkWidth wide, centred on the view. With width 1080
     * and band 450, the band starts at 315 and a 200 px bubble starts anywhere in 315..565. The +1
     * keeps the nextInt bound positive when the bubble is at least as wide as the band, which pins
     * it to the band's start.
     */
    private void setMiddleInfo(View barrageView, FrameLayout.LayoutParams layoutParams,
                               BarrageItem barrageItem, boolean topOrBottomStacked) {
        barrageView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int viewWidth = barrageView.getMeasuredWidth();
        int validChunkWidth = (int) (mChunkWidth - viewWidth);
        if (validChunkWidth < 0) {
            validChunkWidth = 0;
        }
        int startX = mRandom.nextInt(validChunkWidth + 1) + (getWidth() - (int) mChunkWidth) / 2;
        if (startX < 0) {
            startX = 0;
        }
        setBackgroundAndTextColor(barrageView, barrageItem, startX + viewWidth / 2, barrageItem.barrage.mine);

        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        if (!topOrBottomStacked) {
            layoutParams.topMargin = ScreenUtils.dpToPx(20f);
        } else {
            layoutParams.topMargin = ScreenUtils.dpToPx(5f);
        }
        layoutParams.leftMargin = startX;

        barrageItem.side = 1;
        barrageItem.stacked = topOrBottomStacked;
    }

    /**
     * The background follows the bubble's centre: the right-hand drawable when the centre is past
     * half the width, otherwise the left-hand one, so a middle bubble can get either. Own bubbles
     * get blue text on a background tinted white; others get white text on one tinted theme blue.
     */
    private void setBackgroundAndTextColor(View itemView, BarrageItem barrageItem,
                                           int centerX, boolean isSelf) {
        int bgResId;
        int textColor, borderColor;
        if (centerX > getWidth() / 2) {
            bgResId = R.drawable.ic_barrage_right;
        } else {
            bgResId = R.drawable.ic_barrage_left;
        }
        if (isSelf) {
            textColor = ContextCompat.getColor(getContext(), R.color.themecolor_blue);
            borderColor = Color.WHITE;
        } else {
            textColor = Color.WHITE;
            borderColor =
                    ContextCompat.getColor(getContext(), R.color.themecolor_blue);
        }
        // Voice bubbles also tint their audio icon below with the same text colour.
        setTextColor(itemView, barrageItem, textColor);
        // 2: 语音弹幕
        if (barrageItem.barrage.contentType == 2) {
            ((ImageView) itemView.findViewById(R.id.iv_audio))
                    .setImageTintList(ColorStateList.valueOf(textColor));
        }
        itemView.setBackground(DrawableUtils.tintDrawable(bgResId, borderColor));
    }

    /**
     * Only content types 2 (duration label) and 1 (text) have a view to colour; any other type is
     * left as inflated.
     */
    private void setTextColor(View itemView, BarrageItem barrageItem,
                              @ColorInt int textColor) {
        TextView textView = null;
        if (barrageItem.barrage.contentType == 2) {
            textView = itemView.findViewById(R.id.duration);
        } else if (barrageItem.barrage.contentType == 1) {
            textView = itemView.findViewById(R.id.textview);
        }
        if (textView != null) {
            textView.setTextColor(textColor);
        }
    }

    /**
     * Runs from the set's end listener. A cancelled set has already been removed from both lists
     * by removeItemByIndex or cancelAnim. A normal end removes the entries by equals, which
     * compares the wrapped Barrage.
     */
    private void clearBarrage(BarrageItem barrageItem, View barrageView, AnimatorSet animatorSet, boolean cancelled) {
        if (!cancelled) {
            mRunningAnimatorSetList.remove(animatorSet);
            mBarrageList.remove(barrageItem);
        }
        removeView(barrageView);
    }

    @Nullable
    private View getBarrageView(BarrageItem barrageItem) {
        // Inflating without a parent drops the layout's root params; addBarrageView supplies its
        // own. Content types other than 2 and 1 return null, and createBarrageAnim then skips the
        // bubble.
        View itemView = null;
        Barrage barrage = barrageItem.barrage;
        // 2: 语音弹幕  1: 文字弹幕
        if (barrage.contentType == 2) {
            itemView = LayoutInflater.from(getContext()).inflate(R.layout.barrage_voice, null);
            ((TextView) itemView.findViewById(R.id.duration))
                    .setText(TimeFormatUtil.formatSeconds(barrage.duration));
        } else if (barrage.contentType == 1) {
            itemView = LayoutInflater.from(getContext()).inflate(R.layout.barrage_text, null);
            ((TextView) itemView.findViewById(R.id.textview)).setText(barrage.text);
        }

        return itemView;
    }


    /**
     * Same grow, fade-in and rise as showBarrage, but with a fixed 38 dp rise over the given
     * duration. Being static, it needs only the view.
     */
    public static AnimatorSet showLikeBarrage(View itemView, long duration) {
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(itemView, View.SCALE_X, 0.5f, 1f);
        scaleXAnim.setDuration(DEFAULT_SHOW_DURATION);
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(itemView, View.SCALE_Y, 0.5f, 1f);
        scaleYAnim.setDuration(DEFAULT_SHOW_DURATION);
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(itemView, View.ALPHA, 0f, 1f);
        alphaAnim.setDuration(DEFAULT_SHOW_DURATION);
        ObjectAnimator translationAnim = ObjectAnimator.ofFloat(itemView, View.TRANSLATION_Y,
                0, -TRANSLATION_Y_38);
        translationAnim.setDuration(duration);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleXAnim, scaleYAnim, alphaAnim, translationAnim);
        // The set's interpolator replaces each child's, so scale, alpha and rise all follow one
        // easing curve.
        animatorSet.setInterpolator(input -> EaseInterpolators.barrageEase.getInterpolation(input));
        return animatorSet;
    }

    private AnimatorSet showBarrage(View itemView, BarrageItem barrageItem) {
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(itemView, View.SCALE_X, 0.5f, 1f);
        scaleXAnim.setDuration(DEFAULT_SHOW_DURATION);
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(itemView, View.SCALE_Y, 0.5f, 1f);
        scaleYAnim.setDuration(DEFAULT_SHOW_DURATION);
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(itemView, View.ALPHA, 0f, 1f);
        alphaAnim.setDuration(DEFAULT_SHOW_DURATION);
        // Example: a text longer than 8 characters rises 20 dp in either layout, while a stacked
        // 5-character text rises 35 dp and an unstacked one 38 dp.
        int translationDistance;
        if (barrageItem.stacked) {
            // 上下叠放的弹幕
            if (isDoubleLinesTextBarrage(barrageItem)) {
                translationDistance = TRANSLATION_Y_20;
            } else {
                translationDistance = TRANSLATION_Y_35;
            }
        } else {
            // 同一水平的弹幕
            if (isDoubleLinesTextBarrage(barrageItem)) {
                translationDistance = TRANSLATION_Y_20;
            } else {
                translationDistance = TRANSLATION_Y_38;
            }
        }
        ObjectAnimator translationAnim = ObjectAnimator.ofFloat(itemView, View.TRANSLATION_Y,
                0, -translationDistance);
        // The rise takes the barrage's showDuration while scale and alpha take 800 ms, so hiding
        // waits for the longer of the two.
        translationAnim.setDuration(barrageItem.barrage.showDuration);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleXAnim, scaleYAnim, alphaAnim, translationAnim);
        animatorSet.setInterpolator(input -> EaseInterpolators.barrageEase.getInterpolation(input));
        return animatorSet;
    }

    /**
     * True only for a non-null, non-voice barrage whose text is longer than 8 characters; a null
     * or empty text gives false.
     */
    private boolean isDoubleLinesTextBarrage(BarrageItem barrageItem) {
        boolean isDouble = false;
        if (barrageItem == null || barrageItem.barrage == null ||
                barrageItem.barrage.contentType == 2) return false;
        if (!TextUtils.isEmpty(barrageItem.barrage.text) && barrageItem.barrage.text.length() > 8) {
            isDouble = true;
        }
        return isDouble;
    }


    /**
     * Shrinks to 60% while fading to transparent over 600 ms, starting from the scale 1 and alpha
     * 1 the show phase ends on.
     */
    public static AnimatorSet hideBarrage(View itemView) {
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(itemView, View.SCALE_X, 1f, 0.6f);
        scaleXAnim.setDuration(DEFAULT_HIDE_DURATION);
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(itemView, View.SCALE_Y, 1f, 0.6f);
        scaleYAnim.setDuration(DEFAULT_HIDE_DURATION);
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(itemView, View.ALPHA, 1f, 0f);
        alphaAnim.setDuration(DEFAULT_HIDE_DURATION);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleXAnim, scaleYAnim, alphaAnim);
        animatorSet.setInterpolator(input -> EaseInterpolators.barrageEase.getInterpolation(input));
        return animatorSet;
    }

    /**
     * Wraps the Barrage and starts it at once, evicting as needed. It adds views and starts
     * animators, so it belongs on the UI thread.
     */
    public void addBarrage(Barrage barrage, boolean topOrBottomStacked) {
        BarrageItem barrageItem = new BarrageItem(barrage);
        startAnim(barrageItem, topOrBottomStacked);
    }

    /**
     * Only running sets are paused, and resumeAnim resumes only paused ones, so a set that ended
     * in between is left alone.
     */
    public void pauseAnims() {
        if (mRunningAnimatorSetList.isEmpty()) {
            return;
        }
        for (AnimatorSet animatorSet : mRunningAnimatorSetList) {
            if (animatorSet != null && animatorSet.isRunning()) {
                animatorSet.pause();
            }
        }
    }

    public void resumeAnim() {
        if (mRunningAnimatorSetList.isEmpty()) {
            return;
        }
        for (AnimatorSet animatorSet : mRunningAnimatorSetList) {
            if (animatorSet != null && animatorSet.isPaused()) {
                animatorSet.resume();
            }
        }
    }

    /**
     * Cancelling each set removes its view through the end listener, which leaves the lists alone
     * because the set was cancelled; both lists are then cleared here.
     */
    public void cancelAnim() {
        if (mRunningAnimatorSetList.isEmpty()) {
            return;
        }
        for (AnimatorSet animatorSet : mRunningAnimatorSetList) {
            if (animatorSet != null) {
                animatorSet.cancel();
            }
        }
        mRunningAnimatorSetList.clear();
        mBarrageList.clear();
    }

    /**
     * Pairs a Barrage with its placement. Equality and hash use only the barrage, so list removal
     * treats items wrapping equal Barrages as the same.
     */
    class BarrageItem {
        // 0:左侧  1:中间  2：右侧
        int side;
        boolean stacked;
        Barrage barrage;

        public BarrageItem(Barrage barrage) {
            this.barrage = barrage;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            BarrageItem that = (BarrageItem) o;
            return Objects.equals(barrage, that.barrage);
        }

        @Override
        public int hashCode() {
            return Objects.hash(barrage);
        }
    }
}
