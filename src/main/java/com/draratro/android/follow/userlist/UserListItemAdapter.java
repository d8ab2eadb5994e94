/*
 * Binds one user row: avatar, nickname with gender, description and follow button. bindItemView
 * wires each view once per item view and routes the follow button's debounced click to the view
 * model as VIEW_EVENT_FOLLOW_CLICK. bindItemData then pushes the row's User into those bindings.
 * The follow button also gets the login handler and the row's user id on every data bind, because
 * item views are reused across positions.
 */
package com.draratro.android.follow.userlist;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.event.view.ViewEventWrappers;

import com.weltezo.android.manager.UserManager;
import com.weltezo.android.polo.User;
import com.weltezo.android.valuebinding.UserAvatarBinding;
import com.draratro.android.R;
import com.draratro.android.widget.FollowButton;
import com.draratro.android.widget.NicknameGenderView;

public class UserListItemAdapter extends RecyclerItemBinder<User> {

  private UserListViewModel viewModel;
  private FollowButton.LoginHandler loginHandler;

  public UserListItemAdapter(UserListViewModel viewModel, FollowButton.LoginHandler loginHandler) {
    this.viewModel = viewModel;
    this.loginHandler = loginHandler;
  }

  @Override
  protected void bindItemView(RecyclerView adapterView, RecyclerViewBinding.ItemViewBinding binding) {
    binding.bind(R.id.iv_avatar, new UserAvatarBinding(binding.getView(R.id.iv_avatar)));
    // debouncedClick filters rapid repeated taps, so one tap sends one follow event to the view
    // model.
    binding.bindViewEvent(R.id.tv_follow, UserListViewModel.VIEW_EVENT_FOLLOW_CLICK,
        ViewEventWrappers.debouncedClick, viewModel);
    binding.bind(R.id.tv_follow,
        new ValueBinding<FollowButton, User>(binding.getItemView().findViewById(R.id.tv_follow), null, null,
            UserListItemAdapter::bindFollowButton));
    binding.bind(R.id.nickname_gender,
        new ValueBinding<NicknameGenderView, User>(binding.getView(R.id.nickname_gender),
            UserListItemAdapter::bindNicknameGender));
  }

  /**
   * The logged-in user's own row hides the follow button, and every other row shows it with that
   * user's followStatus. Setting VISIBLE explicitly undoes a GONE left over when a recycled view
   * held the own row.
   */
  private static void bindFollowButton(FollowButton view, User user) {
    if (user.userId == UserManager.getInstance().getUserId()) {
      view.setVisibility(View.GONE);
    } else {
      view.setVisibility(View.VISIBLE);
      view.setStatus(user.followStatus);
    }
  }

  private static void bindNicknameGender(NicknameGenderView view, User user) {
    view.setNicknameAndGender(user);
  }

  @Override
  protected void bindItemData(RecyclerView adapterView, RecyclerViewBinding.ItemDataBinding binding, User data,
      int position) {
    binding.setData(R.id.iv_avatar, data);
    binding.setData(R.id.nickname_gender, data);
    binding.setData(R.id.tv_desc, data.desc);
    binding.setData(R.id.tv_follow, data);

    ((FollowButton) binding.getItemView().findViewById(R.id.tv_follow)).setFollowContext(loginHandler, data.userId);
  }

  @Nullable
  @Override
  public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
    return null;
  }

  @Override
  public int getLayoutResId() {
    return R.layout.layout_user_item;
  }
}
