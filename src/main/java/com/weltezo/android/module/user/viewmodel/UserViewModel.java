/*
 * Loads one user's profile by the id stored under KEY_USER_ID, then writes the returned User
 * across many binding keys for the view and hands it to UserManager. The constructor registers
 * with the default EventBus and onDestroy unregisters, so between the two the subscriber methods
 * react on the main thread. A profile-update event reloads the profile only when the shown id is
 * the logged-in user, and a follow event adjusts the follow status and the fans count. When
 * auto-follow is on, a successful load of an unfollowed user while someone is logged in also sends
 * a follow request. KEY_USER_ID must hold a long before loadUserInfo, getUserId or
 * handleUpdateInfoEvent runs, because each unboxes it.
 */
package com.weltezo.android.module.user.viewmodel;

import android.annotation.SuppressLint;
import android.app.Application;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import com.weltezo.android.manager.UserManager;
import com.weltezo.android.polo.User;
import com.weltezo.android.polo.event.UpdateUserInfoEvent;
import com.weltezo.android.util.ToastUtil;
import com.draratro.android.follow.FollowEvent;
import com.draratro.android.follow.FollowManager;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.Response;
import com.draratro.android.http.ResponseTransformers;
import com.draratro.android.log.AppLogger;
import com.melbelio.easylib.base.vm.BaseViewModel;

