/*
 * Keeps one view per state code in stateViews and shows only the one for viewState, hiding the
 * others with GONE. Views come from three places: layouts named in XML attributes, inflated in the
 * constructor; the first plain child added, which addView takes as the content view; and
 * setViewForState at run time. The state from XML is applied in onFinishInflate, after the XML
 * children are added; setViewState changes it later, with a fade-in when animateViewChanges is
 * set, and tells the StateListener.
 */
package com.melbelio.easylib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;

import com.melbelio.easylib.ResourceIds;

/**
 * 多状态视图：同一时间只显示内容、错误、空数据、加载中四个视图之一。
 * <p>
 * State codes: 0 content, 1 error, 2 empty, 3 loading. A child declared in XML becomes the content
 * view; the other views come from the msv_*View layout attributes or from setViewForState.
 */
public class MultiStateView extends FrameLayout
{
    public static final int VIEW_STATE_CONTENT = 0;
    public static final int VIEW_STATE_ERROR = 1;
    public static final int VIEW_STATE_EMPTY = 2;
    public static final int VIEW_STATE_LOADING = 3;

    /**
     * Key is the state code; each state has at most one view, and children not stored here are
     * never shown or hidden by a state change.
     */
    private final SparseArray<View> stateViews = new SparseArray<>();
    private int viewState = VIEW_STATE_CONTENT;
    private boolean animateViewChanges;
    private StateListener stateListener;

    public MultiStateView(Context context)
    {
        this(context, null);
    }

    public MultiStateView(Context context, @Nullable AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public MultiStateView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.StyleableIds.MultiStateView, defStyleAttr, 0);
        // Runs before msv_viewState is read, so these views get their visibility for the content
        // state; onFinishInflate corrects it.
        inflateStateView(a, ResourceIds.StyleableIds.MultiStateView_msv_contentView, VIEW_STATE_CONTENT);
        inflateStateView(a, ResourceIds.StyleableIds.MultiStateView_msv_errorView, VIEW_STATE_ERROR);
        inflateStateView(a, ResourceIds.StyleableIds.MultiStateView_msv_emptyView, VIEW_STATE_EMPTY);
        inflateStateView(a, ResourceIds.StyleableIds.MultiStateView_msv_loadingView, VIEW_STATE_LOADING);
        viewState = a.getInt(ResourceIds.StyleableIds.MultiStateView_msv_viewState, VIEW_STATE_CONTENT);
        animateViewChanges = a.getBoolean(ResourceIds.StyleableIds.MultiStateView_msv_animateViewChanges, false);
        a.recycle();
    }

    private void inflateStateView(TypedArray a, int index, int state)
    {
        // 0 means the attribute is not set, and that state keeps no view.
        int layoutRes = a.getResourceId(index, 0);
        if (layoutRes != 0)
        {
            setViewForState(layoutRes, state);
        }
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // Applies the XML state without animation once XML children are in place, so a content
        // child declared there is hidden as well when another state is chosen.
        showViewFor(viewState, false);
    }

    /**
     * A child that is not one of the state views becomes the content view, unless there is one
     * already.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params)
    {
        // Views from setViewForState are stored before they are added, so they fail the first test
        // and keep their own state.
        if (stateViews.indexOfValue(child) < 0 && stateViews.get(VIEW_STATE_CONTENT) == null)
        {
            stateViews.put(VIEW_STATE_CONTENT, child);
        }
        super.addView(child, index, params);
    }

    /**
     * Inflates the layout as the view of the state, replacing the view that state had.
     */
    public void setViewForState(@LayoutRes int layoutRes, int state)
    {
        View view = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
        View old = stateViews.get(state);
        if (old != null)
        {
            // The old view leaves the layout as well as the map.
            removeView(old);
        }
        // Must come before addView, or the addView override could take this view as the content
        // view.
        stateViews.put(state, view);
        addView(view);
        view.setVisibility(state == viewState ? View.VISIBLE : View.GONE);
    }

    @Nullable
    public View getView(int state)
    {
        return stateViews.get(state);
    }

    public int getViewState()
    {
        return viewState;
    }

    /**
     * Setting the state already shown does nothing and is not reported to the listener.
     */
    public void setViewState(int state)
    {
        if (state == viewState)
        {
            return;
        }
        viewState = state;
        showViewFor(state, animateViewChanges);
        if (stateListener != null)
        {
            stateListener.onStateChanged(state);
        }
    }

    public void setStateListener(StateListener listener)
    {
        stateListener = listener;
    }

    /**
     * A state with no view leaves none of the stored views visible.
     */
    private void showViewFor(int state, boolean animate)
    {
        for (int i = 0; i < stateViews.size(); i++)
        {
            View view = stateViews.valueAt(i);
            if (stateViews.keyAt(i) != state)
            {
                view.setVisibility(View.GONE);
            }
            else
            {
                view.setVisibility(View.VISIBLE);
                if (animate)
                {
                    // The new view fades in from transparent over the platform's short animation
                    // time, while the others disappear at once.
                    view.setAlpha(0f);
                    view.animate().alpha(1f).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
                }
            }
        }
    }

    public interface StateListener
    {
        void onStateChanged(int viewState);
    }
}
