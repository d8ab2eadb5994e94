/*
 * A pull-to-refresh layout whose optional header and footer turn vertical pull gestures into
 * "previous item" and "next item" events for a listener. enableSlideHeaderFooter installs the
 * inner Header and Footer. The Footer records in mFooterDragPercent how far it has been dragged,
 * and its state callback reads that value when a pull is cancelled. A release of the header, or a
 * cancelled footer pull past the threshold, first clears the shared value through resetStatus and
 * then notifies the RefreshPullListener. The listener should be set before the user drags, because
 * events that arrive while it is null are dropped.
 */
package com.draratro.android.slidelist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.draratro.android.R;
import com.draratro.android.log.AppLogger;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshKernel;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;

public class NestedSmartRefreshLayout extends SmartRefreshLayout {

    private static final String TEXT_PULLING_DOWN = "下拉阅读上一篇";
    private static final String TEXT_RELEASE_DOWN = "释放阅读上一篇";
    private static final String TEXT_PULLING_UP = "上拉阅读下一篇";
    private static final String TEXT_RELEASE_UP = "释放阅读下一篇";

    /**
     * This is a fraction of the maximum drag height, compared against mFooterDragPercent with a
     * strict greater-than. For example, 0.48 passes and exactly 0.4 does not.
     */
    private static final float FOOTER_DRAG_UP_TO_NEXT_THRESHOLD = 0.4f;

    public NestedSmartRefreshLayout(Context context) {
        this(context, null);
    }

    public NestedSmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only these inner views invoke the RefreshPullListener, so without this call the layout
     * behaves like a plain SmartRefreshLayout and never reports any events.
     */
    public void enableSlideHeaderFooter() {
        setRefreshHeader(new Header(getContext()));
        setRefreshFooter(new Footer(getContext()));
    }

    /**
     * Footer.onMoving writes this value, Footer.onStateChanged reads it, and resetStatus sets it
     * back to zero so a stale drag is not counted in the next gesture.
     */
    private float mFooterDragPercent;
    private RefreshPullListener mRefreshPullListener;

    public void setRefreshPullListener(RefreshPullListener refreshPullListener) {
        mRefreshPullListener = refreshPullListener;
    }

    @Override
    protected void resetStatus() {
        // The base reset runs first, and the footer drag fraction is then cleared along with it.
        super.resetStatus();
        mFooterDragPercent = 0f;
    }

    // 详情列表的Header
    public class Header extends LinearLayout implements RefreshHeader {
        private TextView mTvTitle;
        private ImageView mIvArrow;

        public Header(Context context) {
            this(context, null);
        }

        public Header(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        /**
         * The other two constructors delegate here. Inflating the layout into this view must
         * happen before the lookups, or the title and arrow fields would be null.
         */
        public Header(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);

            inflate(context, R.layout.layout_detail_list_header, this);
            mTvTitle = findViewById(R.id.tv_text);
            mIvArrow = findViewById(R.id.iv_arrow);
        }

        @Override
        @NonNull
        public View getView() {
            return this;
        }

        @Override
        @NonNull
        public SpinnerStyle getSpinnerStyle() {
            // Translate makes the header move together with the content instead of staying fixed
            // behind it.
            return SpinnerStyle.Translate;
        }

        @Override
        public void setPrimaryColors(int... colors) {

        }

        @Override
        public void onInitialized(@NonNull RefreshKernel kernel, int height, int extendHeight) {

        }

        @Override
        public void onMoving(boolean isDragging, float percent, int offset, int height, int maxDragHeight) {

        }

        @Override
        public void onReleased(@NonNull RefreshLayout refreshLayout, int height, int extendHeight) {

        }

        @Override
        public void onStartAnimator(@NonNull RefreshLayout refreshLayout, int height, int extendHeight) {

        }

        @Override
        public int onFinish(@NonNull RefreshLayout refreshLayout, boolean success) {
            return 100;//延迟100毫秒之后再弹回
        }

        @Override
        public boolean isSupportHorizontalDrag() {
            return false;
        }

        @Override
        public void onHorizontalDrag(float percentX, int offsetX, int offsetMax) {

        }

        @Override
        public void onStateChanged(@NonNull RefreshLayout refreshLayout, @NonNull RefreshState oldState, @NonNull RefreshState newState) {
            AppLogger.info("onStateChanged:" + newState);
            // Only the text and the arrow direction change here. The arrow points to 180 while
            // pulling and back to 0 once a release would trigger, and states not listed are
            // ignored.
            switch (newState) {
                case None: {
                    break;
                }
                case PullDownToRefresh: {
                    mTvTitle.setText(TEXT_PULLING_DOWN);
                    mIvArrow.animate().rotation(180f);
                    break;
                }
                case ReleaseToRefresh: {
                    mTvTitle.setText(TEXT_RELEASE_DOWN);
                    mIvArrow.animate().rotation(0f);
                    break;
                }
                case RefreshReleased: {
                    // This calls the outer layout's resetStatus, so the drag fraction is cleared
                    // before the listener can start loading the previous item.
                    resetStatus();

                    if (mRefreshPullListener != null) {
                        mRefreshPullListener.onRefreshRelease();
                    }
                    break;
                }
            }
        }
    }

