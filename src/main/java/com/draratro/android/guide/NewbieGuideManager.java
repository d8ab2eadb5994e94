/*
 * Shows one-time newbie guides and records each in preferences, so later calls for that guide
 * return false. Two guides inflate from a ViewStub over the screen: a hollow overlay cut around an
 * article view, and a touch-through item guide. Two others are popups placed above an anchor view.
 * Guides whose target has no size yet wait for the next global layout and try again. Popups that
 * are showing are kept in a map by key until they dismiss, so callers can close them.
 */
package com.draratro.android.guide;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.weltezo.android.util.PreferenceUtils;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.ViewUtils;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.popup.BasePopupWindow;

import java.util.HashMap;
import java.util.Map;

public class NewbieGuideManager {

  /**
   * In-memory copy of the QA tab flag; null means preferences have not been read yet.
   */
  private Boolean qaTabGuideCache;

  /**
   * Popups that are showing, by key; each entry is removed by that popup's own dismiss listener.
   */
  private Map<String, GuidePopup> guidePopups = new HashMap<>();

  /**
   * Holder idiom: the instance is created when getInstance first loads this class, and class
   * initialization yields exactly one instance.
   */
  private static class SingletonHolder {
    private static NewbieGuideManager instance = new NewbieGuideManager();
  }

  public static NewbieGuideManager getInstance() {
    return SingletonHolder.instance;
  }

  private NewbieGuideManager() {

  }

  public boolean isRecommendArticleGuideShown() {
    return PreferenceUtils.getBooleanOrDefault(AppGlobals.getAppContext(),
        "recommend_article_guide_shown", false);
  }

  /**
   * 显示推荐文章的列表引导
   * @param viewStub guide的viewStub
   * @param articleView 引导中要镂空显示的文章view
   * @return 成功显示或等待布局完成后再显示则返回true,否则返回false
   */
  public boolean showRecommendArticleGuide(ViewStub viewStub, View articleView) {
    if (viewStub == null || articleView == null) {
      return false;
    }

    if (isRecommendArticleGuideShown()) {
      return false;
    }

    // A view that is not laid out yet has zero size. Returning true means the guide is pending,
    // and the result of the retry is not reported to this caller.
    if (articleView.getWidth() <= 0 || articleView.getHeight() <= 0) {
      ViewUtils.addOnceGlobalLayoutListener(articleView,
          () -> retryShowRecommendArticleGuide(viewStub, articleView));

      return true;
    }

    if (!ViewUtils.isViewInScreen(articleView)) {
      // 不在屏幕可见区域内时不显示
      return false;
    }

    viewStub.setLayoutResource(R.layout.layout_newbie_main_article_guide);
    // A ViewStub inflates only once, because it replaces itself in its parent.
    View inflate = viewStub.inflate();

    TextView tvGuide = inflate.findViewById(R.id.tv_guide_text);
    tvGuide.setText("来看超甜的真实恋爱故事，成为恋爱达人");

    TouchThroughHollowFrameLayout fl = inflate.findViewById(R.id.fl_hollow);
    // Every touch reaches this listener, and the overlay removes itself on the main thread whether
    // the touch was inside the hollow or not.
    fl.setClickListener(insideHollow -> dismissGuideView(inflate, insideHollow));

    articleView.getLocationInWindow(ViewUtils.location);

    int left = ViewUtils.location[0];
    int top = ViewUtils.location[1];

    Rect rect = new Rect();
    articleView.getLocalVisibleRect(rect);
    // Left and top come from the window location and the width is the full view width, but the
    // height is only the visible part. For example, a view at (0, 300), 1080 wide, with 400 of its
    // 500px visible gives RectF(0, 300, 1080, 700).
    fl.setHollowRect(new RectF(left, top, left + articleView.getWidth(), top + rect.height()));

    View layoutHeartRoot = inflate.findViewById(R.id.fl_newbie_guide_heart_root);
    // Waits for layout so the heart root's own height is known.
    ViewUtils.addOnceGlobalLayoutListener(layoutHeartRoot, () -> adjustTopMargin(layoutHeartRoot, top));

    // Marked as shown only after the overlay has actually inflated, so the early returns above
    // leave the guide available.
    PreferenceUtils.putBoolean(AppGlobals.getAppContext(),
        "recommend_article_guide_shown", true);

    return true;
  }

