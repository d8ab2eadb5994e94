/*
 * Binds one answer row in a question's answer list: avatar, nickname with gender, content,
 * relative time, like and comment counts, and the like checkbox. bindItemView registers value
 * bindings under view ids and string keys such as "like_count", and bindItemData feeds each key
 * from the AnswerInfo. Clicking the avatar or nickname opens the author's profile. Toggling the
 * like box calls the view model, or, when logged out, reverts the box and defers the like until
 * the login action runs. The type teller limits this binder to answers whose presentType is
 * TYPE_NORMAL.
 */
package com.draratro.android.question.view;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;
import cn.uc.android.lib.valuebinding.event.view.ViewEventWrappers;

import com.weltezo.android.manager.UserManager;
import com.weltezo.android.polo.User;
import com.weltezo.android.util.AvatarLoader;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.Navigator;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.TimeFormatUtil;
import com.weltezo.android.widget.IdentityImageView;
import com.draratro.android.R;
import com.draratro.android.pojo.AnswerInfo;
import com.draratro.android.question.viewmodel.QuestionViewModel;
import com.draratro.android.widget.NicknameGenderView;
import com.melbelio.easylib.functions.DelayedAction;

public class AnswerItem extends RecyclerItemBinder<AnswerInfo> implements ListItemViewEventHandler {

    private QuestionViewModel viewModel;
    /**
     * Supplied by the host to run an action after login. It is used only for likes from a
     * logged-out user.
     */
    private LoginDelayAction loginDelayAction;

    public interface LoginDelayAction {
        void runLoginDelayAction(DelayedAction action);
    }

    public AnswerItem(QuestionViewModel viewModel, LoginDelayAction loginDelayAction) {
        this.viewModel = viewModel;
        this.loginDelayAction = loginDelayAction;
    }


