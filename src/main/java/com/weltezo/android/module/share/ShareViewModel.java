/*
 * Holds the state and logic behind ShareActivity: the list of platforms to show and the ShareInfo
 * bound under KEY_SHARE_INFO. A row click calls share, which checks that the chosen platform's app
 * is installed and then asks the API for a short link. When that request ends, successfully or
 * not, it fires VM_EVENT_CREATE_SHARE_INFO_COMPLETE with the updated ShareInfo for the activity to
 * pass to SocialManager. increaseShareCount and getShareInfo read the same bound object.
 */
package com.weltezo.android.module.share;

import android.annotation.SuppressLint;
import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;

import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.weltezo.android.manager.social.Platform;
import com.weltezo.android.manager.social.SocialManager;
import com.weltezo.android.polo.ShareInfo;
import com.weltezo.android.polo.ShortLink;
import com.weltezo.android.util.ToastUtil;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.Response;
import com.draratro.android.http.ResponseTransformers;
import com.draratro.android.log.AppLogger;
import com.melbelio.easylib.base.vm.BaseViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class ShareViewModel extends BaseViewModel {

    /**
     * Same string as ShareActivity.KEY_SHARE_INFO, which is what the activity binds the intent's
     * ShareInfo under.
     */
    public static final String KEY_SHARE_INFO = "key_share_info";

    public static final String KEY_RECYCLER_VIEW = "key_recycler_view";

    public static final String KEY_SHARE_IMAGE = "key_share_image";

    /**
     * The click event name that ShareActivity attaches to the list binding;
     * registerViewEventHandler handles it.
     */
    public static final String VIEW_EVENT_ITEM_CLICK = "view_event_item_click";

    public static final String VM_EVENT_CREATE_SHARE_INFO_COMPLETE = "vm_event_create_share_info_complete";
    /**
     * 应用未安装
     */
    public static final String VME_APP_NOT_INSTALL = "vme_app_not_install";

    /**
     * Filled once by initData and handed out as the same instance, never copied.
     */
    private List<PlatformInfo> mPlatformInfoList = new ArrayList<>();

    public ShareViewModel(@NonNull Application application) {
        super(application);
        // The list is filled before the click handler is registered, so both are ready before the
        // activity binds anything.
        initData();
        registerViewEventHandler();
    }

    private void registerViewEventHandler() {
        // The clicked row's PlatformInfo arrives as item; position and the extra data are ignored.
        bindListItemViewEventHandler(VIEW_EVENT_ITEM_CLICK,
                (ListItemViewEventHandler<PlatformInfo>) (view, position, item, extraData, extraData2) -> share(item));
    }

    /**
     * Requires KEY_SHARE_INFO to be bound already, since both branches read it.
     */
    public void share(PlatformInfo platformInfo) {
        // 判断应用是否已安装
        if (SocialManager.getInstance(AppGlobals.getAppContext()).getHandler(platformInfo.platform)
                .isInstalled(AppGlobals.getAppContext())) {
            // Continues asynchronously; the activity only starts the actual share when the
            // complete event comes back.
            generateShortLink(platformInfo);
        } else {
            // A missing app shows a toast and fires the event the activity turns into a code 3
            // ShareEvent, so no short link is requested.
            ToastUtil.showShortRes(R.string.social_app_not_installed);
            // 发送一个事件
            fireEvent(VME_APP_NOT_INSTALL, getBindingValue(KEY_SHARE_INFO));
        }

    }

    private void initData() {
        // Clearing first keeps the list at exactly five entries, in this display order.
        mPlatformInfoList.clear();
        mPlatformInfoList.add(new PlatformInfo(Platform.WECHAT, R.drawable.ic_wechat,
                getString(R.string.platform_wechat)));
        mPlatformInfoList.add(new PlatformInfo(Platform.WECHAT_MOMENT, R.drawable.ic_wechat_moment,
                getString(R.string.platform_wechat_moment)));
        mPlatformInfoList.add(new PlatformInfo(Platform.QQ, R.drawable.ic_qq,
                getString(R.string.platform_qq)));
        mPlatformInfoList.add(new PlatformInfo(Platform.QZONE, R.drawable.ic_qzone,
                getString(R.string.platform_qzone)));
        mPlatformInfoList.add(new PlatformInfo(Platform.WEIBO, R.drawable.ic_weibo,
                getString(R.string.platform_weibo)));
    }

    /**
     * Returns the internal list itself, which ShareActivity binds to its RecyclerView.
     */
    public List<PlatformInfo> getPlatformInfoList() {
        return mPlatformInfoList;
    }


    @SuppressLint("CheckResult")
    private void generateShortLink(PlatformInfo platformInfo) {
        // 生成短链
        ShareInfo shareInfo = getBindingValue(KEY_SHARE_INFO);
        // Changes the bound ShareInfo in place, so the activity, getShareInfo and
        // increaseShareCount all see the chosen platform.
        shareInfo.sharePlatform = platformInfo.platform;
        // The request runs on the io scheduler and both callbacks run on the main thread, where
        // fireEvent and the activity's share call happen.
        ApiClient
                .getInstance()
                .getApiService()
                .generateShortLink(shareInfo.bizType, shareInfo.shareUrl)
                .compose(ResponseTransformers.extractData())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ShortLink>() {
                    @Override
                    public void accept(ShortLink shortLink) throws Exception {
                        AppLogger.info("platformInfo = %s,ShortLink = %s", platformInfo, shortLink.link);
                        // On success the long URL in the bound object is replaced by the short
                        // link before the event is fired.
                        shareInfo.shareUrl = shortLink.link;
                        fireEvent(VM_EVENT_CREATE_SHARE_INFO_COMPLETE, shareInfo);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        AppLogger.error(Log.getStackTraceString(throwable));
                        // On failure the error is only logged and the event still fires, so the
                        // share goes ahead with the original URL.
                        fireEvent(VM_EVENT_CREATE_SHARE_INFO_COMPLETE, shareInfo);
                    }
                });
    }


    /**
     * 分享次数+1
     */
    @SuppressLint("CheckResult")
    public void increaseShareCount() {
        ShareInfo shareInfo = getBindingValue(KEY_SHARE_INFO);
        int bizType = shareInfo.bizType;
        // Reads extraShareInfo without a null check; every ShareInfoFactory builder sets it.
        long bizId = shareInfo.extraShareInfo.bizId;
        // Fire-and-forget: the result is only logged and never reaches the activity, which has
        // usually finished by then.
        ApiClient
                .getInstance()
                .getApiService()
                .increaseShareCount(bizType, bizId)
                .compose(ResponseTransformers.checkSuccess())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Response>() {
                    @Override
                    public void accept(Response response) throws Exception {
                        AppLogger.info("response = %s", response);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        AppLogger.error(Log.getStackTraceString(throwable));
                    }
                });
    }


    /**
     * Returns the bound object, already carrying any platform and short link set by
     * generateShortLink.
     */
    public ShareInfo getShareInfo() {
        return getBindingValue(KEY_SHARE_INFO);
    }
}
