/*
 * Wraps a page's multi-state container and optional header so that activity and fragment pages
 * share one way to switch state, inflate or hide the header, and wire views by id. Subclasses
 * supply only findView, and every by-id helper goes through it. State methods pass plain numbers
 * to the container (0 content, 1 error, 2 empty, 3 loading) and do nothing when no container was
 * found. Header inflation ends by recomputing the container's top margin from the header's height.
 */
package com.melbelio.easylib.base.view.delegate;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;

import com.melbelio.easylib.ResourceIds;
import com.melbelio.easylib.widget.MultiStateView;

/**
 * 视图代理类
 *
 * @hide
 */
public abstract class ViewDelegate implements View.OnClickListener
{

    /**
     * Shared by every delegate in the process, so a click accepted on one page blocks clicks on
     * any page for the next 500 ms.
     */
    public static long lastClickTime = 0L;
    /**
     * 多状态布局
     */
    private MultiStateView multiStateView;

    /**
     * 构造
     *
     * @param multiStateView 多状态视图控件
     */
    public ViewDelegate(MultiStateView multiStateView)
    {
        this.multiStateView = multiStateView;
    }

    /**
     * 设置内容布局文件
     *
     * @param layoutId 布局文件ID
     */
    public void setContentLayout(@LayoutRes int layoutId)
    {
        // -1 means no layout. The layout is registered for state 0, which showContent displays.
        if (-1 != layoutId && multiStateView != null)
        {
            multiStateView.setViewForState(layoutId, 0);
        }
    }

    /**
     * 设置TitleBar布局
     *
     * @param layoutId 布局文件ID
     * @return TitleBar 视图
     */
    public View inflateHeader(@LayoutRes int layoutId)
    {
        return this.inflateHeaderView(layoutId, false);
    }

    /**
     * 设置TitleBar布局
     *
     * @param layoutId 布局文件ID
     * @return HeaderView
     */
    public View inflateHeaderView(@LayoutRes int layoutId, boolean fitSystemWindows)
    {
        // Once inflated, the stub leaves the hierarchy, so a second call finds null here and
        // throws; header inflation works once per page.
        ViewStub viewStub = findView(ResourceIds.WidgetIds.header_view_stub);
        if (viewStub == null)
        {
            throw new IllegalStateException("没有使用R.layout.layout_root布局文件或HeaderView已初始化");
        }
        viewStub.setLayoutResource(layoutId);
        View headerView = viewStub.inflate();

        // 填充后，刷新一次全面屏适配
        this.setFitsStatusBar(fitSystemWindows);
        return headerView;
    }

    /**
     * 隐藏TitleBar，正文不再预留其高度
     */
    public void hideHeader()
    {
        // Tries the inflated header first and falls back to the stub when the header was never
        // inflated.
        View headerView = findView(ResourceIds.WidgetIds.header_view);
        if (headerView == null)
        {
            headerView = findView(ResourceIds.WidgetIds.header_view_stub);
        }
        if (headerView != null)
        {
            headerView.setVisibility(View.GONE);
        }
        if (multiStateView != null)
        {
            // Assumes the container's parent gives it margin layout params; any other kind makes
            // this cast throw.
            ViewGroup.MarginLayoutParams rootViewLp = (ViewGroup.MarginLayoutParams) multiStateView.getLayoutParams();
            rootViewLp.topMargin = 0;
            multiStateView.setLayoutParams(rootViewLp);
        }
    }


    /**
     * 显示加载界面
     */
    public void showLoading()
    {
        if (multiStateView != null)
            multiStateView.setViewState(3);
    }

    /**
     * 显示空数据界面
     */
    public void showEmpty()
    {
        if (multiStateView != null)
            multiStateView.setViewState(2);
    }

    /**
     * 显示正文界面
     */
    public void showContent()
    {
        if (multiStateView != null)
            multiStateView.setViewState(0);
    }

    /**
     * 显示错误界面
     */
    public void showError()
    {
        if (multiStateView != null)
            multiStateView.setViewState(1);
    }


    /**
     * 刷新当前页面的布局
     *
     * @param layoutResId 布局文件的ResId
     */
    public void registerStateView(@LayoutRes int layoutResId, int state)
    {
        // Registers a layout for any state number, using the same numbering as the show methods.
        if (multiStateView != null)
            multiStateView.setViewForState(layoutResId, state);
    }

