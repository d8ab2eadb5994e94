/*
 * Bottom-sheet dialog that lets the user pick hash tags for an article, with recommended tags in
 * one list and chosen tags in another. Callers build it with newInstance, may preload choices
 * through setSelectedTags, and read the result with getSelectTags. On view creation it reads the
 * arguments bundle, sets up both lists, passes the preselected tags and biz type to
 * ArticleTagViewModel, then binds the view model's lists and loading state to the views. Taps on
 * tags go to the view model, which moves items between the two lists.
 */
package com.draratro.android.edit.tags;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.au.vm.Binding;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.ParcelableBundleUtils;
import com.weltezo.android.util.ScreenUtils;
import com.draratro.android.R;
import com.draratro.android.base.WeltezoBaseDialogFragment;
import com.draratro.android.widget.recycler.AutoLineFeedLayoutManager;
import com.draratro.android.widget.recycler.MaxLinesLinearLayoutManager;

import java.util.List;

public class ArticleTagDialogFragment extends WeltezoBaseDialogFragment<ArticleTagViewModel> {
    private static final String ARG_BIZ_TYPE = "arg_biz_type";
    private static final String ARG_SHOW_BACK_ICON = "arg_show_back_icon";
    private static final String SELECTED_TAGS = "selected_tags";
    /**
     * Defaults to the text article biz type; onViewCreated overwrites it from the arguments and
     * gets 0 if none was stored.
     */
    private int mBizType = 7;
    private boolean showBackIcon = false;

    private RecyclerView mRvRecommend;
    private RecyclerView mRvSelected;

    public ArticleTagDialogFragment() {
    }

