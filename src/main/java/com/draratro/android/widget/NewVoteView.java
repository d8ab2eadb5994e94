/*
 * Renders a two-option vote card, with author header, title, tag chips, vote count and left and
 * right option panes, and lets the user vote in place. setData stores a VoteInfo and fillData
 * binds it. showOptionContent derives each pane's weight and percentage, then showDefaultContent
 * or showVotedView applies the static layout. A pane tap goes through handleVoteClick, which moves
 * mVoteState from NOT_VOTING to VOTING and sends the vote through VoteRepository. A matching reply
 * is animated into the result by handleVoteSuccess. Login-gated follow and vote actions are parked
 * in fields and run the next time the view reports becoming visible.
 */
package com.draratro.android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.au.beldelix.collection.CollectionUtil;
import com.weltezo.android.AppStyleables;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.util.AvatarLoader;
import com.weltezo.android.util.LoginGuard;
import com.weltezo.android.util.Navigator;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.ToastUtil;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.widget.IdentityImageView;
import com.draratro.android.R;
import com.draratro.android.log.AppLogger;
import com.draratro.android.manager.VibratorHelper;
import com.draratro.android.module.vote.event.VoteIdInfo;
import com.draratro.android.module.vote.listener.OnVoteResultListener;
import com.draratro.android.module.vote.model.VoteRepository;
import com.draratro.android.module.vote.pojo.VoteInfo;
import com.draratro.android.pojo.ContentItem;
import com.draratro.android.stat.ContentStat;
import com.draratro.android.stat.Stat;
import com.draratro.android.utils.DisplayTextUtils;
import com.draratro.android.widget.flowlayout.FlowLayout;
import com.draratro.android.widget.flowlayout.TagAdapter;
import com.draratro.android.widget.flowlayout.TagFlowLayout;
import com.melbelio.easylib.functions.Action;

import io.reactivex.functions.Consumer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.greenrobot.eventbus.EventBus;

/**
 * A vertical LinearLayout filled from view_new_vote_layout, whose header and footer stubs depend
 * on the style attribute. It is built to be rebound: setData may be called repeatedly, and
 * per-vote state resets only when the vote id changes.
 */
public class NewVoteView extends LinearLayout {
    /**
     * Lowest weight either pane gets once results show. With the 0.56 scale in showOptionContent,
     * a side with no votes gets 0.22 and a side with every vote gets 0.78, so the two weights sum
     * to 1.0 when the option counts add up to the total.
     */
    private static final float MIN_WEIGHT = 0.22f;
    private VoteInfo mVoteInfo;
    /**
     * Guards against repeated taps. handleVoteClick proceeds only from NOT_VOTING and sets VOTING
     * while the request is out. The reply moves it to VOTED_SHOW_RESULT, or back to NOT_VOTING on
     * error. setData resets it when a different vote id is bound.
     */
    private int mVoteState = VoteState.NOT_VOTING;
    private ViewStub mVsHeader;
    private ViewStub mVsFooter;
    private View mLeft;
    private View mRight;
    private IdentityImageView mIvAvatar;
    private NicknameGenderView mNicknameGenderView;
    private TextView mTvTitle;
    private TextView mTvTime;
    private TextView mTvVoteCount;
    private FollowButton mFollowButton;
    @ViewStyle
    private int mViewStyle;
    private TextView mTvLeftOption;
    private TextView mTvRightOption;
    private TextView mTvLeftRate;
    private TextView mTvRightRate;
    private OnVoteResultListener mOnVoteResultListener;
    private TextView mTvBottomLeftOption;
    private TextView mTvBottomRightOption;
    private View mOptionContainer;
    private View mBottomOptionContainer;
    private ImageView mIvLeftHand;
    private ImageView mIvRightHand;
    /**
     * True from a successful vote reply until the result AnimatorSet ends. fillData checks it so
     * that rebinding the same vote mid-animation does not snap the panes to their final layout.
     */
    private boolean isAnimatorRunning;
    private AnimatorSet mShowVoteResultAnim;
    private TagFlowLayout mTagFlowLayout;
    private VoteRepository mModel = new VoteRepository();
    /**
     * Pane weights computed by showOptionContent and applied by changeOptionWeight or the weight
     * animation; 0.5 each is the even split shown before voting.
     */
    private float mLeftWeight = 0.5f;
    private float mRightWeight = 0.5f;
    /**
     * Read once from attributes. When false, fillData installs no tap listeners on the panes, so
     * the card only displays the vote.
     */
    private boolean isEnableVote;
    private String mPageName;
    /**
     * Actions returned by LoginGuard.withLoginCheck for follow and vote taps. onVisibilityChanged
     * runs each one once, when the view next becomes visible, and then clears it.
     */
    private Action mFollowAction;
    private Action mLoginAction;

