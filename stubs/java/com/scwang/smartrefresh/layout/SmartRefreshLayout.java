// Stand-in for the SmartRefreshLayout 1.x library (not served by any registry): a ViewGroup that
// holds one content view plus a header and a footer, turns vertical pulls past the content's
// scroll ends into refresh / load-more requests and walks the RefreshState machine that the
// project's headers, footers and SmartRefreshComponent react to.
package com.scwang.smartrefresh.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.annotation.NonNull;

import com.scwang.smartrefresh.layout.api.DefaultRefreshFooterCreator;
import com.scwang.smartrefresh.layout.api.DefaultRefreshHeaderCreator;
import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshKernel;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

/**
 * Unlike the library's layout, this stub takes no part in nested scrolling, so a pull reaches it
 * only through its own touch interception.
 */
public class SmartRefreshLayout extends ViewGroup implements RefreshLayout, RefreshKernel {

    private static final float MAX_DRAG_RATE = 2.5f;
    private static final float DRAG_DAMPING = 0.5f;
    private static final int MIN_OPEN_MILLIS = 300;
    private static final int ANIM_DURATION = 300;

    private static DefaultRefreshHeaderCreator sHeaderCreator;
    private static DefaultRefreshFooterCreator sFooterCreator;

    private RefreshHeader mHeader;
    private RefreshFooter mFooter;
    private View mContent;
    private int mHeaderHeight;
    private int mFooterHeight;

    private RefreshState mState = RefreshState.None;
    /** Pull offset in px: positive opens the header, negative the footer. */
    private int mSpinner;
    private long mOpenTime;

    private boolean mEnableRefresh = true;
    private boolean mEnableLoadMore = true;
    private boolean mEnableLoadMoreWhenContentNotFull = true;
    private boolean mNoMoreData;
    /**
     * The stub's default rebound easing is DecelerateInterpolator, while the library defaults to
     * its own ViscousFluidInterpolator.
     */
    private Interpolator mReboundInterpolator = new DecelerateInterpolator();

    private OnRefreshListener mRefreshListener;
    private OnLoadMoreListener mLoadMoreListener;

    private ValueAnimator mAnimator;
    private final int mTouchSlop;
    private float mTouchY;
    private float mDragStartY;
    private boolean mDragging;
    private boolean mDragDown;

