/*
 * Shows a bottom action sheet for one article sentence. From it the user can like the sentence
 * through ArticleViewModel behind a login check, open a share card in the browser, or copy its
 * text. The sentence and view model come from newInstance. The view model then reports like
 * requests through start, success and error events, which redraw the Lottie like state and the
 * avatar row. With autoStartRequest the sheet resends the sentence's current like status on open,
 * and on dismiss the view model is told which sentence the sheet was for.
 */
package com.draratro.android.article.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.airbnb.lottie.LottieAnimationView;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.LoginGuard;
import com.weltezo.android.util.Navigator;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.ToastUtil;
import com.weltezo.android.util.ViewUtils;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.article.pojo.Article;
import com.draratro.android.article.viewmodel.ArticleViewModel;
import com.draratro.android.base.WeltezoBaseDialogFragment;
import com.draratro.android.log.AppLogger;
import com.draratro.android.res.ResManager;
import com.draratro.android.stat.Stat;
import com.draratro.android.widget.OverlayImgContainer;

public class SayingActionDialogFragment extends WeltezoBaseDialogFragment {

    /**
     * At most this many liker avatars are shown, taken from the end of the list.
     */
    private static final int MAX_AVATAR_COUNT = 4;
    private static final String PAGE_NAME = "post_detail";
    private static final String CLIP_DATA_LABEL = "saying";
    private OverlayImgContainer mAvatarImgContainer;
    private ViewGroup mAvatarContainer;
    private ImageView mIvLikeView;
    private TextView mTvLikeCount;
    private TextView mTvLike;
    private Article.Sentence mSentence;
    private ClipboardManager mClipboardManager;
    private ArticleViewModel mArticleViewModel;
    private LottieAnimationView mLikeLottieAnimationView;
    private boolean isAutoStartRequest;
    private boolean isRequestStarted;
    private String mCreateShareCardUrl;

