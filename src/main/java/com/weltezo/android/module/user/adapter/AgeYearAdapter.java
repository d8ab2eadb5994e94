/*
 * Shows a list of AgeLabel items as rounded chips in a RecyclerView. A selected chip is filled
 * with the theme colour and has white text; an unselected one uses the default background and text
 * colours. Callers change a chip by id through setAgeLabelState, which sets the item's selected
 * flag and has the base adapter redraw that item, and binding then picks the look from that flag.
 * A tap on a chip passes its bound position and item to the adapter's item click listener, if one
 * is set.
 */
package com.weltezo.android.module.user.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.weltezo.android.module.user.pojo.AgeLabel;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.widget.BaseRecyclerAdapter;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;

public class AgeYearAdapter extends BaseRecyclerAdapter<AgeLabel> {

    public AgeYearAdapter(Context context) {
        super(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_age_label, parent, false);
        return new AgeYearViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AgeYearViewHolder) {
            ((AgeYearViewHolder) holder).bindData(position, getPosData(position));
        }
    }

    /**
     * Finds the first item whose id equals year, sets its flag, refreshes only that item and
     * stops. An unknown year changes nothing. Other selected items keep their state, so single
     * choice needs the caller to clear the previous selection itself.
     */
    public void setAgeLabelState(int year, boolean selected) {
        int size = getDatas().size();
        for (int i = 0; i < size; i++) {
            AgeLabel data = getPosData(i);
            if (data.id == year) {
                data.selected = selected;
                itemChanged(data);
                return;
            }
        }
    }

    class AgeYearViewHolder extends RecyclerView.ViewHolder {

        /**
         * Colours are resolved once per holder from the application context and stay fixed for the
         * holder's lifetime.
         */
        private @ColorInt
        int mDefaultBgColor = ContextCompat.getColor(AppGlobals.getAppContext(),
                R.color.default_background1);
        private @ColorInt
        int mSelectedBgColor = ContextCompat.getColor(AppGlobals.getAppContext(),
                R.color.primarytheme1);
        private @ColorInt
        int mDefaultTextColor = ContextCompat.getColor(AppGlobals.getAppContext(),
                R.color.default_text1);
        /**
         * Corner radius of 24dp, converted to pixels, used for both chip backgrounds.
         */
        private int mCorner = ScreenUtils.dpToPx(24.0F);

        private TextView mTvAgeLabel;

        public AgeYearViewHolder(@NonNull View view) {
            super(view);
            mTvAgeLabel = (TextView) view.findViewById(R.id.tv_age_label);
        }

        public void bindData(int position, AgeLabel data) {
            // A null item leaves the recycled view as it was, including its old background, text
            // and click listener.
            if (data == null) {
                return;
            }
            if (data.selected) {
                itemView.setBackground(
                        DrawableUtils.createSolidDrawable(mSelectedBgColor, (float) mCorner));
                mTvAgeLabel.setTextColor(0xffffffff);
            } else {
                itemView.setBackground(
                        DrawableUtils.createSolidDrawable(mDefaultBgColor, (float) mCorner));
                mTvAgeLabel.setTextColor(mDefaultTextColor);
            }
            mTvAgeLabel.setText(data.name);
            // The listener captures the position passed to this bind, so it reports that position
            // until the holder is bound again.
            itemView.setOnClickListener(v -> {
                if (getOuterAdapter().mDataOnItemClickListener != null) {
                    getOuterAdapter().mDataOnItemClickListener
                            .onItemClickListener(itemView, position, data);
                }
            });
        }

        private AgeYearAdapter getOuterAdapter() {
            return AgeYearAdapter.this;
        }
    }
}
