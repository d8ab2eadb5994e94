/*
 * Base dialog fragment that adds page tracking, shared state views, a deferred action and dismiss
 * and cancel callbacks. onCreate creates a PageTracker. onViewCreated registers the error and
 * empty state views and a listener that passes state ids 0 to 3 to overridable hooks and attaches
 * click handlers. onStart runs the action given to setDelayAction one time. Each onPageShow
 * reports a page switch with the params from statPageShowPublicParams. Dismiss and cancel are
 * passed on to this class's own listeners, which receive the fragment itself.
 */
package com.draratro.android.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.weltezo.android.util.EmptyErrorViews;
import com.draratro.android.R;
import com.draratro.android.log.AppLogger;
import com.draratro.android.stat.PageTracker;
import com.melbelio.easylib.base.view.BaseDialogFragment;
import com.melbelio.easylib.base.vm.BaseViewModel;
import com.melbelio.easylib.functions.Action;

import java.util.HashMap;
import java.util.Map;

public class WeltezoBaseDialogFragment<T extends BaseViewModel> extends BaseDialogFragment<T> {

  private OnDismissListener mOnDismissListener;
  private OnCancelListener mOnCancelListener;
  private Action mDelayAction;
  /**
   * Set only by showFragment; it stays null when the dialog is shown another way.
   */
  private FragmentManager mFragmentManager;
  private PageTracker mPageShowStatHandler;

  /**
   * Convenience method to show a custom dialog fragment
   *
   * @param fragmentManager Activity Fragment Manager
   * @param dialog          Custom dialog fragment instance
   */
  public static void show(FragmentManager fragmentManager, DialogFragment dialog) {
    // The tag is the simple class name, so two dialogs of the same class share one tag.
    dialog.show(fragmentManager, dialog.getClass().getSimpleName());
  }

  public void showFragment(FragmentManager fragmentManager) {
    mFragmentManager = fragmentManager;
    show(fragmentManager, this.getClass().getSimpleName());
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mPageShowStatHandler = new PageTracker(this, customPageName());
  }

  public void setDelayAction(Action delayAction) {
    mDelayAction = delayAction;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    initCommonStateView();
  }

  private void initCommonStateView() {
    // Without a view delegate no state views are registered, and the hooks below are never called.
    if (getViewDelegate() == null) {
      return;
    }
    // 0: content view, 1: error view, 2: empty view, 3: loading view
    getViewDelegate().registerStateView(R.layout.layout_common_error, 1);
    getViewDelegate().registerStateView(R.layout.layout_common_empty, 2);
    final WeltezoBaseDialogFragment fragment = this;
    getViewDelegate().setOnStateViewShownListener((v, id) -> {
      switch (id) {
        case 0:
          fragment.onContentViewShown(v);
          break;
        case 1:
          fragment.onErrorViewShown(v);
          // Both the error button and the error icon route to onErrorClick.
          EmptyErrorViews.getErrorButton(v).setOnClickListener(view -> fragment.onErrorClick(view));
          EmptyErrorViews.getErrorIconView(v).setOnClickListener(view -> fragment.onErrorClick(view));
          break;
        case 2:
          fragment.onEmptyViewShown(v);
          TextView textView = EmptyErrorViews.getEmptyView(v);
          // The empty view may lack a text view, in which case no click handler is attached.
          if (textView != null) {
            textView.setOnClickListener(view -> fragment.onEmptyClick(view));
          }
          break;
        case 3:
          fragment.onLoadingViewShown(v);
          break;
        default:
          break;
      }
    });
  }

  @Override
  public void onStart() {
    super.onStart();
    // Unlike the activity, the deferred action runs in onStart; it is cleared so it runs once.
    if (mDelayAction != null) {
      mDelayAction.run();
      mDelayAction = null;
    }
  }

  protected void onContentViewShown(View v) {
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

  public interface OnDismissListener {
    void onDismiss(DialogFragment fragment);
  }

  public void setOnDismissListener(OnDismissListener onDismissListener) {
    mOnDismissListener = onDismissListener;
  }

  public interface OnCancelListener {
    void onCancel(DialogFragment fragment);
  }

  public void setOnCancelListener(OnCancelListener onCancelListener) {
    mOnCancelListener = onCancelListener;
  }

  @Override
  public void onDismiss(@NonNull DialogInterface dialog) {
    // The base handling runs first, then logging, then the listener, which receives this fragment
    // and not the DialogInterface.
    super.onDismiss(dialog);
    AppLogger.log("%s onDismiss", this);
    if (mOnDismissListener != null) {
      mOnDismissListener.onDismiss(this);
    }
  }

  @Override
  public void onCancel(@NonNull DialogInterface dialog) {
    super.onCancel(dialog);
    if (mOnCancelListener != null) {
      mOnCancelListener.onCancel(this);
    }
  }

  protected void keepScreenOn(boolean enable) {
    Activity activity = getActivity();
    if (activity == null) {
      return;
    }
    if (enable) {
      // The flag is set on the host activity's window, so it stays after the dialog closes until
      // cleared.
      activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    } else {
      activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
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
  public void onPageShow() {
    super.onPageShow();
    AppLogger.log("Page %s shown", this);
    if (mPageShowStatHandler != null) {
      // Each time the page is shown it is reported with switchPage, not enterPage as in the
      // activity.
      mPageShowStatHandler.switchPage(statPageShowPublicParams());
    }
  }

  protected String customPageName() {
    return null;
  }
}
