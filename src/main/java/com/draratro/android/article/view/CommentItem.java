/*
 * Binds one comment row in a RecyclerView, in one of two shapes chosen by isSubComment. A
 * top-level row shows an avatar and the from-user, and holds a nested RecyclerView whose rows are
 * bound by a second CommentItem built with isSubComment true. A sub-comment row shows the to-user
 * instead and has no nested list. bindItemView wires views and event handlers once per view
 * holder, and bindItemData pushes a Comment's fields into those bindings on every bind. Taps on
 * reply and like are routed through LoginDelayAction to CommentModel, which is shared between the
 * parent binder and the nested binder.
 */
package com.draratro.android.article.view;

import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;
import cn.uc.android.lib.valuebinding.event.view.ViewEventWrappers;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.polo.User;
import com.weltezo.android.util.AvatarLoader;
import com.weltezo.android.util.Navigator;
import com.weltezo.android.util.TimeFormatUtil;
import com.weltezo.android.widget.IdentityImageView;
import com.draratro.android.R;
import com.draratro.android.article.model.CommentModel;
import com.draratro.android.article.pojo.Comment;
import com.draratro.android.stat.Stat;
import com.draratro.android.widget.NicknameGenderView;
import com.melbelio.easylib.functions.DelayedAction;

import java.util.List;

public class CommentItem extends RecyclerItemBinder<Comment> implements ListItemViewEventHandler {

    /**
     * Model shared with the nested sub-comment binder, so the highlight state, replies, likes and
     * reports all go to the same instance.
     */
    private CommentModel commentModel;
    /**
     * Gate that every reply and like goes through; it is passed to the nested binder as well.
     */
    private LoginDelayAction loginDelayAction;
    /**
     * Selects the layout, the bindings wired in bindItemView and the fields set in bindItemData;
     * also decides whether a like carries a parent comment.
     */
    protected boolean isSubComment;

    /**
     * Callers pass a DelayedAction as a lambda taking a boolean login flag, which the reply and
     * like paths forward to CommentModel.
     */
    public interface LoginDelayAction {
        void runLoginDelayAction(DelayedAction delayedAction);
    }

    public CommentItem(CommentModel commentModel, boolean isSubComment, LoginDelayAction loginDelayAction) {
        this.commentModel = commentModel;
        this.isSubComment = isSubComment;
        this.loginDelayAction = loginDelayAction;
    }

