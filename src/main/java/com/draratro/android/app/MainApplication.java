/*
 * Sets up process-wide services when the application starts. onCreate initialises globals, crash
 * reporting, analytics and the HTTP response pipeline in every process. It then runs the rest only
 * in the main process: player, messaging, splash ads, per-user database and login, view-binding
 * adapters and pull-to-refresh defaults. initBizHttpProtocols registers a chain of response
 * interceptors with ApiClient, and initDefaultSmartRefreshLayout sets the default header and
 * footer for SmartRefreshLayout.
 */
package com.draratro.android.app;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import cn.uc.android.lib.valuebinding.binding.BindingConfig;
import cn.uc.android.lib.valuebinding.binding.ViewBindingContext;
import cn.uc.android.library.easyipc.util.IPCUtil;

import com.au.callevex.PlayController;
import com.au.callevex.exo.ExoPlayerWrapper;
import com.au.beldelix.collection.CollectionUtil;
import com.au.beldelix.init.UtilsInit;
import com.au.beldelix.scheduling.Asserts;
import com.au.beldelix.scheduling.ContextHolder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.stetho.Stetho;
import com.weltezo.android.db.QrDatabase;
import com.weltezo.android.manager.AnalyticsInitializer;
import com.weltezo.android.manager.AppForegroundTracker;
import com.weltezo.android.manager.CrashReporter;
import com.weltezo.android.manager.LaunchTaskManager;
import com.weltezo.android.manager.SecurityGuardHelper;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.message.service.MessageBroker;
import com.weltezo.android.message.service.Messenger;
import com.weltezo.android.widget.parallaxbacklayout.ParallaxBackHelper;
import com.draratro.android.R;
import com.draratro.android.dsbridge.DWebView;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.ListData;
import com.draratro.android.http.PendingRequests;
import com.draratro.android.http.ResponseProcessor;
import com.draratro.android.log.AppLogger;
import com.draratro.android.manager.SplashManager;
import com.draratro.android.module.home.binding.ArticleItemBindings;
import com.draratro.android.module.home.model.RecommendPageModel;
import com.draratro.android.pojo.ContentItem;
import com.draratro.android.pojo.RequestIdSupport;
import com.draratro.android.stat.JsStatHandler;
import com.draratro.android.stat.utextend.ExposureTracker;
import com.draratro.android.widget.ProverbRefreshHeader;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.DefaultRefreshFooterCreator;
import com.scwang.smartrefresh.layout.api.DefaultRefreshHeaderCreator;
import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;

import com.weltezo.android.module.user.view.QuickLoginHelper;
import com.weltezo.android.manager.social.SessionExpiredHandler;

public class MainApplication extends Application {

  static {
    // Loads the native library when the class is loaded, which is before onCreate runs.
    System.loadLibrary("qer");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    AppLogger.info("app starting...");

    // Runs first so that later steps can use AppGlobals' context and main handler.
    AppGlobals.init(this);
    CrashReporter.getInstance();
    // isRelease returns true, so assertions end up disabled.
    Asserts.setEnabled(!AppGlobals.isRelease());

    UtilsInit.init();

    ContextHolder.init(this);
    SecurityGuardHelper.getInstance();

    AnalyticsInitializer.getInstance().init(this);
    ExposureTracker.getInstance().init(this);

    initBizHttpProtocols();

    MessageBroker.getInstance().init(this);

    final MainApplication application = this;
    // Everything in this block runs only in the main process; other processes stop after the
    // message broker setup.
    IPCUtil.runInMainProcess(this, () -> {

      LaunchTaskManager.getInstance().start();

      Stetho.initializeWithDefaults(application);

      ExoPlayerWrapper.initialize(application);
      PlayController.getInstance().init(application, false);

      application.registerActivityLifecycleCallbacks(ParallaxBackHelper.getInstance());

      Messenger.getInstance().init(application);

      SplashManager.getInstance().loadAds();

      long currentUserId = UserManager.getInstance().getUserId();
      // Only a positive user id opens the per-user QR database, on a separate thread so that its
      // setup runs off the main thread.
      if (currentUserId > 0) {
        new Thread(() -> QrDatabase.init(application, currentUserId)).start();
      }

      // Messaging login also needs a non-empty session id.
      if (currentUserId > 0 && !TextUtils.isEmpty(UserManager.getInstance().getSessionId())) {
        Messenger.getInstance().login(UserManager.getInstance().getUser());
      }
      // Tells value binding how to fill ImageViews. A String is loaded through Glide with the
      // default avatar as placeholder, a Drawable is set directly, and any other value is ignored.
      ViewBindingContext.getInstance()
          .registerConsumerCreator(
              ImageView.class,
              (ViewBindingContext.ValueConsumerCreator<ImageView, Object>)
                  view ->
                      (imageView, value) -> {
                        if (value instanceof String) {
                          Glide.with(imageView)
                              .load(value)
                              .apply(RequestOptions.placeholderOf(R.drawable.ic_default_avatar))
                              .into(imageView);
                        } else if (value instanceof Drawable) {
                          imageView.setImageDrawable((Drawable) value);
                        }
                      });

      // A binding update from a background thread shows a short toast with the thread name and
      // key.
      BindingConfig.setBackgroundWarning(
          (threadName, key) ->
              Toast.makeText(
                      application.getApplicationContext(),
                      "WARNING: calling from background thread: " + threadName + ", key=" + key,
                      Toast.LENGTH_SHORT)
                  .show());
      // Binding errors are rethrown as crashes in non-release builds and reported otherwise; since
      // isRelease returns true, they are reported.
      BindingConfig.setExceptionHandler(
          t -> {
            if (!AppGlobals.isRelease()) {
              throw new RuntimeException(t);
            } else {
              CrashReporter.getInstance().reportException(t);
            }
          });

      AppLogger.debug("device utdid: %s", com.ut.device.UTDevice.getUtdid(application));
      AppForegroundTracker.getInstance().register(application);

      application.initDefaultSmartRefreshLayout();
      DWebView.setStatHandler(new JsStatHandler());
      ArticleItemBindings.loadWaveData();
      RecommendPageModel.registerSlideListener();
      QuickLoginHelper.getInstance().preLogin();
      ArticleItemBindings.loadWaveData();
    });
  }