    @IntDef({
            VoteState.NOT_VOTING,
            VoteState.VOTING,
            VoteState.VOTED_SHOW_RESULT
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface VoteState {
        int NOT_VOTING = 0;
        int VOTING = 1;
        int VOTED_SHOW_RESULT = 2;
    }

    @IntDef({
            ViewStyle.CARD_HOME,
            ViewStyle.CARD_DETAIL,
            ViewStyle.OTHER
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface ViewStyle {
        // 首页卡片
        int CARD_HOME = 1;
        int CARD_DETAIL = 2;
        int OTHER = 3;
    }

    public void setOnVoteResultListener(OnVoteResultListener listener) {
        mOnVoteResultListener = listener;
    }

    public NewVoteView(Context context) {
        this(context, null);
    }

    public NewVoteView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewVoteView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr);
    }

    private void init(AttributeSet attrs, int defStyleAttr) {
        if (attrs != null) {
            TypedArray t = null;
            try {
                // Attributes are read before any inflation because adjustStyle, called later in
                // this method, picks stub layouts and margins from mViewStyle. Without attrs the
                // style field keeps its default of 0 and voting stays off.
                t = getContext().obtainStyledAttributes(attrs, AppStyleables.Styleable.NewVoteView, defStyleAttr, 0);
                // index 1: view style, index 0: whether voting is enabled
                mViewStyle = t.getInt(1, ViewStyle.CARD_HOME);
                isEnableVote = t.getBoolean(0, false);
            } finally {
                // Recycled in finally so the TypedArray is released even if reading an attribute
                // throws.
                if (t != null) {
                    t.recycle();
                }
            }
        }
        setOrientation(VERTICAL);
        inflate(getContext(), R.layout.view_new_vote_layout, this);
        mVsHeader = (ViewStub) findViewById(R.id.header);
        mVsFooter = (ViewStub) findViewById(R.id.footer);

        mLeft = findViewById(R.id.left);
        mRight = findViewById(R.id.right);
        mTvLeftOption = findViewById(R.id.left_option);
        mIvLeftHand = findViewById(R.id.left_hand);
        mTvRightOption = findViewById(R.id.right_option);
        mIvRightHand = findViewById(R.id.right_hand);

        mOptionContainer = findViewById(R.id.option_container);

        mBottomOptionContainer = findViewById(R.id.bottom_option_container);

        // Must run after mOptionContainer is found, since it sets that view's margins. A ViewStub
        // can be inflated only once, so adjustStyle must not run a second time.
        adjustStyle();

        mIvAvatar = findViewById(R.id.avatar);
        mNicknameGenderView = findViewById(R.id.nickname_gender);
        mTvTitle = findViewById(R.id.title);
        mTvTime = findViewById(R.id.time);
        mTvVoteCount = findViewById(R.id.vote_count);
        mFollowButton = findViewById(R.id.tv_follow);
        mTvBottomLeftOption = findViewById(R.id.left_option_bottom);
        mTvBottomRightOption = findViewById(R.id.right_option_bottom);
        mTvLeftRate = findViewById(R.id.left_rate);
        mTvRightRate = findViewById(R.id.right_rate);
        mTagFlowLayout = findViewById(R.id.tag_list);

        // Avatar and nickname both open the author's page; the nickname uses a debounced listener
        // and the avatar a plain one.
        mIvAvatar.setOnClickListener((v) -> gotoUserActivity());
        ViewUtils.setDebouncedClickListener(mNicknameGenderView, (v) -> gotoUserActivity());

        // Each HashTagInfo becomes a chip, inflated without attaching it because the flow layout
        // adds it itself. The list is handed over in fillData.
        mTagFlowLayout.setAdapter(new TagAdapter<HashTagInfo>() {
            @Override
            public View getView(FlowLayout parent, int position, HashTagInfo hashTag) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.item_vote_detail_tag, mTagFlowLayout, false);
                TextView tv = view.findViewById(R.id.tag);
                tv.setText("#" + hashTag.name);
                return view;
            }
        });

        // position indexes the same tagList the adapter received in fillData, so it picks the
        // tapped tag. Returning true marks the click as handled.
        mTagFlowLayout.setOnTagClickListener((view, position, parent) -> {
            Navigator.openTagDetail(getContext(), mVoteInfo.tagList.get(position));
            ContentStat.postTag(ContentItem.createContentItem(mVoteInfo), mVoteInfo.tagList.get(position), mPageName);
            return true;
        });
    }

