package com.draratro.android.notification.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;
import cn.uc.android.lib.valuebinding.event.view.ViewEventWrappers;

import com.weltezo.android.polo.User;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.Navigator;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.TimeFormatUtil;
import com.weltezo.android.util.ToastUtil;
import com.weltezo.android.valuebinding.UserAvatarBinding;
import com.weltezo.android.widget.IdentityImageView;
import com.draratro.android.R;
import com.draratro.android.notification.pojo.CommonNotification;
import com.draratro.android.stat.Stat;
import com.draratro.android.widget.NicknameGenderView;

public abstract class NotificationItemBinder<T extends CommonNotification> extends RecyclerItemBinder<T>
        implements ListItemViewEventHandler {

    @Override
    public int getLayoutResId() {
        return R.layout.qx_layout_notif_item;
    }

    @Override
    protected void bindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding b) {
        b.bindViewEvent(R.id.iv_avatar_icon, "e_avatar_click",
                ViewEventWrappers.debouncedClick, this);
        b.bindViewEvent(R.id.tv_ref_content, "e_ref_content_click",
                ViewEventWrappers.debouncedClick, this);
        b.bind(R.id.nickname_gender, new ValueBinding<NicknameGenderView, User>(b.getView(R.id.nickname_gender), NotificationItemBinder::bindNicknameGender));

        Drawable bgDrawable = DrawableUtils.createSolidDrawable(recyclerView.getResources()
                .getColor(R.color.constant_white), ScreenUtils.dpToPx(12.0F));
        b.getItemView().findViewById(R.id.layout_content_container).setBackground(bgDrawable);

        b.bind(R.id.iv_avatar_icon, new UserAvatarBinding((IdentityImageView) b.getItemView().findViewById(R.id.iv_avatar_icon)));
        b.bind(R.id.iv_unread_indicator, new ValueBinding<View, Boolean>(b.getItemView().findViewById(R.id.iv_unread_indicator),
                NotificationItemBinder::setUnreadIndicatorVisibility));
        b.bind(R.id.tv_ref_content, (RecyclerViewBinding.ValueConverter<CommonNotification, String>) NotificationItemBinder::describeReference);
        b.bind(R.id.tv_time, (RecyclerViewBinding.ValueConverter<Long, String>) TimeFormatUtil::formatRelativeTime);
    }

    private static void bindNicknameGender(NicknameGenderView view, User user) {
        view.setNicknameAndGender(user);
    }

    private static void setUnreadIndicatorVisibility(View v, Boolean read) {
        v.setVisibility(read ? View.GONE : View.VISIBLE);
    }

    private static String describeReference(CommonNotification notification) {
        if (notification.type == 7 ||
                notification.type == 13) {
            return "我的故事：" + notification.refContent;
        } else if (notification.type == 8 ||
                notification.type == 15
                || notification.type == 16
                || notification.type == 19
                || notification.type == 17) {
            return "我的评论：" + notification.refContent;
        } else if (notification.type == 9) {
            return "我的问题：" + notification.refContent;
        } else if (notification.type == 10 ||
                notification.type == 18) {
            return "我的回答：" + notification.refContent;
        } else if (notification.type == 11) {
            return "我的投票：" + notification.refContent;
        } else if (notification.type == 14) {
            return "我的微课：" + notification.refContent;
        } else if (notification.type == 20) {
            return "我的故事金句：" + notification.refContent;
        }
        return "";
    }

    @Override
    protected void bindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding b, T data, int position) {
        b.setData(R.id.iv_avatar_icon, data.userInfo);
        b.setData(R.id.nickname_gender, data.userInfo);
        b.setData(R.id.tv_event, data);
        b.setData(R.id.tv_ref_content, TextUtils.isEmpty(data.refContent) ? null : data, true);
        b.setData(R.id.tv_content, TextUtils.isEmpty(data.content) ? null : data.content, true);
        b.setData(R.id.tv_time, data.createTime);
        b.setData(R.id.iv_unread_indicator, data.isRead == 1);
    }

    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return NotificationItemBinder::isNotNull;
    }

    private static boolean isNotNull(Object object) {
        return object != null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onListItemViewEvent(String viewEvent, int position, Object itemData, Object view, Object eventArgs) {
        handleItemViewEvent(viewEvent, position, (T) itemData, view, eventArgs);
    }

    public void handleItemViewEvent(String viewEvent, int position, T itemData, Object view, Object eventArgs) {
        switch (viewEvent) {
            case "e_avatar_click":
                Navigator.openUser(((View) view).getContext(), itemData.userInfo);
                break;
            case "e_ref_content_click":
                if (itemData.type == 8) {
                    long id = itemData.refBizId;
                    Stat.controlHit("message_notice", "post_comment")
                            .put("qe_post_id", itemData.entityId)
                            .put("qe_comment_id", id)
                            .send2();
                }
                Context context = ((View) view).getContext();
                if (itemData.isEntityDeleted()) {
                    ToastUtil.showShortText(itemData.getName() + "已被删除");
                    return;
                }
                if (itemData.type == 7
                        || itemData.type == 8
                        || itemData.type == 20) {
                    Navigator.openArticleById(context, itemData.entityId, "message_notice");
                } else if (itemData.type == 9) {
                    Navigator.openQuestion(context, itemData.entityId, true);
                } else if (itemData.type == 10
                        || itemData.type == 18
                        || itemData.type == 17) {
                    Navigator.openQuestionWithAnswer(context, itemData.entityId, itemData.refBizId, true);
                } else if (itemData.type == 11
                        || itemData.type == 19) {
                    Navigator.openVoteById(context, itemData.entityId, true);
                } else if (itemData.type == 13 ||
                        itemData.type == 15) {
                    Navigator.openAudioDetailForComment(context, itemData.entityId, 0L);
                } else if (itemData.type == 14 ||
                        itemData.type == 16) {
                    Navigator.openAudioDetailForReply(context, itemData.entityId, 0L);
                }
                break;
            default:
                break;
        }
    }
}
