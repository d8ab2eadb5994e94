/*
 * Wraps an existing RecyclerView adapter so that its rows show between a list of header views and
 * a list of footer views. Adapter positions fall into three ranges: headers first, then the
 * wrapped adapter's items shifted by the header count, then footers. Each position-based callback
 * checks the range before it delegates with the shifted position. Header and footer rows use a
 * private holder type and get view types and ids from two reserved negative bands, and their
 * holders are kept away from the wrapped adapter's bind, recycle and window callbacks.
 */
package cn.uc.android.lib.valuebinding.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * 装饰者模式，在原有{@link RecyclerView.Adapter}基础上添加头部和尾部{@link View}
 */
public class RecyclerViewAdapterWrapper extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * 头部ViewType的起始值
     */
    private static final int VIEW_TYPE_HEADER = -10_000;
    /**
     * 尾部ViewType的起始值
     */
    private static final int VIEW_TYPE_FOOTER = -20_000;
    /**
     * 为RecyclerViewAdapterWrapper内部保留的ViewType最大范围
     * 避免与外部的ViewType冲突
     */
    private static final int VIEW_TYPE_LIMIT = -30_000;

    /**
     * Header views in display order: adapter position i for i below the size shows element i.
     * addHeaderView keeps nulls and duplicates out.
     */
    private List<View> mHeaderViewList = new ArrayList<>();
    /**
     * Footer views in display order after all wrapped items, with the same rule against nulls and
     * duplicates.
     */
    private List<View> mFooterViewList = new ArrayList<>();
    /**
     * Typed with the base ViewHolder so holders can be passed back to it without casts at each
     * call.
     */
    private RecyclerView.Adapter<RecyclerView.ViewHolder> mWrappedAdapter;

    /**
     * The cast is unchecked. Any view type outside the reserved bands is created by the wrapped
     * adapter itself, so each holder later passed back to it came from its own onCreateViewHolder.
     */
    private RecyclerViewAdapterWrapper(RecyclerView.Adapter<?> wrappedAdapter) {
        this.mWrappedAdapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) wrappedAdapter;
    }

    /**
     * The only way to build a wrapper, since the constructor is private.
     */
    public static RecyclerViewAdapterWrapper wrap(RecyclerView.Adapter<?> adapter) {
        return new RecyclerViewAdapterWrapper(adapter);
    }

    public RecyclerView.Adapter<RecyclerView.ViewHolder> getWrappedAdapter() {
        return mWrappedAdapter;
    }

    /**
     * 在头部加入List<View>
     */
    public RecyclerViewAdapterWrapper addHeaderViews(List<View> views) {
        // Each view goes through addHeaderView, so nulls and repeats in the list are skipped.
        // Nothing here notifies observers of the inserted rows.
        for (View view : views) {
            addHeaderView(view);
        }
        return this;
    }

    /**
     * 在尾部加入List<View>
     */
    public RecyclerViewAdapterWrapper addFooterViews(List<View> views) {
        for (View view : views) {
            addFooterView(view);
        }
        return this;
    }

    /**
     * 在头部加入一个View
     */
    public RecyclerViewAdapterWrapper addHeaderView(View view) {
        // contains relies on View's default equals, which is identity, so the same instance is
        // never added twice. Observers are not notified of the new row.
        if (view != null && !mHeaderViewList.contains(view)) {
            mHeaderViewList.add(view);
        }
        return this;
    }

    /**
     * 在尾部加入一个View
     */
    public RecyclerViewAdapterWrapper addFooterView(View view) {
        // Same null and duplicate rules as for headers; no change notification is sent.
        if (view != null && !mFooterViewList.contains(view)) {
            mFooterViewList.add(view);
        }
        return this;
    }

    /**
     * 更新HeaderViews
     */
    public void updateHeaders(int positionStart, int countStart) {
        // Header indexes equal adapter positions, so positionStart is passed unchanged and
        // countStart is the number of rows. For example, (0, 2) refreshes the first two headers.
        this.notifyItemRangeChanged(positionStart, countStart);
    }

    /**
     * 更新FooterViews
     */
    public void updateFooters(int positionStart, int countStart) {
        // Shifts a footer index past all headers and wrapped items. With 2 headers and 10 items,
        // footer index 1 becomes adapter position 13.
        notifyItemRangeChanged(mHeaderViewList.size() + mWrappedAdapter.getItemCount() + positionStart, countStart);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Header types run from -10000 down to -19999, so the header index is -10000 minus
        // viewType; for example, -10002 picks header 2. The holder wraps the stored view and
        // ignores parent.
        if (viewType <= VIEW_TYPE_HEADER && viewType > VIEW_TYPE_FOOTER) {
            View headView = mHeaderViewList.get(VIEW_TYPE_HEADER - viewType);
            return new HeaderFooterViewHolder(headView);
        }
        // Footer types run from -20000 down to -29999; for example, -20001 picks footer 1. Any
        // other type came from the wrapped adapter.
        if (viewType <= VIEW_TYPE_FOOTER && viewType > VIEW_TYPE_LIMIT) {
            View footView = mFooterViewList.get(VIEW_TYPE_FOOTER - viewType);
            return new HeaderFooterViewHolder(footView);
        }
        return mWrappedAdapter.onCreateViewHolder(parent, viewType);
    }

    /**
     * Header and footer holders have nothing to bind, so only wrapped rows are delegated, with the
     * shifted position and the payloads.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position,
                                 List<Object> payloads) {
        if (!(isHeaderView(position) || isFooterView(position))) {
            mWrappedAdapter.onBindViewHolder(holder, recalculatePosition(position),
                    payloads);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!(isHeaderView(position) || isFooterView(position))) {
            mWrappedAdapter.onBindViewHolder(holder, recalculatePosition(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The header at position p gets type -10000 minus p, which onCreateViewHolder turns back
        // into an index.
        if (isHeaderView(position)) {
            return VIEW_TYPE_HEADER - position;
        }
        if (isFooterView(position)) {
            // The footer index is the position minus the first footer position (the total count
            // minus the footer count). With 2 headers, 10 items and 3 footers, position 13 is
            // footer 1 and gets -20001.
            return VIEW_TYPE_FOOTER - (position - (getItemCount() - mFooterViewList.size()));
        }
        int viewType = mWrappedAdapter.getItemViewType(recalculatePosition(position));
        // Wrapped types from -30000 to -10000 would collide with header and footer types, so the
        // check throws while the type is being queried.
        if (viewType <= VIEW_TYPE_HEADER && viewType >= VIEW_TYPE_LIMIT) {
            throw new IllegalStateException("Avoid using viewType less than " + VIEW_TYPE_HEADER
                    + " and greater than " + VIEW_TYPE_FOOTER + ", they are reserved "
                    + "for headerView and footerView in RecyclerViewAdapterWrapper.");
        }
        return viewType;
    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        // The flag is forwarded so both adapters report the same stable-id setting.
        super.setHasStableIds(hasStableIds);
        mWrappedAdapter.setHasStableIds(hasStableIds);
    }

    @Override
    public long getItemId(int position) {
        // Header and footer ids reuse their view-type numbers, so each id is tied to a row's index
        // in its list.
        if (isHeaderView(position)) {
            return VIEW_TYPE_HEADER - position;
        }
        if (isFooterView(position)) {
            return VIEW_TYPE_FOOTER - (position - (getItemCount() - mFooterViewList.size()));
        }
        return mWrappedAdapter.getItemId(recalculatePosition(position));
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Header and footer holders belong to the private holder type; only other holders reach
        // the wrapped adapter.
        if (!(holder instanceof HeaderFooterViewHolder)) {
            mWrappedAdapter.onViewRecycled(holder);
        }
    }

    @Override
    public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
        if (!(holder instanceof HeaderFooterViewHolder)) {
            return mWrappedAdapter.onFailedToRecycleView(holder);
        }
        // For header and footer holders the base adapter's default answer is returned.
        return super.onFailedToRecycleView(holder);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        if (!(holder instanceof HeaderFooterViewHolder)) {
            mWrappedAdapter.onViewAttachedToWindow(holder);
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (!(holder instanceof HeaderFooterViewHolder)) {
            mWrappedAdapter.onViewDetachedFromWindow(holder);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Attach and detach are forwarded to the wrapped adapter; the wrapper's own super methods
        // are not called.
        mWrappedAdapter.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        mWrappedAdapter.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        // The total is headers plus wrapped items plus footers; for example, 2 + 10 + 3 = 15.
        return mHeaderViewList.size() + mFooterViewList.size() + mWrappedAdapter.getItemCount();
    }

    public int getHeaderCount() {
        return mHeaderViewList.size();
    }

    public int getFooterCount() {
        return mFooterViewList.size();
    }

    private int recalculatePosition(int position) {
        // Turns an adapter position into a wrapped position. It only holds for positions that are
        // neither header nor footer.
        return position - getHeaderCount();
    }

    public boolean isHeaderView(int position) {
        return position < mHeaderViewList.size();
    }

    public boolean isFooterView(int position) {
        // The footer range starts right after the last wrapped item; the position is not checked
        // against the total count.
        return position >= mHeaderViewList.size() + mWrappedAdapter.getItemCount();
    }

    public boolean isHeaderViewVisible(int position) {
        // The argument is an index into the header list, not an adapter position; an out-of-range
        // index throws from List.get.
        View footerView = mHeaderViewList.get(position);
        return footerView != null && footerView.getVisibility() == View.VISIBLE;
    }

    public boolean isFooterViewVisible(int position) {
        // Also a list index: 0 is the first footer, whatever adapter position it has.
        View footerView = mFooterViewList.get(position);
        return footerView != null && footerView.getVisibility() == View.VISIBLE;
    }

    /**
     * Marker type: holders of this class are recognised in the recycle and window callbacks and
     * are not passed on.
     */
    private static class HeaderFooterViewHolder extends RecyclerView.ViewHolder {
        private HeaderFooterViewHolder(View itemView) {
            super(itemView);
        }
    }
}
