/*
 * Shows a paged list of one user's fans or followed users, chosen by the intent extras. onCreate
 * checks the extras, then sets up the header and the refresh layout, and binds the RecyclerView to
 * the view model's "dataList" value. Only after that does it give the view model its user id and
 * mode and start the first load. Item taps and follow taps go to the view model as named events,
 * and navigation comes back through a registered handler.
 */
package com.draratro.android.follow.userlist;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.component.SmartRefreshComponent;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.polo.User;
import com.weltezo.android.util.EmptyErrorViews;
import com.weltezo.android.util.LoginGuard;
import com.weltezo.android.util.Navigator;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.widget.ease.EaseInterpolators;
import com.draratro.android.R;
import com.draratro.android.base.WeltezoBaseActivity;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.melbelio.easylib.widget.SpaceItemDecoration;

public class UserListActivity extends WeltezoBaseActivity<UserListViewModel> {

  public static final String EXTRA_USER_ID = "extra_user_id";
  public static final String EXTRA_MODE    = "extra_mode";

  private RecyclerView         mRecyclerView;
  private SmartRefreshLayout   mSmartRefreshLayout;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // -1 marks a missing extra; for the mode it matches UserListModel.Mode.NONE.
    int userId = getIntent().getIntExtra(EXTRA_USER_ID, -1);
    int mode = getIntent().getIntExtra(EXTRA_MODE, -1);

    // Without both extras there is nothing to load, so the screen closes before any view or
    // binding is set up, and the return stops the rest from running.
    if (userId == -1 || mode == -1) {
      finish();

      return;
    }

    initViews(userId, mode);
    doBindings();
    // setDataContext must come before refresh, because it creates the model that refresh loads
    // pages from.
    vm().setDataContext(userId, mode);

    vm().refresh();
  }

  @Override
  protected int getContentLayoutResId() {
    return R.layout.layout_user_list;
  }

  private void initViews(int userId, int mode) {
    getHeaderView().getBackView().setOnClickListener(v -> finish());

    // The owner word comes from comparing with the logged-in id, and any mode other than FANS
    // reads as the follow list: for example, the user's own id with FANS gives "我的粉丝", and another
    // id with FOLLOWERS gives "TA的关注".
    String title = String.format("%s的%s",
        userId == UserManager.getInstance().getUserId() ? "我" : "TA", mode == UserListModel.Mode.FANS ? "粉丝" : "关注");

    getHeaderView().getTitleView().setText(title);

    mRecyclerView = findViewById(R.id.recycler_view);
    mSmartRefreshLayout = findViewById(R.id.refresh_layout);

    new SmartRefreshComponent(mSmartRefreshLayout, getViewDelegate(), vm()).observeLoadingState();
    mSmartRefreshLayout.setReboundInterpolator(f -> EaseInterpolators.EaseInterpolator.getInterpolation(f));
  }

  private void doBindings() {
    // Worked out once and captured by the decoration lambda, which returns the same 6dp gap for
    // every position.
    int spacing6 = ScreenUtils.dpToPx(6.0F);

    mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
    SpaceItemDecoration decoration =
        new SpaceItemDecoration(0, 8, (position, itemCount, parent) -> spacing6);
    decoration.decorateLastOne(true);
    mRecyclerView.addItemDecoration(decoration);

    RecyclerViewBinding binding = new RecyclerViewBinding.Builder() //
        .setRecyclerView(mRecyclerView) //
        .setOnItemClickListener(UserListViewModel.VIEW_EVENT_CLICK_ITEM, vm()) //
        .addItemBinder(new UserListItemAdapter(vm(), runnable -> setDelayAction(
            LoginGuard.withLoginCheck(UserListActivity.this, v -> runnable.run())))) //
        .build();
    // "dataList" is the same key the view model reads and updates one row at a time when a follow
    // status changes.
    vm().bind("dataList", binding);

    vm().bindVmEventHandler(UserListViewModel.VME_TO_USER,
        (VmEventHandler<User>) user -> Navigator.openUser(UserListActivity.this, user));
  }

  @Override
  protected void onEmptyViewShown(View view) {
    super.onEmptyViewShown(view);

    // The empty image view is hidden, and its info text is replaced with a prompt that depends on
    // the mode and on whether the list belongs to the current user.
    EmptyErrorViews.getEmptyView(view).setVisibility(View.GONE);
    EmptyErrorViews.getEmptyInfoView(view).setText(vm().emptyListPromptText());
  }

  @Override
  public void onErrorClick(View view) {
    super.onErrorClick(view);
    // Tapping the error view retries by refreshing the list.
    vm().refresh();
  }
}
