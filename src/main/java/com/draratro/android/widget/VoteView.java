/*
 * A poll card that shows a title, a list of options before voting and, after voting, a result list
 * with male and female percentages per option. setData binds a VoteInfo, refreshes the texts
 * through fillData and shows one of the two lists. A tap on an option stores a login-guarded
 * action, which runs the next time this view becomes visible and calls handleClick to cast the
 * vote through VoteRepository. On success every option row plays a show-total animation. The last
 * row then starts the exchange that slides the result list in, and that in turn starts the
 * progress-bar set and the avatar drop. The fields mVoteState, isAnimatorRunning,
 * needStartShowTotalAnim and needShowProgressAnim carry this sequence across adapter binds, and
 * setData reads them so it does not switch lists in the middle of it.
 */
package com.draratro.android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.au.beldelix.collection.CollectionUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.weltezo.android.AppStyleables;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.util.AvatarLoader;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.LoginGuard;
import com.weltezo.android.util.Navigator;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.ToastUtil;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.widget.ease.EaseInterpolators;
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
import com.draratro.android.widget.flowlayout.FlowLayout;
import com.draratro.android.widget.flowlayout.TagAdapter;
import com.draratro.android.widget.flowlayout.TagFlowLayout;
import com.melbelio.easylib.functions.Action;
import com.melbelio.easylib.widget.SpaceItemDecoration;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.greenrobot.eventbus.EventBus;

public class VoteView extends LinearLayout {

  /**
   * Length in ms of the exchange slide; startShowTotalAnimation uses it as well.
   */
  private static final long DEFAULT_EXCHANGE_DURATION = 600;
  /**
   * The exchange waits 1000 ms before it starts, so the option rows stay in their show-total state
   * for that long.
   */
  private static final long EXCHANGE_START_DELAY = 1000;

  /**
   * Layout variants read from styleable index 1; adjustStyle applies margins, background and
   * visibility for each one.
   */
  @Retention(RetentionPolicy.SOURCE)
  @IntDef({ViewStyle.CARD_HOME, ViewStyle.CARD_FOLLOW, ViewStyle.DETAIL, ViewStyle.VOTE_LIST})
  public @interface ViewStyle {
    int CARD_HOME = 1;
    int CARD_FOLLOW = 2;
    int DETAIL = 3;
    int VOTE_LIST = 4;
  }

  /**
   * NOT_VOTING is the only state in which handleClick proceeds. VOTING holds while the request is
   * in flight, so repeated taps are dropped. VOTED_SHOW_TOTAL is set after a successful cast, and
   * VOTED_SHOW_RATE when setData binds a poll that is already voted.
   */
  @Retention(RetentionPolicy.SOURCE)
  @IntDef({VoteState.NOT_VOTING, VoteState.VOTING, VoteState.VOTED_SHOW_TOTAL, VoteState.VOTED_SHOW_RATE})
  public @interface VoteState {
    int NOT_VOTING = 0;
    int VOTING = 1;
    int VOTED_SHOW_TOTAL = 2;
    int VOTED_SHOW_RATE = 3;
  }


  /**
   * Action returned by the login check on an option tap; onVisibilityChanged runs it once and then
   * clears it.
   */
  private Action mAction;
  private VoteInfo mVoteInfo;
  private RecyclerView mOptionView;
  private RecyclerView mResultView;
  private LinearLayout mRootView;
  private TextView mTvTitle;
  private TextView mTvMaleVoteCount;
  private TextView mTvFemaleVoteCount;
  private ImageView mIvAvatar;
  private TextView mTvName;
  private View mVoteContainer;
  private View mListContainer;
  private TextView mTvMaleFemaleVoteDesc;
  private TagFlowLayout mTagFlowLayout;
  private View mUserInfoContainer;
  private ImageView mIvMyAvatar;
  private DisabledOptionClickListener mDisableOptionClickListener;

  /**
   * Stays CARD_HOME only when no attributes are given; with attributes and no style value, init
   * falls back to VOTE_LIST.
   */
  private int mViewStyle = ViewStyle.CARD_HOME;

  /**
   * Read from styleable index 0 with a default of false; it decides whether an option tap casts a
   * vote or goes to mDisableOptionClickListener.
   */
  private boolean isEnableVote;

  @VoteState
  private int mVoteState = VoteState.NOT_VOTING;

  /**
   * Static scratch array shared by every instance for getLocationInWindow; calcAvatarTranslationY
   * reads each result before the next call overwrites it.
   */
  private static final int[] location = {0, 0};