    private void gotoUserActivity() {
        // Taps before any data is bound do nothing.
        if (mVoteInfo == null) return;
        Navigator.openUser(getContext(), mVoteInfo.userInfo);
    }

    /**
     * CARD_HOME gets the home header plus the footer; CARD_DETAIL and OTHER share one header and
     * inflate no footer. The margins set here are the same as those in showDefaultContent, the
     * unvoted layout.
     */
    private void adjustStyle() {
        if (mViewStyle == ViewStyle.CARD_HOME) {
            mVsHeader.setLayoutResource(R.layout.view_new_vote_home_header);
            mVsFooter.setLayoutResource(R.layout.view_new_vote_home_footer);
            mVsFooter.inflate();
            changeOptionContainerTopMargin(ScreenUtils.dpToPx(24f));
            changeOptionContainerBottomMargin(ScreenUtils.dpToPx(4f));
        } else if (mViewStyle == ViewStyle.OTHER || mViewStyle == ViewStyle.CARD_DETAIL) {
            mVsHeader.setLayoutResource(R.layout.view_new_vote_other_header);
            changeOptionContainerTopMargin(ScreenUtils.dpToPx(28f));
            changeOptionContainerBottomMargin(ScreenUtils.dpToPx(8f));
        }
        mVsHeader.inflate();
    }

    private void changeOptionContainerTopMargin(int topMargin) {
        // Edits the existing LayoutParams object in place without calling setLayoutParams, so the
        // value takes effect at the next layout pass.
        LayoutParams layoutParams = (LayoutParams) mOptionContainer.getLayoutParams();
        layoutParams.topMargin = topMargin;
    }

    private void changeOptionContainerBottomMargin(int bottomMargin) {
        LayoutParams layoutParams = (LayoutParams) mOptionContainer.getLayoutParams();
        layoutParams.bottomMargin = bottomMargin;
    }

    /**
     * Null input only logs and resets mVoteState; the previously bound vote and its content stay
     * on screen.
     */
    public void setData(VoteInfo voteInfo) {
        if (voteInfo == null) {
            AppLogger.error("setData, voteInfo is null");
            mVoteState = VoteState.NOT_VOTING;
            return;
        }
        AppLogger.debug("setData, id: " + voteInfo.id + "  , isVoted: " + voteInfo.isVoted()
                + "  , votedOptionId: " + voteInfo.votedOptionId + "  ,title: "
                + voteInfo.title + " , option : " + (CollectionUtil.isEmpty(voteInfo.optionList) ? "0"
                : voteInfo.optionList.size() + "  " + voteInfo.optionList));
        // Per-vote state is cleared only when the id changes. A running result animation is
        // cancelled so it stops driving the panes for the new vote, and the state returns to
        // NOT_VOTING. Rebinding the same id keeps both, so a vote in progress survives.
        if (mVoteInfo == null || mVoteInfo.id != voteInfo.id) {
            if (mShowVoteResultAnim != null) {
                // Cancelling a started set also fires its onAnimationEnd listener, which clears
                // isAnimatorRunning as well.
                if (mShowVoteResultAnim.isStarted()) {
                    mShowVoteResultAnim.cancel();
                    mShowVoteResultAnim = null;
                }
            }
            isAnimatorRunning = false;
            mVoteState = VoteState.NOT_VOTING;
        }
        this.mVoteInfo = voteInfo;
        fillData();
    }

