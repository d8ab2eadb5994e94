/*
 * Shows a full-width bottom dialog where the user writes a comment, optionally attaches one
 * emotion image, and publishes it through PublishCommentViewModel. onViewCreated wires everything:
 * the draft-backed text field, the publish button, the emotion category child fragment whose
 * clicks fill the image preview, and the switch between soft keyboard and emotion panel. Data and
 * callback providers must be set before the view is created, because they are read only there. Two
 * delayed runnables hide the keyboard or the panel 200 ms after a switch, and each switch cancels
 * the opposite pending one.
 */
package com.draratro.android.article.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cn.uc.android.lib.valuebinding.binding.ViewBindings;
import cn.uc.android.lib.valuebinding.event.view.ViewEventWrappers;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.weltezo.android.util.PreferenceUtils;
import com.weltezo.android.util.KeyboardUtils;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.article.pojo.EmotionInfo;
import com.draratro.android.article.viewmodel.PublishCommentViewModel;
import com.draratro.android.base.WeltezoBaseDialogFragment;
import com.draratro.android.log.AppLogger;
import com.draratro.android.widget.DraftEditText;
import com.draratro.android.widget.keyboardPanelSwitch.KPSwitchConflictUtil;
import com.draratro.android.widget.keyboardPanelSwitch.KPSwitchFSPanelLinearLayout;
import com.draratro.android.widget.keyboardPanelSwitch.KeyboardUtil;

/**
 * 发布评论
 */
public class PublishCommentDialog extends WeltezoBaseDialogFragment<PublishCommentViewModel> {

    private int mBizType;
    private String mDraftName;
    private long mDraftId;
    private DraftEditText mDraftEditText;
    private String mHint;
    private Drawable mKeyboardDrawable;
    private ImageView mIvGif;
    private KPSwitchFSPanelLinearLayout mPanelRoot;
    private EmotionCategoryFragment mEmotionCategoryFragment;
    /**
     * Whether the GIF/emotion switch button is made visible. It is set only through the
     * five-argument newInstance.
     */
    private boolean sendGif;
    private AnimationDrawable mGifDrawable;
    private View mGifRedDot;
    private ImageView mIvGifEmotion;
    private ImageView mIvDeleteGifEmotion;
    /**
     * The emotion chosen for the comment, or null when none is attached. It is replaced on each
     * valid pick and cleared by the delete button.
     */
    private EmotionInfo mSelectedEmotionInfo;
    private View mOutsideView;
    private PublishCommentDataProvider mPublishCommentDataProvider;
    private CallbackProvider mCallbackProvider;

    /**
     * Posted with a 200 ms delay when switching to the emotion panel, and cancelled when switching
     * back before it runs.
     */
    private Runnable hideKeyboardRunnable = new Runnable() {
        @Override
        public void run() {
            KeyboardUtil.hideKeyboard(mDraftEditText);
        }
    };
    /**
     * Counterpart of hideKeyboardRunnable, posted when switching back to the keyboard.
     */
    private Runnable hidePanelRunnable = new Runnable() {
        @Override
        public void run() {
            mPanelRoot.setVisibility(View.GONE);
        }
    };

    public static PublishCommentDialog newInstance(int bizType) {
        // Uses draftId -1, no draft name or hint, and sendGif false. The GIF button and red dot
        // therefore keep the visibility the layout gives them.
        return newInstance(bizType, null, -1, null);
    }

    public static PublishCommentDialog newInstance(int bizType, String draftName, long draftId, String hint) {
        return newInstance(bizType, draftName, draftId, hint, false);
    }

