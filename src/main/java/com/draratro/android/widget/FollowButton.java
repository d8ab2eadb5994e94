/*
 * Renders a follow toggle for one target user and runs the follow request from its own click
 * handler. Status 0 shows the follow text, add icon and follow background; 1 and 2 show the
 * followed or mutual text over the followed background. A click while unfollowed goes through the
 * LoginHandler before following; otherwise it goes through the optional UnFollowPrompt before
 * unfollowing. The status returned by the server is applied with setStatus. An optional cascade
 * button mirrors the status, enabled, visibility and follow-context changes made here.
 */
package com.draratro.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.weltezo.android.AppStyleables;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.util.ToastUtil;
import com.draratro.android.R;
import com.draratro.android.follow.FollowEvent;
import com.draratro.android.follow.FollowManager;
import com.draratro.android.stat.Stat;

import org.greenrobot.eventbus.EventBus;

public class FollowButton extends AppCompatTextView {
    private FollowButton mCascadeBtn;
    private LoginHandler mLoginHandler;
    private UnFollowPrompt mUnFollowPrompt;
    /**
     * Starts at -1 so that the setStatus(0) call in init is not skipped by setStatus's equality
     * check, and the follow look gets applied.
     */
    private int mStatus = -1;
    private boolean mDisableAfterFollowed;
    private String mFollowText;
    private String mFollowedText;
    private String mFollowEachOtherText;
    private long mUserId;
    private long mLastClickTs;
    private View.OnClickListener mClickListener;

    private Drawable mFollowBg;
    private Drawable mFollowedBg;
    private Drawable mFollowedIcon;

    public FollowButton(Context context) {
        this(context, null);
    }

    public FollowButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FollowButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        if (attrs != null) {
            TypedArray ta = null;
            try {
                ta = getContext().obtainStyledAttributes(attrs, AppStyleables.Styleable.FollowButton, defStyleAttr, R.style.FollowBtnStyle);
                mFollowText = ta.getString(2);
                mFollowedText = ta.getString(5);
                mFollowBg = ta.getDrawable(0);
                mFollowedBg = ta.getDrawable(3);
                mFollowEachOtherText = ta.getString(1);
                mFollowedIcon = ta.getDrawable(4);
            } finally {
                if (ta != null) {
                    ta.recycle();
                }
            }
        }

