package com.draratro.android.notification.view;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.component.EventBusComponent;
import com.weltezo.android.component.SmartRefreshComponent;
import com.weltezo.android.notification.NotificationAuthUtil;
import com.weltezo.android.util.NetworkUtils;
import com.weltezo.android.util.Navigator;
import com.weltezo.android.util.TextBindings;
import com.weltezo.android.util.ToastUtil;
import com.weltezo.android.util.ViewUtils;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.article.view.PublishCommentDialog;
import com.draratro.android.article.viewmodel.PublishCommentViewModel;
import com.draratro.android.base.WeltezoBaseFragment;
import com.draratro.android.module.home.listener.MainTabClickListener;
import com.draratro.android.notification.pojo.ExpandedNotification;
import com.draratro.android.notification.pojo.NewUnreadNotificationEvent;
import com.draratro.android.notification.viewmodel.NotificationListViewModel;
import com.draratro.android.stat.PageName;
import com.draratro.android.stat.Stat;
import com.draratro.android.widget.DraraTroRefreshHeader;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.constant.RefreshState;

import java.util.Collections;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;

@PageName("message_notice")
public class NotificationListFragment extends WeltezoBaseFragment<NotificationListViewModel> implements
        MainTabClickListener {

    private RecyclerView mRecyclerView;
    private SmartRefreshLayout mRefreshLayout;
    private NotificationAuthUtil mNotificationAuthUtil;

    @Override
    protected int getContentLayoutResId() {
        return R.layout.qx_fragment_comment_notification_list;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLifecycle().addObserver(new EventBusComponent());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getViewDelegate().showLoading();
        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL,false));

        mRefreshLayout = view.findViewById(R.id.refresh_layout);
        mRefreshLayout.setEnableRefresh(true);
        new SmartRefreshComponent(mRefreshLayout, getViewDelegate(), vm()).bindLoadingStateHandler((state, layout, lce) -> {
            boolean handled = true;
            switch (state) {
                case STATE_NO_DATA:
                    if (layout.getState() == RefreshState.Refreshing) {
                        layout.finishRefresh();
                    } else if (layout.getState() == RefreshState.Loading) {
                        layout.finishLoadMore();
                    }
                    layout.setEnableLoadMore(false);
                    lce.showContent();
                    break;
                case STATE_ERROR:
                    Toast.makeText(getContext(), "加载失败", Toast.LENGTH_SHORT).show();
                    lce.showContent();
                    layout.finishLoadMore();
                    layout.finishRefresh();
                    break;
                case STATE_DOWN_REFRESHING:
                case STATE_INIT_REFRESHING:
                case STATE_LOADING_MORE:
                    break;
                default:
                    handled = false;
                    break;
            }
            return handled;
        });
        AppGlobals.runOnMainThread(() -> {
            RefreshHeader refreshHeader = mRefreshLayout.getRefreshHeader();
            if (refreshHeader instanceof DraraTroRefreshHeader) {
                ((DraraTroRefreshHeader) refreshHeader).setProgressBar(view.findViewById(R.id.pb_loading));
            }
        });

        View headerView1 = createHeaderView(1);
        View headerView2 = createHeaderView(2);
        vm().bind("key_publish_like_unread", TextBindings.bindTextVisibility((TextView) headerView1.findViewById(R.id.tv_badge), true));
        vm().bind("key_comment_like_unread", TextBindings.bindTextVisibility((TextView) headerView2.findViewById(R.id.tv_badge), true));
        RecyclerViewBinding rvb = new RecyclerViewBinding.Builder()
                .setRecyclerView(mRecyclerView)
                .addHeaderView(headerView1, true)
                .addHeaderView(headerView2, true)
                .setOnItemClickListener("ve_item_click", vm())
                .addItemBinder(new ExpandedNotificationBinder(vm())).build();
        vm().bind("dataList", Collections.emptyList(), rvb)
                .bindVmEventHandler("vme_nav_to_entity_page",
                        (VmEventHandler<ExpandedNotification>) notification -> {
                            if (notification.isEntityDeleted()) {
                                ToastUtil.showShortText(notification.getName() + "已被删除");
                            } else {
                                if (notification.type == 7
                                        || notification.type == 8) {
                                    Navigator.openArticleWithComment(getContext(), notification.entityId, notification.noticeId, pageName());
                                } else if (notification.type == 9) {
                                    Navigator.openQuestionWithAnswer(getContext(), notification.entityId, notification.noticeId, true);
                                } else if (notification.type == 10) {
                                    Navigator.openQuestionDetail(getContext(), notification.entityId, notification.refBizId,
                                            notification.noticeId, 0, true);
                                } else if (notification.type == 17) {
                                    Navigator.openQuestionDetail(getContext(), notification.entityId, notification.refBizId,
                                            notification.noticeId, 0, true);
                                } else if (notification.type == 11
                                        || notification.type == 19) {
                                    Navigator.openVoteById(getContext(), notification.entityId, true);
                                } else if (notification.type == 13
                                        || notification.type == 15) {
                                    Navigator.openAudioDetailForComment(getContext(), notification.entityId, notification.noticeId);
                                } else if (notification.type == 14
                                        || notification.type == 16) {
                                    Navigator.openAudioDetailForReply(getContext(), notification.entityId, notification.noticeId);
                                }
                            }
                        })
                .bindVmEventHandler("vme_operation_result",
                        (VmEventHandler<String>) message -> Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show())
                .bindVmEventHandler("vme_show_reply_dialog", (VmEventHandler<ExpandedNotification>)
                        notification -> {
                            if (notification.isEntityDeleted()) {
                                ToastUtil.showShortText(notification.getName() + "已被删除，不能再回复");
                            } else {
                                showPublishCommentDialog(notification);
                            }
                        })
                .bindVmEventHandler("vme_refresh_empty", event -> {
                    // 检查消息通知权限并提示用户。
                    if (!NetworkUtils.isNotificationEnabled(getContext())) {
                        View rootView = getView().findViewById(R.id.layout_msg_perm_auth);
                        if (rootView != null) {
                            rootView.setVisibility(View.VISIBLE);
                            initMsgPermissionAuthView(rootView);
                            mNotificationAuthUtil.trackEvent("message_notice");
                        }
                    }
                });
        vm().initDataList();
    }

    private void initMsgPermissionAuthView(View permAuthView) {
        if (mNotificationAuthUtil == null) {
            mNotificationAuthUtil = new NotificationAuthUtil(permAuthView, "message_notice");
            mNotificationAuthUtil.bindClickListeners();
            mNotificationAuthUtil.setCancelVisible(false);
            mNotificationAuthUtil.setFinishListener((success) -> {
                if (!success) {
                    getView().findViewById(R.id.layout_msg_perm_auth).setVisibility(View.GONE);
                    mNotificationAuthUtil = null;
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mNotificationAuthUtil != null) {
            mNotificationAuthUtil.refreshStatus(false);
        }
    }

    @Override
    public void onErrorClick(View view) {
        vm().refresh();
    }

    @Override
    public void onEmptyClick(View view) {
        vm().refresh();
    }

    private void showPublishCommentDialog(ExpandedNotification notification) {
        Stat.customHit("message_notice", "enter_answer").send2();
        String titleText = "回复" + notification.userInfo.nickName;
        PublishCommentDialog dialog = PublishCommentDialog.newInstance(notification.bizType,
                "comment", notification.noticeId, titleText);
        dialog.setPublishCommentDataProvider(() -> new PublishCommentViewModel.PublishCommentData(notification.bizType,
                notification.noticeId, notification.userInfo.nickName));
        dialog.setOnCancelListener(dialog1 -> Stat.customHit("message_notice", "cancel_answer").send2());
        dialog.setCallbackProvider(() -> vm());
        dialog.showFragment(getFragmentManager());
    }

    @NotNull
    private View createHeaderView(int entryType) {
        View headerView = getLayoutInflater().inflate(R.layout.qx_layout_notif_page_entry, mRecyclerView, false);
        headerView.setOnClickListener(v -> {
            vm().clearUnreadCount(entryType);
            String pageName;
            if (entryType == 1) {
                pageName = "receive_likes";
                getContext().startActivity(new Intent(getContext(), InteractListActivity.class));
            } else {
                pageName = "receive_msgs";
                getContext().startActivity(new Intent(getContext(), NormalNotificationListActivity.class));
            }
            vm().broadcastTotalUnreadNotificationCount();
            Stat.controlHit("message_notice", pageName).send2();
        });
        TextView tvTitle = headerView.findViewById(R.id.tv_title);
        if (entryType == 1) {
            tvTitle.setText("互动通知");
            Drawable drawable = getResources().getDrawable(R.drawable.ic_care);
            tvTitle.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        } else {
            tvTitle.setText("系统通知");
            Drawable drawable = getResources().getDrawable(R.drawable.ic_bell);
            tvTitle.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
        return headerView;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleNewUnreadNotificationEvent(NewUnreadNotificationEvent event) {
        vm().refresh();
    }

    @Override
    public void onTabClick() {
        ViewUtils.scrollToTop(mRecyclerView);
    }
}