    public static PublishCommentDialog newInstance(int bizType, String draftName, long draftId, String hint, boolean sendGif) {
        // Arguments are stored in fields only, not in the fragment's arguments Bundle.
        PublishCommentDialog dialog = new PublishCommentDialog();
        dialog.mDraftName = draftName;
        dialog.mDraftId = draftId;
        dialog.mHint = hint;
        dialog.sendGif = sendGif;
        dialog.mBizType = bizType;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.gravity = Gravity.BOTTOM;
            // Clears only the dim-behind bit and leaves the other flags as the theme set them.
            params.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(params);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // ADJUST_RESIZE shrinks the window when the keyboard opens, so the input row stays
            // above it.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        return dialog;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set before any click can publish, so the view model knows the business type when
        // publishComment runs.
        vm().setBizType(mBizType);
        mPanelRoot = view.findViewById(R.id.panel_root);
        mOutsideView = view.findViewById(R.id.outside_view);
        // dismiss() does not route through onCancel, so this path does not save the draft.
        mOutsideView.setOnClickListener(v -> dismiss());
        mDraftEditText = view.findViewById(R.id.et_comment);
        if (!TextUtils.isEmpty(mHint)) {
            mDraftEditText.setHint(mHint);
        }
        mDraftEditText.setDraftContext(mDraftName, mDraftId);
        Button publishButton = view.findViewById(R.id.btn_publish);
        publishButton.setOnClickListener(v -> {
            String content = mDraftEditText.getText().toString().trim();
            // Text is trimmed first. "   " with no emotion shows the empty-content toast, while
            // empty text with an emotion selected still publishes.
            if (content.isEmpty() && mSelectedEmotionInfo == null) {
                Toast.makeText(getContext(), "内容不能为空", Toast.LENGTH_SHORT).show();
            } else {
                vm().publishComment(content, mSelectedEmotionInfo);
                dismiss();
            }
        });

        mIvGif = view.findViewById(R.id.iv_gif);
        // The layout's iv_gif drawable must be an AnimationDrawable, or this cast throws.
        mGifDrawable = (AnimationDrawable) mIvGif.getDrawable();
        mKeyboardDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_keyboard);
        // SRC_IN recolours the keyboard icon's opaque pixels with default_text2. This icon
        // replaces the GIF animation while the panel is open.
        mKeyboardDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.default_text2), PorterDuff.Mode.SRC_IN);
        if (!mGifDrawable.isRunning()) {
            mGifDrawable.start();
        }
        mGifRedDot = view.findViewById(R.id.red_dot);
        if (sendGif) {
            mIvGif.setVisibility(View.VISIBLE);
            // The red dot shows until the first switch to the panel stores this flag as true.
            boolean isRedDotClickFlag = PreferenceUtils.getBooleanOrDefault(getContext(), "has_gif_red_dot_clicked", false);
            if (!isRedDotClickFlag) {
                mGifRedDot.setVisibility(View.VISIBLE);
            } else {
                mGifRedDot.setVisibility(View.GONE);
            }
        }
        mIvGifEmotion = view.findViewById(R.id.gif_emotion);
        mIvDeleteGifEmotion = view.findViewById(R.id.delete_gif_emotion);
        mIvDeleteGifEmotion.setOnClickListener(v -> {
            mIvDeleteGifEmotion.setVisibility(View.GONE);
            mIvGifEmotion.setImageDrawable(null);
            mIvGifEmotion.setVisibility(View.GONE);
            mSelectedEmotionInfo = null;
        });
        // After recreation the child fragment manager restores the old EmotionCategoryFragment. It
        // is reused rather than adding a second one, and the click listener is set on it again.
        if (getChildFragmentManager().findFragmentById(R.id.fragment_container) instanceof EmotionCategoryFragment) {
            mEmotionCategoryFragment = (EmotionCategoryFragment) getChildFragmentManager().findFragmentById(R.id.fragment_container);
            mEmotionCategoryFragment.setOnEmotionClickListener(myEmotionClickListener);
        } else {
            mEmotionCategoryFragment = EmotionCategoryFragment.newInstance();
            mEmotionCategoryFragment.setOnEmotionClickListener(myEmotionClickListener);
            getChildFragmentManager().beginTransaction().add(R.id.fragment_container, mEmotionCategoryFragment).commit();
        }
        TextView textView = view.findViewById(R.id.tv_char_count);
        // The view model feeds this text view through the "k_char_count" key, so the key string
        // must match the one the view model uses.
        vm().bind("k_char_count", ViewBindings.bindView(textView));
        // 绑定view event
        vm().bindViewEvent("ve_text_changed", mDraftEditText, ViewEventWrappers.textChange);
        // Providers are read once here, so setters called after the view exists have no effect on
        // this view model.
        if (mPublishCommentDataProvider != null) {
            vm().setPublishCommentData(mPublishCommentDataProvider.get());
        }
        if (mCallbackProvider != null) {
            vm().setCallback(mCallbackProvider.get());
        }
        KeyboardUtils.showSoftInputDelayed(mDraftEditText, getContext());
        // When the keyboard appears, for example after tapping the edit text while the panel is
        // open, the icon goes back to the running GIF animation.
        KeyboardUtil.attach(getActivity(), mPanelRoot, (keyboardShowing) -> {
            if (keyboardShowing) {
                mIvGif.setImageDrawable(mGifDrawable);
                mGifDrawable.start();
            }
        });
        // Toggle handler for iv_gif: true means the emotion panel is being shown in place of the
        // keyboard.
        KPSwitchConflictUtil.attach(mPanelRoot, mIvGif, mDraftEditText, (v, switchToPanel) -> {
            AppLogger.debug("onClickSwitch, switchToPanel: " + switchToPanel + "   " + KeyboardUtil.getKeyboardHeight(getContext()));
            if (switchToPanel) {
                if (mGifRedDot.getVisibility() == View.VISIBLE) {
                    mGifRedDot.setVisibility(View.GONE);
                    PreferenceUtils.putBoolean(getContext(), "has_gif_red_dot_clicked", true);
                }
                // Cancel the opposite pending hide first. Otherwise a quick panel-keyboard-panel
                // toggle inside 200 ms would let the earlier hidePanelRunnable close the panel
                // just shown.
                AppGlobals.removeMainCallbacks(hidePanelRunnable);
                mIvGif.setImageDrawable(mKeyboardDrawable);
                mGifDrawable.stop();
                AppGlobals.runIfActiveDelayed(getActivity(), hideKeyboardRunnable, 200);
            } else {
                AppGlobals.removeMainCallbacks(hideKeyboardRunnable);
                mIvGif.setImageDrawable(mGifDrawable);
                mGifDrawable.start();
                AppGlobals.runIfActiveDelayed(getActivity(), hidePanelRunnable, 200);
            }
        });
    }

    @Override
    public void onPageShow() {
        super.onPageShow();
        ((ViewGroup) getActivity().findViewById(android.R.id.content)).requestLayout();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the icon animation when the view is torn down. mGifDrawable stays null if the view
        // was never created.
        if (mGifDrawable != null) {
            if (mGifDrawable.isRunning()) {
                mGifDrawable.stop();
            }
        }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Runs when the dialog is cancelled, for example by back press, and saves the draft.
        // Publish and the outside view use dismiss() and skip this.
        super.onCancel(dialog);
        ((DraftEditText) getDialog().findViewById(R.id.et_comment)).saveDraft();
    }

    private OnEmotionClickListener myEmotionClickListener = new OnEmotionClickListener() {
        @Override
        public void onClick(EmotionInfo emotionInfo) {
            // Ignores clicks after the dialog is detached, null entries, and entries without an
            // image URL, keeping any earlier selection.
            if (getContext() == null) {
                return;
            }
            if (emotionInfo == null) {
                return;
            }
            if (TextUtils.isEmpty(emotionInfo.imgUrl)) {
                return;
            }
            mSelectedEmotionInfo = emotionInfo;
            RequestBuilder<Drawable> requestBuilder = Glide.with(mIvGifEmotion).load(emotionInfo.imgUrl);
            // Same format rule as the list items: a URL containing ".gif" decodes as ARGB_8888,
            // and others as RGB_565.
            if (emotionInfo.imgUrl.lastIndexOf(".gif") != -1) {
                requestBuilder.format(DecodeFormat.PREFER_ARGB_8888);
            } else {
                requestBuilder.format(DecodeFormat.PREFER_RGB_565);
            }
            requestBuilder.into(mIvGifEmotion);
            // The preview and delete button become visible together. The delete button hides both
            // and clears the selection.
            mIvGifEmotion.setVisibility(View.VISIBLE);
            mIvDeleteGifEmotion.setVisibility(View.VISIBLE);
        }
    };

    @Override
    protected int getLayoutResId() {
        return R.layout.qx_layout_publish_comment;
    }

    public void setPublishCommentDataProvider(PublishCommentDataProvider publishCommentDataProvider) {
        mPublishCommentDataProvider = publishCommentDataProvider;
    }

    public void setCallbackProvider(CallbackProvider callbackProvider) {
        mCallbackProvider = callbackProvider;
    }

    /**
     * Supplies the comment's target data lazily, when the view is created rather than when the
     * dialog is built.
     */
    public interface PublishCommentDataProvider {
        PublishCommentViewModel.PublishCommentData get();
    }

    /**
     * Supplies the view model's callback at view creation, with the same timing as the data
     * provider.
     */
    public interface CallbackProvider {
        PublishCommentViewModel.Callback get();
    }

}