  private void retryShowRecommendArticleGuide(ViewStub viewStub, View articleView) {
    showRecommendArticleGuide(viewStub, articleView);
  }

  private static void dismissGuideView(View inflate, boolean insideHollow) {
    AppGlobals.runOnMainThread(() -> removeFromParent(inflate));
  }

  private static void removeFromParent(View inflate) {
    ViewGroup parent = (ViewGroup) inflate.getParent();

    if (parent != null) {
      parent.removeView(inflate);
    }
  }

  private static void adjustTopMargin(View layoutHeartRoot, int top) {
    ViewGroup.MarginLayoutParams lp =
        (ViewGroup.MarginLayoutParams) layoutHeartRoot.getLayoutParams();

    // Puts the heart root's bottom edge bottomMargin above the article's top. For example, top
    // 300, bottomMargin 20 and height 150 give topMargin 130.
    lp.topMargin = top - lp.bottomMargin - layoutHeartRoot.getHeight();
    layoutHeartRoot.setLayoutParams(lp);
  }

  public boolean showQaTabGuide(View anchorView) {
    if (isQaTabGuideShown()) {
      return false;
    }

    // showPopupGuide also returns true when it has only deferred until layout, so the flag is set
    // in that case too.
    boolean popupGuide = showPopupGuide(anchorView, "popup_qa_tab_guide", R.layout.layout_newbie_guide_right_heart);
    // 开始显示即记为已显示
    if (popupGuide) {
      qaTabGuideCache = true;
      PreferenceUtils.putBoolean(AppGlobals.getAppContext(), "qa_tab_guide", true);

      return true;
    }

    return false;
  }

  public boolean isQaTabGuideShown() {
    if (qaTabGuideCache != null) {
      return qaTabGuideCache;
    }

    // Read once from preferences and then served from memory; setQaTabGuideShown keeps both in
    // step.
    qaTabGuideCache = PreferenceUtils.getBooleanOrDefault(AppGlobals.getAppContext(),
        "qa_tab_guide", false);

    return qaTabGuideCache;
  }

  public void setQaTabGuideShown(boolean shown) {
    qaTabGuideCache = shown;
    PreferenceUtils.putBoolean(AppGlobals.getAppContext(), "qa_tab_guide", shown);
  }

