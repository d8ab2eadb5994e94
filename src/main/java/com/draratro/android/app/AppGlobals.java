/*
 * Holds process-wide application objects and a main-thread Handler in static fields, plus helpers
 * that post work to the main looper. init must run before the getters or post helpers are used,
 * because the handler and contexts stay null until then; MainApplication calls it first in
 * onCreate.
 */
package com.draratro.android.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.au.beldelix.scheduling.Asserts;
import com.weltezo.android.polo.InitConfigData;

public class AppGlobals {
  private static Context appContext;
  private static Application application;
  private static Handler mainHandler;
  /**
   * Starts as an empty InitConfigData, so getInitConfig returns a non-null value until
   * setInitConfig replaces it.
   */
  private static InitConfigData initConfig = new InitConfigData();

  public static void init(Application application) {
    appContext = application.getApplicationContext();
    AppGlobals.application = application;
    mainHandler = new Handler(Looper.getMainLooper());
  }

  public static Context getAppContext() {
    return appContext;
  }

  public static Application getApplication() {
    return application;
  }

  // the build type of this build is "release"
  public static boolean isDebug() {
    // Compares two fixed literals, so isDebug returns false and isRelease returns true.
    return "release".equals("debug");
  }

  public static boolean isRelease() {
    return "release".equals("release");
  }

  public static Handler getMainHandler() {
    return mainHandler;
  }

  public static void runOnMainThread(Runnable task) {
    mainHandler.post(task);
  }

  public static void runOnMainThreadDelayed(Runnable task, long delay) {
    mainHandler.postDelayed(task, delay);
  }

  /**
   * A null activity or task fails an assertion and posts nothing. The finishing check runs when
   * the delay ends, not when posting, so a task whose activity closed during the wait is dropped.
   */
  public static void runIfActiveDelayed(final Activity activity, final Runnable task, long delay) {
    final boolean valid = (activity != null) && (task != null);
    if (!valid) {
      Asserts.check(false);
      return;
    }
    mainHandler.postDelayed(
        () -> AppGlobals.runIfNotFinishing(activity, task),
        delay);
  }

  private static void runIfNotFinishing(Activity activity, Runnable task) {
    if (!activity.isFinishing()) {
      task.run();
    }
  }

  public static void removeMainCallbacks(Runnable task) {
    mainHandler.removeCallbacks(task);
  }

  public static InitConfigData getInitConfig() {
    return initConfig;
  }

  public static void setInitConfig(InitConfigData initConfig) {
    AppGlobals.initConfig = initConfig;
  }

  /**
   * Runs inline when already on the main looper, otherwise posts; a posted runnable runs only
   * after tasks already queued on the main thread.
   */
  public static void runOnMainThreadNow(Runnable runnable) {
    Looper mainLooper = Looper.getMainLooper();
    Looper current = Looper.myLooper();
    if (mainLooper == current) {
      runnable.run();
    } else {
      AppGlobals.runOnMainThread(runnable);
    }
  }
}
