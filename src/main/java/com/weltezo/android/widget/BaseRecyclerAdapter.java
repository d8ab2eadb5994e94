/*
 * Holds a RecyclerView adapter's backing list and click listener for subclasses, which supply the
 * view holders; setDatas swaps in the caller's list reference, addDatas appends to the current
 * list in place, and both rebind every row, while itemChanged rebinds a single row.
 */
package com.weltezo.android.widget;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecyclerAdapter<Data> extends RecyclerView.Adapter {

    protected Context mContext;
    private List<Data> mDatas;
    protected OnItemClickListener<Data> mDataOnItemClickListener;

    public BaseRecyclerAdapter(Context context) {
        this.mContext = context;
        this.mDatas = new ArrayList<>();
    }

    public void setDatas(List<Data> datas) {
        this.mDatas = datas;
        notifyDataSetChanged();
    }

    public void addDatas(List<Data> datas) {
        mDatas.addAll(datas);
        notifyDataSetChanged();
    }

    /**
     * The lookup uses equals, so the passed object replaces the first equal entry and only that
     * row is rebound; an object with no equal entry is ignored.
     */
    public void itemChanged(Data data) {
        int index = mDatas.indexOf(data);
        if (index == -1) {
            return;
        }
        mDatas.set(index, data);
        notifyItemChanged(index);
    }

    @Override
    public int getItemCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    public Data getPosData(int pos){
        return mDatas.get(pos);
    }

    public List<Data> getDatas() {
        return mDatas;
    }

    public void setOnItemClickListener(OnItemClickListener<Data> listener) {
        this.mDataOnItemClickListener = listener;
    }

    public interface OnItemClickListener<Data> {
        void onItemClickListener(View view, int position, Data data);
    }
}
