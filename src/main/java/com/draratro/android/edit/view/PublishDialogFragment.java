/*
 * Bottom dialog where the user edits a draft's title, anonymity flag and tags, then publishes
 * through the same AudioArticleViewModel the caller uses. onCreateView wires each widget to that
 * view model. Title edits go through updateTitle and also drive an "n/30" counter and the publish
 * button's enabled state. The checkbox writes through updateAnonymous, and the tag flow layout
 * mirrors getSelectedTagList. Tags are picked in a child ArticleTagDialogFragment, whose dismissal
 * copies its selection back into both the layout and the view model. onStart then sizes the window
 * to full width and 500 dp high along the bottom.
 */
package com.draratro.android.edit.view;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.uc.android.lib.valuebinding.binding.ViewBindings;
import cn.uc.android.lib.valuebinding.mvvm.ViewModelProviderUtil;

import com.au.beldelix.collection.CollectionUtil;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.util.LoginGuard;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.ToastUtil;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.widget.TitleInputFilter;
import com.draratro.android.R;
import com.draratro.android.base.WeltezoBaseDialogFragment;
import com.draratro.android.edit.tags.ArticleTagDialogFragment;
import com.draratro.android.edit.viewmodel.AudioArticleViewModel;
import com.draratro.android.widget.flowlayout.FlowLayout;
import com.draratro.android.widget.flowlayout.TagAdapter;
import com.draratro.android.widget.flowlayout.TagFlowLayout;
import com.melbelio.easylib.base.vm.BaseViewModel;

import java.util.List;

public class PublishDialogFragment extends WeltezoBaseDialogFragment {
    private EditText mEtTitle;
    private Button mBtnPublish;
    private TextView mTvCount;
    private View mAddTagContainer;
    private TagFlowLayout mTagFlowLayout;
    private AudioArticleViewModel mViewModel;
    /**
     * Created on the first tag click and reused after that; handleAddTags hands it the current
     * selection before every show.
     */
    private ArticleTagDialogFragment mTagDialogFragment;
    private ImageView mIvClose;

    /**
     * The view model is kept only in a field and the bundle stays empty. A copy the system
     * recreates takes the activity's view model instead (see createViewModel).
     */
    public static PublishDialogFragment newInstance(AudioArticleViewModel viewModel) {
        PublishDialogFragment dialogFragment = new PublishDialogFragment();
        Bundle bundle = new Bundle();
        dialogFragment.setArguments(bundle);
        dialogFragment.mViewModel = viewModel;
        return dialogFragment;
    }

