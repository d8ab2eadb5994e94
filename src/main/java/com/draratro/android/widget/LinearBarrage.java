/*
 * Shows a bottom-aligned vertical stack of answer rows that rotates through a list. After a start
 * delay, and then after every interval, the top row fades out and the next answer grows in at the
 * bottom. At most mFixedShowCount rows are visible, and the first row is dimmed when the stack is
 * full. setData rebuilds the rows, while start, stop, cancel and restart control a Handler-posted
 * runnable. The first row's position is saved per id in a static map, so a new view or a new
 * setData with the same id resumes there.
 */
package com.draratro.android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.au.beldelix.collection.CollectionUtil;
import com.weltezo.android.AppStyleables;
import com.weltezo.android.util.AvatarLoader;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.widget.IdentityImageView;
import com.draratro.android.R;
import com.draratro.android.log.AppLogger;
import com.draratro.android.pojo.AnswerInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LinearBarrage extends LinearLayout {

    private static final int DEFAULT_FIXED_SHOW_COUNT = 5;
    private static final int DEFAULT_SHOW_ANIMATION_DURATION = 300;// ms
    private static final int DEFAULT_HIDE_ANIMATION_DURATION = 300;// ms
    private static final int DEFAULT_ANIMATION_INTERVAL = 2500;// ms
    private static final int DEFAULT_ANIMATION_START_DELAY = 2000;// ms

    private int mFixedShowCount = DEFAULT_FIXED_SHOW_COUNT;

    private int mShowAnimDuration = DEFAULT_SHOW_ANIMATION_DURATION;

    private int mHideAnimDuration = DEFAULT_HIDE_ANIMATION_DURATION;

    private int mAnimInterval = DEFAULT_ANIMATION_INTERVAL;

    private int mAnimStartDelay = DEFAULT_ANIMATION_START_DELAY;

    private Handler mHandler;

    private List<AnswerInfo> mData;

    private int mCurrentFirstIndex;

    private long mCurrentId = -1;

    /**
     * Shared by every instance in the process. It maps the id passed to setData to the data index
     * of the first shown row and is updated on each rotation.
     */
    private static Map<Long, Integer> sIndexCache = new HashMap<>();


    public LinearBarrage(Context context) {
        this(context, null);
    }

    public LinearBarrage(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LinearBarrage(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr);
    }

    private void init(AttributeSet attrs, int defStyleAttr) {
        if (attrs != null) {
            TypedArray ta = null;
            try {
                ta = getContext().obtainStyledAttributes(attrs, AppStyleables.Styleable.LinearBarrage, defStyleAttr, 0);
                mFixedShowCount = ta.getInt(1, DEFAULT_FIXED_SHOW_COUNT);

                mShowAnimDuration = ta.getInt(4, DEFAULT_SHOW_ANIMATION_DURATION);
                mHideAnimDuration = ta.getInt(2, DEFAULT_HIDE_ANIMATION_DURATION);
                mAnimInterval = ta.getInt(3, DEFAULT_ANIMATION_INTERVAL);
                mAnimStartDelay = ta.getInt(0, DEFAULT_ANIMATION_START_DELAY);
            } finally {
                if (ta != null) {
                    ta.recycle();
                }
            }
        }

        // Bound to the constructing thread's Looper; the rotation runnable and its view changes
        // run there.
        mHandler = new Handler();

        setGravity(Gravity.BOTTOM);
    }

    /**
     * Rebuilds the rows immediately and keeps the list by reference. It does not start or stop
     * rotation, which still follows isRunning.
     */
    public void setData(long id, List<AnswerInfo> data) {
        AppLogger.log("setData, id: " + id + "   , data size: " + (CollectionUtil.isEmpty(data) ? 0 : data.size()));
        this.mCurrentId = id;
        this.mData = data;
        adjustItemView();
    }

    private View createItemView() {
        return LayoutInflater.from(getContext()).inflate(R.layout.item_qa_answer, null);
    }

    private void addItemView(int dataIndex, boolean anime) {
        View view = createItemView();
        fillData(view, dataIndex);
        LinearLayout.LayoutParams params = createItemLayoutParams();
        if (anime) {
            startAddViewAnim(view, params);
        } else {
            addView(view, params);
        }
    }

    private void fillData(View view, int dataIndex) {
        TextView contentTv = (TextView) view.findViewById(R.id.answer_content);
        AnswerInfo answer = mData.get(dataIndex);
        AppLogger.log("fillData: " + dataIndex);
        contentTv.setText(answer.content);
        AvatarLoader.loadAvatar((IdentityImageView) view.findViewById(R.id.avatar), answer.userInfo);
    }

    private LinearLayout.LayoutParams createItemLayoutParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        params.topMargin = ScreenUtils.dpToPx(6f);
        return params;
    }

    /**
     * The row is added with height 0. When the animation starts, an AutoTransition begins and the
     * height is set to the measured value, so the layout grows the row while it scales up from its
     * bottom-left corner and fades in from 0.2 alpha.
     */
    private void startAddViewAnim(View view, LinearLayout.LayoutParams params) {
        final int measureHeight;
        final int height = view.getHeight();
        if (height == 0) {
            // A fresh view has height 0, so it is measured with UNSPECIFIED specs (0) to get its
            // natural height.
            view.measure(0, 0);
            measureHeight = view.getMeasuredHeight();
        } else {
            measureHeight = height;
        }

        params.height = 0;
        addView(view, params);

        AnimatorSet set = new AnimatorSet();
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(view, SCALE_X, 0f, 1f);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(view, SCALE_Y, 0f, 1f);
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(view, ALPHA, .2f, 1f);

        // The head row is still fading out when this row is added, so a full stack has one extra
        // child here. Child 1, the next head, is dimmed to 0.5 to match setFirstAlphaIfNecessary.
        if (getChildCount() == mFixedShowCount + 1) {
            ObjectAnimator preViewAlphaAnimator = ObjectAnimator.ofFloat(getChildAt(1), ALPHA, 1f, .5f);
            set.playTogether(alphaAnimator, scaleXAnimator, scaleYAnimator, preViewAlphaAnimator);

        } else
            set.playTogether(alphaAnimator, scaleXAnimator, scaleYAnimator);

        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                view.setPivotX(0f);
                view.setPivotY(measureHeight);

                AutoTransition transition = new AutoTransition();
                transition.setDuration(mShowAnimDuration);
                TransitionManager.beginDelayedTransition(LinearBarrage.this, transition);
                if (view.getLayoutParams() != null) {
                    view.getLayoutParams().height = measureHeight;
                }
            }
        });
        set.setDuration(mShowAnimDuration);
        set.start();
    }

    private void startRemoveViewAnim(View view) {
        // Fades from the current alpha, so a dimmed head starts at 0.5. The view is removed only
        // when the fade ends.
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(view, ALPHA, view.getAlpha(), 0f).setDuration(mHideAnimDuration);
        alphaAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                removeView(view);
            }
        });
        alphaAnimator.start();
    }

    private void adjustItemView() {
        // Uses the cached first index for mCurrentId and resets it to 0 when it no longer fits the
        // data. Example: with 7 answers, cache index 4 and show count 5, it adds answers 4, 5, 6,
        // 0 and 1, wrapping through the modulo.
        removeAllViews();
        if (CollectionUtil.isEmpty(mData)) {
            // Empty data resets the saved position for this id.
            sIndexCache.put(mCurrentId, 0);
            return;
        }
        int dataSize = mData.size();
        Integer cacheIndex = sIndexCache.get(mCurrentId);
        AppLogger.log("cacheIndex: " + cacheIndex + " , id: " + mCurrentId);
        if (cacheIndex != null) {
            if (cacheIndex > dataSize - 1) {
                cacheIndex = 0;
                sIndexCache.put(mCurrentId, cacheIndex);
            }
            this.mCurrentFirstIndex = cacheIndex;
        } else {
            mCurrentFirstIndex = 0;
            sIndexCache.put(mCurrentId, 0);
        }
        int childCount = getChildCount();
        int startIndex = this.mCurrentFirstIndex;
        // Stops at the smaller of the show count and the data size, so a short list shows each
        // answer once.
        while (childCount < mFixedShowCount && childCount < dataSize) {
            addItemView(startIndex, false);
            startIndex = (startIndex + 1) % dataSize;
            childCount = getChildCount();
        }
        setFirstAlphaIfNecessary();
    }

    private void setFirstAlphaIfNecessary() {
        if (getChildCount() == mFixedShowCount) {
            getChildAt(0).setAlpha(0.5f);
        }
    }


    private Runnable updateViewRunnable = new Runnable() {
        @Override
        public void run() {
            // No rows left, for example after setData with empty data, ends the loop and clears
            // isRunning so start() can schedule again.
            if (getChildCount() == 0) {
                isRunning = false;
                return;
            }

            View headView = getChildAt(0);
            startRemoveViewAnim(headView);
            int dataSize = mData.size();
            // childCount still includes the fading head, so this is the answer just after the last
            // visible row. Example: with 7 answers, first index 2 and 5 rows, it adds (2 + 5) % 7
            // = 0 and moves the first index to 3.
            int addedDataIndex = (mCurrentFirstIndex + getChildCount()) % dataSize;
            addItemView(addedDataIndex, true);

            mCurrentFirstIndex = (mCurrentFirstIndex + 1) % dataSize;
            sIndexCache.put(mCurrentId, mCurrentFirstIndex);
            AppLogger.log("add item, id: " + mCurrentId + " , currentIndex: " + mCurrentFirstIndex);

            // Reposts itself, so the loop continues until stop or cancel removes the callback or
            // the stack is empty.
            mHandler.postDelayed(this, mAnimInterval);
        }
    };

    private boolean isRunning;

    public void start() {
        if (isRunning) {
            return;
        }
        // isRunning is set even when there is no data, so later calls return early until stop,
        // cancel or restart clears it.
        isRunning = true;
        if (CollectionUtil.isEmpty(mData)) {
            return;
        }
        AppLogger.log("start, id: " + mCurrentId + " , currentIndex: " + mCurrentFirstIndex);

        // Rotation is scheduled only when there are more answers than rows. Removing any pending
        // callback first keeps a single runnable queued.
        if (getChildCount() < mData.size()) {
            mHandler.removeCallbacks(updateViewRunnable);
            mHandler.postDelayed(updateViewRunnable, mAnimStartDelay);
        }
    }

    public void stop() {
        AppLogger.log("stop, id: " + mCurrentId + " , currentIndex: " + mCurrentFirstIndex);

        // The pending rotation is dropped, but running add and remove animations finish and the
        // saved index is kept.
        isRunning = false;
        mHandler.removeCallbacks(updateViewRunnable);
    }

    public void cancel() {
        AppLogger.log("cancel, id: " + mCurrentId + " , currentIndex: " + mCurrentFirstIndex);

        isRunning = false;
        mHandler.removeCallbacks(updateViewRunnable);
    }

    public void restart() {
        // Resets the saved position to 0 for this id and clears isRunning so that start() passes
        // its guard and schedules again.
        mCurrentFirstIndex = 0;
        sIndexCache.put(mCurrentId, mCurrentFirstIndex);
        isRunning = false;
        AppLogger.log("restart, id: " + mCurrentId + " , currentIndex: " + mCurrentFirstIndex);

        this.start();
    }


}