  private VoteRepository mModel = new VoteRepository();

  /**
   * Built lazily by addResultItemShowAnimator while result rows are bound and started when the
   * exchange ends; startExchangeAnimation clears it first so each vote gets a fresh set.
   */
  private AnimatorSet mProgressAnimSet;

  /**
   * Built when the voted option's result row is bound, started after the exchange and set back to
   * null when it ends or when setData binds another poll.
   */
  private Animator mAvatarAnimator;

  private AnimatorSet mShowTotalAnimatorSet;//显示总数的动画
  private AnimatorSet mExchangeAnimatorSet;//显示动画的转换


  /**
   * True from a successful cast until the avatar drop ends or the show-total set is cancelled;
   * while it is true, setData keeps the lists as they are.
   */
  private boolean isAnimatorRunning;
  /**
   * Makes OptionAdapter start a show-total animation on every row it binds.
   */
  private boolean needStartShowTotalAnim;
  /**
   * Makes ResultAdapter animate its bars from 0 instead of setting their final values.
   */
  private boolean needShowProgressAnim;

  private OnVoteResultListener mOnVoteResultListener;
  private String mPageName;

  public void setOnVoteResultListener(OnVoteResultListener onVoteResultListener) {
    mOnVoteResultListener = onVoteResultListener;
  }

  public VoteView(Context context) {
    this(context, null);
  }

  public VoteView(Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public VoteView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(attrs, defStyleAttr);
  }

  /**
   * Reads the attributes, inflates the layout and finds the child views, then wires the tag list
   * and both RecyclerViews; adjustStyle runs last because it needs those children.
   */
  private void init(AttributeSet attrs, int defStyleAttr) {
    if (attrs != null) {
      TypedArray typedArray = null;
      try {
        typedArray = getContext().obtainStyledAttributes(attrs, AppStyleables.Styleable.VoteView, defStyleAttr, 0);
        mViewStyle = typedArray.getInt(1, ViewStyle.VOTE_LIST);
        isEnableVote = typedArray.getBoolean(0, false);
      } finally {
        if (typedArray != null) {
          typedArray.recycle();
        }
      }
    }
    setOrientation(LinearLayout.VERTICAL);
    inflate(getContext(), R.layout.view_vote_layout, this);
    mRootView = findViewById(R.id.root_view);
    mTvTitle = findViewById(R.id.title);
    mTvMaleVoteCount = (TextView) findViewById(R.id.male_vote_count);
    mTvFemaleVoteCount = (TextView) findViewById(R.id.female_vote_count);
    mVoteContainer = findViewById(R.id.vote_container);
    mTagFlowLayout = findViewById(R.id.tag_list);
    mUserInfoContainer = findViewById(R.id.user_info_container);
    // Each tag row shows the tag name with a leading "#".
    mTagFlowLayout.setAdapter(new TagAdapter<HashTagInfo>() {
      @Override
      public View getView(FlowLayout parent, int position, HashTagInfo tag) {
        View view = LayoutInflater.from(VoteView.this.getContext()).inflate(R.layout.item_vote_detail_tag, mTagFlowLayout, false);
        TextView textTag = view.findViewById(R.id.tag);
        textTag.setText("#" + tag.name);
        return view;
      }
    });
    // Opens the tag at the tapped position and posts a tag statistic. Returning true consumes the
    // click.
    mTagFlowLayout.setOnTagClickListener((view, position, parent) -> {
      Navigator.openTagDetail(getContext(), mVoteInfo.tagList.get(position));
      ContentStat.postTag(ContentItem.createContentItem(mVoteInfo), mVoteInfo.tagList.get(position), mPageName);
      return true;
    });
    mIvAvatar = findViewById(R.id.avatar);
    mTvName = findViewById(R.id.name);
    mListContainer = findViewById(R.id.list_container);
    mTvMaleFemaleVoteDesc = findViewById(R.id.tv_male_female_desc);
    mIvMyAvatar = findViewById(R.id.iv_animate_avatar);
    DrawableUtils.applyDefaultCornerRadius(mIvMyAvatar);
    // The option list starts visible and the result list starts gone; setData later picks between
    // them.
    initOptionView();
    initResultView();
    adjustStyle();
  }

