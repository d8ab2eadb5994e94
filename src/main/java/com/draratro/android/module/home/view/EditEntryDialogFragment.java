/*
 * Shows a bottom sheet dialog offering four ways to start new content: a long story, an audio
 * article, a question and a vote. Which items are visible depends on a list of integer codes
 * checked once in onViewCreated, so setSupportBizType only matters if it is called before the view
 * is created. Tapping an item sends a statistics hit built from the page name and extra arguments
 * set beforehand, opens the matching editor, reports the choice to the optional listener and
 * dismisses the dialog. When the sheet opens, it slides up while the backdrop dims, the items rise
 * one after another and the close icon turns into place.
 */
package com.draratro.android.module.home.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.au.beldelix.collection.CollectionUtil;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.Navigator;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.widget.ease.EaseInterpolators;
import com.draratro.android.R;
import com.draratro.android.base.WeltezoBaseDialogFragment;
import com.draratro.android.stat.Stat;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EditEntryDialogFragment extends WeltezoBaseDialogFragment {

    /**
     * Top-level container; gets the rounded corners and carries the slide-up translation.
     */
    private View mRootView;
    private TextView mTvWriteStory; // 写长文
    private TextView mTvAskQuestion; // 提问
    private TextView mTvVote; // 投票
    private TextView mTvTellArticle; // 录音

    private ImageView mIvClose;

    /**
     * Page name passed as the first argument of every statistics hit; while it is unset or empty,
     * no hit is sent.
     */
    private String mCurrentPageName;

    /**
     * Codes that decide which items are visible: 7 shows write-story, 13 the audio item, 9
     * question and 11 vote. All four are shown unless setSupportBizType replaces the list.
     */
    private List<Integer> mSupportBizTypeList = new ArrayList<Integer>() {
        {
            add(7);
            add(13);
            add(11);
            add(9);
        }
    };

    /**
     * Extra properties copied onto each statistics hit; may be null.
     */
    private Map<String, String> mStatArgMap;

    /**
     * Optional receiver of item and close taps; each callback is null-checked before use.
     */
    public OnEditEntryListener mOnEditEntryListener;

    @Override
    public int getTheme() {
        return R.style.CommentDialogStyle;
    }

    public void setOnEditEntryListener(OnEditEntryListener onEditEntryListener) {
        mOnEditEntryListener = onEditEntryListener;
    }

    public static EditEntryDialogFragment newInstance() {
        return new EditEntryDialogFragment();
    }

    /**
     * Returns false while no dialog exists, rather than failing on a null dialog.
     */
    public boolean isShowing() {
        if (getDialog() == null) {
            return false;
        }
        return getDialog().isShowing();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_edit_entry_dialog;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRootView = view.findViewById(R.id.root_view);
        // Rounds two corners by 12dp and leaves the other two square, suiting a sheet anchored to
        // the bottom of the screen.
        DrawableUtils.applyCornerRadii(mRootView, new float[] {
                ScreenUtils.dpToPx(12),
                ScreenUtils.dpToPx(12),
                0,
                0});

        mTvWriteStory = view.findViewById(R.id.write_story);
        mTvTellArticle = view.findViewById(R.id.tell_article);
        mTvAskQuestion = view.findViewById(R.id.ask_question);
        mTvVote = view.findViewById(R.id.vote);
        mIvClose = view.findViewById(R.id.iv_close);

        // Every entry handler runs the same steps in the same order: statistics hit, open the
        // editor, notify the listener, dismiss. Debouncing keeps a quick double tap from opening
        // two editors.
        ViewUtils.setDebouncedClickListener(mTvWriteStory, v -> {
            sendEditEntryClickStatEvent("post_edit");

            Navigator.openArticleEditor(getContext());
            if (mOnEditEntryListener != null) {
                mOnEditEntryListener.onEntryClick(EditEntryDialogFragment.EntryType.WRITE_STORY);
            }
            dismiss();
        });

        ViewUtils.setDebouncedClickListener(mTvTellArticle, v -> {
            sendEditEntryClickStatEvent("audio_edit");

            Navigator.openAudioArticle(getContext());
            if (mOnEditEntryListener != null) {
                mOnEditEntryListener.onEntryClick(EditEntryDialogFragment.EntryType.TELL_ARTICLE);
            }
            dismiss();
        });

        ViewUtils.setDebouncedClickListener(mTvAskQuestion, v -> {
            sendEditEntryClickStatEvent("qa_edit");

            Navigator.openQuestionEditor(getContext(), null);
            if (mOnEditEntryListener != null) {
                mOnEditEntryListener.onEntryClick(EditEntryDialogFragment.EntryType.ASK_QUESTION);
            }
            dismiss();
        });

        ViewUtils.setDebouncedClickListener(mTvVote, v -> {
            sendEditEntryClickStatEvent("vote_edit");

            Navigator.openVoteEditor(getContext());
            if (mOnEditEntryListener != null) {
                mOnEditEntryListener.onEntryClick(EditEntryDialogFragment.EntryType.VOTE);
            }
            dismiss();
        });

        // Closing reports onCancel instead of onEntryClick and sends no statistics hit.
        ViewUtils.setDebouncedClickListener(mIvClose, v -> {
            if (mOnEditEntryListener != null) {
                mOnEditEntryListener.onCancel();
            }
            dismiss();
        });

        // 设置可见性
        setItemShowOrHide(mTvWriteStory, mSupportBizTypeList.contains(7));
        setItemShowOrHide(mTvTellArticle, mSupportBizTypeList.contains(13));
        setItemShowOrHide(mTvAskQuestion, mSupportBizTypeList.contains(9));
        setItemShowOrHide(mTvVote, mSupportBizTypeList.contains(11));

        // Lets a tap on the dimmed area outside the sheet dismiss it.
        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(true);
        }

        // After the first layout pass, when the height is known, pushes the whole sheet down by
        // its own height so it sits just below its final position.
        ViewUtils.addOnceGlobalLayoutListener(mRootView, () -> {
            int mapHeight = mRootView.getHeight();
            mRootView.setTranslationY(mapHeight);
        });

        startShowAnimation();
    }

    /**
     * Plays seven animators together from one AnimatorSet, so the staggering comes only from each
     * start delay. Timeline: write story 100 to 400ms, audio 180 to 480ms, vote 260 to 560ms,
     * question 340 to 640ms, close icon 300 to 600ms.
     */
    private void startShowAnimation() {
        // dim amount
        ValueAnimator dimAnim = ValueAnimator.ofFloat(0, 0.2f);
        dimAnim.setDuration(150);
        dimAnim.setInterpolator(EaseInterpolators.DimInterpolator);
        // Raises the window dim from 0 to 0.2 over 150ms; the checks skip frames that arrive after
        // the dialog or its window is gone.
        dimAnim.addUpdateListener(animation -> {
            if (getDialog() == null) {
                return;
            }
            Window window = getDialog().getWindow();
            if (window == null) {
                return;
            }
            window.setDimAmount((Float) animation.getAnimatedValue());
        });

        // 整体上移
        ObjectAnimator translationAnim = ObjectAnimator.ofFloat(mRootView,
                View.TRANSLATION_Y, mRootView.getTranslationY(), 0);
        // Moves the sheet from the translation it holds when this animator is built back to 0 over
        // 150ms.
        translationAnim.setDuration(150);

        // 按钮依次出现
        int distance = ScreenUtils.dpToPx(170);

        // Each item starts 170dp below its resting place; setting the translation before the set
        // starts keeps it hidden during its start delay instead of flashing at rest.
        mTvWriteStory.setTranslationY(distance);
        ObjectAnimator textAnim1 = ObjectAnimator.ofFloat(mTvWriteStory,
                View.TRANSLATION_Y, distance, 0);
        textAnim1.setDuration(300);
        textAnim1.setInterpolator(EaseInterpolators.SlideInInterpolator);
        textAnim1.setStartDelay(100);

        mTvTellArticle.setTranslationY(distance);
        ObjectAnimator textAnim2 = ObjectAnimator.ofFloat(mTvTellArticle,
                View.TRANSLATION_Y, distance, 0);
        textAnim2.setDuration(300);
        textAnim2.setInterpolator(EaseInterpolators.SlideInInterpolator);
        textAnim2.setStartDelay(180);

        mTvVote.setTranslationY(distance);
        ObjectAnimator textAnim4 = ObjectAnimator.ofFloat(mTvVote,
                View.TRANSLATION_Y, distance, 0);
        textAnim4.setDuration(300);
        textAnim4.setInterpolator(EaseInterpolators.SlideInInterpolator);
        textAnim4.setStartDelay(260);

        mTvAskQuestion.setTranslationY(distance);
        ObjectAnimator textAnim3 = ObjectAnimator.ofFloat(mTvAskQuestion,
                View.TRANSLATION_Y, distance, 0);
        textAnim3.setDuration(300);
        textAnim3.setInterpolator(EaseInterpolators.SlideInInterpolator);
        textAnim3.setStartDelay(340);

        // The close icon starts a quarter turn counter-clockwise and rotates back to upright.
        mIvClose.setRotation(-90);
        ObjectAnimator imgAnim = ObjectAnimator.ofFloat(mIvClose,
                View.ROTATION, -90, 0);
        imgAnim.setDuration(300);
        imgAnim.setStartDelay(300);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(dimAnim, translationAnim, textAnim1, textAnim2, textAnim3, textAnim4
            , imgAnim);
        animatorSet.start();
    }

    /**
     * Sizes the window each time the dialog starts: full width, 208dp high, pinned to the bottom.
     * The transparent background lets the rounded corners of the root view show.
     */
    @Override
    public void onStart() {
        super.onStart();

        Window window = getDialog().getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = ScreenUtils.dpToPx(208);
            params.gravity = Gravity.BOTTOM;

            window.setAttributes(params);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }


    public void setCurrentPageName(String currentPageName) {
        mCurrentPageName = currentPageName;
    }

    public void setStatArgs(Map<String, String> statArgs) {
        mStatArgMap = statArgs;
    }

    /**
     * Builds a control hit for the current page and the given object name, copies every extra
     * argument onto it as a property, then sends it. For example, page "home", object "vote_edit"
     * and args {from: feed} give controlHit("home", "vote_edit").property("from", "feed").
     */
    private void sendEditEntryClickStatEvent(String object) {
        if (TextUtils.isEmpty(mCurrentPageName) || TextUtils.isEmpty(object)) {
            return;
        }

        Stat.HitBuilder hitBuilder = Stat.controlHit(mCurrentPageName, object);
        if (mStatArgMap != null && !mStatArgMap.isEmpty()) {
            Set<Map.Entry<String, String>> entries = mStatArgMap.entrySet();
            for (Map.Entry<String, String> entry: entries) {
                hitBuilder.property(entry.getKey(), entry.getValue());
            }
        }
        hitBuilder.send2();
    }

    /**
     * Uses GONE rather than INVISIBLE so hidden items take no space and the remaining ones close
     * up.
     */
    private void setItemShowOrHide(View tv, boolean show) {
        if (show) {
            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.GONE);
        }
    }

    /**
     * Null or empty input is ignored and the current list is kept; a non-empty list is stored by
     * reference.
     */
    public void setSupportBizType(List<Integer> supportBizTypeList) {
        if (CollectionUtil.isEmpty(supportBizTypeList)) {
            return;
        }

        mSupportBizTypeList = supportBizTypeList;
    }

    /**
     * Source-retained int constants naming the chosen item for onEntryClick; at runtime the values
     * 0 to 3 are plain ints.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface EntryType {
        int WRITE_STORY = 0;
        int TELL_ARTICLE = 1;
        int ASK_QUESTION = 2;
        int VOTE = 3;
    }

    /**
     * Callbacks for the sheet: after an item tap, onEntryClick fires just before the dialog
     * dismisses; after the close button, onCancel fires.
     */
    public interface OnEditEntryListener {

        void onEntryClick(@EntryType int editEntryType);

        void onCancel();
    }
}
