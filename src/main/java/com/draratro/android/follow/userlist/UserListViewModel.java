/*
 * Holds the list state for the user list screen and turns view events into navigation events. It
 * registers on the default EventBus when constructed and unregisters in onDestroy. Between those
 * two points, follow-status events patch the bound "dataList" in place instead of reloading it.
 * setDataContext must run before any page load, since model() returns the model it creates.
 */
package com.draratro.android.follow.userlist;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.DeleteSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;

import com.au.beldelix.collection.CollectionUtil;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.polo.User;
import com.draratro.android.base.ListPageModel;
import com.draratro.android.base.ListPageViewModel;
import com.draratro.android.follow.FollowEvent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserListViewModel extends ListPageViewModel<User> {

  public static final String VIEW_EVENT_CLICK_ITEM = "ve_click_item";
  public static final String VIEW_EVENT_FOLLOW_CLICK = "ve_follow_click";
  public static final String VME_TO_USER = "vme_to_user";

  private UserListModel mModel;
  private int mUserId;
  private int mMode;

  public UserListViewModel(Application application) {
    super(application);

    registerEventHandlers();

    EventBus.getDefault().register(this);
  }

  private void registerEventHandlers() {
    UserListViewModel viewModel = UserListViewModel.this;

    // An item click is fired again as VME_TO_USER with the clicked User, and the activity turns
    // that into opening the user's page.
    bindListItemViewEventHandler(VIEW_EVENT_CLICK_ITEM, (eventName, itemPosition, item, view, me) ->
        viewModel.fireEvent(VME_TO_USER, item));
  }

  public void setDataContext(int userId, int mode) {
    mUserId = userId;
    mMode = mode;

    mModel = new UserListModel();
    mModel.setUserId(mUserId);
    mModel.setMode(mMode);
  }

  @Override
  protected ListPageModel<User> model() {
    // Null until setDataContext has run.
    return mModel;
  }

  /**
   * Four prompts in all: fans list or follow list, crossed with whether mUserId is the logged-in
   * user.
   */
  public String emptyListPromptText() {
    if (mMode == UserListModel.Mode.FANS) {
      return UserManager.getInstance().isUserIdCurrent(mUserId) ?
          "你还没有被关注哦，快去发布动态吸引TA的注意吧~" : "还没有人关注TA，来当TA的第一个粉丝吧！";
    }

    return UserManager.getInstance().isUserIdCurrent(mUserId) ? "你还没有关注任何人，快去关注你喜欢的TA吧~" : "TA还没有关注任何人";
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onFollowStatusUpdate(FollowEvent event) {
    if (event == null) {
      return;
    }

    List<User> dataList = (List<User>) getValue("dataList");
    // 当前用户自己的列表，直接更新关注状态
    if (UserManager.getInstance().isUserIdCurrent(mUserId)) {
      // For example, on the user's own list, an event for user 15 finds the row with userId 15,
      // rewrites its followStatus and pushes only that row as an update.
      User user = CollectionUtil.findFirst(dataList, candidate -> candidate.userId == event.userId);

      if (user != null) {
        user.followStatus = event.status;
        setBindingValue("dataList", UpdateSingle.createWithoutIndex(user));
      }
    } else {
      // 其他人的粉丝列表，若当前用户取消关注了列表主人，移除列表中的当前用户
      if (event.userId == mUserId && mMode == UserListModel.Mode.FANS && event.status == 0) {
        User user = CollectionUtil.findFirst(dataList,
            candidate -> candidate.userId == UserManager.getInstance().getUserId());

        if (user != null) {
          setBindingValue("dataList", DeleteSingle.deleteItem(user));
        }
      }
    }
  }

  @Override
  public void onDestroy(@NonNull LifecycleOwner owner) {
    super.onDestroy(owner);

    // Pairs with the register call in the constructor, so a destroyed view model receives no more
    // follow events.
    EventBus.getDefault().unregister(this);
  }

}