    /**
     * 根据ID查找视图控件
     *
     * @param id 控件ID
     * @param <T> 控件类型
     * @return 对应类型，如果找不到，则返回空
     */
    public abstract <T extends View> T findView(@IdRes int id);


    /**
     * 根据ID设置控件的点击监听
     *
     * @param viewId   控件ID
     * @param listener 回调句柄
     */
    public final void setOnClickListener(@IdRes int viewId, View.OnClickListener listener)
    {
        // Throws NullPointerException when no view has the id; every click passes through the
        // shared debounce before reaching the listener.
        findView(viewId).setOnClickListener(v -> dispatchDebouncedClick(listener, v));
    }

    private static void dispatchDebouncedClick(View.OnClickListener listener, View v)
    {
        long currentTime = System.currentTimeMillis();
        // The time gap in either direction must reach 500 ms. For example, with a last click at
        // 1000, a click at 1300 is dropped and a click at 1500 runs and becomes the new mark.
        if (Math.abs(currentTime - lastClickTime) >= 500)
        {
            lastClickTime = currentTime;
            listener.onClick(v);
        }
    }


    @Override
    public void onClick(View v)
    {
    }

    /**
     * 根据ID设置控件显示文本
     *
     * @param viewId 控件ID
     * @param text   显示的文字
     */
    public final void setText(@IdRes int viewId, CharSequence text)
    {
        ((TextView) findView(viewId)).setText(text);
    }

    /**
     * 根据ID设置控件可视状态
     *
     * @param viewId     控件ID
     * @param visibility 可视状态
     */
    public final void setVisibility(@IdRes int viewId, int visibility)
    {
        // The view must exist, as with the other by-id setters.
        findView(viewId).setVisibility(visibility);
    }

    /**
     * 设置状态切换事件
     *
     * @param listener 状态切换回调代理
     */
    public void setOnStateViewShownListener(StateListener listener)
    {
        // The listener gets the container's view for the new state together with its number; a
        // null listener is accepted and ignored on each change.
        if (multiStateView != null)
            multiStateView.setStateListener(state ->
                    notifyStateChanged(listener, state));
    }

    private void notifyStateChanged(StateListener listener, int state)
    {
        if (listener != null)
            listener.onStateChanged(multiStateView.getView(state), state);
    }

    /**
     * 设置标题布局界面是否需要适应并预留系统状态栏
     *
     * @param fitsStatusBar 是否需要适应并预留状态栏
     */
    public void setFitsStatusBar(boolean fitsStatusBar)
    {
        if (multiStateView == null)
            return;

        // The two branches exclude each other: either the container fits the system windows with
        // no margin, or it ignores them and is pushed down by the header height.
        ViewGroup.MarginLayoutParams rootViewLp = (ViewGroup.MarginLayoutParams) multiStateView.getLayoutParams();
        if (!fitsStatusBar)
        {
            //不适配全面屏，根视图FitsSystemWindows设为false，容器增加标题栏高度的顶边距
            multiStateView.setFitsSystemWindows(false);
            rootViewLp.topMargin = getHeaderHeight();
        }
        else
        {
            multiStateView.setFitsSystemWindows(true); // 适配全面屏，根视图FitsSystemWindows设为true
            rootViewLp.topMargin = 0; // 适配全面屏，不增加高度
        }

        multiStateView.setLayoutParams(rootViewLp);
    }

    /**
     * 获取TitleBarView的高度
     *
     * @return TitleBarView高度
     */
    private int getHeaderHeight()
    {
        View headerView = findView(ResourceIds.WidgetIds.header_view);
        if (headerView != null)
        {
            // This is the declared layout height; wrap-content or match-parent heights are measured instead.
            int height = headerView.getLayoutParams().height;
            // A negative value is a wrap or match constant rather than pixels, so the header is
            // measured with no size limit; a declared 48px height is returned as is.
            if (height < 0)
            {
                int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                headerView.measure(spec, spec);
                height = headerView.getMeasuredHeight();
            }
            return height;
        }

        View headerViewStub = findView(ResourceIds.WidgetIds.header_view_stub);
        if (headerViewStub != null)
        {
            // Before inflation, only the stub's declared height is available, and it is returned
            // without measuring.
            return headerViewStub.getLayoutParams().height;
        }

        // -1 when neither the header nor the stub is present.
        return -1;
    }

    /**
     * 状态切换回调代理
     */
    public interface StateListener
    {
        void onStateChanged(View view, int state);
    }

}
