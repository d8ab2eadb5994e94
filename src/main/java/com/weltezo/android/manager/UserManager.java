/*
 * Holds the signed-in user and session id, loaded from preferences when the single instance is
 * built. It keeps both in step with login, profile updates, follow events and logout. login and
 * logout change memory at once and post a LoginEvent or LogoutEvent, then hand preference writes
 * and Messenger calls to IPCUtil.execute. isLoggedIn is true exactly when the session id is
 * non-empty. updateUser replaces the user only when the incoming id matches the current one.
 */
package com.weltezo.android.manager;

import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.uc.android.library.easyipc.util.IPCUtil;

import com.google.gson.Gson;
import com.weltezo.android.db.QrDatabase;
import com.weltezo.android.manager.event.LoginEvent;
import com.weltezo.android.manager.event.LogoutEvent;
import com.weltezo.android.message.service.Messenger;
import com.weltezo.android.module.user.view.QuickLoginHelper;
import com.weltezo.android.polo.User;
import com.weltezo.android.util.PreferenceUtils;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.follow.FollowEvent;
import com.draratro.android.log.AppLogger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserManager {
    private static UserManager instance;
    private User user;
    private String sessionId;

    private UserManager() {
        sessionId = PreferenceUtils.getStringOrDefault(AppGlobals.getAppContext(), "key_session_id", "");
        // The default {} makes Gson build a User with default fields instead of null, so a fresh
        // install still has a user object.
        String json = PreferenceUtils.getStringOrDefault(AppGlobals.getAppContext(), "KEY_USER", "{}");
        Gson gson = new Gson();

        user = gson.fromJson(json, User.class);
        AppLogger.debug("user = %s", user);
        // Registered for the singleton's whole life, so follow events keep the in-memory follow
        // count current.
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFollowStatusUpdate(FollowEvent event) {
        if (null != event && null != user) {
            // Status 0 decrements and any other value increments. Only memory changes; the saved
            // JSON keeps the old count until updateUser writes it.
            user.followCount += 0 == event.status ? -1 : 1;
        }
    }

    public static UserManager getInstance() {
        if (instance == null) {
            synchronized (UserManager.class) {
                if (instance == null) {
                    instance = new UserManager();
                }
            }
        }

        return instance;
    }

    public void login(@NonNull final User user) {
        // @NonNull is only a hint; a null user still returns here.
        if (user == null) {
            return;
        }

        this.user = user;
        // Set in memory first, so LoginEvent listeners already see the new user. If user.session
        // is empty, isLoggedIn stays false.
        this.sessionId = user.session;

        saveUserPrefs(user);

        EventBus.getDefault().post(new LoginEvent());

        // Preference writes, the Messenger login and database setup run through IPCUtil, after the
        // event has been posted.
        IPCUtil.execute(AppGlobals.getAppContext(), () -> persistUser(user));
    }

    private void persistUser(@NonNull final User user) {
        Messenger.getInstance().login(user);

        Gson gson = new Gson();
        String json = gson.toJson(user, User.class);

        PreferenceUtils.putString(AppGlobals.getAppContext(), "KEY_USER", json);
        // An empty session leaves the previously saved session id in place.
        if (!TextUtils.isEmpty(user.session)) {
            PreferenceUtils.putString(AppGlobals.getAppContext(), "key_session_id", user.session);
        }

        // The database is set up on its own thread, keyed by getUserId, which reads the user
        // assigned earlier in login.
        new Thread(() -> initDatabase()).start();
    }

    private void initDatabase() {
        //启动子线程，初始化数据库。
        QrDatabase.init(AppGlobals.getAppContext(), getUserId());
    }

    private void saveUserPrefs(User user) {
        if (null == user) {
            return;
        }

        PreferenceUtils.putInt(AppGlobals.getAppContext(), "key_age_label", user.ageLable);
        PreferenceUtils.putInt(AppGlobals.getAppContext(), "key_gender", user.gender);
    }

    public long getUserId() {
        // 0 stands for no user; isUserIdCurrent depends on this.
        return user == null ? 0 : user.userId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public User getUser() {
        return user;
    }

    public boolean isUserIdCurrent(long userId) {
        // Example: with no user, getUserId is 0, so isUserIdCurrent(0) is false rather than a
        // match.
        return userId != 0 && userId == getUserId();
    }

    public boolean isCurrentUser(User user) {
        return isUserIdCurrent(null == user ? 0 : user.userId);
    }

    public void updateUser(User user) {
        if (null == user || !isCurrentUser(user)) {
            return;
        }

        // The current session id is copied onto the incoming user, so the saved JSON and the
        // replacing object keep the session.
        user.session = sessionId;
        Gson gson = new Gson();
        String json = gson.toJson(user, User.class);

        PreferenceUtils.putString(AppGlobals.getAppContext(), "KEY_USER", json);

        saveUserPrefs(user);

        this.user = user;
    }

    public void logout() {
        // Cleared in memory before LogoutEvent is posted, so listeners see isLoggedIn as false.
        user = null;
        sessionId = "";

        EventBus.getDefault().post(new LogoutEvent());

        IPCUtil.execute(AppGlobals.getAppContext(), () -> clearUserPrefs());

        // Messenger logout runs as a separate IPCUtil task, and stopMessengerIpc can also be
        // called on its own. Afterwards all of the app's notifications are cancelled.
        stopMessengerIpc();

        ((NotificationManager) AppGlobals.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    private static void clearUserPrefs() {
        PreferenceUtils.remove(AppGlobals.getAppContext(), "KEY_USER");
        PreferenceUtils.remove(AppGlobals.getAppContext(), "key_session_id");
        // After both keys are removed, QuickLoginHelper's preLogin is called.
        QuickLoginHelper.getInstance().preLogin();
    }

    public void stopMessengerIpc() {
        IPCUtil.execute(AppGlobals.getAppContext(), () -> stopMessenger());
    }

    private static void stopMessenger() {
        Messenger.getInstance().logout();
    }

    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(getSessionId());
    }
}