  /**
   * Every style left-aligns the title and sets an 8dp top margin and 16dp side padding on the vote
   * container. DETAIL and CARD_FOLLOW hide the user info and show the tags, CARD_HOME does the
   * reverse, and VOTE_LIST keeps the layout's own visibility but gets an 18dp list margin.
   */
  private void adjustStyle() {
    if (mViewStyle == ViewStyle.VOTE_LIST) {
      LayoutParams titleLayoutParams = (LayoutParams) mTvTitle.getLayoutParams();
      titleLayoutParams.gravity = Gravity.LEFT;
      mTvTitle.setGravity(Gravity.LEFT);
      LayoutParams voteContainerLayoutParams = (LayoutParams) mVoteContainer.getLayoutParams();
      voteContainerLayoutParams.topMargin = 0;
      LayoutParams listContainerLayoutParams = (LayoutParams) mListContainer.getLayoutParams();
      listContainerLayoutParams.topMargin = ScreenUtils.dpToPx(18);
      mVoteContainer.setBackgroundResource(R.drawable.bg_view_vote_container);
      voteContainerLayoutParams.topMargin = ScreenUtils.dpToPx(8);
      mVoteContainer.setPadding(ScreenUtils.dpToPx(16), 0, ScreenUtils.dpToPx(16), 0);
    } else if (mViewStyle == ViewStyle.DETAIL) {
      LayoutParams titleLayoutParams = (LayoutParams) mTvTitle.getLayoutParams();
      titleLayoutParams.gravity = Gravity.LEFT;
      mTvTitle.setGravity(Gravity.LEFT);
      LayoutParams voteContainerLayoutParams = (LayoutParams) mVoteContainer.getLayoutParams();
      voteContainerLayoutParams.topMargin = ScreenUtils.dpToPx(8);
      mVoteContainer.setPadding(ScreenUtils.dpToPx(16), 0, ScreenUtils.dpToPx(16), 0);
      mVoteContainer.setBackgroundResource(R.drawable.bg_view_vote_container);
      mUserInfoContainer.setVisibility(GONE);
      mTagFlowLayout.setVisibility(VISIBLE);
    } else if (mViewStyle == ViewStyle.CARD_HOME || mViewStyle == ViewStyle.CARD_FOLLOW) {
      LayoutParams titleLayoutParams = (LayoutParams) mTvTitle.getLayoutParams();
      titleLayoutParams.gravity = Gravity.LEFT;
      mTvTitle.setGravity(Gravity.LEFT);
      mVoteContainer.setBackgroundResource(R.drawable.bg_view_vote_container);
      LayoutParams voteContainerLayoutParams = (LayoutParams) mVoteContainer.getLayoutParams();
      voteContainerLayoutParams.topMargin = ScreenUtils.dpToPx(8);
      mVoteContainer.setPadding(ScreenUtils.dpToPx(16), 0, ScreenUtils.dpToPx(16), 0);
      if (mViewStyle == ViewStyle.CARD_HOME) {
        LayoutParams userInfoLayoutParams = (LayoutParams) mUserInfoContainer.getLayoutParams();
        userInfoLayoutParams.gravity = Gravity.LEFT;
        mUserInfoContainer.setVisibility(VISIBLE);
        mTagFlowLayout.setVisibility(GONE);
      } else {
        mUserInfoContainer.setVisibility(GONE);
        mTagFlowLayout.setVisibility(VISIBLE);
      }
    }
  }

  public void setPageName(String pageName) {
    mPageName = pageName;
  }

  /**
   * Binds a poll and hides my avatar first. A null poll only logs and resets the state to
   * NOT_VOTING; the previous mVoteInfo stays in place.
   */
  public void setData(VoteInfo voteInfo) {
    mIvMyAvatar.setVisibility(GONE);
    if (voteInfo == null) {
      AppLogger.error("setData, voteInfo is null");
      mVoteState = VoteState.NOT_VOTING;
      return;
    }
    AppLogger.info("setData, id: " + voteInfo.id + "  , isVoted: " + voteInfo.isVoted() + "  , votedOptionId: " + voteInfo.votedOptionId + "  ,title: " + voteInfo.title + " , option : " + (CollectionUtil.isEmpty(voteInfo.optionList) ? "0" : voteInfo.optionList.size() + "  " + voteInfo.optionList));
    // On the first bind or a different poll id, running animations are cancelled and the flags are
    // reset, so a recycled view does not finish the previous poll's sequence. Rebinding the same
    // id leaves them running.
    if (mVoteInfo == null || mVoteInfo.id != voteInfo.id) {
      if (mProgressAnimSet != null && mProgressAnimSet.isStarted()) {
        mProgressAnimSet.cancel();
      }
      if (mShowTotalAnimatorSet != null && mShowTotalAnimatorSet.isStarted()) {
        mShowTotalAnimatorSet.cancel();
      }
      if (mExchangeAnimatorSet != null && mExchangeAnimatorSet.isStarted()) {
        mExchangeAnimatorSet.cancel();
      }
      isAnimatorRunning = false;
      mAvatarAnimator = null;
    }
    mVoteInfo = voteInfo;
    mTvMaleFemaleVoteDesc.setText(String.format("%d 人投票", mVoteInfo.voteCount));
    fillData();

    if (mVoteInfo.userInfo != null) {
      mTvName.setText(mVoteInfo.userInfo.nickName);
      AvatarLoader.loadAvatar(mIvAvatar, mVoteInfo.userInfo);
    }

    // While the post-vote sequence is running, the animations control which list is visible.
    // Otherwise an already-voted poll shows results directly with bars at their final values, and
    // any other poll shows the options.
    if (!isAnimatorRunning) {
      needShowProgressAnim = false;
      needStartShowTotalAnim = false;
      if (mVoteInfo.isVoted()) {
        mVoteState = VoteState.VOTED_SHOW_RATE;
        showVoteResultView(true);
        showOptionView(false);
      } else {
        mVoteState = VoteState.NOT_VOTING;
        showOptionView(true);
        showVoteResultView(false);
      }
    }
  }

