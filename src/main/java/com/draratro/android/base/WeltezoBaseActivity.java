/*
 * Base activity that sets up shared screen behaviour and passes intents, touch events and deferred
 * work to hooks that subclasses override. onCreate sets a white background, locks portrait unless
 * overridden, inflates the default header, registers the error and empty state views, and creates
 * a PageTracker that records page entry. The intent reaches onHandleNewIntent once from
 * onPostCreate and again for each onNewIntent. In the onNewIntent case setIntent runs first, so
 * getIntent returns the latest intent. onResume refreshes the tracked page name and runs the
 * action given to setDelayAction one time.
 */
package com.draratro.android.base;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.weltezo.android.widget.WeltezoHeaderView;
import com.weltezo.android.widget.parallaxbacklayout.ParallaxBack;
import com.draratro.android.R;
import com.draratro.android.stat.PageTracker;
import com.melbelio.easylib.base.view.BaseActivity;
import com.melbelio.easylib.base.vm.BaseViewModel;
import com.melbelio.easylib.functions.Action;

import java.util.HashMap;
import java.util.Map;

@ParallaxBack
public class WeltezoBaseActivity<T extends BaseViewModel> extends BaseActivity<T> {

  private WeltezoHeaderView mHeaderView;
  /**
   * Holds a private copy of the newest touch event; it is recycled when the next one replaces it.
   */
  private MotionEvent mLastTouchEvent;
  private Action mDelayAction;
  private PageTracker mPageShowStatHandler;

  public String pageName() {
    // Gives an empty string until onCreate has created the tracker.
    return mPageShowStatHandler != null ? mPageShowStatHandler.getPageName() : "";
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setLightBackground();
    if (isOrientationPortrait()) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    if (showDefaultHeaderView()) {
      // mHeaderView stays null when a subclass turns off the default header.
      mHeaderView = (WeltezoHeaderView) getViewDelegate().inflateHeader(R.layout.layout_weltezo_header_view);
    }

    initCommonStateView();

    // The tracker is created after the views are set up; a null customPageName is passed to it as
    // is. Entry params come from statPageShowPublicParams at this moment, and updatePageProperties
    // can resend them later.
    mPageShowStatHandler = new PageTracker(this, customPageName());
    // Page show
    mPageShowStatHandler.enterPage(statPageShowPublicParams());
  }

  protected Map<String, String> statPageShowPublicParams() {
    return new HashMap<>();
  }

  protected void updatePageProperties() {
    if (mPageShowStatHandler != null) {
      mPageShowStatHandler.updateProperties(statPageShowPublicParams());
    }
  }

  @Override
  protected void onPostCreate(@Nullable Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // onPostCreate runs after onCreate and onStart, so subclass views are ready when the first
    // intent is handled.
    onHandleNewIntent(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent comes before the hook so that getIntent inside it returns the new intent rather
    // than the launch one.
    setIntent(intent);
    onHandleNewIntent(intent);
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (mPageShowStatHandler != null) {
      mPageShowStatHandler.refreshPageName();
    }
    if (mDelayAction != null) {
      mDelayAction.run();
      // Cleared after running, so each action runs once. An action set while paused runs at the
      // next resume.
      mDelayAction = null;
    }
  }

  public void onHandleNewIntent(Intent intent) {
  }

  protected boolean isOrientationPortrait() {
    return true;
  }

  protected boolean showDefaultHeaderView() {
    return true;
  }

  protected WeltezoHeaderView getHeaderView() {
    return mHeaderView;
  }

  private void initCommonStateView() {
    if (getViewDelegate() == null) {
      return;
    }
    // 1: error view, 2: empty view, 3: loading view
    getViewDelegate().registerStateView(R.layout.layout_common_error, 1);
    getViewDelegate().registerStateView(R.layout.layout_common_empty, 2);
    final WeltezoBaseActivity activity = this;
    // Click listeners are attached again every time a state view is shown, so views inflated later
    // still route to onErrorClick and onEmptyClick.
    getViewDelegate().setOnStateViewShownListener((v, id) -> {
      switch (id) {
        case 1:
          activity.onErrorViewShown(v);
          v.findViewById(R.id.btn_error).setOnClickListener(view -> activity.onErrorClick(view));
          break;
        case 2:
          activity.onEmptyViewShown(v);
          v.findViewById(R.id.tv_empty).setOnClickListener(view -> activity.onEmptyClick(view));
          break;
        case 3:
          activity.onLoadingViewShown(v);
          break;
        default:
          break;
      }
    });
  }

  protected void onEmptyViewShown(View v) {
  }

  protected void onErrorViewShown(View v) {
  }

  protected void onLoadingViewShown(View v) {
  }

  public void onEmptyClick(View v) {
  }

  public void onErrorClick(View v) {
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    if (mLastTouchEvent != null) {
      // The old copy goes back to the MotionEvent pool before it is replaced.
      mLastTouchEvent.recycle();
    }
    // A copy is taken because the framework may reuse ev after dispatch.
    mLastTouchEvent = MotionEvent.obtain(ev);
    return super.dispatchTouchEvent(ev);
  }

  public MotionEvent getLastTouchEvent() {
    return mLastTouchEvent;
  }

  public void setDelayAction(Action delayAction) {
    mDelayAction = delayAction;
  }

  protected void setDarkBackground() {
    View rootView = findViewById(android.R.id.content);
    if (rootView != null) {
      rootView.setBackgroundColor(ContextCompat.getColor(this, R.color.windowBackground));
    }
  }

  protected void setLightBackground() {
    View rootView = findViewById(android.R.id.content);
    if (rootView != null) {
      rootView.setBackgroundColor(Color.WHITE);
    }
  }

  protected String customPageName() {
    return null;
  }

  protected void keepScreenOn(boolean enable) {
    Window window = getWindow();
    if (window == null) {
      return;
    }
    if (enable) {
      // The flag keeps the display awake while this window is visible, until it is cleared.
      window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    } else {
      window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }

}