import io.reactivex.functions.Consumer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserViewModel extends BaseViewModel {

    public static final String KEY_CHAT_VISIBILITY = "key_chat_visibility";
    public static final String KEY_DESC = "key_desc";
    public static final String KEY_AVATAR = "key_avatar";
    public static final String KEY_NICKNAME = "KEY_NICK_NAME";
    public static final String KEY_USER_BG = "key_user_bg";
    public static final String KEY_USER = "key_user";
    public static final String KEY_TITLE = "key_title";
    public static final String KEY_USER_ID = "key_user_id";
    public static final String KEY_FOLLOW_STATUS = "key_follow_status";
    public static final String KEY_FOLLOWER_COUNT = "key_follower_count";
    public static final String KEY_FANS_COUNT = "key_fans_count";

    public static final String VM_EVENT_SUCCESS = "vm_event_success";

    /**
     * Read only inside the load success callback, so it must be set before loadUserInfo for
     * auto-follow to happen.
     */
    private boolean mDoFollowAutomatically;

    public UserViewModel(@NonNull Application application) {
        super(application);
        // Registration starts event delivery immediately; the matching unregister in onDestroy is
        // what stops the bus from holding this instance.
        EventBus.getDefault().register(this);
    }

    public void setDoFollowAutomatically(boolean doFollowAutomatically) {
        mDoFollowAutomatically = doFollowAutomatically;
    }

    @SuppressLint("CheckResult")
    public void loadUserInfo(boolean isAutoLoad) {
        // The cast unboxes the binding value, so an unset id throws here before any request is
        // made.
        long userId = (long) getBindingValue(KEY_USER_ID);
        ApiClient
                .getInstance()
                .getApiService()
                .getUserInfo(userId, isAutoLoad)
                .compose(ResponseTransformers.extractData())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<User>() {
                    @Override
                    public void accept(User user) throws Exception {
                        onUserInfoLoaded(user);
                    }

                    public void onUserInfoLoaded(User user) throws Exception {
                        AppLogger.info("loadUserInfo user = %s", user.toString());
                        // The success event is fired before any binding value is written.
                        fireEvent(VM_EVENT_SUCCESS);
                        setBindingValue(KEY_USER, user);
                        setBindingValue(KEY_NICKNAME, user.getNickName());
                        // KEY_AVATAR and KEY_USER_BG receive the whole User, not a single field.
                        setBindingValue(KEY_AVATAR, user);
                        setBindingValue(KEY_DESC, user.getDesc());
                        boolean isCurrentUser = UserManager.getInstance().isCurrentUser(user);
                        // The chat entry is hidden when the loaded profile is the logged-in user's
                        // own.
                        setBindingValue(KEY_CHAT_VISIBILITY, isCurrentUser ? View.GONE : View.VISIBLE);
                        setBindingValue(KEY_USER_BG, user);
                        setBindingValue(KEY_TITLE, user.getNickName());
                        setBindingValue(KEY_FOLLOW_STATUS, user.followStatus);
                        setBindingValue(KEY_FOLLOWER_COUNT, user.followCount);
                        setBindingValue(KEY_FANS_COUNT, user.fansCount);
                        UserManager.getInstance().updateUser(user);

                        // 自动关注
                        if (mDoFollowAutomatically && user.followStatus == 0 && UserManager.getInstance()
                                .isLoggedIn()) {
                            doFollowAutomatically(user);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onLoadUserInfoError(throwable);
                    }

                    public void onLoadUserInfoError(Throwable throwable) throws Exception {
                        // Failures are only logged, so every binding keeps its previous value.
                        AppLogger.error(Log.getStackTraceString(throwable));
                    }
                });
    }

    // 自动关注
    private void doFollowAutomatically(User user) {
        // 如果自己没有关注这个人,则关注
        if (!FollowManager.getInstance().isFollowing(user.userId)) {
            // No request is sent when FollowManager already reports this user as followed.
            FollowManager.getInstance()
                    .followUser(true, user.userId)
                    .subscribe((Consumer<Response<Integer>>) response -> {
                        ToastUtil.showShortText("关注成功");
                        // The server's value becomes the follow status and the fans count rises by
                        // one, e.g. 10 to 11.
                        user.followStatus = response.data;
                        user.fansCount++;
                        setBindingValue(KEY_FOLLOW_STATUS, user.followStatus);
                        setBindingValue(KEY_FANS_COUNT, user.fansCount);
                        // This instance also receives the event, but followStatus already equals
                        // event.status, so onFollowStatusUpdate sees no change and does not add
                        // the fan twice.
                        EventBus.getDefault().post(new FollowEvent(user.userId, response.data));
                    }, throwable -> {
                        // On failure the user's status and counts are left untouched.
                        ToastUtil.showShortText("发生异常,关注失败");
                    });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleUpdateInfoEvent(UpdateUserInfoEvent event) {
        AppLogger.info("handleUpdateInfoEvent");
        long userId = (long) getBindingValue(KEY_USER_ID);
        // Profile-update events for other users' profiles are ignored.
        if (UserManager.getInstance().isUserIdCurrent(userId)) {
            loadUserInfo(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFollowStatusUpdate(FollowEvent event) {
        if (event == null) return;
        if (isHostUser()) {
            // For the logged-in user's own profile the follow count shown comes from UserManager's
            // cached user, whatever user the event names.
            setBindingValue(KEY_FOLLOWER_COUNT, UserManager.getInstance().getUser().followCount);
        } else if (getUserId() == event.userId) {
            User user = getUser();
            // Only a crossing between 0 and non-zero counts as a change; a move from 1 to 2
            // updates the status but not the fans count.
            boolean changed = (user.followStatus == 0) != (event.status == 0);
            user.followStatus = event.status;
            // Status 0 means unfollowed and any other value means followed, so 10 fans becomes 9
            // or 11 when the state changes. KEY_USER must already be loaded.
            if (changed) {
                user.fansCount += event.status == 0 ? -1 : 1;
            }
            setBindingValue(KEY_FANS_COUNT, user.fansCount);
            setBindingValue(KEY_FOLLOW_STATUS, user.followStatus);
        }
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        EventBus.getDefault().unregister(this);
    }

    public User getUser() {
        return (User) getBindingValue(KEY_USER);
    }

    public long getUserId() {
        return (long) getBindingValue(KEY_USER_ID);
    }

    public boolean isHostUser() {
        try {
            long userId = (long) getBindingValue(KEY_USER_ID);
            // Any failure, such as KEY_USER_ID holding no long, is swallowed and reported as not
            // the host user.
            return UserManager.getInstance().isUserIdCurrent(userId);
        } catch (Throwable t) {
            // do nothing
        }
        return false;
    }
}
