/*
 * A WebView subclass that pads the loaded page's body down by the height of a companion view and
 * slides that view in or out as the user drags the page. Padding is injected only once two
 * conditions hold: the page's first title has arrived and the top-level view group has finished
 * its first layout. Whichever of these happens last triggers the injection. Touch handling sets a
 * drag flag that onScrollChanged reads, so only scrolls made while a finger is down move the
 * companion view. setTranslateView must run before either injection or scrolling, because both use
 * that view and its animator.
 */
package com.draratro.android.edit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.weltezo.android.util.ScreenUtils;
import com.draratro.android.SlideAnimator;
import com.draratro.android.dsbridge.DWebView;
import com.draratro.android.log.AppLogger;

public class ArticleWebView extends DWebView {
    /**
     * Distance in pixels (8dp) that a drag must exceed before the title view is shown or hidden.
     */
    private static final int SCROLL_SLOP = ScreenUtils.dpToPx(8.0F);

    private View mTranslateView;

    /**
     * Set once the first page title arrives; injection also needs mLayout.
     */
    private boolean mPageReadyForInject;
    private boolean mLayout;

    // title 滚动行为
    private SlideAnimator mTitleAnimateUtil;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL.
     */
    private boolean isClickDown;
    /**
     * Scroll offset where the current measured drag segment began; 0 means not yet recorded for
     * this touch.
     */
    private int mStartScrollY;
    private boolean closeScrollAnimation;



    public ArticleWebView(Context context) {
        this(context, null);
    }

    public ArticleWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Forwards long presses to the page's "onLongClick" bridge handler; returning false lets
        // default long-click handling continue.
        setOnLongClickListener(v -> {
            callHandler("onLongClick", (Object[]) null);
            AppLogger.log("onLongClick, callHandler");
            return false;
        });
    }

    @Override
    protected void init() {
        super.init();
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Titles can arrive repeatedly, so the flag makes the injection trigger fire only
                // once.
                if (!mPageReadyForInject) {
                    mPageReadyForInject = true;
                    injectPaddingTopWhenReady();
                    // 只需处理一次，将 WebChromeClient 清空
                    setWebChromeClient(null);
                }
            }
        });
    }

    public void setTranslateView(View view) {
        this.mTranslateView = view;
        mTitleAnimateUtil = new SlideAnimator(this.mTranslateView);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        {
            // 找到最顶层的 ViewGroup，监听其首次布局完成
            ViewGroup root = null;
            View p = this;
            // Climbs parents while they are ViewGroups, leaving root as the outermost one.
            while (true) {
                ViewParent target = p.getParent();
                if (!(target instanceof ViewGroup)) {
                    break;
                }
                root = (ViewGroup) target;
                p = root;
            }
            final View topView = root;
            root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Unregistering on the first callback means only the first layout after
                    // attaching counts.
                    topView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    mLayout = true;
                    injectPaddingTopWhenReady();
                }
            });
        }
    }

    private void injectPaddingTopWhenReady() {
        if (!mLayout || !mPageReadyForInject) {
            return;
        }
        // The companion view's height, converted by pxToDp, is written as CSS px. The trailing
        // void 0 keeps the javascript: URL from replacing the page with its result.
        loadUrl(String.format("javascript:document.body.style.paddingTop=\"%dpx\"; void 0", ScreenUtils.pxToDp(mTranslateView.getHeight())));
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isClickDown = true;
                break;
            case MotionEvent.ACTION_UP:
                isClickDown = false;
                // Resetting lets the next drag record its own starting offset.
                mStartScrollY = 0;
                break;
            case MotionEvent.ACTION_CANCEL:
                isClickDown = false;
                mStartScrollY = 0;
                break;
        }
        return super.onTouchEvent(event);
    }


    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (!isClickDown) {
            return;
        }
        if (mStartScrollY == 0) {
            mStartScrollY = t;
        }
        // Example with a slop of 24px: drag starts at t=200; at t=230 the distance is 30 > 24.
        // Because t > oldt, the title hides and the start moves to 230.
        if (isReachScrollSlop(t)) {
            if (t > oldt) {
                // 向上滑动
                mTitleAnimateUtil.setVisibleAnimated(false);
            } else {
                // 向下滑动
                mTitleAnimateUtil.setVisibleAnimated(true);
            }
            // Restarting from here means the next toggle needs another full slop of movement.
            mStartScrollY = t;
        }
    }

    private boolean isReachScrollSlop(int scrollY) {
        return Math.abs(scrollY - mStartScrollY) > SCROLL_SLOP;
    }
}