    private final ViewTreeObserver.OnScrollChangedListener mScrollListener = this::checkAutoLoadMore;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClipChildren(false);
    }

    public static void setDefaultRefreshHeaderCreator(@NonNull DefaultRefreshHeaderCreator creator) {
        sHeaderCreator = creator;
    }

    public static void setDefaultRefreshFooterCreator(@NonNull DefaultRefreshFooterCreator creator) {
        sFooterCreator = creator;
    }

    // ---- children -------------------------------------------------------------------------

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children beyond the first header, footer and content view are kept but never measured or
        // laid out; the library throws a RuntimeException when there are more than three children.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof RefreshHeader && mHeader == null) {
                mHeader = (RefreshHeader) child;
            } else if (child instanceof RefreshFooter && mFooter == null) {
                mFooter = (RefreshFooter) child;
            } else if (mContent == null) {
                mContent = child;
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mHeader == null && sHeaderCreator != null) {
            setRefreshHeader(sHeaderCreator.createRefreshHeader(getContext(), this));
        }
        if (mFooter == null && sFooterCreator != null) {
            setRefreshFooter(sFooterCreator.createRefreshFooter(getContext(), this));
        }
        getViewTreeObserver().addOnScrollChangedListener(mScrollListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnScrollChangedListener(mScrollListener);
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    public SmartRefreshLayout setRefreshHeader(@NonNull RefreshHeader header) {
        if (mHeader != null) {
            removeView(mHeader.getView());
        }
        mHeader = header;
        mHeaderHeight = 0;
        // Index 0 draws the header behind the content.
        addView(header.getView(), 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        if (mFooter != null) {
            mFooter.setNoMoreData(mNoMoreData);
        }
        return this;
    }

    public SmartRefreshLayout setRefreshFooter(@NonNull RefreshFooter footer) {
        if (mFooter != null) {
            removeView(mFooter.getView());
        }
        mFooter = footer;
        mFooterHeight = 0;
        addView(footer.getView(), 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        footer.setNoMoreData(mNoMoreData);
        return this;
    }

    public RefreshHeader getRefreshHeader() {
        return mHeader;
    }

    // ---- measure / layout -------------------------------------------------------------------

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        int innerWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int innerHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());
        int childWidthSpec = MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY);
        int wrapSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        if (mContent != null) {
            mContent.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.EXACTLY));
        }
        if (mHeader != null) {
            View view = mHeader.getView();
            view.measure(childWidthSpec, wrapSpec);
            int h = view.getMeasuredHeight() > 0 ? view.getMeasuredHeight() : dp(60);
            if (h != mHeaderHeight) {
                mHeaderHeight = h;
                mHeader.onInitialized(this, h, (int) (h * MAX_DRAG_RATE));
            }
        }
        if (mFooter != null) {
            View view = mFooter.getView();
            view.measure(childWidthSpec, wrapSpec);
            int h = view.getMeasuredHeight() > 0 ? view.getMeasuredHeight() : dp(60);
            if (h != mFooterHeight) {
                mFooterHeight = h;
                mFooter.onInitialized(this, h, (int) (h * MAX_DRAG_RATE));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int bottom = getMeasuredHeight() - getPaddingBottom();
        if (mContent != null) {
            // Only padding places the content here and its margins are ignored; the library also
            // offsets the content by its MarginLayoutParams margins.
            mContent.layout(left, top, left + mContent.getMeasuredWidth(), top + mContent.getMeasuredHeight());
        }
        if (mHeader != null) {
            View view = mHeader.getView();
            int headerTop = mHeader.getSpinnerStyle() == SpinnerStyle.FixedBehind ? top : top - mHeaderHeight;
            view.layout(left, headerTop, left + view.getMeasuredWidth(), headerTop + mHeaderHeight);
        }
        if (mFooter != null) {
            View view = mFooter.getView();
            int footerTop = mFooter.getSpinnerStyle() == SpinnerStyle.FixedBehind ? bottom - mFooterHeight : bottom;
            view.layout(left, footerTop, left + view.getMeasuredWidth(), footerTop + mFooterHeight);
        }
        applySpinner();
    }

    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    // ---- touch ------------------------------------------------------------------------------

    private boolean canPullDown() {
        return mEnableRefresh && mState == RefreshState.None
                && (mContent == null || !mContent.canScrollVertically(-1));
    }

    private boolean canPullUp() {
        return mEnableLoadMore && mFooter != null && mState == RefreshState.None
                && (mContent == null || !mContent.canScrollVertically(1))
                && (mEnableLoadMoreWhenContentNotFull || (mContent != null && mContent.canScrollVertically(-1)));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouchY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mTouchY;
                if (!mDragging && Math.abs(dy) > mTouchSlop) {
                    if (dy > 0 && canPullDown()) {
                        startDrag(ev.getY(), true);
                    } else if (dy < 0 && canPullUp()) {
                        startDrag(ev.getY(), false);
                    }
                }
                break;
            default:
                break;
        }
        return mDragging;
    }

    private void startDrag(float y, boolean down) {
        mDragging = true;
        mDragDown = down;
        mDragStartY = y;
        if (mAnimator != null) {
            mAnimator.cancel();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouchY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) {
                    float dy = ev.getY() - mTouchY;
                    if (Math.abs(dy) > mTouchSlop) {
                        if (dy > 0 && canPullDown()) {
                            startDrag(ev.getY(), true);
                        } else if (dy < 0 && canPullUp()) {
                            startDrag(ev.getY(), false);
                        }
                    }
                }
                if (mDragging) {
                    onDrag(ev.getY() - mDragStartY);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    onRelease();
                }
                return true;
            default:
                return mDragging;
        }
    }

    private void onDrag(float dy) {
        if (mDragDown) {
            int max = (int) (mHeaderHeight * MAX_DRAG_RATE);
            // The pull is linear at half the finger travel and clamped at 2.5 header heights; the
            // library bends the damped pull along a curve that nears that cap instead of clamping
            // it.
            int spinner = (int) Math.min(max, Math.max(0, dy * DRAG_DAMPING));
            setState(spinner >= mHeaderHeight && mHeaderHeight > 0
                    ? RefreshState.ReleaseToRefresh : RefreshState.PullDownToRefresh);
            moveSpinner(spinner, true);
        } else {
            int max = (int) (mFooterHeight * MAX_DRAG_RATE);
            int spinner = (int) -Math.min(max, Math.max(0, -dy * DRAG_DAMPING));
            // With no more data a pull can only be cancelled, never turned into a load.
            setState(!mNoMoreData && -spinner >= mFooterHeight && mFooterHeight > 0
                    ? RefreshState.ReleaseToLoad : RefreshState.PullUpToLoad);
            moveSpinner(spinner, true);
        }
    }

    private void onRelease() {
        switch (mState) {
            case ReleaseToRefresh:
                openHeader(true);
                break;
            case ReleaseToLoad:
                openFooter();
                break;
            case PullDownToRefresh:
                animSpinner(0, this::noneWhenClosed);
                setState(RefreshState.PullDownCanceled);
                break;
            case PullUpToLoad:
                animSpinner(0, this::noneWhenClosed);
                setState(RefreshState.PullUpCanceled);
                break;
            default:
                animSpinner(0, this::noneWhenClosed);
                break;
        }
    }

    private void noneWhenClosed() {
        if (!mState.isOpening) {
            setState(RefreshState.None);
        }
    }

    private void openHeader(boolean notify) {
        setState(RefreshState.RefreshReleased);
        // A header or listener may have reset the layout while it was told of the release.
        if (mState != RefreshState.RefreshReleased) {
            return;
        }
        if (mHeader != null) {
            mHeader.onReleased(this, mHeaderHeight, (int) (mHeaderHeight * MAX_DRAG_RATE));
        }
        mOpenTime = SystemClock.uptimeMillis();
        animSpinner(mHeaderHeight, null);
        setState(RefreshState.Refreshing);
        if (mHeader != null) {
            mHeader.onStartAnimator(this, mHeaderHeight, (int) (mHeaderHeight * MAX_DRAG_RATE));
        }
        if (notify && mRefreshListener != null) {
            mRefreshListener.onRefresh(this);
        }
    }

    private void openFooter() {
        setState(RefreshState.LoadReleased);
        if (mState != RefreshState.LoadReleased) {
            return;
        }
        if (mFooter != null) {
            mFooter.onReleased(this, mFooterHeight, (int) (mFooterHeight * MAX_DRAG_RATE));
        }
        mOpenTime = SystemClock.uptimeMillis();
        animSpinner(-mFooterHeight, null);
        setState(RefreshState.Loading);
        if (mFooter != null) {
            mFooter.onStartAnimator(this, mFooterHeight, (int) (mFooterHeight * MAX_DRAG_RATE));
        }
        if (mLoadMoreListener != null) {
            mLoadMoreListener.onLoadMore(this);
        }
    }

    /** Starts a load when the content has been scrolled to its end. */
    private void checkAutoLoadMore() {
        if (mState == RefreshState.None && mSpinner == 0 && mEnableLoadMore && !mNoMoreData
                && mFooter != null && mLoadMoreListener != null && mContent != null
                && mContent.canScrollVertically(-1) && !mContent.canScrollVertically(1)) {
            openFooter();
        }
    }

    // ---- spinner ----------------------------------------------------------------------------

    private void moveSpinner(int spinner, boolean dragging) {
        if (spinner == mSpinner) {
            return;
        }
        int old = mSpinner;
        mSpinner = spinner;
        applySpinner();
        if (mHeader != null && (spinner > 0 || old > 0)) {
            int offset = Math.max(0, spinner);
            mHeader.onMoving(dragging, mHeaderHeight == 0 ? 0 : offset / (float) mHeaderHeight,
                    offset, mHeaderHeight, (int) (mHeaderHeight * MAX_DRAG_RATE));
        }
        if (mFooter != null && (spinner < 0 || old < 0)) {
            int offset = Math.max(0, -spinner);
            mFooter.onMoving(dragging, mFooterHeight == 0 ? 0 : offset / (float) mFooterHeight,
                    offset, mFooterHeight, (int) (mFooterHeight * MAX_DRAG_RATE));
        }
    }

    private void applySpinner() {
        if (mContent != null) {
            mContent.setTranslationY(mSpinner);
        }
        if (mHeader != null) {
            View view = mHeader.getView();
            view.setTranslationY(mHeader.getSpinnerStyle() == SpinnerStyle.Translate ? Math.max(0, mSpinner) : 0);
        }
        if (mFooter != null) {
            View view = mFooter.getView();
            view.setTranslationY(mFooter.getSpinnerStyle() == SpinnerStyle.Translate ? Math.min(0, mSpinner) : 0);
        }
    }

    private void animSpinner(int target, Runnable endAction) {
        if (mAnimator != null) {
            ValueAnimator old = mAnimator;
            mAnimator = null;
            old.cancel();
        }
        if (mSpinner == target) {
            if (endAction != null) {
                endAction.run();
            }
            return;
        }
        final ValueAnimator animator = ValueAnimator.ofInt(mSpinner, target);
        animator.setDuration(ANIM_DURATION);
        animator.setInterpolator(mReboundInterpolator);
        animator.addUpdateListener(a -> moveSpinner((Integer) a.getAnimatedValue(), false));
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mAnimator == animator) {
                    mAnimator = null;
                }
                if (!canceled) {
                    moveSpinner(target, false);
                    if (endAction != null) {
                        endAction.run();
                    }
                }
            }
        });
        mAnimator = animator;
        animator.start();
    }

    private void setState(RefreshState state) {
        RefreshState old = mState;
        if (old == state) {
            return;
        }
        mState = state;
        if (mHeader != null) {
            mHeader.onStateChanged(this, old, state);
        }
        if (mFooter != null) {
            mFooter.onStateChanged(this, old, state);
        }
    }

    /** Puts the layout back to {@link RefreshState#None} and closes any open header or footer. */
    protected void resetStatus() {
        if (mState != RefreshState.None) {
            setState(RefreshState.None);
        }
        if (mSpinner != 0) {
            animSpinner(0, null);
        }
    }

    // ---- RefreshLayout / RefreshKernel ---------------------------------------------------------

    @NonNull
    @Override
    public ViewGroup getLayout() {
        return this;
    }

    @NonNull
    @Override
    public RefreshLayout getRefreshLayout() {
        return this;
    }

    @NonNull
    @Override
    public RefreshState getState() {
        return mState;
    }

    @Override
    public SmartRefreshLayout setEnableRefresh(boolean enabled) {
        mEnableRefresh = enabled;
        return this;
    }

    @Override
    public SmartRefreshLayout setEnableLoadMore(boolean enabled) {
        mEnableLoadMore = enabled;
        return this;
    }

    public SmartRefreshLayout setEnableLoadMoreWhenContentNotFull(boolean enabled) {
        mEnableLoadMoreWhenContentNotFull = enabled;
        return this;
    }

    public SmartRefreshLayout setReboundInterpolator(@NonNull Interpolator interpolator) {
        mReboundInterpolator = interpolator;
        return this;
    }

    public SmartRefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
        return this;
    }

    public SmartRefreshLayout setOnRefreshLoadMoreListener(OnRefreshLoadMoreListener listener) {
        mRefreshListener = listener;
        mLoadMoreListener = listener;
        return this;
    }

    @Override
    public SmartRefreshLayout setNoMoreData(boolean noMoreData) {
        mNoMoreData = noMoreData;
        if (mFooter != null) {
            mFooter.setNoMoreData(noMoreData);
        }
        return this;
    }

    @Override
    public boolean autoRefresh() {
        return autoRefresh(true);
    }

    /** Opens the header and enters Refreshing without calling the refresh listener. */
    public boolean autoRefreshAnimationOnly() {
        return autoRefresh(false);
    }

    private boolean autoRefresh(boolean notify) {
        if (mState != RefreshState.None) {
            return false;
        }
        // Goes straight from None to RefreshReleased; the library's auto refresh first animates a
        // pull, so headers there also see PullDownToRefresh and ReleaseToRefresh before the
        // release.
        openHeader(notify);
        return true;
    }

    private int remainingOpenTime() {
        return (int) Math.max(0, MIN_OPEN_MILLIS - (SystemClock.uptimeMillis() - mOpenTime));
    }

    @Override
    public SmartRefreshLayout finishRefresh() {
        return finishRefresh(remainingOpenTime(), true);
    }

    @Override
    public SmartRefreshLayout finishRefresh(int delayed) {
        return finishRefresh(delayed, true);
    }

    public SmartRefreshLayout finishRefresh(int delayed, final boolean success) {
        runDelayed(() -> {
            if (mState != RefreshState.Refreshing) {
                return;
            }
            setState(RefreshState.RefreshFinish);
            int close = mHeader != null ? mHeader.onFinish(this, success) : 0;
            runDelayed(() -> animSpinner(0, () -> {
                if (mState == RefreshState.RefreshFinish) {
                    setState(RefreshState.None);
                }
            }), close);
        }, delayed);
        return this;
    }

    @Override
    public SmartRefreshLayout finishLoadMore() {
        return finishLoadMore(remainingOpenTime(), true, false);
    }

    @Override
    public SmartRefreshLayout finishLoadMore(int delayed) {
        return finishLoadMore(delayed, true, false);
    }

    @Override
    public SmartRefreshLayout finishLoadMoreWithNoMoreData() {
        return finishLoadMore(remainingOpenTime(), true, true);
    }

    public SmartRefreshLayout finishLoadMore(int delayed, final boolean success, final boolean noMoreData) {
        runDelayed(() -> {
            if (mState != RefreshState.Loading) {
                if (noMoreData) {
                    setNoMoreData(true);
                }
                return;
            }
            setState(RefreshState.LoadFinish);
            int close = mFooter != null ? mFooter.onFinish(this, success) : 0;
            if (noMoreData) {
                setNoMoreData(true);
            }
            runDelayed(() -> animSpinner(0, () -> {
                if (mState == RefreshState.LoadFinish) {
                    setState(RefreshState.None);
                }
            }), close);
        }, delayed);
        return this;
    }

    private void runDelayed(Runnable action, int delayed) {
        if (delayed <= 0) {
            action.run();
        } else {
            postDelayed(action, delayed);
        }
    }

    // ---- layout params ----------------------------------------------------------------------

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    public static class LayoutParams extends MarginLayoutParams {
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
