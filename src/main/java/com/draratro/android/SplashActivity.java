/*
 * Shows the launch screen and then hands off to the main screen. onCreate either shows a cached
 * splash ad with a three-second skip countdown, or plays the logo animation, after which a first
 * run may ask for the phone-state permission. Every path ends in gotoMain, which disposes the
 * countdown, opens main and finishes this activity. The timer, the skip button, the ad click, the
 * permission flow and the dialog's cancel listener can each call it. The static cold-start flag
 * lets later launches in the same process skip the logo animation.
 */
package com.draratro.android;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.lib.ui.ActivityHelper;
import com.weltezo.android.manager.rxpermission.RxPermissions;
import com.weltezo.android.polo.AD;
import com.weltezo.android.util.DeepLinkRouter;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.Navigator;
import com.weltezo.android.util.PreferenceUtils;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.module.user.view.QuickLoginHelper;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.base.WeltezoBaseActivity;
import com.draratro.android.log.AppLogger;
import com.draratro.android.manager.SplashManager;
import com.draratro.android.module.home.model.RecommendPageModel;
import com.draratro.android.stat.PageName;
import com.draratro.android.stat.Stat;
import com.draratro.android.utils.RXTimer;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Locale;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;

@PageName("first_welcome")
public class SplashActivity extends WeltezoBaseActivity {
  /**
   * Static so it outlives this activity; onDestroy clears it, so only the first splash in a
   * process plays the logo animation.
   */
  private static boolean isColdStart = true;
  @Nullable private Disposable mDisposable;
  /**
   * Read once in onCreate; it stays false until doAnimationEndAction has stored the preference,
   * which decides whether the permission dialog may appear.
   */
  boolean mActivate;
  private LottieAnimationView mLogoView;
  @Nullable private ImageView mIvSplash;
  @Nullable private TextView mTvSkip;
  private AD mAD;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ActivityHelper.attach(this);

    // When this activity is not the task root and was started by a launcher MAIN intent, the app's
    // task already exists, so this extra copy finishes instead of showing a second splash.
    if (!isTaskRoot() && getIntent() != null) {
      final String intentAction = getIntent().getAction();
      final boolean isLaunchIntent =
          getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
              && Intent.ACTION_MAIN.equals(intentAction);
      if (isLaunchIntent) {
        finish();
        return;
      }
    }

    mActivate = PreferenceUtils.getBoolean2(AppGlobals.getAppContext(), "key_activate");

    // A non-null ad from SplashManager selects the ad path; null selects the logo animation.
    mAD = SplashManager.getInstance().getSplashAd();
    AppLogger.debug("splash ad = " + mAD);

    mLogoView = findViewById(R.id.logo);
    if (mAD != null) {
      RecommendPageModel.registerSlideListener();
      loadSplashAD(mAD);
    } else {
      loadNormalSplash();
    }