    // 详情列表的Footer
    public class Footer extends LinearLayout implements RefreshFooter {
        private TextView mTvTitle;
        private ImageView mIvArrow;

        public Footer(Context context) {
            this(context, null);
        }

        public Footer(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public Footer(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);

            // This is the same view structure as the header, but uses the footer layout.
            inflate(context, R.layout.layout_detail_list_footer, this);
            mTvTitle = findViewById(R.id.tv_text);
            mIvArrow = findViewById(R.id.iv_arrow);
        }

        @Override
        @NonNull
        public View getView() {
            return this;
        }

        @Override
        @NonNull
        public SpinnerStyle getSpinnerStyle() {
            return SpinnerStyle.Translate;
        }

        @Override
        public void setPrimaryColors(int... colors) {

        }

        @Override
        public void onInitialized(@NonNull RefreshKernel kernel, int height, int extendHeight) {

        }

        @Override
        public void onMoving(boolean isDragging, float percent, int offset, int height, int maxDragHeight) {
            // The fraction is the current offset over the maximum drag height. For example, an
            // offset of 120 with a maximum of 250 gives 0.48, which is past the threshold, so the
            // text switches to the release prompt.
            mFooterDragPercent = (float) offset / maxDragHeight;
            if (getState() == RefreshState.PullUpToLoad && mFooterDragPercent > FOOTER_DRAG_UP_TO_NEXT_THRESHOLD) {
                mTvTitle.setText(TEXT_RELEASE_UP);
                // The flip is started only while the arrow is still at 0. Once the animation moves
                // it, later move events do not restart the animation on every frame.
                if (mIvArrow.getRotation() == 0f) {
                    mIvArrow.animate().rotation(180f).setStartDelay(0);
                }
            }
        }

        @Override
        public void onReleased(@NonNull RefreshLayout refreshLayout, int height, int extendHeight) {

        }

        @Override
        public void onStartAnimator(@NonNull RefreshLayout refreshLayout, int height, int extendHeight) {

        }

        @Override
        public boolean setNoMoreData(boolean noMoreData) {
            // With no more data, the footer becomes the next-item prompt and the arrow is reset to
            // 0 so that onMoving can flip it again. Otherwise it shows the library's classic
            // pulling text and hides the arrow.
            if (noMoreData) {
                mTvTitle.setText(TEXT_PULLING_UP);
                mIvArrow.setVisibility(VISIBLE);
                mIvArrow.setRotation(0);
            } else {
                mTvTitle.setText(ClassicsFooter.REFRESH_FOOTER_PULLING);
                mIvArrow.setVisibility(GONE);
            }
            return true;
        }

        @Override
        public int onFinish(@NonNull RefreshLayout refreshLayout, boolean success) {
            return 100;//延迟100毫秒之后再弹回
        }

        @Override
        public boolean isSupportHorizontalDrag() {
            return false;
        }

        @Override
        public void onHorizontalDrag(float percentX, int offsetX, int offsetMax) {

        }

        @Override
        public void onStateChanged(@NonNull RefreshLayout refreshLayout, @NonNull RefreshState oldState, @NonNull RefreshState newState) {
            switch (newState) {
                case None:
                    break;
                case PullUpToLoad:
                    mTvTitle.setText(TEXT_PULLING_UP);
                    mIvArrow.setVisibility(VISIBLE);

                    AppLogger.debug("PullUpToLoad, footer drag percent:" + mFooterDragPercent);
                    break;
                case PullUpCanceled:
                    // A cancelled pull counts as "go to next" only if the last recorded drag went
                    // past the threshold. Shorter pulls just spring back without an event.
                    if (mFooterDragPercent > FOOTER_DRAG_UP_TO_NEXT_THRESHOLD) {
                        resetStatus();

                        if (mRefreshPullListener != null) {
                            mRefreshPullListener.onPullUpCanceled();
                        }
                    }
                    break;
                case ReleaseToLoad:
                    break;
                case LoadReleased:
                    // The load states hide the arrow and show fixed texts for the normal load-more
                    // flow.
                    mIvArrow.setVisibility(GONE);
                    mTvTitle.setText("释放立即加载");
                    break;
                case Loading:
                    mIvArrow.setVisibility(GONE);
                    mTvTitle.setText("正在加载...");
                    break;
                case LoadFinish:
                    mIvArrow.setVisibility(GONE);
                    mTvTitle.setText("加载完成");
                    break;
            }
        }
    }

    /**
     * onRefreshRelease fires when the header is released. onPullUpCanceled fires after the footer
     * has been dragged past the threshold and the pull ends without loading.
     */
    public interface RefreshPullListener {
        void onRefreshRelease();

        void onPullUpCanceled();
    }
}