  /**
   * Adds four interceptors to one ResponseProcessor, which is then registered with ApiClient. They
   * record the response for pending requests, stamp request ids, filter content lists and handle
   * expired sessions.
   */
  private void initBizHttpProtocols() {
    ResponseProcessor responseProcessor = new ResponseProcessor();
    responseProcessor.addInterceptor(
        response -> PendingRequests.getInstance().recordBizResponse(response.requestId, response));
    responseProcessor.addInterceptor(
        response -> {
          if (response.data instanceof ListData) {
            ListData listData = (ListData) response.data;
            // Only the first element's type is checked before every element is cast, so the list
            // is treated as uniform. Each item then gets response.requestId.
            if (CollectionUtil.first(listData.list) instanceof RequestIdSupport) {
              for (Object item : listData.list) {
                ((RequestIdSupport) item).setRequestId(response.requestId);
              }
            }
          } else if (response.data instanceof RequestIdSupport) {
            ((RequestIdSupport) (response.data)).setRequestId(response.requestId);
          }
        });

    responseProcessor.addInterceptor(
        response -> {
          if (response.data instanceof ListData) {
            ListData listData = (ListData) response.data;
            if (CollectionUtil.first(listData.list) instanceof ContentItem) {
              // Drops unknown item types and items with no data; for example, [article,
              // UnknownItem, item with null data] becomes [article].
              CollectionUtil.removeIf(listData.list, item -> item instanceof ContentItem.UnknownItem || ((ContentItem) item).getData() == null);
            }
          }
        });

    responseProcessor.addInterceptor(response -> SessionExpiredHandler.getInstance().handleResponse(response));

    ApiClient.getInstance().addResponseInterceptor(responseProcessor);
  }

  /**
   * Every SmartRefreshLayout without its own header or footer gets these defaults: a
   * ProverbRefreshHeader and a classic footer with drawable size 20.
   */
  private void initDefaultSmartRefreshLayout() {
    SmartRefreshLayout.setDefaultRefreshHeaderCreator(
        new DefaultRefreshHeaderCreator() {
          @Override
          @NonNull
          public RefreshHeader createRefreshHeader(@NonNull Context context, @NonNull RefreshLayout layout) {
            return new ProverbRefreshHeader(context);
          }
        });
    SmartRefreshLayout.setDefaultRefreshFooterCreator(
        new DefaultRefreshFooterCreator() {
          @Override
          public RefreshFooter createRefreshFooter(Context context, RefreshLayout layout) {
            ClassicsFooter footer = new ClassicsFooter(context);
            footer.setDrawableSize(20.0F);
            footer.setFinishDuration(0); // footer 完成不做延时
            return footer;
          }
        });
  }
}