    getWindow().setBackgroundDrawable(null);
  }

  @Override
  protected Map<String, String> statPageShowPublicParams() {
    Map<String, String> params = super.statPageShowPublicParams();
    // Tags page-show stats with the ad id only when an ad is shown; clickStat sends the same two
    // keys.
    if (mAD != null) {
      params.put("qe_type", String.valueOf(15));
      params.put("qe_post_id", String.valueOf(mAD.id));
    }
    return params;
  }

  private void startAnimation() {
    if (mLogoView != null) {
      mLogoView.playAnimation();
    }
  }

  private void stopAnimation() {
    if (mLogoView != null) {
      mLogoView.cancelAnimation();
    }
  }

  private void gotoMain() {
    // Disposes the countdown first, so its completion cannot call gotoMain again after the skip
    // button or an ad click already did.
    RXTimer.dispose(mDisposable);

    Navigator.openMain(this);
    finish();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    RXTimer.dispose(mDisposable);
    stopAnimation();
    isColdStart = false;
  }

  private void loadSplashAD(final AD ad) {
    updatePageProperties();

    mLogoView.setVisibility(View.GONE);

    mIvSplash = findViewById(R.id.iv_splash);
    mTvSkip = findViewById(R.id.tv_skip);
    // Loads the ad image from its local file path; the logo view was hidden just before.
    Glide.with(mIvSplash).load(ad.localImagePath).into(mIvSplash);
    @ColorInt int bgColor = ContextCompat.getColor(AppGlobals.getAppContext(), R.color.constant_black50);
    mTvSkip.setBackground(DrawableUtils.createSolidDrawable(bgColor, ScreenUtils.dpToPx(16.0F)));
    // Each value the countdown emits is written into the skip label. Completion and errors both
    // lead to main, so the ad shows for about three seconds unless it is clicked.
    mDisposable =
        RXTimer.countdownSeconds(3)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                new Consumer<Integer>() {
                  @Override
                  public void accept(Integer s) throws Exception {
                    AppLogger.debug("loadSplashAD " + s);
                    mTvSkip.setText(String.format(Locale.CHINA, "跳过 %d", s));
                  }

                },
                new Consumer<Throwable>() {
                  @Override
                  public void accept(Throwable throwable) throws Exception {

                    AppLogger.error(Log.getStackTraceString(throwable));

                    gotoMain();
                  }
                },
                new Action() {
                  @Override
                  public void run() throws Exception {
                    gotoMain();
                  }
                });

    final SplashActivity activity = this;
    mIvSplash.setOnClickListener(
        v -> {
          // A click on an ad without a jump URL does nothing; otherwise the click is counted, main
          // is opened first and the deep link second.
          if (!TextUtils.isEmpty(ad.getJumpUrl())) {
            activity.clickStat("ad_click");
            activity.gotoMain();
            DeepLinkRouter.openUri(activity, ad.getJumpUrl(), false);
          }
        });
    mTvSkip.setOnClickListener(
        v -> {
          activity.clickStat("skip_click");
          activity.gotoMain();
        });
  }

  private void loadNormalSplash() {
    // Both forms of the end callback, with and without isReverse, are overridden, and each runs
    // doAnimationEndAction.
    mLogoView.addAnimatorListener(
        new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation, boolean isReverse) {
            doAnimationEndAction();
          }

          @Override
          public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            doAnimationEndAction();
          }
        });

    // A warm start (isColdStart false) goes straight to main without playing the logo, even though
    // the listener is already registered.
    if (isColdStart) {
      startAnimation();
    } else {
      gotoMain();
    }
  }

  @Override
  protected int getLayoutResID() {
    return R.layout.activity_splash;
  }

  @Override
  protected boolean showDefaultHeaderView() {
    return false;
  }

  private void doAnimationEndAction() {
    // Goes straight to main when the app was already activated or READ_PHONE_STATE is held.
    // Otherwise it shows a dialog that the back key cannot dismiss, and its button starts the
    // permission request, which opens main itself when it finishes.
    if (mActivate || EasyPermissions.hasPermissions(AppGlobals.getAppContext(), Manifest.permission.READ_PHONE_STATE)) {
      gotoMain();

    } else {
      final SplashActivity activity = this;
      new AlertDialog.Builder(this)
          .setTitle("权限申请")
          .setMessage("为了正常识别手机设备、运营商网络和本机号码，进行手机认证，保证账号安全")
          .setPositiveButton("我知道了", (dialog, which) -> {
            activity.requestPermission();
            dialog.dismiss();
          })
          .setCancelable(false)
          .setOnCancelListener(dialog -> activity.gotoMain())
          .show();
    }

    // Stores the activated flag after the first check. For example, a first launch without the
    // permission shows the dialog, and later launches skip it even if the permission was denied.
    if (!mActivate) {
      PreferenceUtils.putBoolean(AppGlobals.getAppContext(), "key_activate", true);
    }
  }

  private void requestPermission() {
    RxPermissions rxPermissions = new RxPermissions(this);
    rxPermissions.setShowRationale(false);
    rxPermissions
        .request2("", Manifest.permission.READ_PHONE_STATE)
        .compose(rxPermissions.allGrantedTransformer())
        .doFinally(new Action() {
           @Override
           public void run() throws Exception {
             gotoMain();
           }
         })
        .subscribe(new Consumer<Boolean>() {
             @Override
             public void accept(Boolean allGranted) throws Exception {
               onPermissionResult(allGranted);
             }

            public void onPermissionResult(Boolean allGranted) throws Exception {
              AppLogger.debug("permission result " + allGranted);
              // Only a full grant triggers the quick-login preload.
              if (allGranted) {
                QuickLoginHelper.getInstance().preLogin();
              }
            }
          },
          new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
              onPermissionError(throwable);
            }

            public void onPermissionError(Throwable throwable) throws Exception {
              AppLogger.error(Log.getStackTraceString(throwable));
            }
          },
          new Action() {
            @Override
            public void run() throws Exception {
              AppLogger.debug("onComplete");
            }
          });
  }


  private void clickStat(String elementName) {
    // Clicks are tracked only on the ad path; without an ad this returns silently.
    if (mAD == null) {
      return;
    }
    Stat.controlHit(pageName(), elementName).put("qe_type", String.valueOf(15))
        .put("qe_post_id", String.valueOf(mAD.id))
        .send2();
  }
}