    private void fillData() {
        if (isEnableVote) {
            // Listeners are rebuilt on every bind. The option is looked up at tap time from the
            // current mVoteInfo, so optionList needs at least two entries. The returned Action is
            // kept for onVisibilityChanged.
            ViewUtils.setDebouncedClickListener(mLeft, v -> mLoginAction = LoginGuard.withLoginCheck(getContext(), o -> handleVoteClick(mVoteInfo.optionList.get(0))));
            ViewUtils.setDebouncedClickListener(mRight, v -> mLoginAction = LoginGuard.withLoginCheck(getContext(), o -> handleVoteClick(mVoteInfo.optionList.get(1))));
        }
        mTvTitle.setText(mVoteInfo.title);
        if (mVoteInfo.userInfo != null) {
            mNicknameGenderView.setNicknameAndGender(mVoteInfo.userInfo);
            AvatarLoader.loadAvatar(mIvAvatar, mVoteInfo.userInfo);
        }
        // Null-checked because findViewById returns null when the inflated hierarchy has no such
        // view. The two personal pages and all other pages use different DisplayTextUtils
        // formatters.
        if (mTvTime != null) {
            if ("user_page".equals(mPageName) || "personal_space".equals(mPageName)) {
                mTvTime.setText(DisplayTextUtils.timeAndType(mVoteInfo.createTime, 11));
            } else mTvTime.setText(DisplayTextUtils.timeAndUser(mVoteInfo.createTime, mVoteInfo.userInfo));
        }
        mTvVoteCount.setText(String.format("%d 人投票", mVoteInfo.voteCount));
        if (mTagFlowLayout.getAdapter() != null)
            mTagFlowLayout.getAdapter().setData(mVoteInfo.tagList);

        // The follow button's login-gated callback is stored as mFollowAction. The button is made
        // visible only in the detail style, for a vote by someone else whose author is not yet
        // followed (followStatus 0).
        if (mFollowButton != null && mVoteInfo.userInfo != null) {
            mFollowButton.disableAfterFollowed(true);
            mFollowButton.setFollowContext((runnable) -> mFollowAction = LoginGuard.withLoginCheck(getContext(), o -> runnable.run()), mVoteInfo.userInfo.userId);
            if (mVoteInfo.userInfo.userId != UserManager.getInstance().getUserId()
                    && mVoteInfo.userInfo.followStatus == 0) {
                if (mViewStyle == ViewStyle.CARD_DETAIL) {
                    mFollowButton.setVisibility(VISIBLE);
                }
                mFollowButton.setStatus(mVoteInfo.userInfo.followStatus);
            }
        }
        // showOptionContent must run first: it computes the weights and rate texts that
        // showVotedView and showDefaultContent then apply.
        showOptionContent();
        if (mVoteInfo.isVoted()) {
            // 重用场景
            if (!isAnimatorRunning) {
                showVotedView();
            }
        } else {
            showDefaultContent();
        }
    }

