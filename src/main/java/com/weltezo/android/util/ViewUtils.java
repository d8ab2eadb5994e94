/*
 * Static view helpers for positioning, backgrounds, RecyclerView spacing and scrolling,
 * ImageSwitcher setup, click filtering, one-shot tree listeners and image sizing. Most of them are
 * independent; the shared state is the static location array and the static lastClickTime, and
 * fitImageLayout and buildThumbnailUrl both scale against imageBaseSize.
 */
package com.weltezo.android.util;

import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weltezo.android.message.db.entity.ChatMessage;
import com.weltezo.android.widget.ease.EaseInterpolators;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;
import com.melbelio.easylib.widget.SpaceItemDecoration;

public class ViewUtils {
    /**
     * Shared buffer filled by getWindowLocation and isViewInScreen; each call overwrites it, so
     * callers must read or copy the values before the next call.
     */
    public static final int[] location = new int[2];

    public static int[] getWindowLocation(View view) {
        view.getLocationInWindow(location);
        return location;
    }

    /**
     * View.setBackground can replace the padding with the drawable's own padding, so all four
     * sides are saved first and restored afterwards.
     */
    public static void setBackgroundKeepPadding(View v, Drawable drawable) {
        int paddingLeft = v.getPaddingLeft();
        int paddingTop = v.getPaddingTop();
        int paddingRight = v.getPaddingRight();
        int paddingBottom = v.getPaddingBottom();

        v.setBackground(drawable);
        v.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Returns half of the shorter side, trying the laid-out size, then the LayoutParams, then an
     * unconstrained measure; e.g. 120x80 gives 40, and -1 means no positive size was found.
     */
    public static int getRadius(View view) {
        if (view == null) {
            return -1;
        }
        int width = view.getWidth();
        int height = view.getHeight();
        if (width <= 0 || height <= 0) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp != null) {
                // MATCH_PARENT and WRAP_CONTENT are negative constants, so such params fail the
                // next check and fall through to measuring.
                width = lp.width;
                height = lp.height;
            }
        }
        if (width <= 0 || height <= 0) {
            // A spec of 0 is UNSPECIFIED, so the view reports its content size.
            view.measure(0, 0);

            width = view.getMeasuredWidth();
            height = view.getMeasuredHeight();
        }
        if (width <= 0 || height <= 0) {
            return -1;
        }
        return Math.min(width, height) / 2;
    }

    public static View detachFromParent(View view) {
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        }
        return view;
    }

    public static RecyclerView addSpaceDecoration(RecyclerView rv, int spaceSize,
                                                  int lastItemTrailingSpace) {
        rv.addItemDecoration(new SpaceItemDecoration(
                spaceSize, 8,
                (viewType, position, spanIndex) -> getSpacingForPosition(
                    rv, lastItemTrailingSpace, viewType, position, spanIndex
        )));

        return rv;
    }

    /**
     * Returns lastSpacing for every item except the last, which gets 0; with 5 items, positions 0
     * to 3 get lastSpacing and position 4 gets 0. viewType and spanIndex are ignored, and the
     * adapter must be set.
     */
    private static int getSpacingForPosition(RecyclerView parent, int lastSpacing,
                                            int viewType, int position, int spanIndex) {
        int last = parent.getAdapter().getItemCount() - 1;
        if (position >= last) {
            return 0;
        }
        return lastSpacing;
    }

    public static ImageSwitcher setupImageSwitcher(ImageSwitcher sw,
                                                   boolean crossAnimation,
                                                   @ColorInt Integer tintColor) {
        if (sw == null) {
            return sw;
        }

        // ViewSwitcher.setFactory creates and adds two children immediately, so the factory is
        // installed only on an empty switcher, which keeps repeat calls from stacking extra views.
        if (sw.getChildCount() == 0) {
            sw.setFactory(() -> {
                // Each generated child fills the switcher and takes the optional tint as a color
                // filter.
                ImageView v = new ImageView(sw.getContext());
                if (tintColor != null) {
                    v.setColorFilter(tintColor);
                }
                v.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                ));
                return v;
            });
        }

        if (crossAnimation) {
            setSwitchAnimation(sw);
        }

        return sw;
    }

    /**
     * The incoming image fades in while scaling up from half size about its center, and the
     * outgoing one does the reverse, each over 300 ms.
     */
    private static ImageSwitcher setSwitchAnimation(ImageSwitcher sw) {
        AnimationSet animationSet;

        // The first image shown appears without the in animation.
        sw.setAnimateFirstView(false);

        Animation in = new AlphaAnimation(.0f, 1.0f);
        animationSet = new AnimationSet(true);
        animationSet.addAnimation(in);
        animationSet.addAnimation(new ScaleAnimation(
                .5f, 1f, .5f, 1f,
                Animation.RELATIVE_TO_SELF, .5f,
                Animation.RELATIVE_TO_SELF, .5f
        ));
        animationSet.setDuration(300);
        animationSet.setInterpolator(ViewUtils::inInterpolate);
        animationSet.setFillBefore(true);
        sw.setInAnimation(animationSet);

        Animation out = new AlphaAnimation(1.0f, .0f);
        animationSet = new AnimationSet(true);
        animationSet.addAnimation(out);
        animationSet.addAnimation(new ScaleAnimation(
                1f, .5f, 1f, .5f,
                Animation.RELATIVE_TO_SELF, .5f,
                Animation.RELATIVE_TO_SELF, .5f
        ));
        animationSet.setDuration(300);
        animationSet.setInterpolator(ViewUtils::outInterpolate);
        sw.setOutAnimation(animationSet);

        return sw;
    }

    /**
     * The in and out interpolators delegate to the same ease curve, so both halves of a switch
     * share the same timing.
     */
    private static float inInterpolate(float t) {
        return EaseInterpolators.EaseInterpolator.getInterpolation(t);
    }

    private static float outInterpolate(float t) {
        return EaseInterpolators.EaseInterpolator.getInterpolation(t);
    }

    /**
     * The size unit is dp through COMPLEX_UNIT_DIP, so the title does not follow the user's
     * font-scale setting as sp would.
     */
    private static void applyTitleStyle(TextView title) {
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
        title.setSingleLine();
        title.setTextColor(title.getContext().getResources().getColor(R.color.divider_color));
        title.setTypeface(ResourcesCompat.getFont(
                title.getContext(), R.font.futura_lt_heavy));
    }

    public static final TextViewCreateCallback textViewCreator = title -> {
        applyTitleStyle(title);
    };

    public interface TextViewCreateCallback {
        void onCreate(@NonNull TextView tv);
    }

    /**
     * Passing the same listener as single and double click makes it fire once per tap or once per
     * quick pair: taps at 0 and 200 ms give one call at 200 ms, while taps at 0 and 400 ms give
     * calls at 310 and 710 ms.
     */
    public static void setThrottledClickListener(View v,
                                                 View.OnClickListener listener) {
        setDoubleClickListener(v, listener, listener);
    }

    public static void setDoubleClickListener(View v,
                                              View.OnClickListener singleClickListener,
                                              View.OnClickListener doubleClickListener) {
        if (v == null) {
            return;
        }
        if (singleClickListener == null && doubleClickListener == null) {
            return;
        }
        v.setOnClickListener(new View.OnClickListener() {
            // Per-listener state: the time of an unpaired first tap, and the delayed single-click
            // task that a second tap cancels.
            private long lastClick;
            private Runnable command;

            @Override
            public void onClick(View view) {
                long now = SystemClock.elapsedRealtime();
                // Resetting to 0 makes a third quick tap start a new pair rather than count as
                // another double click.
                if (now - lastClick < 300) {
                    lastClick = 0;
                    if (command != null) {
                        v.getHandler().removeCallbacks(command);
                    }
                    if (doubleClickListener != null) {
                        doubleClickListener.onClick(v);
                    }
                } else {
                    lastClick = now;
                    if (singleClickListener != null) {
                        View.OnClickListener l = singleClickListener;
                        command = () -> l.onClick(v);
                        // The 310 ms delay sits just past the 300 ms pairing window, so a second
                        // tap inside the window arrives before the pending single click runs.
                        v.postDelayed(command, 310);
                    }
                }
            }
        });
    }

    public static void setScrollToTopOnClick(@NonNull View v, @NonNull RecyclerView rv) {
        setThrottledClickListener(v, (view) -> {
            scrollToTop(rv);
        });
    }

    /**
     * Any Throwable, such as one from a missing adapter or from a layout manager that is not a
     * LinearLayoutManager, is printed and ignored.
     */
    public static void scrollToTop(@NonNull RecyclerView rv) {
        try {
            RecyclerView.Adapter adapter = rv.getAdapter();
            if (adapter.getItemCount() <= 0) {
                return;
            }
            LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
            // jump close to the top first so the smooth scroll stays short
            if (lm.findFirstVisibleItemPosition() >= 2) {
                rv.scrollToPosition(2);
            }
            rv.smoothScrollToPosition(0);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * One timestamp is shared by every view that uses setDebouncedClickListener, so a click on any
     * of them within 300 ms of the last accepted click anywhere is dropped.
     */
    public static long lastClickTime = 0;

    public static void setDebouncedClickListener(@NonNull View v,
                                                 @NonNull View.OnClickListener listener) {
        if (v == null) {
            return;
        }
        v.setOnClickListener((view) -> {
            long ts = System.currentTimeMillis();
            if (Math.abs(ts - lastClickTime) < 300) {
                return;
            }
            lastClickTime = ts;
            listener.onClick(view);
        });
    }

    /**
     * True only if the view's full bounds, in window coordinates, lie within 0 and the ScreenUtils
     * width and height; a 100 px tall view at y 1900 on a 1920 px screen has its bottom at 2000
     * and fails.
     */
    public static boolean isViewInScreen(@NonNull View v) {
        if (v == null) {
            return false;
        }
        v.getLocationInWindow(location);

        int right = location[0] + v.getWidth();
        int bottom = location[1] + v.getHeight();

        return location[0] >= 0 && location[1] >= 0
                && right <= ScreenUtils.getScreenWidth()
                && bottom <= ScreenUtils.getScreenHeight();
    }

    public static void addOnceGlobalLayoutListener(View target,
                                                   ViewTreeObserver.OnGlobalLayoutListener listener) {
        target.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself before calling the wrapped one, so it runs
                        // once even if that listener triggers another layout.
                        target.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        if (listener != null) {
                            listener.onGlobalLayout();
                        }
                    }
                }
        );
    }


    public static void addOnceDrawListener(View target, ViewTreeObserver.OnDrawListener listener) {
        if (target == null || listener == null) {
            return;
        }
        target.getViewTreeObserver().addOnDrawListener(
                new ViewTreeObserver.OnDrawListener() {

                    private void removeSelf(View target) {
                        target.getViewTreeObserver().removeOnDrawListener(this);
                    }
                    @Override
                    public void onDraw() {
                        // Removal goes through AppGlobals.runOnMainThread instead of being done
                        // directly here, because ViewTreeObserver does not allow removing a draw
                        // listener inside onDraw.
                        AppGlobals.runOnMainThread(() -> removeSelf(target));
                        listener.onDraw();
                    }
                }
        );
    }

    /**
     * Base size in px for fitted images and thumbnails, derived from 150dp; minImageSize is the
     * 80dp floor for either side.
     */
    private static final int imageBaseSize = ScreenUtils.dpToPx(150);
    private static final int minImageSize = ScreenUtils.dpToPx(80);

    public static void fitImageLayout(ImageView iv, int w, int h) {
        // Scales so that the larger side becomes imageBaseSize, keeping the aspect ratio and
        // enlarging small images too, then raises each side to at least minImageSize; with a 150
        // px base and an 80 px floor, 600x300 becomes 150x75 and then 150x80.
        float ref = Math.max((float) w / imageBaseSize, (float) h / imageBaseSize);
        ViewGroup.LayoutParams lp = iv.getLayoutParams();
        lp.width = (int) (w/ ref);
        lp.height = (int) (h / ref);
        if (lp.width < minImageSize) {
            lp.width = minImageSize;
        }
        if (lp.height < minImageSize) {
            lp.height = minImageSize;
        }
        iv.requestLayout();
    }

    public static String buildThumbnailUrl(ChatMessage.ImageContent imageContent) {
        // Without a remote URL, the local path, or an empty string, is used as is.
        if (TextUtils.isEmpty(imageContent.url)) {
            return imageContent.localFilePath != null ? imageContent.localFilePath : "";
        }
        // Resizes only when both sides exceed the base, choosing a target that brings the shorter
        // side to the base size: with a 150 px base, 600x300 gives ratio 2 and w_300, and 300x900
        // gives ratio 2 and h_450.
        float ref = Math.min((float) imageContent.width / imageBaseSize,
                (float) imageContent.height / imageBaseSize);
        if (ref > 1) {
            // The separator is & if the URL already contains ?, and ? otherwise; it is held in an
            // int, so the cast back to char is needed to append the character rather than its
            // number.
            int arg = imageContent.url.lastIndexOf('?') != -1 ? '&' : '?';
            if (imageContent.width > imageContent.height) {
                return imageContent.url
                        + (char) arg
                        + "x-oss-process=image/resize,w_"
                        + ((int) (imageContent.width / ref));
            } else {
                return imageContent.url
                        + (char) arg
                        + "x-oss-process=image/resize,h_"
                        + ((int) (imageContent.height / ref));
            }
        }
        return imageContent.url;
    }
}
