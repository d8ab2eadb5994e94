/*
 * Backs a browser page whose JavaScript calls into the app. It runs HTTP requests for the page
 * through the signed OkHttp client, starts shares and reports their outcome, saves base64 content
 * to files, and keeps the state the page asks the screen to show. Request, save and share results
 * go back to the page through the CompletionHandler passed in. The share handler is kept until a
 * share listener callback or a matching ShareEvent completes it. Share steps reach the view as
 * fired events, with the share info bound under KEY_SHARE_INFO. The model registers with EventBus
 * when built and unregisters in onDestroy.
 */
package com.draratro.android.web.vm;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.StringDef;
import androidx.lifecycle.LifecycleOwner;

import com.au.beldelix.collection.CollectionUtil;
import com.google.gson.Gson;
import com.weltezo.android.manager.social.Platform;
import com.weltezo.android.manager.social.SocialListener;
import com.weltezo.android.module.share.PlatformInfo;
import com.weltezo.android.module.share.ShareInfoFactory;
import com.weltezo.android.polo.ShareInfo;
import com.weltezo.android.polo.event.ShareEvent;
import com.weltezo.android.util.FileUtils;
import com.weltezo.android.util.ToastUtil;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.dsbridge.CompletionHandler;
import com.draratro.android.dsbridge.pojo.ResultForJs;
import com.draratro.android.http.OkHttpClientHolder;
import com.draratro.android.http.JsonRequestBody;
import com.draratro.android.log.AppLogger;
import com.draratro.android.stat.Stat;
import com.melbelio.easylib.base.vm.BaseViewModel;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.FormBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class BrowserViewModel extends BaseViewModel {
    public static final String KEY_SHARE_INFO = "key_share_info";

    public static final String KEY_BIZ_TYPE = "key_biz_type";
    public static final String KEY_BIZ_ID = "key_biz_id";

    public static final String VM_EVENT_OPEN_SHARE_PAGE = "vm_event_share";
    public static final String VM_EVENT_PLATFORM_INFO = "vm_event_platform_info";
    public static final String VM_EVENT_SHARE_INFO = "vm_event_share_info";
    public static final String VM_EVENT_SHARE_COMPLETE = "vm_event_share_complete";

    /**
     * Handler from the latest accepted handleShare. It is set before the share events fire and
     * replaced by each new share, so a result answers the most recent share request.
     */
    private CompletionHandler<ResultForJs> mShareHandler;

    /**
     * These keys are compared with the upper-cased sharePlatform from the page, so "weixin" and
     * "WEIXIN" pick the same platform.
     */
    private static final String QQ = "QQ";
    private static final String QQ_ZONE = "QQ_ZONE";
    private static final String WEIXIN = "WEIXIN";
    private static final String WEIXIN_MOMENT = "WEIXIN_MOMENT";
    private static final String WEIBO = "WEIBO";

    private SocialListener<ShareInfo> mShareListener;

    /**
     * Source-retention string constants for lint checks only; at run time viewState is a plain
     * String and may hold any value the page sends.
     */
    @StringDef({ State.LOADING, State.CONTENT, State.NO_DATA, State.ERROR })
    @Retention(RetentionPolicy.SOURCE)
    @interface State {
        String LOADING = "loading";
        String CONTENT = "content";
        String NO_DATA = "nodata";
        String ERROR = "error";
    }

    /**
     * Starts as loading until the page or setErrorInfo changes it.
     */
    private String viewState = State.LOADING;
    private String errorDesc;
    private String errorBtnText;
    private Gson mGson;

    public BrowserViewModel(@NonNull Application application) {
        super(application);
        // The share listener is built here, so getShareListener returns it from construction on.
        initShareListener();

        // Registration lets onShareEvent receive ShareEvent posts. It must be matched by the
        // unregister in onDestroy, or the bus keeps a reference to this model.
        EventBus.getDefault().register(this);

        mGson = new Gson();
    }

    public void handleJSRequest(JSONObject obj, final CompletionHandler<ResultForJs> handler) {
        AppLogger.info("handleJSRequest " + obj);

        // When createRequestBuilder returns null, it has already completed the handler with a
        // failure, so returning here keeps the page from getting two answers.
        Request.Builder builder = createRequestBuilder(obj, handler);
        if (builder == null) return;

        // enqueue runs the call on OkHttp's worker threads, so both callbacks complete the handler
        // off the main thread.
        OkHttpClientHolder.getInstance().getSignedClient().newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                AppLogger.warn(Log.getStackTraceString(e));
                // Only transport failures, such as no connection or a timeout, end as failures;
                // the page gets the stack trace text.
                handler.complete(ResultForJs.newFailureInstance(Log.getStackTraceString(e)));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                AppLogger.info("onResponse");

                // Any HTTP status, 404 or 500 included, counts as success. The page receives the
                // status code, the whole body as text and the status message, and decides for
                // itself.
                handler.complete(ResultForJs.newSuccessInstance(
                        new ResultForJs.HttpResponse(
                                response.code(),
                                response.body().string(),
                                response.message()
                        )
                ));
            }
        });
    }


    public void handleBizType(JSONObject obj, final CompletionHandler<ResultForJs> handler) {
    }

    private void initShareListener() {
        // Completion fires VM_EVENT_SHARE_COMPLETE and reports success. An error shows a toast and
        // reports failure, and a cancel reports failure without a toast.
        mShareListener = new SocialListener<ShareInfo>() {

            @Override
            public void onComplete(Platform platform, ShareInfo shareInfo) {
                AppLogger.info("%s share onComplete ", platform.name());
                fireEvent(VM_EVENT_SHARE_COMPLETE);
                notifyShareResult(true);

                // After a successful share, a "share_suc" stat is sent with one property per extra
                // argument, but only when the page sent such arguments.
                if (shareInfo.extraShareInfo != null && !CollectionUtil.isEmpty(shareInfo.extraShareInfo.args)) {
                    Stat.HitBuilder builder = Stat.customHit("share_model", "share_suc");
                    for (Map.Entry<String, String> entry : shareInfo.extraShareInfo.args.entrySet()) {
                        builder.property(entry.getKey(), String.valueOf(entry.getValue()));
                    }
                    builder.send2();
                }
            }

            @Override
            public void onError(Platform platform, String errMsg) {
                AppLogger.warn("%s share onError,errMsg = %s", platform.name(), errMsg);
                ToastUtil.showShortRes(R.string.share_result_failure);
                notifyShareResult(false);
            }

            @Override
            public void onCancel(Platform platform) {
                AppLogger.info("%s share onCancel ", platform.name());
                notifyShareResult(false);
            }
        };
    }

    public SocialListener<ShareInfo> getShareListener() {
        return mShareListener;
    }


    /**
     * 创建网络请求的builder
     */
    private Request.Builder createRequestBuilder(JSONObject obj, final CompletionHandler<ResultForJs> handler) {
        // optString yields an empty string for a missing key, so a missing url or method fails the
        // emptiness check below.
        String url = obj.optString("url");
        String method = obj.optString("method");

        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(method)) {
            handler.complete(ResultForJs.newFailureInstance("url or method is null"));
            return null;
        }
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            handler.complete(ResultForJs.newFailureInstance("url is invalid"));
            return null;
        }

        Request.Builder builder = new Request.Builder();

        JSONObject header = obj.optJSONObject("header");
        String contentType = null;
        // Content-Type is kept aside rather than added as a header, because the body built below
        // carries the content type; its value only chooses JSON or form encoding.
        if (header != null) {
            Iterator<String> iterator = header.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if ("Content-Type".equalsIgnoreCase(key)) {
                    contentType = header.optString(key);
                } else {
                    builder.addHeader(key, header.optString(key));
                }
            }
        }

        JSONObject data = obj.optJSONObject("data");
        if (data != null) {
            Iterator<String> iterator = data.keys();
            if ("get".equalsIgnoreCase(method)) {
                HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    urlBuilder.addQueryParameter(key, data.optString(key));
                }
                builder.url(urlBuilder.build());
                builder.get();
            } else if ("post".equalsIgnoreCase(method)) {
                // The data object is sent as JSON only when Content-Type equals
                // "application/json", ignoring case; any other or missing type sends the fields as
                // a form body.
                if ("application/json".equalsIgnoreCase(contentType)) {
                    builder.post(JsonRequestBody.create(data.toString()));
                } else {
                    FormBody.Builder bodyBuilder = new FormBody.Builder();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        bodyBuilder.add(key, data.optString(key));
                    }
                    builder.post(bodyBuilder.build());
                }
                // POST keeps the URL string from the page unchanged.
                builder.url(url);
            } else {
                // When data is present, methods other than GET and POST are rejected, e.g. "put"
                // answers "put not support".
                handler.complete(ResultForJs.newFailureInstance(String.format(Locale.CHINA, "%s not support", method)));
                return null;
            }
        } else if ("get".equalsIgnoreCase(method) || "post".equalsIgnoreCase(method)) {
            builder.url(url);
            if ("post".equalsIgnoreCase(method)) {
                builder.post(new FormBody.Builder().build());
            }
        } else {
            handler.complete(ResultForJs.newFailureInstance(String.format(Locale.CHINA, "%s not support", method)));
            return null;
        }
        return builder;
    }

    /**
     * Builds a ShareInfo from the page's arguments and passes it to the view. The page gets its
     * answer later through notifyShareResult, or at once if the arguments are rejected.
     */
    public void handleShare(JSONObject obj, final CompletionHandler<ResultForJs> handler) {
        AppLogger.info("handleShare args: " + obj);

        ShareInfo shareInfo = null;
        String sharePlatform = obj.optString("sharePlatform");
        String shareType = obj.optString("shareType");
        // optInt and optLong give 0 when bizType or bizId is missing.
        int bizType = obj.optInt("bizType");
        long bizId = obj.optLong("bizId");

        Map<String, String> argsMap = null;
        JSONObject jsonObject = obj.optJSONObject("extraShareInfo");
        if (jsonObject != null) {
            try {
                // getJSONObject throws when args is missing or not an object. The catch logs it
                // and argsMap stays null, so the share goes ahead without extra arguments.
                JSONObject jsonObject1 = jsonObject.getJSONObject("args");
                if (jsonObject1 != null) {
                    argsMap = mGson.fromJson(jsonObject1.toString(), Map.class);
                }
            } catch (Exception e) {
                AppLogger.info(Log.getStackTraceString(e));
            }
        }

        // Only the "image" and "link" share types build a ShareInfo. A link needs shareUrl and
        // title, while description may be empty.
        if ("image".equalsIgnoreCase(shareType)) {
            shareInfo = ShareInfoFactory.createWithImage(bizType, obj.optString("imageUrl"), bizId, argsMap);
        } else if ("link".equalsIgnoreCase(shareType)) {
            String shareUrl = obj.optString("shareUrl");
            String title = obj.optString("title");
            String description = obj.optString("description");

            if (TextUtils.isEmpty(shareUrl) || TextUtils.isEmpty(title)) {
                handler.complete(ResultForJs.newFailureInstance("shareUrl or title is null"));
                return;
            }

            shareInfo = ShareInfoFactory.create(bizType, shareUrl, title, description, bizId, argsMap);
        }

        if (shareInfo == null) {
            handler.complete(ResultForJs.newFailureInstance("shareType not support"));
            return;
        }

        // The handler is stored only once the share info exists and before any event fires, so a
        // result that arrives from the view can already answer it.
        mShareHandler = handler;

        // Binding under KEY_SHARE_INFO lets onShareEvent match later ShareEvents against this
        // share's bizType and bizId.
        bind(KEY_SHARE_INFO, shareInfo);

        fireEvent(VM_EVENT_SHARE_INFO, shareInfo);
        if (TextUtils.isEmpty(sharePlatform)) {//如果分享平台为空,显示分享混合页
            fireEvent(VM_EVENT_OPEN_SHARE_PAGE, shareInfo);
        } else {//分享平台不为空,分享到指定平台
            PlatformInfo platformInfo = createPlatformInfo(sharePlatform);
            // By the time an unknown platform is rejected here, the share info is already bound
            // and VM_EVENT_SHARE_INFO has already fired.
            if (platformInfo == null) {
                handler.complete(ResultForJs.newFailureInstance("platform not support"));
                return;
            }

            fireEvent(VM_EVENT_PLATFORM_INFO, platformInfo);
        }
    }

    private PlatformInfo createPlatformInfo(String platform) {
        PlatformInfo info = null;
        // Names outside the five keys leave info null, e.g. "twitter" gives null and handleShare
        // answers "platform not support".
        switch (platform.toUpperCase()) {
            case QQ:
                info = new PlatformInfo(Platform.QQ, R.drawable.ic_qq, getString(R.string.platform_qq));
                break;

            case QQ_ZONE:
                info = new PlatformInfo(Platform.QZONE, R.drawable.ic_qzone, getString(R.string.platform_qzone));
                break;

            case WEIXIN:
                info = new PlatformInfo(Platform.WECHAT, R.drawable.ic_wechat, getString(R.string.platform_wechat));
                break;

            case WEIXIN_MOMENT:
                info = new PlatformInfo(Platform.WECHAT_MOMENT, R.drawable.ic_wechat_moment, getString(R.string.platform_wechat_moment));
                break;

            case WEIBO:
                info = new PlatformInfo(Platform.WEIBO, R.drawable.ic_weibo, getString(R.string.platform_weibo));
                break;
        }
        return info;
    }

    @SuppressLint("CheckResult")
    public void handleSaveFile(JSONObject obj, final CompletionHandler<ResultForJs> handler) {
        AppLogger.info("handleSaveFile args " + obj);

        final String filename = obj.optString("filename");
        final String content = obj.optString("content");
        final boolean isPublic = obj.optBoolean("isPublic",false);

        // Both filename and content are required; isPublic defaults to false when absent.
        if (TextUtils.isEmpty(filename) || TextUtils.isEmpty(content)) {
            handler.complete(ResultForJs.newFailureInstance("fileName or content is null"));
            return;
        }

        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                File dir;
                // Only a public save whose name ends in png, jpg, jpeg, gif or webp goes to the
                // shared image folder; every other save goes to the app's external "webview"
                // folder. Case is ignored, so "A.JPG" counts as an image.
                if (isPublic) {
                    String name = filename.toLowerCase();
                    if (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg")
                        || name.endsWith(".gif") || name.endsWith(".webp")) {
                        dir = getImageFileRootDir("webview");
                    } else {
                        dir = FileUtils.getExternalDir("webview");
                    }
                } else {
                    dir = FileUtils.getExternalDir("webview");
                }

                File file = new File(dir, filename);
                // A name that climbs out of the folder, e.g. "../x.png", resolves outside it and
                // throws, which reaches the error consumer as a failure.
                if (!isInsideDir(dir, file)) {
                    throw new IOException("invalid filename: " + filename);
                }
                final String path = file.getAbsolutePath();
                // An existing file is neither overwritten nor checked; its path is returned as if
                // freshly saved.
                if (!file.exists()) {
                    AppLogger.info("base64 to file");

                    FileUtils.createFileIfAbsent(path);
                    FileUtils.writeBase64ToFile(content, path);
                }

                AppLogger.info("path = %s,size = %s", path, Formatter.formatFileSize(AppGlobals.getAppContext(), file.length()));

                //通知图库更新
                if (isPublic && isImage(path)) {
                    broadCastToMediaScanner(file);
                }

                emitter.onNext(path);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String path) throws Exception {
                        AppLogger.info("save file success");
                        handler.complete(ResultForJs.newSuccessInstance(path));
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        AppLogger.warn(Log.getStackTraceString(throwable));
                        handler.complete(ResultForJs.newFailureInstance(Log.getStackTraceString(throwable)));
                    }
                });

    }

    private boolean isImage(String path) {
        return FileUtils.isImage(path);
    }

    /**
     * Compares canonical paths, which resolve "..", "." and symbolic links, so the check sees
     * where the file really lands.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        // A null dir is treated as the process's current working directory.
        String base = (dir == null ? new File("") : dir).getCanonicalPath();
        String target = file.getCanonicalPath();
        // The trailing separator stops a sibling folder with a shared prefix from passing, e.g.
        // base "/a/webview" accepts "/a/webview/x" but not "/a/webview2/x". The dir itself also
        // fails, since its own path lacks the trailing separator.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    private File getImageFileRootDir(String dirType) {
        File rootDir = null;
        // DCIM on shared storage is used only while external storage is mounted; otherwise the
        // app's external folder named by dirType is used.
        if (FileUtils.isExternalStorageMounted()) {
            rootDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        }
        return (rootDir == null ? FileUtils.getExternalDir(dirType) : rootDir);
    }

    /**
     * Asks the media scanner to index this one file so gallery apps can list it; the file URI
     * points at the file's absolute location.
     */
    public static void broadCastToMediaScanner(File file) {
        Uri contentUri = Uri.fromFile(file);
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(contentUri);
        AppGlobals.getAppContext().sendBroadcast(intent);
    }

    public String getViewState() {
        return viewState;
    }

    public void handleShowStateView(JSONObject obj, final CompletionHandler<ResultForJs> handler) {
        AppLogger.info("handleShowStateView " + obj);

        // The page's type string is stored as is, without checking it against State. desc and
        // buttonText replace the error texts and become empty strings when absent.
        String state = obj.optString("type");
        errorDesc = obj.optString("desc");
        errorBtnText = obj.optString("buttonText");

        viewState = state;
    }

    public void setErrorInfo(int errCode, String errorDesc) {
        this.errorDesc = errorDesc;
        // Sets a fixed retry label and switches to the error state.
        this.errorBtnText = "点击重试";
        this.viewState = State.ERROR;
    }

    public String getErrorDesc() {
        return errorDesc;
    }

    public String getErrorBtnText() {
        return errorBtnText;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShareEvent(ShareEvent event) {
        // Matches against the share last bound in handleShare; with no bound share, or no
        // extraShareInfo, the event is ignored.
        ShareInfo shareInfo = (ShareInfo) getBindingValue(KEY_SHARE_INFO);
        if (shareInfo == null || shareInfo.extraShareInfo == null) return;

        // Only an event with the same bizType and bizId answers the pending share; result 1 means
        // success, and any other value means failure.
        if (event.bizType == shareInfo.bizType && event.bizId == shareInfo.extraShareInfo.bizId) {
            notifyShareResult(event.result == 1);
        }
    }

    private void notifyShareResult(boolean result) {
        // Share listener results go through here with a generic failure message.
        notifyShareResult(result, "share cancel or failed");
    }

    public void notifyShareResult(boolean result, String errMsg) {
        // Completes the handler saved by the latest handleShare; success sends true, failure sends
        // errMsg.
        if (result) {
            mShareHandler.complete(ResultForJs.newSuccessInstance(true));
        } else {
            mShareHandler.complete(ResultForJs.newFailureInstance(errMsg));
        }
    }

    public boolean isWebViewSuccess() {
        // True only when the state is exactly "content", so loading, error, no data or any unknown
        // type all count as not shown.
        return "content".equals(viewState);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        super.onDestroy(owner);

        // Balances the register in the constructor, so the bus drops its reference to this model.
        EventBus.getDefault().unregister(this);
    }
}