    /**
     * Unvoted layout. Option labels are made fully opaque because the result animation may have
     * faded them to 0 on a reused view. Rates and bottom labels are hidden, margins sit at the
     * animation's starting values, and the weights are 0.5 each.
     */
    private void showDefaultContent() {
        mBottomOptionContainer.setVisibility(GONE);
        if (mViewStyle == ViewStyle.CARD_HOME) {
            changeOptionContainerTopMargin(ScreenUtils.dpToPx(24f));
            changeOptionContainerBottomMargin(ScreenUtils.dpToPx(4f));
        } else {
            changeOptionContainerTopMargin(ScreenUtils.dpToPx(28f));
            changeOptionContainerBottomMargin(ScreenUtils.dpToPx(8f));
        }
        mTvLeftRate.setVisibility(GONE);
        mTvLeftOption.setAlpha(1f);
        mTvRightOption.setAlpha(1f);
        mTvLeftOption.setVisibility(VISIBLE);
        mTvRightRate.setVisibility(GONE);
        mTvRightOption.setVisibility(VISIBLE);
        changeOptionWeight();
    }

    /**
     * Reads only the first two options. When the vote is counted, each pane's share is its votes
     * over the total. For example, 30 of 120 gives 0.25, so the left rate is round(25.0) = 25% and
     * the left weight is 0.56 × 0.25 + 0.22 = 0.36. On the same total, 90 votes give the right
     * pane a weight of 0.64.
     */
    private void showOptionContent() {
        int leftCount = 0;
        boolean votedView = mVoteInfo.isVoted();
        for (int i = 0; i < 2; i++) {
            VoteInfo.OptionInfo opt = mVoteInfo.optionList.get(i);
            if (i == 0) {
                mTvLeftOption.setText(opt.content);
                mTvBottomLeftOption.setText(opt.content);
                setHandIcon(opt, mIvLeftHand);
                if (votedView) {
                    leftCount = Math.round(100f * ((float) opt.voteCount / mVoteInfo.voteCount));
                    mLeftWeight = 0.56f * ((float) opt.voteCount / mVoteInfo.voteCount) + MIN_WEIGHT;
                    mTvLeftRate.setText(leftCount + "%");
                } else {
                    mLeftWeight = 0.5f;
                }
            } else {
                mTvRightOption.setText(opt.content);
                mTvBottomRightOption.setText(opt.content);
                setHandIcon(opt, mIvRightHand);
                if (votedView) {
                    mRightWeight = 0.56f * ((float) opt.voteCount / mVoteInfo.voteCount) + MIN_WEIGHT;
                    // The right rate is 100 minus the rounded left rate, so the two always add up
                    // to 100. With 1 of 8 votes, the left shows round(12.5) = 13% and the right
                    // 87%, where rounding 87.5 separately would give 88%.
                    mTvRightRate.setText(100 - leftCount + "%");
                } else {
                    mRightWeight = 0.5f;
                }
            }
        }
    }

    /**
     * Final voted layout, matching where the result animation ends. Option labels are gone, rates
     * and bottom labels are visible, and margins sit at the animation's target values. Alphas are
     * reset to 1 because the animation starts these views at 0.
     */
    private void showVotedView() {
        mTvLeftOption.setVisibility(GONE);
        mTvRightOption.setVisibility(GONE);
        mTvLeftRate.setAlpha(1f);
        mTvRightRate.setAlpha(1f);
        mBottomOptionContainer.setAlpha(1f);
        mTvLeftRate.setVisibility(VISIBLE);
        mTvRightRate.setVisibility(VISIBLE);
        mBottomOptionContainer.setVisibility(VISIBLE);
        if (mViewStyle == ViewStyle.CARD_HOME) {
            changeOptionContainerTopMargin(ScreenUtils.dpToPx(16f));
            changeOptionContainerBottomMargin(ScreenUtils.dpToPx(4f));
        } else {
            changeOptionContainerTopMargin(ScreenUtils.dpToPx(20f));
            changeOptionContainerBottomMargin(ScreenUtils.dpToPx(16f));
        }
        changeOptionWeight();
    }

    private void setHandIcon(VoteInfo.OptionInfo optionInfo, ImageView iv) {
        // Marks the option whose id matches votedOptionId; when neither matches, both panes show
        // the default icon.
        if (mVoteInfo.votedOptionId == optionInfo.optionId) {
            iv.setImageResource(R.drawable.ic_vote_hand_selected);
        } else {
            iv.setImageResource(R.drawable.ic_vote_hand_default);
        }
    }

