/*
 * Extends the bridge web view to keep a title bar overlay in step with the editor page. Once both
 * the first page title has arrived and the window's first layout has finished, in either order, it
 * runs script that pads the page body by the bar's height. During finger-driven scrolling it hides
 * the bar when the content scrolls down and shows it when scrolling up, after movement larger than
 * 8 dp. setTranslateView must be called before either path runs, since both use the bar view.
 */
package com.draratro.android.edit;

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

public class ArticleWebView extends DWebView {

    private  static final int SCROLL_SLOP = ScreenUtils.dpToPx(8.0F);
    /**
     * Set by the first received page title; together with mLayout it gates the padding injection.
     */
    private boolean mPageReadyForInject;

    private SlideAnimator mTitleAnimateUtil;
    private View mTranslateView;
    private boolean mLayout;
    private int mStartScrollY;
    private boolean isClickDown;
    private boolean closeScrollAnimation;

    public ArticleWebView(Context context) {
        this(context, null);
    }

    public ArticleWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init() {
        super.init();
        // The first title is taken as the page-ready signal; the client is then removed, so this
        // runs once.
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView webView, String title) {
                super.onReceivedTitle(webView, title);
                if (!mPageReadyForInject) {
                    mPageReadyForInject = true;
                    injectPaddingTopWhenReady();
                    setWebChromeClient(null);
                }
            }
        });
    }

    public void setTranslateView(View translateView) {
        mTranslateView = translateView;
        mTitleAnimateUtil = new SlideAnimator(mTranslateView);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewParent topParent = this;
        ViewGroup topView = null;
        // Walks up to the topmost ViewGroup ancestor; the listener removes itself after the first
        // global layout.
        while (true) {
            final ViewParent parent = topParent.getParent();

            if (parent instanceof ViewGroup) {
                topView = (ViewGroup) parent;
                topParent = topView;
            } else {
                break;
            }
        }

        final ViewGroup topGroup = topView;
        topGroup.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                topGroup.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mLayout = true;
                injectPaddingTopWhenReady();
            }
        });
    }


    private void injectPaddingTopWhenReady() {
        if (mLayout && mPageReadyForInject) {
            // The bar height in pixels is converted with pxToDp before being written as CSS px.
            loadUrl(String.format("javascript:document.body.style.paddingTop=\"%dpx\"; void 0",
                    ScreenUtils.pxToDp(mTranslateView.getHeight())));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isClickDown = true;
                break;
            case MotionEvent.ACTION_UP:
                isClickDown = false;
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
        // Scroll changes while no finger is down, such as programmatic scrolling, do not move the
        // bar.
        if (!isClickDown){
            return;
        }

        // Zero means no baseline yet, so the first scroll of a gesture sets it; the baseline moves
        // to t each time the slop is passed. If SCROLL_SLOP were 24 px, going from 100 to 125
        // would hide the bar and make 125 the new baseline.
        if (mStartScrollY == 0) {
            mStartScrollY = t;
        }

        if (isReachScrollSlop(t)) {
            if (t > oldt) {
                mTitleAnimateUtil.setVisibleAnimated(false);
            } else {
                mTitleAnimateUtil.setVisibleAnimated(true);
            }
            mStartScrollY = t;
        }
    }

    private boolean isReachScrollSlop(int t) {
        return Math.abs(t - mStartScrollY) > SCROLL_SLOP;
    }
}
