/*
 * Dialog showing a vertical list of menu entries, each an icon and a label, with thin dividers
 * between rows. The constructor inflates the layout and hands the items list to the adapter;
 * addItems later appends to that same list object. A row tap travels from the row's click listener
 * through the adapter's listener to onItemClicked. That method dismisses the dialog and reports
 * the row position and label through BaseDialog's listener.
 */
package com.draratro.android.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.widget.BaseRecyclerAdapter;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;
import com.melbelio.easylib.widget.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MenuDialog extends BaseDialog {
    /**
     * Shared ready-made entries that callers can pass to addItems.
     */
    public static final MenuItem BLOCK_ITEM = new MenuItem("屏蔽", R.drawable.svg_ban);
    public static final MenuItem REPORT_ITEM = new MenuItem("举报", R.drawable.svg_report);

    private MenuAdapter menuAdapter;
    /**
     * Handed to the adapter in setupViews while still empty, since addItems can only be called
     * after the constructor returns.
     */
    private List<MenuItem> items = new ArrayList<>();

    public MenuDialog(Context context) {
        super(context);
        setupViews();
    }

    public MenuDialog addItems(MenuItem... newItems) {
        items.addAll(Arrays.asList(newItems));
        return this;
    }

    private void setupViews() {
        // Inflated with no parent because the builder, not a view group, hosts this view.
        View dialogView = inflater.inflate(R.layout.dialog_menu, null);
        builder.setView(dialogView);
        RecyclerView recyclerView = dialogView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The colour is resolved through the application context rather than the dialog's context.
        int dividerColor = ContextCompat.getColor(AppGlobals.getAppContext(), R.color.default_line1);
        int dividerSize = ScreenUtils.dpToPx(0.5f);
        // The lambda supplies each divider's size through getDividerSize, which ignores the
        // position, count and orientation it is given.
        SpaceItemDecoration itemDecoration = new SpaceItemDecoration(dividerColor, 8, (i, i1, orientation) -> getDividerSize(dividerSize, i, i1, orientation));
        // Equal left and right padding for the decoration, none above or below.
        itemDecoration.setPadding(ScreenUtils.dpToPx(12f), 0, ScreenUtils.dpToPx(12f), 0);
        recyclerView.addItemDecoration(itemDecoration);
        menuAdapter = new MenuAdapter(context);
        // The method reference matches the adapter listener's (view, position, item) shape.
        menuAdapter.setOnItemClickListener(this::onItemClicked);
        menuAdapter.setDatas(items);
        recyclerView.setAdapter(menuAdapter);
    }

    private void onItemClicked(View itemView, int position, MenuItem menuItem) {
        // dialog is set only by show(); the null check keeps a missing dialog from stopping the
        // callback.
        if (null != dialog) {
            dialog.dismiss();
        }

        if (null != itemClickListener) {
            // The item's label is passed as the reason string, and position is the row index in
            // items.
            itemClickListener.onClickItem(position, menuItem.text);
        }
    }

    // Every divider has the same fixed size
    private static int getDividerSize(int dividerSize, int position, int itemCount, int orientation) {
        return dividerSize;
    }

    public static class MenuItem {
        /**
         * Package-private, so only code in this package reads the label and icon.
         */
        String text;
        @DrawableRes
        int iconRes;

        public MenuItem(String text, int iconRes) {
            this.text = text;
            this.iconRes = iconRes;
        }
    }

    private static class MenuAdapter extends BaseRecyclerAdapter<MenuItem> {
        public MenuAdapter(Context context) {
            super(context);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dialog_menu, parent, false);
            return new MenuHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Every holder comes from onCreateViewHolder, so this check only guards the cast.
            if (holder instanceof MenuHolder) {
                ((MenuHolder) holder).bindData(position, getPosData(position));
            }
        }

        private class MenuHolder extends RecyclerView.ViewHolder {
            private TextView mTvLabel;
            private ImageView mIvLabel;

            public MenuHolder(@NonNull View itemView) {
                super(itemView);
                mTvLabel = itemView.findViewById(R.id.tv_label);
                mIvLabel = itemView.findViewById(R.id.iv_label);

            }

            /**
             * The click listener is replaced on every bind, so a recycled row reports the position
             * and item it currently shows.
             */
            public void bindData(int position, MenuItem item) {
                mTvLabel.setText(item.text);
                mIvLabel.setImageResource(item.iconRes);
                MenuHolder me = this;
                itemView.setOnClickListener(v -> {
                    // The adapter's listener field is read at click time, not at bind time; if it
                    // is null, the tap does nothing.
                    if (null != me.getOuterAdapter().mDataOnItemClickListener) {
                        me.getOuterAdapter().mDataOnItemClickListener.onItemClickListener(me.itemView, position, item);
                    }
                });
            }

            /**
             * Reaches the enclosing adapter instance, which is why MenuHolder is an inner class
             * rather than a static one.
             */
            private MenuAdapter getOuterAdapter() {
                return MenuAdapter.this;
            }
        }
    }
}