    @Override
    protected void bindItemView(RecyclerView parent, RecyclerViewBinding.ItemViewBinding viewBinding) {
        viewBinding.bindViewEvent(R.id.from_nickname_gender, "ve_from_user_click", ViewEventWrappers.debouncedClick, this);
        // The from-user's nickname and gender appear on both row shapes, so this binding is set up
        // before the isSubComment branch.
        viewBinding.bind(R.id.from_nickname_gender, new ValueBinding<>(viewBinding.getView(R.id.from_nickname_gender), CommentItem::bindNicknameGender2));

        // Only top-level rows get an avatar, the highlight animation and a nested list; the nested
        // binder is built with true, so the nesting stops at one level.
        if (!isSubComment) {
            viewBinding.bindViewEvent(R.id.iv_avatar, "ve_from_user_click", ViewEventWrappers.debouncedClick, this);
            viewBinding.bind(R.id.iv_avatar, new ValueBinding<>(viewBinding.getItemView().findViewById(R.id.iv_avatar), null, null,
                    (IdentityImageView view, Comment data) -> {
                        AvatarLoader.loadAvatar(view, data.fromUserInfo);
                        // Highlights the comment the model is targeting, once only: the active
                        // flag is cleared before the animation starts, so later rebinds of the
                        // same row do not replay it.
                        if (commentModel.isActive() && data.id == commentModel.getTargetId()) {
                            commentModel.setActive(false);
                            AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
                            alphaAnimation.setDuration(500L);//设置动画持续时间
                            alphaAnimation.setStartOffset(20L);//动画延迟多久执行
                            alphaAnimation.setRepeatMode(Animation.REVERSE);//设置重复模式
                            // Four repeats in REVERSE mode give five 500 ms runs (0→1, 1→0, 0→1,
                            // 1→0, 0→1), so the row blinks for about 2.5 s after a 20 ms offset
                            // and ends fully opaque.
                            alphaAnimation.setRepeatCount(4);//设置重复次数
                            viewBinding.getItemView().startAnimation(alphaAnimation);
                        }
                    }
            ));
            RecyclerViewBinding subCommentListBinding = new RecyclerViewBinding.Builder()
                    .setRecyclerView(viewBinding.getItemView().findViewById(R.id.rv_sub_comments))
                    .addItemBinder(new CommentItem(commentModel, true, loginDelayAction))
                    .setOnItemClickListener(null, (ListItemViewEventHandler<Comment>) (eventName, position, data, type, extra) -> onSubCommentEvent(viewBinding, eventName, position, data, type, extra))
                    .setOnItemLongClickListener(null, (ListItemViewEventHandler<Comment>) (eventName, position, data, type, extra) -> {
                        // A long press on a sub-comment prepares a report for that sub-comment.
                        onCommentClick(eventName, position, data, type, extra);
                    })
                    .build();
            // The getter reads the list back from the nested binding, and the setter calls
            // updateSubComments, which also toggles the vertical bar.
            viewBinding.bind("k_sub_comment_list", new ValueBinding<RecyclerViewBinding, Object>(
                    subCommentListBinding,
                    null,
                    CommentItem::getSubCommentList,
                    (rvBinding, list) -> updateSubComments(subCommentListBinding, viewBinding, rvBinding, list)
            ) {
                @Override
                public void setTag(Object tag) {
                    // The tag set here is the parent Comment (see bindItemData). Copying it onto
                    // the nested binding keeps the parent available to code that reads from the
                    // sub-list.
                    super.setTag(tag);
                    subCommentListBinding.setTag(tag);
                }
            });
        } else {
            // Sub-comment rows also show the user being replied to, and that name is clickable
            // like the from-user.
            viewBinding.bindViewEvent(R.id.to_nickname_gender, "ve_to_user_click", ViewEventWrappers.debouncedClick, this);
            viewBinding.bind(R.id.to_nickname_gender, new ValueBinding<>(viewBinding.getView(R.id.to_nickname_gender), CommentItem::bindNicknameGender));
        }

        // The like checkbox receives both the bound like state and the user's tap; onLikeClick
        // tells the two apart.
        CheckBox likeView = viewBinding.getItemView().findViewById(R.id.cb_like);

        viewBinding.bind("like_count", new ValueBinding<View, Integer>(
                viewBinding.getItemView().findViewById(R.id.tv_like_count),
                (view, count) -> setLikeCount((TextView) view, count)
        ));
        viewBinding.bind("like_state", new ValueBinding<>(likeView, CommentItem::setLikeState));

        ImageView emotionView = viewBinding.getItemView().findViewById(R.id.gif_emotion);
        viewBinding.bind("has_image", new ValueBinding<>(emotionView, CommentItem::setImageVisible));
        viewBinding.bind(R.id.gif_emotion, new ValueBinding<>(viewBinding.getView(R.id.gif_emotion), CommentItem::loadEmotionImage));

        viewBinding.bind(R.id.tv_content, new ValueBinding<>(viewBinding.getView(R.id.tv_content), CommentItem::setContentText));
        // The check-change event fires both for taps and for setChecked calls made during binding;
        // onLikeClick filters out the second kind.
        viewBinding.bindViewEvent(R.id.cb_like, "", ViewEventWrappers.bindCheckChanged(true), (ListItemViewEventHandler<Comment>) (eventName, index, data1, data2, view) -> onLikeClick(viewBinding, eventName, index, data1, data2, view));
    }

    private static void bindNicknameGender2(NicknameGenderView view, User user) {
        view.setNicknameAndGender(user);
    }

    private void onSubCommentEvent(RecyclerViewBinding.ItemViewBinding parentBinding, String eventName, int position, Comment data, Object type, Object extra) {
        // Reads back the parent Comment that bindItemData stored as the tag on the sub-list
        // binding, so it must run after that row has been bound.
        Comment parentComment = (Comment) parentBinding.forBinding("k_sub_comment_list", -1).getTag();
        // The reply is only prepared through the login gate; the sub-comment and its position
        // within the sub-list are passed along with the parent.
        loginDelayAction.runLoginDelayAction(isLogin -> replyComment(data, position, parentComment, isLogin));
    }

    private void replyComment(Comment data, int position, Comment parentComment, boolean isLogin) {
        commentModel.prepareReply(data, position, parentComment);
    }

    private void onCommentClick(String eventName, int position, Comment data, Object type, Object extra) {
        commentModel.prepareReport(data);
    }

    /**
     * Returns the nested binding's current value as a raw List; the cast fails if anything other
     * than a List was set.
     */
    private static List getSubCommentList(RecyclerViewBinding rvBinding) {
        return (List) rvBinding.getValue();
    }

    /**
     * The new value is stored first and then read back, so the bar reflects what the binding
     * actually holds.
     */
    private static void updateSubComments(RecyclerViewBinding rvBinding, RecyclerViewBinding.ItemViewBinding itemBinding, RecyclerViewBinding subRVBinding, Object value) {
        rvBinding.setValue(value);
        List newList = (List) rvBinding.getValue();
        View verticalBar = itemBinding.getItemView().findViewById(R.id.view_vertical_bar1);
        // The bar shows only for a non-null, non-empty list: a null list or an empty one hides it
        // with GONE, so it takes no space.
        verticalBar.setVisibility(newList != null && newList.isEmpty() == false ? View.VISIBLE : View.GONE);
    }

    private static void bindNicknameGender(NicknameGenderView view, User user) {
        view.setNicknameAndGender(user);
    }

    private static void setLikeCount(TextView view, Integer count) {
        view.setText(String.valueOf(count));
    }