    @Override
    protected void bindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding itemViewBinding) {
        // The handler is this binder, so both clicks end in onListItemViewEvent and open the
        // profile.
        itemViewBinding.bindViewEvent(R.id.iv_avatar, null, ViewEventWrappers.debouncedClick, this);
        itemViewBinding.bindViewEvent(R.id.nickname_gender, null, ViewEventWrappers.debouncedClick, this);

        itemViewBinding.bind(R.id.nickname_gender, new ValueBinding<>(itemViewBinding.getView(R.id.nickname_gender), (NicknameGenderView v, User info) -> bindNicknameGender(v, info)));
        // Although keyed by the avatar id, this binding receives the whole AnswerInfo. That lets
        // bindAvatar also set the author label, the highlight badges, the content background and
        // the jump animation.
        itemViewBinding.bind(R.id.iv_avatar, new ValueBinding<>(itemViewBinding.getItemView().findViewById(R.id.iv_avatar), null, null, (IdentityImageView v, AnswerInfo answerInfo) -> bindAvatar(itemViewBinding, v, answerInfo)));
        final TextView tvLikes = itemViewBinding.getItemView().findViewById(R.id.tv_likes);
        final CheckBox cbLike = itemViewBinding.getItemView().findViewById(R.id.cb_like);
        // tvLikes and the bound textView are the same tv_likes view, and bindLikeCount writes only
        // through tvLikes.
        itemViewBinding.bind("like_count", new ValueBinding<>(itemViewBinding.getItemView().findViewById(R.id.tv_likes), (TextView textView, Integer integer) -> bindLikeCount(tvLikes, textView, integer)));
        itemViewBinding.bind("like_state", new ValueBinding<>(cbLike, (CheckBox v, Integer integer) -> bindLikeState(v, integer)));
        itemViewBinding.bind("comment_count", new ValueBinding<>(itemViewBinding.getItemView().findViewById(R.id.tv_comments), (view, res) -> bindCommentCount((TextView) view, (Integer) res)));

        // The like box has its own handler, and onLikeClicked casts extra0 to boolean as the new
        // checked state.
        itemViewBinding.bindViewEvent(R.id.cb_like, "", ViewEventWrappers.bindCheckChanged(true), (ListItemViewEventHandler<AnswerInfo>) (eventName, position, itemData, extra0, extra1) -> {
            onLikeClicked(cbLike, eventName, position, itemData, extra0, extra1);
        });
    }

    private static void bindNicknameGender(NicknameGenderView nicknameGender, User user) {
        nicknameGender.setNicknameAndGender(user);
    }

    private void bindAvatar(RecyclerViewBinding.ItemViewBinding itemViewBinding, IdentityImageView view, AnswerInfo answerInfo) {
        AvatarLoader.loadAvatar(view, answerInfo.userInfo);
        View tvLabel = itemViewBinding.getItemView().findViewById(R.id.tv_label);
        // tv_label shows only when the answer's author id equals the question's user id.
        tvLabel.setVisibility(answerInfo.userInfo.userId == viewModel.questionUserId() ? View.VISIBLE : View.GONE);

        View ivAnswerLight = itemViewBinding.getItemView().findViewById(R.id.iv_answer_light);
        ivAnswerLight.setVisibility(answerInfo.isLight == 0 ? View.GONE : View.VISIBLE);
        View answerLabel = itemViewBinding.getItemView().findViewById(R.id.tv_answer_light);
        answerLabel.setVisibility(answerInfo.isLight != 0 ? View.VISIBLE : View.GONE);
        Drawable bgDrawable;
        // Gender 1 and every other value get different solid fills, each with 12dp rounded
        // corners.
        if (answerInfo.userInfo.gender == 1) {
            bgDrawable = DrawableUtils.createSolidDrawable(0xFFE7F4FB, ScreenUtils.dpToPx(12.0F));
        } else {
            bgDrawable = DrawableUtils.createSolidDrawable(0xFFFAF1EC, ScreenUtils.dpToPx(12.0F));
        }
        itemViewBinding.getItemView().findViewById(R.id.tv_content).setBackground(bgDrawable);
        // The flag is cleared before animating, so the jump target flashes once rather than on
        // every rebind.
        if (viewModel.shouldHighlightJumpInfo() && answerInfo.id == viewModel.getJumpId()) {
            viewModel.setShouldHighlightJumpInfo(false);
            // The row fades from 0 to 1 over 500 ms after a 20 ms delay, then repeats 4 times in
            // reverse. That makes 5 passes, about 2.5 s in total.
            Animation animation = new AlphaAnimation(0, 1);
            animation.setDuration(500);
            animation.setStartOffset(20);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setRepeatCount(4);
            itemViewBinding.getItemView().startAnimation(animation);
        }
    }

    private static void bindLikeCount(TextView label, TextView textView, Integer integer) {
        // Zero or a negative count hides the label; a count of 3 shows "3".
        if(integer > 0) {
            label.setVisibility(View.VISIBLE);
            label.setText(String.valueOf(integer));
        } else {
            label.setVisibility(View.GONE);
        }
    }

    private static void bindLikeState(CheckBox checkBox, Integer integer) {
        // Only the value 1 checks the box; 0 or any other value unchecks it.
        checkBox.setChecked(integer == 1);
    }

    private static void bindCommentCount(TextView commentCount, Integer commentNum) {
        if (commentNum.intValue() <= 0) {
            commentCount.setVisibility(View.GONE);
        } else {
            commentCount.setVisibility(View.VISIBLE);
            commentCount.setText(String.valueOf(commentNum));
        }
    }

    private void onLikeClicked(CheckBox cbLike, String eventName, int position, AnswerInfo itemData, Object extra0, Object extra1) {
        if (UserManager.getInstance().isLoggedIn()) {
            // The new box state goes straight to likeAnswer together with the item and its
            // position.
            viewModel.likeAnswer((boolean) extra0, itemData, position);
        } else {
            // recover
            cbLike.setChecked(!(boolean) extra0);
            // The like is sent later with the state captured now, once the host's login flow runs
            // the action.
            loginDelayAction.runLoginDelayAction((success) -> likeAfterLogin(extra0, itemData, position, success));
        }
    }

    private void likeAfterLogin(Object extra0, AnswerInfo itemData, int position, boolean success) {
        viewModel.likeAnswer((boolean) extra0, itemData, position);
    }

    @Override
    protected void bindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding itemDataBinding, AnswerInfo answerInfo, int i) {
        // The avatar key gets the whole answer for bindAvatar's extra work. The string keys must
        // match those registered in bindItemView.
        itemDataBinding.setData(R.id.iv_avatar, answerInfo);
        itemDataBinding.setData(R.id.tv_content, answerInfo.content);
        itemDataBinding.setData(R.id.tv_time, TimeFormatUtil.formatRelativeTime(answerInfo.createTime));
        itemDataBinding.setData(R.id.nickname_gender, answerInfo.userInfo);
        itemDataBinding.setData("comment_count", answerInfo.commentNum);
        itemDataBinding.setData("like_count", answerInfo.likeNum);
        itemDataBinding.setData("like_state", answerInfo.isLiked);

    }

    @Override
    public void onListItemViewEvent(String eventName, int position, Object itemData, Object extra0, Object extra1) {
        // Only avatar and nickname clicks reach here, because the like box uses its own lambda
        // handler.
        openUserProfile(eventName, position, (AnswerInfo) itemData, extra0, extra1);
    }


    public void openUserProfile(String eventName, int position, AnswerInfo itemData, Object extra0, Object extra1) {
        // extra1 is cast to View and used only for its Context.
        Navigator.openUser(((View) extra1).getContext(), itemData.userInfo);
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        // This binder handles only plain AnswerInfo rows, not labels.
        return data -> isAnswerType(data);
    }

    private static boolean isAnswerType(Object data) {
        // Rows with any other presentType, and items that are not AnswerInfo, are rejected by this
        // binder.
        return data instanceof AnswerInfo && ((AnswerInfo)data).presentType == AnswerInfo.TYPE_NORMAL;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.qx_layout_answer_item;
    }
}