    /**
     * Returns the view model passed to newInstance rather than creating one, so edits land in the
     * caller's draft. A recreated copy gets the same one from its activity.
     */
    @Override
    protected BaseViewModel createViewModel() {
        if (mViewModel == null) {
            mViewModel = ViewModelProviderUtil.getViewModelProvider(requireActivity()).get(AudioArticleViewModel.class);
        }
        return mViewModel;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        mIvClose = rootView.findViewById(R.id.close);
        mIvClose.setOnClickListener(v -> PublishDialogFragment.this.dismiss());

        mEtTitle = rootView.findViewById(R.id.title);
        mBtnPublish = rootView.findViewById(R.id.publish);
        CheckBox cbAnonymous = rootView.findViewById(R.id.cb_anonymous);

        if (mViewModel.isSupportAnonymous()) {
            cbAnonymous.setVisibility(View.VISIBLE);
        } else {
            cbAnonymous.setVisibility(View.GONE);
        }

        // Checked stores 1 and unchecked stores 0, the same encoding the isAnonymous == 1 test
        // below reads back.
        cbAnonymous.setOnCheckedChangeListener((buttonView, isChecked) -> mViewModel.updateAnonymous(isChecked ? 1 : 0));

        // When anonymity is supported the box starts from the draft's flag. Otherwise it is bound
        // to false and stays hidden.
        if (mViewModel.isSupportAnonymous()) {
            mViewModel.bind("key_is_anonymous", mViewModel.getAudioArticleDraftInfoData().isAnonymous == 1, ViewBindings.bindView(cbAnonymous));
        } else {
            mViewModel.bind("key_is_anonymous", false, ViewBindings.bindView(cbAnonymous));
        }

        // The check reads the view model's title, not the EditText. The watcher below keeps the
        // two in step. A non-empty title hands a login-guarded publish call to setDelayAction
        // instead of publishing here.
        ViewUtils.setDebouncedClickListener(mBtnPublish, v -> {
            if (TextUtils.isEmpty(mViewModel.getTitle())) {
                ToastUtil.showShortText("标题不能为空");
                return;
            }

            setDelayAction(LoginGuard.withLoginCheck(getContext(), v1 -> mViewModel.onPublishClick()));
        });
        mTvCount = rootView.findViewById(R.id.count);

        // The 30-character cap matches the "/30" counter. TitleInputFilter runs after the length
        // filter on every edit.
        mEtTitle.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30), new TitleInputFilter()});
        // Together with the next call, long titles wrap onto new lines instead of scrolling
        // sideways.
        mEtTitle.setSingleLine(false);
        mEtTitle.setHorizontallyScrolling(false);

        // Prefills the draft title and puts the cursor at its end. For example, a 12-character
        // title shows "12/30". With an empty title the counter keeps its layout text.
        String title = mViewModel.getTitle();
        if (!TextUtils.isEmpty(title)) {
            mEtTitle.setText(title);
            mEtTitle.setSelection(title.length());
            mTvCount.setText(title.length() + "/30");
        }

        // Runs before the watcher is attached, so an empty title starts with a disabled button.
        // The setText above also does not echo back into updateTitle.
        updatePublishBtnState(mEtTitle.getText().length());

        mEtTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, including each deleted character, is written to the draft at once.
                // The count and button state follow the new length.
                mViewModel.updateTitle(s.toString());
                mTvCount.setText(s.length() + "/30");
                updatePublishBtnState(s.length());
            }
        });

        mAddTagContainer = rootView.findViewById(R.id.add_tags_container);
        ViewUtils.setDebouncedClickListener(mAddTagContainer, v -> handleAddTags());

        mTagFlowLayout = rootView.findViewById(R.id.tag_list);

        mTagFlowLayout.setAdapter(new TagAdapter<HashTagInfo>() {
            @Override
            public View getView(FlowLayout parent, int position, HashTagInfo hashTagInfo) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.item_question_edit_tag, mTagFlowLayout, false);
                TextView tvTag = view.findViewById(R.id.tv_tag_name);
                tvTag.setText(hashTagInfo.name);
                return view;
            }
        });

        // Tapping a chip removes the tag at that position from the view model's list and stores
        // the list back. Resetting the adapter data redraws the remaining chips.
        mTagFlowLayout.setOnTagClickListener((view, position, parent) -> {
            List<HashTagInfo> selectedTagList = mViewModel.getSelectedTagList();

            selectedTagList.remove(position);
            mViewModel.setSelectedTagList(selectedTagList);

            if (mTagFlowLayout.getAdapter() != null) {
                mTagFlowLayout.getAdapter().setData(selectedTagList);
            }
            return true;
        });

        // Shows tags already on the draft. A null or empty list leaves the adapter without data.
        List<HashTagInfo> hashTagInfos = mViewModel.getSelectedTagList();
        if (!CollectionUtil.isEmpty(hashTagInfos) && mTagFlowLayout.getAdapter() != null) {
            mTagFlowLayout.getAdapter().setData(hashTagInfos);
        }

        // Only the close button or the flow after publishing can close the dialog; a touch outside
        // it does not.
        getDialog().setCanceledOnTouchOutside(false);

        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.DialogAnimation);
        }

        return rootView;
    }

    /**
     * A length of zero or less disables the button and fades it to half opacity. Any positive
     * length restores it.
     */
    private void updatePublishBtnState(int length) {
        if (length <= 0) {
            mBtnPublish.setAlpha(0.5f);
            mBtnPublish.setEnabled(false);
        } else {
            mBtnPublish.setAlpha(1f);
            mBtnPublish.setEnabled(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Window window = getDialog().getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER | Gravity.BOTTOM);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            // Fixed height of 500 dp whatever the content, pinned to the bottom at full width.
            params.height = ScreenUtils.dpToPx(500.0F);
            params.gravity = Gravity.BOTTOM;
            window.setAttributes(params);
            // The transparent window background lets the layout draw its own background. The dim
            // behind the dialog is set to 0.3.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0.3f);
        }
    }

    /**
     * Each open sets the selection again and replaces the dismiss listener. On dismiss, the tag
     * dialog's selection overwrites both the chips and the view model's list.
     */
    private void handleAddTags() {
        if (mTagDialogFragment == null) {
            mTagDialogFragment = ArticleTagDialogFragment.newInstance(7, true);
        }

        mTagDialogFragment.setSelectedTags(mViewModel.getSelectedTagList());

        mTagDialogFragment.setOnDismissListener(dialog -> {
            if (mTagFlowLayout.getAdapter() != null) {
                mTagFlowLayout.getAdapter().setData(mTagDialogFragment.getSelectTags());
            }

            mViewModel.setSelectedTagList(mTagDialogFragment.getSelectTags());
        });
        mTagDialogFragment.showFragment(getChildFragmentManager());
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_publish_dialog;
    }

    @Override
    public int getTheme() {
        return R.style.ArticlePublishDialogStyle;
    }
}