    /**
     * Ignored if the bound vote is already voted or a request is out, so taps while a request is
     * pending send nothing.
     */
    private void handleVoteClick(VoteInfo.OptionInfo info) {
        if (mVoteInfo.isVoted()) {
            return;
        }
        if (mVoteState != VoteState.NOT_VOTING) {
            return;
        }
        VibratorHelper.getInstance().vibrate(50L, 80);
        mVoteState = VoteState.VOTING;
        Stat.controlHit(mPageName, "vote_cast")
                .put("qe_post_id", mVoteInfo.id)
                .put("qe_type", 11)
                .send2();
        // The reply is applied only if this view still shows the same vote id. After a rebind to
        // another vote it is skipped, but the VoteIdInfo event is posted in both cases.
        mModel.castVote(mVoteInfo.id, info.optionId)
                .subscribe((Consumer<VoteInfo>) voteInfo -> {
                    if (mVoteInfo.id == voteInfo.id) {
                        mVoteInfo = voteInfo;
                        // Set before handleVoteSuccess so that fillData, if reached during the
                        // animation, does not jump to the final layout.
                        isAnimatorRunning = true;
                        handleVoteSuccess();
                        if (mOnVoteResultListener != null) {
                            mOnVoteResultListener.onSuccess(voteInfo);
                        }
                    }
                    EventBus.getDefault().post(new VoteIdInfo(voteInfo.id, voteInfo));
                }, throwable -> {
                    // On error the state returns to NOT_VOTING so the user can tap again. Nothing
                    // in the layout changed before the request, so nothing needs undoing.
                    AppLogger.error(Log.getStackTraceString(throwable));
                    ToastUtil.showShortText("投票失败");
                    isAnimatorRunning = false;
                    mVoteState = VoteState.NOT_VOTING;
                    if (mOnVoteResultListener != null) {
                        mOnVoteResultListener.onFailure();
                    }
                });
    }