  public void dismissQaTabGuide() {
    GuidePopup guidePopup = guidePopups.get("popup_qa_tab_guide");

    if (guidePopup != null) {
      // Any Throwable from dismissing is printed and swallowed.
      try {
        guidePopup.dismiss();
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
  }

  public boolean showArticleLikeGuide(View anchorView) {
    if (isArticleLikeGuideShown()) {
      return false;
    }

    boolean popupGuide = showPopupGuide(anchorView, "popup_article_like_guide", R.layout.layout_newbie_guide_left_heart);

    if (popupGuide) {
      // Unlike the QA tab flag, this flag has no memory cache and is read from preferences on each
      // call.
      PreferenceUtils.putBoolean(AppGlobals.getAppContext(), "article_like_guide", true);

      return true;
    }

    return false;
  }

  public boolean isArticleLikeGuideShown() {
    return PreferenceUtils.getBooleanOrDefault(AppGlobals.getAppContext(),
        "article_like_guide", false);
  }

  public boolean isQaListItemGuideShown() {
    return PreferenceUtils.getBooleanOrDefault(AppGlobals.getAppContext(),
        "qa_list_item_guide", false);
  }

  public void dismissArticleLikeGuide() {
    GuidePopup guidePopup = guidePopups.get("popup_article_like_guide");

    if (guidePopup != null) {
      try {
        guidePopup.dismiss();
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
  }

  public boolean showQaListItemGuide(ViewStub viewStub) {
    if (viewStub == null) {
      return false;
    }

    if (isQaListItemGuideShown()) {
      return false;
    }

    // A non-zero layout resource means this stub was already given a layout, so no second inflate
    // is attempted and the method returns false.
    if (viewStub.getLayoutResource() == 0) {
      viewStub.setLayoutResource(R.layout.layout_qa_item_guide);
      View inflate = viewStub.inflate();

      TouchThroughFrameLayout layout = inflate.findViewById(R.id.qa_item_guide);
      if (layout != null) {
        // The item guide detaches itself on its first touch.
        layout.setClickListener(() -> removeGuideLayout(layout));
      }

      PreferenceUtils.putBoolean(AppGlobals.getAppContext(), "qa_list_item_guide", true);
    } else {
      return false;
    }

    return true;
  }

  private static void removeGuideLayout(TouchThroughFrameLayout layout) {
    ViewUtils.detachFromParent(layout);
  }

  public boolean showPopupGuide(View anchorView, String popupKey, int styleRes) {
    if (anchorView == null) {
      return false;
    }

    int width = anchorView.getWidth();
    int height = anchorView.getHeight();
    if (width <= 0 || height <= 0) {
      // 等待anchor view的width和height都有后才显示
      ViewUtils.addOnceGlobalLayoutListener(anchorView,
          () -> showPopupGuideWhenLaidOut(anchorView, popupKey, styleRes));

      // Returns true while still waiting, the same as for a popup actually shown.
      return true;
    }

    GuidePopup guidePopup = new GuidePopup(anchorView.getContext(), styleRes);
    // The listener removes this key from the map, so an entry does not outlive its popup.
    guidePopup.setOnDismissListener(() -> dismissPopupGuide(popupKey));
    guidePopup.showAt(anchorView);
    // A later popup under the same key replaces the earlier entry in the map.
    guidePopups.put(popupKey, guidePopup);

    return true;
  }

  private void showPopupGuideWhenLaidOut(View anchorView, String popupKey, int styleRes) {
    showPopupGuide(anchorView, popupKey, styleRes);
  }

  private void dismissPopupGuide(String popupKey) {
    GuidePopup guidePopup = guidePopups.remove(popupKey);
  }

  /**
   * Popup that shows a guide layout above its anchor. It is neither focusable nor
   * outside-touchable, and a tap on its content dismisses it.
   */
  private static class GuidePopup extends BasePopupWindow {

    private View contentView;

    public GuidePopup(Context context, int styleRes) {
      super(context, styleRes);

      this.popupWindow.setOutsideTouchable(false);
      this.popupWindow.setFocusable(false);
    }

    @Override
    protected View createContentView(Context context) {
      // styleRes is the layout resource that gets inflated here.
      contentView = LayoutInflater.from(context).inflate(styleRes, null, false);
      contentView.setOnClickListener(this::onContentClick);

      // The position is worked out after the content's first layout, when its width and height are
      // known.
      ViewUtils.addOnceGlobalLayoutListener(contentView, this::updatePosition);

      return contentView;
    }

    private void onContentClick(View v) {
      popupWindow.dismiss();
    }

    private void updatePosition() {
      View anchorView = getAnchorView();
      if (anchorView == null) {
        return;
      }

      View contentViewGroup = contentView.findViewById(R.id.fl_content);
      ViewGroup.MarginLayoutParams lp =
          (ViewGroup.MarginLayoutParams) contentViewGroup.getLayoutParams();

      anchorView.getLocationInWindow(ViewUtils.location);
      int anchorViewLeft = ViewUtils.location[0];
      int anchorViewTop = ViewUtils.location[1];

      int anchorViewWidth = anchorView.getWidth();

      int height = contentView.getHeight();
      int width = contentView.getWidth();

      int x, y;
      int extraMarginHorizontal = 0;
      int bottomSpace = ScreenUtils.dpToPx(4.0F);

      if (lp != null) {
        extraMarginHorizontal = lp.leftMargin + lp.rightMargin;
      }

      // Centres the content on the anchor's horizontal centre, shifted by half of fl_content's
      // horizontal margins. With RIGHT gravity, x is measured from the right edge: real width
      // 1080, anchor centre 940, width 200 and margins 20 give 1080 - 940 - 100 + 10 = 50.
      // Otherwise, anchor left 100 and width 80 with the same content give 140 - 100 + 10 = 50.
      if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
        x = ScreenUtils.getRealWidth() - (anchorViewLeft + anchorViewWidth / 2) - width / 2 + extraMarginHorizontal / 2;
      } else {
        x = anchorViewLeft + anchorViewWidth / 2 - width / 2 + extraMarginHorizontal / 2;
      }

      // Sits above the anchor with a 4dp gap; for example, anchor top 1800, height 150 and a 12px
      // gap give 1638.
      y = anchorViewTop - height - bottomSpace;
      popupWindow.update(x, y, width, height);
    }
  }
}