    private static void setLikeState(CheckBox likeView, Integer isLiked) {
        // Only the value 1 checks the box; 0 or any other number leaves it unchecked.
        likeView.setChecked(isLiked == 1);
    }

    private static void setImageVisible(ImageView emotionView, Boolean hasImage) {
        if (hasImage) {
            emotionView.setVisibility(View.VISIBLE);
        } else {
            emotionView.setVisibility(View.GONE);
        }
    }

    private static void loadEmotionImage(ImageView emotionView, String imgUrl) {
        // A URL containing ".gif" anywhere, for example "x.gif?s=1", decodes as ARGB_8888.
        // Anything else, including null, uses RGB_565, which has no alpha channel and half the
        // bytes per pixel.
        DecodeFormat format = imgUrl != null && imgUrl.lastIndexOf(".gif") != -1 ? DecodeFormat.PREFER_ARGB_8888 : DecodeFormat.PREFER_RGB_565;
        Glide.with(emotionView).load(imgUrl).format(format).into(emotionView);
    }

    private static void setContentText(TextView view, String text) {
        view.setText(text);
        // Both null and "" hide the text view, so a comment that is only an emotion image shows no
        // empty text line.
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    private void onLikeClick(RecyclerViewBinding.ItemViewBinding viewBinding, String eventName, int position, Comment data, Object type, Object extra) {
        CheckBox checkBox = (CheckBox) extra;
        // isPressed is true only while the user is touching the box, so programmatic changes from
        // setLikeState do not send a like.
        if (checkBox.isPressed()) {
            if (!UserManager.getInstance().isLoggedIn()) {
                // Undoes the optimistic check at once when logged out; the login gate then decides
                // whether the like goes ahead.
                checkBox.setChecked(false);
            }
            // For a sub-comment row the parent is taken from the item binding's user data;
            // top-level likes pass null.
            Comment parentComment = isSubComment ? (Comment) viewBinding.getUserData() : null;
            loginDelayAction.runLoginDelayAction((isLoggedIn) -> {
                likeComment(type, data, position, parentComment, isLoggedIn);
            });
        }
    }

    private void likeComment(Object type, Comment data, int position, Comment parentComment, boolean isLoggedIn) {
        // The event's type argument is cast to boolean, so the check-change wrapper must supply a
        // Boolean there; the login flag is not passed on.
        commentModel.likeComment2((boolean) type, data, position, parentComment);
    }

    @Override
    protected void bindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding itemDataBinding, Comment data, int position) {
        itemDataBinding.setData(R.id.tv_time, TimeFormatUtil.formatRelativeTime(data.createTime));
        itemDataBinding.setData(R.id.from_nickname_gender, data.fromUserInfo);
        itemDataBinding.setData(R.id.tv_content, data.content);
        itemDataBinding.setData("like_count", data.likeNum);
        itemDataBinding.setData("like_state", data.isLiked);
        itemDataBinding.setData(R.id.gif_emotion, data.imgUrl);
        // Derived from the same URL as the image: a null or empty imgUrl gives false, and the
        // emotion view is hidden.
        itemDataBinding.setData("has_image", !TextUtils.isEmpty(data.imgUrl));
        if (!isSubComment) {
            itemDataBinding.setData(R.id.iv_avatar, data);
            // The list is set before the tag, so both the nested binding and onSubCommentEvent can
            // reach the parent Comment through the tag.
            itemDataBinding.setData("k_sub_comment_list", data.subCommentList);
            itemDataBinding.forBinding("k_sub_comment_list").setTag(data);
        } else {
            itemDataBinding.setData(R.id.to_nickname_gender, data.toUserInfo);
        }
    }

    @Override
    public void onListItemViewEvent(String eventName, int position, Object data, Object extra1, Object extra2) {
        handleViewEvent(eventName, position, (Comment) data, extra1, extra2);
    }

    /**
     * Both user-click events share one body: the from-click opens the comment's author and the
     * to-click opens the replied-to user. Unknown event names are ignored.
     */
    public void handleViewEvent(String eventName, int position, Comment data, Object extra1, Object extra2) {
        switch (eventName) {
            case "ve_from_user_click":
            case "ve_to_user_click": {
                User user = null;
                if ("ve_from_user_click".equals(eventName)) {
                    user = data.fromUserInfo;
                } else if ("ve_to_user_click".equals(eventName)) {
                    user = data.toUserInfo;
                }
                // A missing user ends the handling with no statistic and no navigation, which
                // covers a to-click on a comment without a toUserInfo.
                if (user == null) {
                    return;
                }
                Stat.controlHit(commentModel.getDetailPage(), "user_click")
                        .put("qe_post_id", commentModel.getPostId())
                        .put("qe_others_id", user.userId)
                        .send2();
                // extra2 must be the clicked View, since it is cast to get the Context for
                // navigation.
                Navigator.openUser(((View) extra2).getContext(), user);
            }
            break;
            default:
                break;
        }
    }

    @Override
    public int getLayoutResId() {
        return isSubComment ? R.layout.qx_layout_sub_coment_item : R.layout.qx_layout_comment_item;
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return null;
    }

}