        setStatus(0);
        // Installed through super because this class's setOnClickListener only stores the caller's
        // listener, so this handler stays the one the view runs.
        super.setOnClickListener(v -> {
            long now = SystemClock.elapsedRealtime();
            // Clicks within 300 ms of the last accepted one are dropped, and the caller's listener
            // is not called for them either.
            if ((now - mLastClickTs) < 300) {
                return;
            }
            mLastClickTs = now;
            if (mStatus != 0) {
                if (mUnFollowPrompt != null) {
                    mUnFollowPrompt.prompt(() -> follow(false));
                } else {
                    follow(false);
                }
            } else {
                // LoginHandler decides when to run the callback; inside it, if UserManager reports
                // mUserId as the current user, the button hides itself instead of following.
                mLoginHandler.login(() -> {
                    if (!UserManager.getInstance().isUserIdCurrent(mUserId)) {
                        follow(true);
                    } else {
                        setVisibility(GONE);
                    }
                });
            }
            // The caller's listener runs once the follow flow has been started, not after the
            // request finishes.
            if (mClickListener != null) {
                mClickListener.onClick(this);
            }
        });
    }

    public void disableAfterFollowed(boolean disable) {
        this.mDisableAfterFollowed = disable;
    }

    public void setFollowContext(LoginHandler loginHandler, long userId) {
        this.mLoginHandler = loginHandler;
        // Re-enables only when the target user changes, so rebinding the same id keeps a button
        // that a follow request left disabled.
        if (mUserId != userId) {
            this.mUserId = userId;
            setEnabled(true);
        }
        if (mCascadeBtn != null) {
            mCascadeBtn.setFollowContext(loginHandler, userId);
        }
    }

    public void setUnFollowPrompt(UnFollowPrompt prompt) {
        this.mUnFollowPrompt = prompt;
    }

    public void setStatus(int status) {
        // Equal values return at once, which also stops propagation to the cascade button. Values
        // other than 0, 1 and 2 are stored without touching the text or drawables. Only status 0
        // re-enables the button.
        if (mStatus == status) {
            return;
        }
        mStatus = status;
        switch (mStatus) {
            case 0:
                setText(mFollowText);
                setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_add_12, 0, 0, 0);
                setBackground(mFollowBg);
                setTextColor(getResources().getColor(R.color.white));
                setEnabled(true);
                break;
            case 1:
                setText(mFollowedText);
                setCompoundDrawablesWithIntrinsicBounds(mFollowedIcon, null, null, null);
                setBackground(mFollowedBg);
                setTextColor(getResources().getColor(R.color.followBtnTextColor));
                break;
            case 2:
                setText(mFollowEachOtherText);
                setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                setBackground(mFollowedBg);
                setTextColor(getResources().getColor(R.color.followBtnTextColor));
                break;
        }
        if (mCascadeBtn != null) {
            mCascadeBtn.setStatus(mStatus);
        }
    }

    public void cascade(FollowButton button) {
        // Passing this button itself is ignored, and passing null detaches the current target. The
        // target is immediately brought in line with this button's status, enabled state,
        // visibility and follow context.
        if (this == button) {
            return;
        }
        this.mCascadeBtn = button;
        if (mCascadeBtn != null) {
            if (mCascadeBtn.mStatus != mStatus) {
                mCascadeBtn.setStatus(mStatus);
            }
            if (mCascadeBtn.isEnabled() != isEnabled()) {
                mCascadeBtn.setEnabled(isEnabled());
            }
            if (mCascadeBtn.getVisibility() != getVisibility()) {
                mCascadeBtn.setVisibility(getVisibility());
            }
            mCascadeBtn.setFollowContext(mLoginHandler, mUserId);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (mCascadeBtn != null) {
            mCascadeBtn.setEnabled(enabled);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (mCascadeBtn != null) {
            mCascadeBtn.setVisibility(visibility);
        }
    }

    private void follow(boolean follow) {
        // Does nothing when FollowManager.isFollowing(mUserId) is true. The click stat is sent
        // only for follow, not for unfollow.
        if (FollowManager.getInstance().isFollowing(mUserId)) {
            return;
        }
        if (follow) {
            Stat.controlHit("user_page", "follow_click")
                    .put("qe_others_id", mUserId)
                    .send2();
        }
        // Disabling first, including on the cascade button, blocks another request until the
        // response re-enables it.
        setEnabled(false);
        // userId is captured so that a response arriving after setFollowContext switched users
        // still posts its FollowEvent for the right id but leaves this button's status alone.
        long userId = this.mUserId;
        FollowManager.getInstance().followUser(follow, userId)
                .subscribe(response -> {
                    if (response.isOK()) {
                        EventBus.getDefault().post(new FollowEvent(userId, response.data));
                        if (userId == mUserId) {
                            // With mDisableAfterFollowed set, a successful request leaves the
                            // button disabled until setFollowContext gets a different id or status
                            // 0 is applied.
                            if (!mDisableAfterFollowed) {
                                setEnabled(true);
                            }
                            setStatus(response.data);
                        }
                    } else {
                        // Both kinds of failure re-enable the button and show a short toast naming
                        // the attempted action.
                        setEnabled(true);
                        ToastUtil.showShortText(String.format("%s失败", follow ? "关注" : "取消关注"));
                    }
                }, e -> {
                    setEnabled(true);
                    ToastUtil.showShortText(String.format("%s失败", follow ? "关注" : "取消关注"));
                    e.printStackTrace();
                });
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        this.mClickListener = l;
    }

    public interface LoginHandler {
        void login(Runnable then);
    }

    public interface UnFollowPrompt {
        void prompt(Runnable cancel);
    }
}