    public static SayingActionDialogFragment newInstance(ArticleViewModel articleViewModel, Article.Sentence sentence, String createShareCardUrl, boolean autoStartRequest) {
        SayingActionDialogFragment fragment = new SayingActionDialogFragment();
        fragment.mArticleViewModel = articleViewModel;
        fragment.mSentence = sentence;
        fragment.mCreateShareCardUrl = createShareCardUrl;
        fragment.isAutoStartRequest = autoStartRequest;
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A copy the system recreates has no sentence or view model, so it closes instead.
        if (mSentence == null || mArticleViewModel == null) {
            dismissAllowingStateLoss();
            return;
        }

        View contentView = view.findViewById(R.id.content_container);
        float cornerRadius = ScreenUtils.dpToPx(12);
        // Only the first two radii are 12 dp; the last two are 0.
        DrawableUtils.applyCornerRadii(contentView, new float[]{cornerRadius, cornerRadius, 0, 0});
        // Registering a listener makes the card consume its own taps.
        ViewUtils.setDebouncedClickListener(contentView, v -> {
            // nothing to do
        });
        mAvatarContainer = view.findViewById(R.id.avatar_container);
        mAvatarImgContainer = view.findViewById(R.id.iv_avatars);
        mTvLikeCount = view.findViewById(R.id.tv_like_count_text);
        View likeContainer = view.findViewById(R.id.like_container);
        mIvLikeView = view.findViewById(R.id.iv_like);
        mLikeLottieAnimationView = view.findViewById(R.id.lottie_like);
        mTvLike = view.findViewById(R.id.tv_like);
        View share = view.findViewById(R.id.share_container);
        View copy = view.findViewById(R.id.copy_container);
        View shadowView = view.findViewById(R.id.shadow_view);
        ViewUtils.setDebouncedClickListener(shadowView, v -> {
            dismiss();
        });
        ViewUtils.setDebouncedClickListener(likeContainer, v -> {
            statClick("saying_like");
            setDelayAction(LoginGuard.withLoginCheck(getContext(), ignore -> {
                // Requests the opposite of the current state, so a liked sentence asks for unlike.
                // The call goes through the login check first.
                mArticleViewModel.requestChangeLikeStatus(mSentence, !mSentence.isLiked());
            }));
        });
        ViewUtils.setDebouncedClickListener(share, v -> {
            if (TextUtils.isEmpty(mCreateShareCardUrl)) {
                return;
            }
            statClick("saying_share");
            // The share target is the detail-page path with the card URL appended. An empty card
            // URL makes the button do nothing.
            String url = ResManager.getDetailPagePath() + mCreateShareCardUrl;
            AppLogger.debug("openUrl: " + url);
            Navigator.openBrowser(getContext(), url, true);
            dismiss();
        });
        ViewUtils.setDebouncedClickListener(copy, v -> {
            if (mSentence == null || TextUtils.isEmpty(mSentence.content)) {
                return;
            }
            statClick("saying_copy");
            ClipData data = ClipData.newPlainText(CLIP_DATA_LABEL, mSentence.content);
            // mClipboardManager is assigned at the end of onViewCreated, before any click can
            // reach this handler.
            mClipboardManager.setPrimaryClip(data);
            ToastUtil.showShortText("已复制");
        });
        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(true);
        }
        if (isAutoStartRequest) {
            // When logged in, the current status is sent unchanged (liked stays liked) rather than
            // toggled. When logged out, the local sentence is shown as not liked.
            if (UserManager.getInstance().isLoggedIn()) {
                mArticleViewModel.requestChangeLikeStatus(mSentence, mSentence.isLiked());
            } else {
                mSentence.isLiked = 0;
            }
        }
        // Marks a request as started only when the event's id matches this sheet's sentence,
        // ignoring events for other sentences.
        mArticleViewModel.bindVmEventHandler("vme_change_saying_like_status_start", (VmEventHandler<Long>) id -> {
            if (id != null) {
                if (mSentence != null && id == mSentence.id) {
                    isRequestStarted = true;
                }
            }
        });
        mArticleViewModel.bindVmEventHandler("vme_change_saying_like_status_success", (VmEventHandler<Article.Sentence>) sentence -> {
            // The sentence from the event replaces the local one, so like state, count and avatar
            // list all come from that copy.
            mSentence = sentence;
            updateLikeView(true);
            updateAvatarView();
        });
        mArticleViewModel.bindVmEventHandler("vme_change_saying_like_status_error", iv -> {
            // On failure the like view is redrawn from the unchanged sentence. With needAnim true
            // it replays the animation only if that sentence is liked.
            updateLikeView(true);
        });
        mClipboardManager = (ClipboardManager) AppGlobals.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // The first render skips animation, so a liked sentence jumps straight to the last frame.
        updateLikeView(false);
        updateAvatarView();
    }

    private void statClick(String name) {
        // Every click stat carries the sentence id, type 7 and the sentence text.
        Stat.controlHit(PAGE_NAME, name).longProperty("qe_post_id", mSentence.id).intProperty("qe_type", 7).property("qe_saying", mSentence.content).send2();
    }

    private void updateLikeView(boolean needAnim) {
        // The liked look needs both a liked sentence and a logged-in user. If either is missing,
        // the static icon shows and any running animation stops.
        if (mSentence.isLiked() && UserManager.getInstance().isLoggedIn()) {
            mTvLike.setText("Pick这句话");
            if (needAnim) {
                // Rewinding to frame 0 before playing makes every success replay the full
                // animation.
                mLikeLottieAnimationView.setProgress(0);
                mLikeLottieAnimationView.playAnimation();
            } else {
                mLikeLottieAnimationView.setProgress(1);
            }
            mLikeLottieAnimationView.setVisibility(View.VISIBLE);
            mIvLikeView.setVisibility(View.INVISIBLE);
        } else {
            mTvLike.setText("Pick这句话");
            if (mLikeLottieAnimationView.isAnimating()) {
                mLikeLottieAnimationView.cancelAnimation();
            }
            mLikeLottieAnimationView.setVisibility(View.GONE);
            mIvLikeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateAvatarView() {
        // Animates the visibility and content changes made below inside the avatar container.
        TransitionManager.beginDelayedTransition(mAvatarContainer);
        // Zero or negative like counts hide the avatars and show a zero count.
        if (mSentence.likeNum <= 0) {
            mAvatarImgContainer.setVisibility(View.GONE);
            mTvLikeCount.setText("0人pick这句话");
        } else {
            int size = mSentence.likeUserAvatarList.size();
            if (size > MAX_AVATAR_COUNT) {
                // With more than four avatars only the last four are kept; for example, six
                // avatars give subList(2, 6).
                mAvatarImgContainer.setImageUris(mSentence.likeUserAvatarList.subList(size - MAX_AVATAR_COUNT, size));
            } else {
                mAvatarImgContainer.setImageUris(mSentence.likeUserAvatarList);
            }
            mAvatarImgContainer.setVisibility(View.VISIBLE);
            // For likeNum 12 the text reads "12人pick这句话".
            mTvLikeCount.setText(String.format("%d人pick这句话", mSentence.likeNum));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Window size is set here rather than in onCreateDialog: full width, 212 dp tall, pinned
        // to the bottom, transparent and with no dimming.
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = ScreenUtils.dpToPx(212);
            params.gravity = Gravity.BOTTOM;
            window.setAttributes(params);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0);
        }
    }

    public boolean isShowing() {
        // Returns false when no dialog exists yet.
        if (getDialog() == null) {
            return false;
        } else {
            return getDialog().isShowing();
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // The view model can be null on a recreated copy, which dismisses itself in onViewCreated.
        if (mArticleViewModel != null) {
            mArticleViewModel.onSayingActionDialogDismiss(mSentence);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_saying_action_dialog;
    }

    @Override
    public int getTheme() {
        return R.style.CommentDialogStyle;
    }
}