  /**
   * Sets the title and gender counts, passes the tags to the tag adapter and reloads my avatar.
   * The bold span ends before the last character, so for maleCount 12 the text "12 票" has length 4
   * and "12 " is bold while the final character is not.
   */
  private void fillData() {
    mTvTitle.setText(mVoteInfo.title);
    SpannableString spannableString1 = new SpannableString(mVoteInfo.maleCount + " 票");
    spannableString1.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableString1.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    mTvMaleVoteCount.setText(spannableString1);
    SpannableString spannableString2 = new SpannableString(mVoteInfo.femaleCount + " 票");
    spannableString2.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableString2.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    mTvFemaleVoteCount.setText(spannableString2);
    if (mTagFlowLayout.getAdapter() != null) {
      mTagFlowLayout.getAdapter().setData(mVoteInfo.tagList);
    }

    loadMyAvatar();
  }

  /**
   * Loads my avatar with a circle crop and placeholder only when a user is logged in; otherwise
   * the image keeps whatever it had.
   */
  private void loadMyAvatar() {
    if (UserManager.getInstance().isLoggedIn()) {
      Glide.with(mIvMyAvatar).asBitmap().apply(RequestOptions.bitmapTransform(new CircleCrop()).placeholder(R.drawable.ic_default_avatar)).load(UserManager.getInstance().getUser().avatarUrl).into(mIvMyAvatar);
    }
  }

  /**
   * Creates the list once, using a layout manager that cannot scroll and an item decoration whose
   * lambda returns 10dp; each call also makes the list visible.
   */
  private void initOptionView() {
    if (mOptionView == null) {
      mOptionView = findViewById(R.id.option_list);
      MyLinearLayoutManager layoutManager = new MyLinearLayoutManager(getContext());
      mOptionView.setLayoutManager(layoutManager);
      SpaceItemDecoration itemDecoration = new SpaceItemDecoration(0, 8, (p, itemCount, m) -> ScreenUtils.dpToPx(10));
      mOptionView.addItemDecoration(itemDecoration);
      OptionAdapter adapter = new OptionAdapter();
      mOptionView.setAdapter(adapter);
    }
    mOptionView.setVisibility(VISIBLE);
  }