    /**
     * Stores only the biz type, so showBackIcon reads as false and the close icon is shown.
     */
    public static ArticleTagDialogFragment newInstance(int bizType) {
        ArticleTagDialogFragment tagDialogFragment = new ArticleTagDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_BIZ_TYPE, bizType);
        tagDialogFragment.setArguments(bundle);
        return tagDialogFragment;
    }

    public static ArticleTagDialogFragment newInstance(int bizType, boolean showBackIcon) {
        ArticleTagDialogFragment tagDialogFragment = new ArticleTagDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_BIZ_TYPE, bizType);
        bundle.putBoolean(ARG_SHOW_BACK_ICON, showBackIcon);
        tagDialogFragment.setArguments(bundle);
        return tagDialogFragment;
    }

    /**
     * Adds the tags to the existing arguments rather than replacing them, so the biz type from
     * newInstance survives; it must be called before onViewCreated, the only place the tags are
     * read.
     */
    public void setSelectedTags(List<HashTagInfo> tagInfoList) {
        setArguments(ParcelableBundleUtils.putParcelableList(getArgumentsSafe(), SELECTED_TAGS, tagInfoList));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // These reads must come before initViews, which checks showBackIcon to choose which header
        // icons to show.
        mBizType = getArgumentsSafe().getInt(ARG_BIZ_TYPE);
        showBackIcon = getArgumentsSafe().getBoolean(ARG_SHOW_BACK_ICON);
        initViews(view);
        // init accepts a null list, and then the selection starts empty.
        vm().init(ParcelableBundleUtils.getParcelableList(getArgumentsSafe(), SELECTED_TAGS), mBizType);
        doBinding();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Restyles the base dialog's window: pinned to the bottom, 500dp high, background dimmed
        // at 0.3, and a tap outside cancels it.
        Dialog d = super.onCreateDialog(savedInstanceState);
        Window window = d.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.BOTTOM;
        lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.height = ScreenUtils.dpToPx(500);
        lp.dimAmount = 0.3f;
        window.setAttributes(lp);
        d.setCanceledOnTouchOutside(true);
        return d;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.layout_article_tag_selection;
    }

    private void initViews(View contentView) {
        // White background built in code, with the radius array giving 10dp to its first two
        // entries and 0 to the last two.
        int cornerRadius = ScreenUtils.dpToPx(10f);
        contentView.findViewById(R.id.rl_root).setBackground(DrawableUtils.createSolidDrawable(0xffffffff, new float[]{cornerRadius, cornerRadius, 0f, 0f}));
        mRvRecommend = contentView.findViewById(R.id.rv_tag_recommend);
        mRvSelected = contentView.findViewById(R.id.rv_tag_selected);
        TextView tvRecommend = contentView.findViewById(R.id.tv_recommend);
        ImageView ivClose = contentView.findViewById(R.id.iv_close);
        ImageView ivBack = contentView.findViewById(R.id.iv_back);
        // In back-icon mode the recommend title and close icon are hidden; both icons dismiss
        // through onCloseClick.
        if (showBackIcon) {
            tvRecommend.setVisibility(View.GONE);
            ivClose.setVisibility(View.GONE);
            ivBack.setVisibility(View.VISIBLE);
        }

        int tagsVerticalSpacing = ScreenUtils.dpToPx(8);
        int tagsHorizontalSpacing = ScreenUtils.dpToPx(12);
        // The recommend list's manager gets 3 as its line cap, and both managers share 8dp
        // vertical and 12dp horizontal spacing between tags.
        mRvRecommend.setLayoutManager(new MaxLinesLinearLayoutManager(mRvRecommend, 3, tagsVerticalSpacing, tagsHorizontalSpacing));

        mRvSelected.setLayoutManager(new AutoLineFeedLayoutManager(mRvSelected, tagsVerticalSpacing, tagsHorizontalSpacing));
    }


    /**
     * Binds each RecyclerView to its VMList in the view model, with each item's text view bound to
     * the prop_TAG_NAME property that TagItem declares on tagName; item clicks pass position and
     * item to the view model handlers.
     */
    private void doBinding() {
        new Binding(this)
            .bindList(mRvRecommend, vm().mRecommendList)
            .bindItemSingleTypeView(mRvRecommend, R.layout.recommend_tag_item, itemBinding -> {
                // Only recommended tags get a 14dp rounded corner applied per item; selected tags
                // use their layout as is.
                View root = itemBinding.findViewById(R.id.tag_root);
                DrawableUtils.applyCornerRadius(root, ScreenUtils.dpToPx(14));
                itemBinding.bindViewProperties(R.id.tv_tag_name, new String[]{"prop_TAG_NAME"});
            })
            .bindListItemClick(mRvRecommend, vm()::onRecommendTagClick)
            .bindList(mRvSelected, vm().mSelectedList)
            .bindItemSingleTypeView(mRvSelected, R.layout.tag_item, itemBinding -> {
                itemBinding.bindViewProperties(R.id.tv_tag_name, new String[]{"prop_TAG_NAME"});
            })
            .bindListItemClick(mRvSelected, vm()::onDeleteTagClick)
            .bindProperty(vm().mLoadingState, this::updateLoadingState)
            .bindClick(R.id.rl_root, v -> {
                //do nothing
            })
            .bindClick(R.id.iv_close, this::onCloseClick)
            .bindClick(R.id.iv_back, this::onCloseClick)
            .bindClick(R.id.tv_retry, vm()::onRetryClick)
        ;
    }

    void onCloseClick(Object ignore) {
        dismiss();
    }

    /**
     * Shows just one of the loading view, the error panel or the recommend list for each state;
     * STATE_IDLE matches no case, so visibility stays unchanged.
     */
    private void updateLoadingState(int state) {
        switch (state) {
            case ArticleTagViewModel.STATE_LOADING:
                getView().findViewById(R.id.v_loading).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.ll_load_error).setVisibility(View.GONE);
                mRvRecommend.setVisibility(View.GONE);
                break;
            case ArticleTagViewModel.STATE_LOAD_SUCCESS:
                getView().findViewById(R.id.v_loading).setVisibility(View.GONE);
                getView().findViewById(R.id.ll_load_error).setVisibility(View.GONE);
                mRvRecommend.setVisibility(View.VISIBLE);
                break;
            case ArticleTagViewModel.STATE_LOAD_ERROR:
                getView().findViewById(R.id.v_loading).setVisibility(View.GONE);
                getView().findViewById(R.id.ll_load_error).setVisibility(View.VISIBLE);
                mRvRecommend.setVisibility(View.GONE);
                break;
        }
    }


    /**
     * Builds a fresh list from the view model on each call, leaving out items that carry no tag.
     */
    public List<HashTagInfo> getSelectTags() {
        return vm().getSelectedTags();
    }

    @Override
    public int getTheme() {
        return R.style.ArticleTagDialogStyle;
    }
}
