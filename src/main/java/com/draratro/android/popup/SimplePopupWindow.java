/*
 * Popup listing PopupItem names in a rounded RecyclerView that does not overscroll. The base
 * constructor first builds the view through createContentView. This constructor then sets the
 * window background, stores the items, creates the view model and binds the list through the
 * value-binding library. Taps fire the "ve_item_click" event, which the view model routes to
 * onItemSelected; that method dismisses the popup and notifies the listener.
 */
package com.draratro.android.popup;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.widget.round.RoundFrameLayout;
import com.weltezo.android.widget.chain.ViewChainFactory;
import com.draratro.android.R;
import com.melbelio.easylib.base.vm.BaseViewModel;

import java.util.Arrays;

public class SimplePopupWindow extends BasePopupWindow {
    private PopupWindowViewModel viewModel;

    /**
     * Must be non-null, because bindAdapter and getContentHeight both read it.
     */
    private PopupItem[] items;
    /**
     * Set by createContentView during the base constructor. It has no initializer, so the
     * subclass's field setup does not reset it afterwards.
     */
    private RecyclerView recyclerView;

    private ItemClickListener itemClickListener;

    public SimplePopupWindow(@NonNull Context context, PopupItem[] items) {
        super(context);
        // White background with the same corner radius as the RoundFrameLayout, so the window
        // shape matches the content.
        popupWindow.setBackgroundDrawable(DrawableUtils.createSolidDrawable(Color.WHITE, (float) context.getResources().getDimensionPixelSize(R.dimen.popup_menu_corner_radius)));
        this.items = items;
        // Created after items is stored and before bindAdapter, which needs both.
        viewModel = new PopupWindowViewModel(((Application) context.getApplicationContext()));
        // recyclerView was created by createContentView during the super constructor
        bindAdapter(recyclerView);
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    protected int getContentHeight() {
        Resources resources = recyclerView.getContext().getResources();
        // The total height of all rows, which showAt uses to decide whether the popup fits below.
        // For example, 4 items at 120 px each give 480.
        return items.length * resources.getDimensionPixelSize(R.dimen.popup_menu_item_height);
    }

    @Override
    protected View createContentView(Context context) {
        // Runs before this class's constructor body, so items, viewModel and itemClickListener are
        // not yet set and must not be used here.
        recyclerView = new RecyclerView(context);

        ViewUtils.addSpaceDecoration(recyclerView, context.getResources().getColor(R.color.black_06_p), ScreenUtils.dpToPx(1f));
        recyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        RoundFrameLayout frameLayout = new RoundFrameLayout(context);
        frameLayout.setCornerRadii(new float[]{context.getResources().getDimensionPixelSize(R.dimen.popup_menu_corner_radius)});
        // Places the RecyclerView inside the rounded frame, which becomes the popup's content
        // view.
        ViewChainFactory.with(frameLayout).add((View) recyclerView).end().apply();
        return frameLayout;
    }

    private void bindAdapter(RecyclerView recyclerView) {
        RecyclerViewBinding binding = new RecyclerViewBinding.Builder()
                .setRecyclerView(recyclerView)
                .setOnItemClickListener("ve_item_click", viewModel)
                .addItemBinding(R.layout.popup_item, new RecyclerViewBinding.ItemViewBinder() {
                    @Override
                    public void onBindView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding itemViewBinding) {
                        itemViewBinding.bind(R.id.tv_popup_item);
                    }
                }, new RecyclerViewBinding.ItemDataBinder() {
                    @Override
                    public void onBindData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding dataBinding, Object item, int position) {
                        // Every bound item comes from items, so the cast to PopupItem holds.
                        setItemData(recyclerView, dataBinding, (PopupItem) item, position);
                    }

                    public void setItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding dataBinding, PopupItem item, int position) {
                        // Only the name is displayed; the whole item, value included, goes to the
                        // listener on a tap.
                        dataBinding.setData(R.id.tv_popup_item, item.getName());
                    }
                }).build();

        // Arrays.asList wraps the array without copying it, so the list shows the items exactly as
        // passed to the constructor.
        viewModel.bind("prop_data_list", Arrays.asList(items), binding);
    }

    private void onItemSelected(int position, PopupItem item) {
        // Order: dismiss the popup, then call viewModel.onCleared, then notify the optional
        // listener.
        popupWindow.dismiss();
        viewModel.onCleared();
        if (null != itemClickListener) {
            itemClickListener.onItemClick(position, item);
        }
    }

    public interface ItemClickListener {
        void onItemClick(int position, PopupItem item);
    }

    /**
     * An inner class, so its handler can call back into the enclosing window through
     * getOuterWindow.
     */
    private class PopupWindowViewModel extends BaseViewModel {
        public PopupWindowViewModel(@NonNull Application application) {
            super(application);
            registerViewEventHandlers();
        }

        private void registerViewEventHandlers() {
            PopupWindowViewModel me = this;
            // Registered under the same "ve_item_click" name given to the binding; the handler
            // ignores its last two arguments and forwards only the position and item.
            bindListItemViewEventHandler("ve_item_click",
                    (ListItemViewEventHandler<PopupItem>) (eventName, position, item, o1, o2) -> me.getOuterWindow().onItemSelected(position, item));
        }

        private SimplePopupWindow getOuterWindow() {
            return SimplePopupWindow.this;
        }
    }
}