  /**
   * Only a change to VISIBLE runs the pending login-guarded action, and it runs once because it is
   * cleared straight afterwards.
   */
  @Override
  protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    if (visibility != View.VISIBLE) {
      return;
    }
    if (mAction != null) {
      mAction.run();
      mAction = null;
    }
  }

  private void initResultView() {
    if (mResultView == null) {
      mResultView = findViewById(R.id.vote_result_list);
      MyLinearLayoutManager layoutManager = new MyLinearLayoutManager(getContext());
      mResultView.setLayoutManager(layoutManager);
      SpaceItemDecoration itemDecoration = new SpaceItemDecoration(0, 8, (p, itemCount, m) -> ScreenUtils.dpToPx(10));
      mResultView.addItemDecoration(itemDecoration);
      ResultAdapter adapter = new ResultAdapter();
      mResultView.setAdapter(adapter);
    }
    mResultView.setVisibility(GONE);
  }


  public void setDisabledOptionClickListener(DisabledOptionClickListener disabledOptionClickListener) {
    mDisableOptionClickListener = disabledOptionClickListener;
  }

  /**
   * Called when the last option row's show-total animation ends. The result list is hidden and the
   * progress set cleared, then the adapter is notified, so rows bound with needShowProgressAnim
   * still true rebuild mProgressAnimSet and mAvatarAnimator. The options slide left by the list
   * width while the results slide in from the right, and both fade.
   */
  private void startExchangeAnimation(OptionAdapter.OptionViewHolder holder) {
    initResultView();//这里结果列表先设为不可见
    mProgressAnimSet = null;
    if (mResultView.getAdapter() != null) {
      mResultView.getAdapter().notifyDataSetChanged();
    }

    float width = mOptionView.getWidth();
    ObjectAnimator disappearTranslationX = ObjectAnimator.ofFloat(mOptionView, TRANSLATION_X, 0, -width);
    ObjectAnimator disappearAlpha = ObjectAnimator.ofFloat(mOptionView, ALPHA, 1, 0);
    ObjectAnimator appearTranslationX = ObjectAnimator.ofFloat(mResultView, TRANSLATION_X, width, 0);
    ObjectAnimator appearAlpha = ObjectAnimator.ofFloat(mResultView, ALPHA, 0, 1);

    mExchangeAnimatorSet = new AnimatorSet();
    mExchangeAnimatorSet.playTogether(disappearTranslationX, disappearAlpha, appearTranslationX, appearAlpha);
    mExchangeAnimatorSet.setInterpolator(EaseInterpolators.EXCHANGE_INTERPOLATOR);
    AnimatorListenerAdapter animatorListenerAdapter = new AnimatorListenerAdapter() {
      boolean cancelled = false;

      // The result list becomes visible only at start, fully transparent, so it does not flash
      // during the 1000 ms delay.
      @Override
      public void onAnimationStart(Animator animation) {
        super.onAnimationStart(animation);
        mResultView.setAlpha(0);
        mResultView.setVisibility(VISIBLE);
      }

      @Override
      public void onAnimationCancel(Animator animation) {
        super.onAnimationCancel(animation);
        cancelled = true;
      }

      // The option list is hidden and its translation and alpha reset even after a cancel, so
      // showOptionView later finds it in its normal state.
      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);

        mOptionView.setVisibility(GONE);
        mOptionView.setTranslationX(0);
        mOptionView.setAlpha(1);


        // Only a completed exchange starts the bars and the avatar drop. If no result row built a
        // progress set, the progress flag is simply cleared.
        if (!cancelled) {
          if (mProgressAnimSet != null) {
            mProgressAnimSet.start();
          } else {
            needShowProgressAnim = false;
          }

          if (mAvatarAnimator != null) {
            mTvMaleFemaleVoteDesc.setText("男女投票分布");
            mAvatarAnimator.start();
          }
        }

        // Resets only the tail row passed in; the other option rows are reset by onBindViewHolder
        // the next time they are bound.
        holder.vote.setVisibility(GONE);
        holder.option.setTranslationX(0);

        holder.progressBar.setProgress(0);
        holder.progressBar.setVisibility(GONE);

      }
    };
    mExchangeAnimatorSet.addListener(animatorListenerAdapter);
    mExchangeAnimatorSet.setDuration(DEFAULT_EXCHANGE_DURATION);
    mExchangeAnimatorSet.setStartDelay(EXCHANGE_START_DELAY);
    mExchangeAnimatorSet.start();
  }

  /**
   * Showing the results puts the list back at its rest position and rebinds it; hiding them also
   * hides my avatar.
   */
  private void showVoteResultView(boolean isVisible) {
    if (isVisible) {
      mTvMaleFemaleVoteDesc.setText("男女投票分布");
      loadMyAvatar();
      mResultView.setTranslationX(0);
      mResultView.setAlpha(1);
      mResultView.setVisibility(VISIBLE);
      if (mResultView.getAdapter() != null) {
        mResultView.getAdapter().notifyDataSetChanged();
      }
    } else {
      mIvMyAvatar.setVisibility(GONE);
      mResultView.setVisibility(GONE);
    }
  }

  /**
   * Showing the options puts the list back at its rest position and rebinds it.
   */
  private void showOptionView(boolean isVisible) {
    if (isVisible) {
      mOptionView.setAlpha(1);
      mOptionView.setTranslationX(0);
      mOptionView.setVisibility(VISIBLE);
      if (mOptionView.getAdapter() != null) {
        mOptionView.getAdapter().notifyDataSetChanged();
      }
    } else {
      mOptionView.setVisibility(GONE);
    }
  }

  /**
   * Called when voting is disabled and an option is tapped, or when any result row is tapped.
   */
  public interface DisabledOptionClickListener {
    void onClick(VoteInfo voteInfo);
  }

  private class OptionAdapter extends RecyclerView.Adapter<OptionAdapter.OptionViewHolder> {

    @NonNull
    @Override
    public OptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      View itemView = LayoutInflater.from(getContext()).inflate(R.layout.item_view_vote_option, parent, false);
      return new OptionViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull OptionViewHolder holder, int position) {
      VoteInfo.OptionInfo optionInfo = mVoteInfo.optionList.get(position);
      holder.option.setTranslationX(0);
      holder.option.setText(optionInfo.content);
      holder.vote.setVisibility(GONE);
      holder.progressBar.setVisibility(GONE);


      // With voting enabled, a tap does not vote at once. It stores the login-guarded action, and
      // handleClick runs when onVisibilityChanged runs that action.
      if (isEnableVote) {
        ViewUtils.setDebouncedClickListener(holder.itemView, view -> {
          mAction = LoginGuard.withLoginCheck(getContext(), v -> handleClick(optionInfo, holder, position));
        });
      } else {
        ViewUtils.setDebouncedClickListener(holder.itemView, view -> {
          if (mDisableOptionClickListener != null) {
            mDisableOptionClickListener.onClick(mVoteInfo);
          }
        });
      }


      // After a successful cast, handleVoteSuccess rebinds every row, each row starts its own
      // show-total animation, and the last position is marked as the tail.
      if (needStartShowTotalAnim) {

        startShowTotalAnimation(holder, optionInfo, position == getItemCount() - 1);
      }


    }

    /**
     * Ignores taps on a voted poll or while not in NOT_VOTING, then vibrates, moves to VOTING,
     * sends a statistic and casts the vote.
     */
    private void handleClick(VoteInfo.OptionInfo optionInfo, OptionViewHolder holder, int position) {
      if (mVoteInfo.isVoted()) {
        return;
      }

      if (mVoteState != VoteState.NOT_VOTING) {
        return;
      }

      VibratorHelper.getInstance().vibrate(50, 80);

      mVoteState = VoteState.VOTING;


      Stat.controlHit(mPageName, "vote_cast").put("qe_post_id", mVoteInfo.id).put("qe_type", 11).send2();


      mModel.castVote(mVoteInfo.id, optionInfo.optionId).subscribe(voteInfo -> {
        // The reply is applied only if this view still shows the same poll id, because a recycled
        // view may have been rebound meanwhile. The event is posted in both cases.
        if (mVoteInfo.id == voteInfo.id) {
          mVoteInfo = voteInfo;
          isAnimatorRunning = true;
          needStartShowTotalAnim = true;
          needShowProgressAnim = true;
          handleVoteSuccess();

          if (mOnVoteResultListener != null) {
            mOnVoteResultListener.onSuccess(voteInfo);
          }
        }


        VoteIdInfo idInfo = new VoteIdInfo(voteInfo.id, voteInfo);
        EventBus.getDefault().post(idInfo);

      }, throwable -> {
        AppLogger.error(Log.getStackTraceString(throwable));
        ToastUtil.showShortText("投票失败");

        isAnimatorRunning = false;
        needStartShowTotalAnim = false;
        needShowProgressAnim = false;

        mVoteState = VoteState.NOT_VOTING;
        if (mOnVoteResultListener != null) {
          mOnVoteResultListener.onFailure();
        }
      });

    }


    /**
     * Refreshes the counts from the new poll and rebinds all option rows; because
     * needStartShowTotalAnim is set, that rebind starts the animations.
     */
    private void handleVoteSuccess() {
      mVoteState = VoteState.VOTED_SHOW_TOTAL;
      fillData();
      mOptionView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Returns 0 when no poll is bound or it has no options.
     */
    @Override
    public int getItemCount() {
      if (mVoteInfo == null || CollectionUtil.isEmpty(mVoteInfo.optionList)) {
        return 0;
      }
      return mVoteInfo.optionList.size();
    }

    class OptionViewHolder extends RecyclerView.ViewHolder {

      public TextView option;
      public ImageView vote;
      public ProgressBar progressBar;

      public OptionViewHolder(@NonNull View itemView) {
        super(itemView);
        option = itemView.findViewById(R.id.option);
        vote = itemView.findViewById(R.id.iv_vote);
        progressBar = itemView.findViewById(R.id.progress_bar);
      }
    }


    /**
     * Slides the option text left, fades in the vote icon and grows the bar to the option's share.
     * With itemWidth 1000, optionWidth 400 and 20dp equal to 60px, the distance is 600/2 − 60 =
     * 240. With 30 of 120 votes the bar reaches 25. Each row replaces mShowTotalAnimatorSet, so
     * the field holds the most recently started row's set.
     */
    private void startShowTotalAnimation(OptionViewHolder holder, VoteInfo.OptionInfo optionInfo, boolean isTail) {
      mShowTotalAnimatorSet = new AnimatorSet();
      float itemWidth = holder.itemView.getWidth();//整个view的width
      float optionWidth = holder.option.getWidth();//option显示区域的width
      //平移距离: (整个view的width - option的width) / 2 - 20dp
      float distance = (itemWidth - optionWidth) / 2.0f + -ScreenUtils.dpToPx(20);
      ObjectAnimator moveAnimator = ObjectAnimator.ofFloat(holder.option, TRANSLATION_X, 0f, -distance);
      ObjectAnimator progressAniator = ObjectAnimator.ofFloat(holder.vote, ALPHA, 0f, 1f);
      float progress = optionInfo.voteCount / (float) mVoteInfo.voteCount * 100;

      ObjectAnimator showProgressAnimator = ObjectAnimator.ofInt(holder.progressBar, "progress", 0, (int) progress);
      mShowTotalAnimatorSet.playTogether(moveAnimator, progressAniator, showProgressAnimator);
      mShowTotalAnimatorSet.addListener(new AnimatorListenerAdapter() {

        boolean cancelled = false;

        @Override
        public void onAnimationStart(Animator animation) {
          super.onAnimationStart(animation);
          // The vote icon appears only on the option the user chose; every row shows its bar.
          if (optionInfo.optionId == mVoteInfo.votedOptionId) {
            holder.vote.setVisibility(VISIBLE);
          }
          holder.progressBar.setVisibility(VISIBLE);
        }

        // A cancel clears isAnimatorRunning so that a later setData may switch lists again.
        @Override
        public void onAnimationCancel(Animator animation) {
          super.onAnimationCancel(animation);
          cancelled = true;
          isAnimatorRunning = false;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
          super.onAnimationEnd(animation);
          // Only the tail row starts the exchange, and only if it was not cancelled, so the
          // exchange runs once per vote.
          if (!cancelled && isTail) {
            startExchangeAnimation(holder);
          }
        }
      });
      mShowTotalAnimatorSet.setDuration(DEFAULT_EXCHANGE_DURATION);
      mShowTotalAnimatorSet.start();
    }
  }

  /**
   * Rows show each option's share of male and female votes; any tap goes to the disabled-click
   * listener.
   */
  class ResultAdapter extends RecyclerView.Adapter<ResultAdapter.ResultViewHolder> {

    @NonNull
    @Override
    public ResultViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      View itemView = LayoutInflater.from(getContext()).inflate(R.layout.item_view_vote_result, parent, false);
      return new ResultViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ResultViewHolder holder, int position) {
      VoteInfo.OptionInfo optionInfo = mVoteInfo.optionList.get(position);
      holder.option.setText(optionInfo.content);
      // Posted so the row has its window position. The avatar animator is always rebuilt here, but
      // when no vote sequence is running it is discarded and the avatar is placed at the row at
      // once.
      if (mVoteInfo.votedOptionId == optionInfo.optionId) {
        holder.option.post(() -> {
          addAvatarShowAnimator(holder.option);
          if (!isAnimatorRunning) {
            mAvatarAnimator = null;
            mIvMyAvatar.setVisibility(VISIBLE);
            mIvMyAvatar.setTranslationY(calcAvatarTranslationY(holder.option));
          }
        });

      }


      // The share is taken against the gender total, not the option's votes. With 1 of 50 male
      // votes the text shows "2%" and the bar is raised to 3 so it stays visible. A zero total
      // gives 0/0f = NaN, and Math.round(NaN) is 0.
      int malePercentage = Math.round((optionInfo.maleCount / (float) mVoteInfo.maleCount) * 100);
      holder.malePercentage.setText(malePercentage + "%");
      if (malePercentage > 0 && malePercentage < 3) {
        malePercentage = 3;
      }


      int femalePercentage = Math.round((optionInfo.femaleCount / (float) mVoteInfo.femaleCount) * 100);
      holder.femalePercentage.setText(femalePercentage + "%");
      if (femalePercentage > 0 && femalePercentage < 3) {
        femalePercentage = 3;
      }

      ViewUtils.setDebouncedClickListener(holder.itemView, view -> {
        if (mDisableOptionClickListener != null) {
          mDisableOptionClickListener.onClick(mVoteInfo);
        }
      });

      // During the vote sequence the bars start at 0 and are added to the shared progress set;
      // otherwise they take their final values directly.
      if (needShowProgressAnim) {
        holder.progressBarMale.setProgress(0);
        holder.progressBarFemale.setProgress(0);
        addResultItemShowAnimator(holder.progressBarMale, malePercentage, holder.progressBarFemale, femalePercentage);
      } else {
        holder.progressBarMale.setProgress(malePercentage);
        holder.progressBarFemale.setProgress(femalePercentage);
      }


    }

    /**
     * Returns 0 when no poll is bound or it has no options, and logs the title and option count.
     */
    @Override
    public int getItemCount() {
      if (mVoteInfo == null || CollectionUtil.isEmpty(mVoteInfo.optionList)) {
        return 0;
      }

      AppLogger.info("title: " + mVoteInfo.title + "  ,  option: " + mVoteInfo.optionList.size());

      return mVoteInfo.optionList.size();
    }

    class ResultViewHolder extends RecyclerView.ViewHolder {

      public ProgressBar progressBarMale;
      public ProgressBar progressBarFemale;
      public TextView option;
      public TextView malePercentage;
      public TextView femalePercentage;

      public ResultViewHolder(@NonNull View itemView) {
        super(itemView);
        progressBarMale = itemView.findViewById(R.id.pb_male);
        progressBarFemale = itemView.findViewById(R.id.pb_female);
        option = itemView.findViewById(R.id.option);
        malePercentage = itemView.findViewById(R.id.male_percentage);
        femalePercentage = itemView.findViewById(R.id.female_percentage);
      }
    }
  }


  /**
   * The offset from this view's top to the row's bottom, minus the avatar size, clamped at 0. A
   * row at y 300 with height 40 gives 340; with this view at 100 and a 48px avatar the result is
   * 192.
   */
  private float calcAvatarTranslationY(View voteView) {
    voteView.getLocationInWindow(location);
    int y1 = location[1] + voteView.getHeight();
    this.getLocationInWindow(location);
    int y2 = location[1];
    int avatarSize = getResources().getDimensionPixelSize(R.dimen.vote_my_avatar_size);
    return Math.max(0, y1 - y2 - avatarSize);
  }

  /**
   * Drops my avatar from the top to the voted row over 1 s with a bounce. Its end clears
   * isAnimatorRunning, which closes the post-vote sequence.
   */
  private void addAvatarShowAnimator(View voteView) {
    float start = 0f;
    float end = calcAvatarTranslationY(voteView);
    mAvatarAnimator = ObjectAnimator.ofFloat(mIvMyAvatar, "translationY", start, end);
    mAvatarAnimator.setDuration(1000);
    mAvatarAnimator.setInterpolator(new BounceInterpolator());
    mAvatarAnimator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationStart(Animator animation) {
        super.onAnimationStart(animation);
        mIvMyAvatar.setVisibility(VISIBLE);
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        mAvatarAnimator = null;
        isAnimatorRunning = false;
      }
    });
  }

  /**
   * Each bound row adds its two bar animators to the one shared set, so all rows' bars grow
   * together over 500 ms when the exchange starts the set.
   */
  private void addResultItemShowAnimator(ProgressBar pbMale, int male, ProgressBar pbFemale, int female) {
    if (mProgressAnimSet == null) {
      mProgressAnimSet = new AnimatorSet();
    }
    ObjectAnimator pbMaleAnimator = ObjectAnimator.ofInt(pbMale, "progress", 0, male);
    ObjectAnimator pbFemaleAnimator = ObjectAnimator.ofInt(pbFemale, "progress", 0, female);
    mProgressAnimSet.playTogether(pbMaleAnimator, pbFemaleAnimator);
    mProgressAnimSet.setDuration(500);
  }


  /**
   * Reports no scrolling in either direction, so both lists lay out all rows inside the card
   * rather than scrolling on their own.
   */
  class MyLinearLayoutManager extends LinearLayoutManager {

    public MyLinearLayoutManager(Context context) {
      super(context);
    }

    public MyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
      super(context, orientation, reverseLayout);
    }

    public MyLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
      super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean canScrollHorizontally() {
      return false;
    }

    @Override
    public boolean canScrollVertically() {
      return false;
    }
  }

}