    /**
     * Recomputes weights and rates from the returned VoteInfo, then animates. The option labels
     * fade out over the first 150 ms while the panes begin resizing, and the rates fade in from
     * 150 to 450 ms. The bottom labels and margins then animate from 450 to 750 ms. The 700 ms
     * weight change ends inside that window, and the end of the whole set clears
     * isAnimatorRunning.
     */
    private void handleVoteSuccess() {
        mVoteState = VoteState.VOTED_SHOW_RESULT;
        showOptionContent();
        mTvVoteCount.setText(String.format("%d 人投票", mVoteInfo.voteCount));
        mShowVoteResultAnim = new AnimatorSet();
        AnimatorSet stage1 = new AnimatorSet();
        ObjectAnimator lop = ObjectAnimator.ofFloat(mTvLeftOption, ALPHA, 1f, 0f);
        lop.setDuration(150);
        ObjectAnimator rop = ObjectAnimator.ofFloat(mTvRightOption, ALPHA, 1f, 0f);
        rop.setDuration(150);
        ObjectAnimator lrp = ObjectAnimator.ofFloat(mTvLeftRate, ALPHA, 0f, 1f);
        lrp.setDuration(300);
        ObjectAnimator rrp = ObjectAnimator.ofFloat(mTvRightRate, ALPHA, 0f, 1f);
        rrp.setDuration(300);
        // Visibility is swapped when the rate fade begins, after the labels have faded to 0. The
        // rates start at alpha 0, so the swap itself is not visible.
        rrp.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                mTvLeftRate.setVisibility(VISIBLE);
                mTvRightRate.setVisibility(VISIBLE);
                mTvRightOption.setVisibility(GONE);
                mTvLeftOption.setVisibility(GONE);
            }
        });
        // lop and rop start together; lrp and rrp both start when lop ends.
        stage1.play(lop).with(rop).before(lrp).before(rrp);
        AppLogger.debug("mLeftWeight: " + mLeftWeight + "   , mRightWeight: " + mRightWeight);
        // Starts from the even split and drives only the left weight. The right pane gets 1 −
        // value, so with a left weight of 0.36 it ends at 0.64.
        ValueAnimator weightAnim = ValueAnimator.ofFloat(0.5f, mLeftWeight);
        weightAnim.setDuration(700);
        weightAnim.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mLeft.getLayoutParams();
            layoutParams.weight = value;
            // setLayoutParams is called on every frame so that each new weight triggers a
            // relayout.
            mLeft.setLayoutParams(layoutParams);
            layoutParams = (LinearLayout.LayoutParams) mRight.getLayoutParams();
            layoutParams.weight = 1f - value;
            mRight.setLayoutParams(layoutParams);

        });
        ObjectAnimator showBottomOption = ObjectAnimator.ofFloat(mBottomOptionContainer, ALPHA, 0f, 1f);
        showBottomOption.setDuration(300);
        showBottomOption.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                mBottomOptionContainer.setVisibility(VISIBLE);
            }
        });
        // The starting values match showDefaultContent and the target values match showVotedView,
        // so the animation moves between the two static layouts.
        int topMarginFrom;
        int topMarginTo;
        int bottomMarginFrom;
        int bottomMarginTo;
        if (mViewStyle == ViewStyle.CARD_HOME) {
            topMarginFrom = ScreenUtils.dpToPx(24f);
            topMarginTo = ScreenUtils.dpToPx(16f);
            bottomMarginFrom = ScreenUtils.dpToPx(4f);
            bottomMarginTo = ScreenUtils.dpToPx(4f);
        } else {
            topMarginFrom = ScreenUtils.dpToPx(28f);
            topMarginTo = ScreenUtils.dpToPx(20f);
            bottomMarginFrom = ScreenUtils.dpToPx(8f);
            bottomMarginTo = ScreenUtils.dpToPx(16f);
        }
        ValueAnimator topMarginAnim = ValueAnimator.ofInt(topMarginFrom, topMarginTo);
        topMarginAnim.setDuration(300);
        topMarginAnim.addUpdateListener(valueAnimator -> {
            LayoutParams layoutParams = (LayoutParams) mOptionContainer.getLayoutParams();
            layoutParams.topMargin = (int) valueAnimator.getAnimatedValue();
            mOptionContainer.setLayoutParams(layoutParams);
        });
        ValueAnimator bottomMarginAnim = ValueAnimator.ofInt(bottomMarginFrom, bottomMarginTo);
        bottomMarginAnim.setDuration(300);
        bottomMarginAnim.addUpdateListener(valueAnimator -> {
            LayoutParams layoutParams = (LayoutParams) mOptionContainer.getLayoutParams();
            layoutParams.bottomMargin = (int) valueAnimator.getAnimatedValue();
            mOptionContainer.setLayoutParams(layoutParams);
        });
        mShowVoteResultAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                isAnimatorRunning = false;
            }
        });
        // stage1 and weightAnim start together; the bottom-label fade and both margin animations
        // start when stage1 ends.
        mShowVoteResultAnim.play(stage1).with(weightAnim).before(showBottomOption).before(topMarginAnim).before(bottomMarginAnim);
        mShowVoteResultAnim.start();
    }

    /**
     * Writes the weights from showOptionContent into the existing LayoutParams in place, so
     * callers run it after showOptionContent.
     */
    private void changeOptionWeight() {
        AppLogger.debug("changeOptionWeight  , mLeftWeight: " + mLeftWeight + "   , mRightWeight: " + mRightWeight);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mLeft.getLayoutParams();
        layoutParams.weight = mLeftWeight;
        layoutParams = (LinearLayout.LayoutParams) mRight.getLayoutParams();
        layoutParams.weight = mRightWeight;
    }

    /**
     * The page name feeds the statistics calls and selects the time format in fillData, so it
     * should be set before setData.
     */
    public void setPageName(String pageName) {
        this.mPageName = pageName;
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility != VISIBLE) return;
        if (mFollowAction != null) {
            mFollowAction.run();
            mFollowAction = null;
        }
        if (mLoginAction != null) {
            mLoginAction.run();
            mLoginAction = null;
        }
    }
}
