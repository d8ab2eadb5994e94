/*
 * Shows a web page in a bridged WebView, opened from a URL given as an intent extra or as the
 * "url" parameter of a deep link, and reports how loading ends through stat hits. Page JavaScript
 * drives the native side through the inner JsApi bridge: closing, sharing, login, loading dialogs,
 * state views, header styling, layout metrics and permission-gated file saving. Back presses and
 * retry clicks go through doInterceptAction, which first offers them to a named JS handler once
 * the view model reports the page loaded. Loading state is shared across these paths in mUrl,
 * mLoadingFinished and mWebViewClient, whose page start time feeds every elapsed-time stat. A
 * "isDialogStyle=1" query parameter switches the page to a transparent, headerless look.
 */
package com.draratro.android.web;

import android.Manifest;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;

import cn.uc.android.lib.valuebinding.event.VmEventHandler;
import cn.uc.android.lib.valuebinding.mvvm.ViewModelProviderUtil;

import com.weltezo.android.manager.UserManager;
import com.weltezo.android.manager.social.SocialManager;
import com.weltezo.android.module.share.PlatformInfo;
import com.weltezo.android.module.share.ShareActivity;
import com.weltezo.android.module.share.ShareViewModel;
import com.weltezo.android.polo.ShareInfo;
import com.weltezo.android.polo.User;
import com.weltezo.android.util.DeepLinkRouter;
import com.weltezo.android.util.DialogUtils;
import com.weltezo.android.util.EmptyErrorViews;
import com.weltezo.android.util.LoginGuard;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.widget.parallaxbacklayout.ParallaxBack;
import com.weltezo.android.widget.parallaxbacklayout.ParallaxBackHelper;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.base.WeltezoBaseActivity;
import com.draratro.android.dsbridge.CompletionHandler;
import com.draratro.android.dsbridge.OnReturnValue;
import com.draratro.android.dsbridge.permission.PermissionBridge;
import com.draratro.android.dsbridge.pojo.ResultForJs;
import com.draratro.android.http.HttpUtils;
import com.draratro.android.log.AppLogger;
import com.draratro.android.pojo.NativeUIInfo;
import com.draratro.android.stat.PageName;
import com.draratro.android.stat.Stat;
import com.draratro.android.utils.GsonHolder;
import com.draratro.android.web.vm.BrowserViewModel;
import com.melbelio.easylib.functions.Action;
import com.melbelio.easylib.functions.DelayedAction;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Stats are tagged with the "page_web_detail" page name and the page can be dismissed by swiping
 * from the edge. EasyPermissions results arrive here and are passed on to the JS bridge.
 */
@PageName("page_web_detail")
@ParallaxBack(edgeMode = ParallaxBack.EdgeMode.EDGE)
public class BrowserActivity extends WeltezoBaseActivity<BrowserViewModel>
        implements EasyPermissions.PermissionCallbacks {
    /**
     * Intent extra holding the page URL; getLoadUrl prefers it over the deep link's "url" query
     * parameter.
     */
    public static final String EXTRA_URL = "extra_url";

    /**
     * Permission set that saveFile must hold before the view model writes a file.
     */
    private static final String[] STORAGE_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    // 测试使用的
    public static final String TEST_URL = "draratro://browser?url=http%3a%2f%2ftest.example%2fqingxi%2fwebview%2fexam%3fid%3d1";

    /**
     * Bridged WebView: JsApi is registered on it and callHandler sends back and retry events to
     * page handlers.
     */
    private DraratroWebView mWebView;

    /**
     * Created in onHandleNewIntent; the permission callbacks do nothing while it is still null.
     */
    private JsApi mJsApi;

    /**
     * Created lazily by the first JS share call; the "vm_event_share_info" handler skips binding
     * until then.
     */
    private ShareViewModel mShareViewModel;

    /**
     * Reset to false before each load and set true by updateStateView for any state other than
     * "loading". Leaving through back or closeWebview while it is still false sends a web_error
     * hit with code 10001.
     */
    private boolean mLoadingFinished;

    /**
     * Holds the client for the current URL; its pageStartTs is the baseline for the qe_ts
     * durations in both success and error hits.
     */
    private CustomWebViewClient mWebViewClient;

    /**
     * Dialog opened by the JS showLoading call and dismissed by hideLoading; a second showLoading
     * replaces the stored reference.
     */
    private AlertDialog mLoadingDialog;

    // 包括参数的url
    private String mUrl;

    // 是否以对话框的样式展示
    private static final String PARAM_DIALOG_STYLE = "isDialogStyle";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables the edge swipe-back declared by the class annotation.
        ParallaxBackHelper.attach(this);
        AppLogger.debug("onCreate");
        mWebView = findViewById(R.id.web_view);
        // Lets the content extend under the status bar; loadNativeUIInfo reports that bar's height
        // to the page.
        getViewDelegate().setFitsStatusBar(true);

        // 设置透明度
        getHeaderView().setBackgroundColor(Color.TRANSPARENT);
        // The header back button runs through onBackPressed, so JS interception and WebView
        // history apply to it as well.
        getHeaderView().setBackClickListener(view -> {
            onBackPressed();
        });
        // Header starts hidden; adjustViewStyle shows it again for pages that are not dialog
        // style.
        getHeaderView().setVisibility(View.GONE);

        // Registers the share event handlers before any page can post events.
        doBindings();
        WebSettings setting = mWebView.getSettings();
        // Keeps the WebView's default agent and appends the app's own after a space, so servers
        // see both.
        if (setting != null) {
            // 设置Http 请求的User Agent
            setting.setUserAgentString(
                    setting.getUserAgentString() + " " + HttpUtils.getUserAgent()
            );
        }
    }

    /**
     * Sends a web_error hit with the URL, milliseconds since the page started and the code. An
     * empty errorName falls back to WebErrorNames.getErrorName(code). Codes used in this class:
     * 10000 when JS reports an error state, 10001 when leaving before loading finished, 10002 for
     * a no-data state. mWebViewClient must already be set.
     */
    private void statWebError(int errorCode, String errorName) {
        Stat.performHit("page_web_detail", "web_error")
                .property("qe_url", mUrl)
                .longProperty("qe_ts", SystemClock.elapsedRealtime() - mWebViewClient.pageStartTs())
                .intProperty("qe_err_code", errorCode)
                .property("qe_err_desc", TextUtils.isEmpty(errorName) ? WebErrorNames.getErrorName(errorCode) : errorName)
                .send2();
    }

    @Override
    protected void onErrorViewShown(View errorView) {
        super.onErrorViewShown(errorView);

        // Text comes from the error info stored by setErrorInfo in the client callbacks; the retry
        // button is hidden when no button text was given.
        EmptyErrorViews.getErrorView(errorView).setText(vm().getErrorDesc());
        if (TextUtils.isEmpty(vm().getErrorBtnText())) {
            EmptyErrorViews.getErrorButton(errorView).setVisibility(View.GONE);
        } else {
            EmptyErrorViews.getErrorButton(errorView).setVisibility(View.VISIBLE);
            EmptyErrorViews.getErrorButton(errorView).setText(vm().getErrorBtnText());
        }
        // 显示导航栏
        getHeaderView().getBackView().setVisibility(View.VISIBLE);
    }

    @Override
    public void onErrorClick(View v) {
        // Once the page is loaded, the page's "onRetryButtonClick" handler gets the click first;
        // otherwise loading is shown and the page reloads.
        doInterceptAction(new Action() {
            @Override
            public void run() {
                getViewDelegate().showLoading();
                mWebView.reload();
            }
        }, "onRetryButtonClick");
    }

    /**
     * empty view 显示的时候，修改提醒文字
     * @param emptyView 空页面的视图
     */
    @Override
    protected void onEmptyViewShown(View emptyView) {
        // Mirrors onErrorViewShown, using the same error description and button text from the view
        // model.
        super.onEmptyViewShown(emptyView);
        EmptyErrorViews.getEmptyInfoView(emptyView).setText(vm().getErrorDesc());
        if (TextUtils.isEmpty(vm().getErrorBtnText())) {
            EmptyErrorViews.getEmptyView(emptyView).setVisibility(View.GONE);
        } else {
            EmptyErrorViews.getEmptyView(emptyView).setVisibility(View.VISIBLE);
            EmptyErrorViews.getEmptyView(emptyView).setText(vm().getErrorBtnText());
        }
        // 显示导航栏
        getHeaderView().getBackView().setVisibility(View.VISIBLE);
    }

    @Override
    public void onEmptyClick(View v) {
        // The base handling runs first, then the reload goes through the same "onRetryButtonClick"
        // interception as the error view.
        super.onEmptyClick(v);
        // 重新加载
        doInterceptAction(new Action() {
            @Override
            public void run() {
                mWebView.reload();
            }
        }, "onRetryButtonClick");
    }

    @Override
    public void onBackPressed() {
        // Offered to the page's "onBackPress" handler first when the page is loaded; otherwise
        // WebView history is used before the activity closes.
        doInterceptAction(new Action() {
            @Override
            public void run() {
                // History back also resets any error or empty view, since the previous page was
                // already displayed.
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                    // 返回上一页时先显示内容视图，隐藏错误提醒
                    getViewDelegate().showContent();
                } else {
                    // Leaving while loading never finished is counted as abandonment with code
                    // 10001.
                    if (!mLoadingFinished) {
                        statWebError(10001, null);
                    }
                    BrowserActivity.super.onBackPressed();
                }
            }
        }, "onBackPress");
    }

    /**
     * True when the loading URL equals the entry URL, or ends with "/" and starts with it. For
     * entry "page/a": "page/a/" gives true, "page/a/b/" gives true, "page/ab" gives false because
     * it lacks the trailing slash.
     */
    private boolean isLoadingEntryUrl(String entryUrl, String loadingUrl) {
        return entryUrl.equals(loadingUrl) || (loadingUrl.endsWith("/")
                && loadingUrl.startsWith(entryUrl));
    }

    /**
     * Turns main-frame load failures into the activity's error view with details stored in the
     * view model; subresource failures do not change the UI.
     */
    class CustomWebViewClient extends DraratroWebView.DraratroWebViewClient {
        /**
         * URL this client was created for, the mUrl of the load it serves.
         */
        private String mEntryUrl;

        CustomWebViewClient(String entryUrl) {
            mEntryUrl = entryUrl;
        }

        /**
         * Android >= 6.0 ，该回调部分错误会调用
         * @param view ：WebView 对象
         * @param request : WebViewRequest，封装了请求的信息
         * @param error : 请求资源出错的错误信息
         */
        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // The error view is only driven by main-frame requests, so a failed image or script
            // leaves the page visible.
            super.onReceivedError(view, request, error);
            // 只有主框架的资源的出错才需要展示
            if (request.isForMainFrame()) {
                // The stat hit needs the error's code and description, so it is only sent when an
                // error object is present.
                if (error != null) {
                    statReceivedError("page_web_detail", view.getUrl(), error.getErrorCode(),
                            error.getDescription().toString());
                }
                // 设置错误信息
                vm().setErrorInfo(error.getErrorCode(),
                        String.valueOf(error.getDescription()));
                getViewDelegate().showError();
            }

        }

        /**
         * Android < 6.0 ，该回调所有错误都调用
         */
        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            // On M and above the request-based overload handles errors, so this path returns early
            // to keep each error reported once.
            super.onReceivedError(webView, errorCode, description, failingUrl);
            // Android >= 6.0 使用其他回调处理
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return;
            }
            statReceivedError("page_web_detail", webView.getUrl(), errorCode, description);
            // 设置错误信息
            vm().setErrorInfo(errorCode, description);
            getViewDelegate().showError();
        }

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
            // SSL errors are only recorded in stats here; how the handler proceeds or cancels is
            // left to the superclass.
            super.onReceivedSslError(webView, handler, error);
            statReceivedError("page_web_detail", webView.getUrl(), error.getPrimaryError(), WebErrorNames.getSslErrorName(error));
        }

        /**
         * Android >= 6.0
         * @param request 请求
         */
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // Every failing HTTP response is logged, but only a main-frame one, for example a 404
            // on the page itself, sets error info from its status code and reason phrase and shows
            // the error view.
            AppLogger.warn("onReceivedHttpError");
            logError(errorResponse);
            logError(request);
            // 主框架资源出错需要处理
            if (request.isForMainFrame()) {
                vm().setErrorInfo(errorResponse.getStatusCode(), errorResponse.getReasonPhrase());
                getViewDelegate().showError();
            }
        }
    }

    /**
     * Left empty so the base class does not force a light background; adjustViewStyle calls the
     * base version only for normal-style pages.
     */
    @Override
    protected void setLightBackground() {
        // DO NOTHING
    }

    /**
     * 对话框样式时使用透明主题
     */
    @Override
    protected int getContentLayoutResId() {
        // Reads the URL straight from the intent and switches to the transparent theme when it
        // contains "isDialogStyle=1", before the layout id is returned.
        String loadUrl = getLoadUrl();
        if (!TextUtils.isEmpty(loadUrl) && loadUrl.contains(createDialogStyleParam())) {
            setTheme(R.style.TransparentTheme);
        }
        return R.layout.layout_browser;
    }

    @Override
    protected boolean isOrientationPortrait() {
        return false;
    }

    @Override
    public void onHandleNewIntent(Intent intent) {
        // Resolves the URL and finishes at once when there is none. A new JsApi and a new client
        // bound to this URL are installed before loading.
        super.onHandleNewIntent(intent);
        mUrl = getLoadUrl();
        AppLogger.debug("mUrl = " + mUrl);
        if (TextUtils.isEmpty(mUrl)) {
            finish();
            return;
        }
        // 根据不同的URL设置不同的界面样式
        adjustViewStyle();
        // 添加jsApi
        mWebView.addJavascriptObject(mJsApi = new JsApi(), "");
        // 设置WebViewClient
        mWebView.setWebViewClient(mWebViewClient = new CustomWebViewClient(mUrl));
        // mLoadingFinished is cleared before loadUrl so leaving during this load is counted as
        // unfinished.
        getViewDelegate().showLoading();
        mLoadingFinished = false;
        mWebView.loadUrl(mUrl);
    }

    /**
     * 根据URL设置界面显示样式
     */
    private void adjustViewStyle() {
        // Depends on mUrl, so it must run after onHandleNewIntent has assigned it. Dialog pages
        // get a transparent WebView and no header; others get white and a visible header.
        if (isDialogStyle()) {
            // DialogStyle ： 没有title bar
            mWebView.setBackgroundColor(Color.TRANSPARENT);
            getHeaderView().setVisibility(View.GONE);
        } else {
            // 正常样式
            // WebView背景填充白色
            mWebView.setBackgroundColor(Color.WHITE);
            getHeaderView().setVisibility(View.VISIBLE);
            // Activity 设置成浅色背景
            super.setLightBackground();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Forwarded to the bridge so the side that asked for the permission, such as saveFile,
        // learns the outcome.
        if (mJsApi != null) {
            mJsApi.onPermissionsGranted(requestCode, perms);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        if (mJsApi != null) {
            mJsApi.onPermissionsDenied(requestCode, perms);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions parses the grant results and calls back onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected Map<String, String> statPageShowPublicParams() {
        // Adds qe_type "15" and qe_post_id from the URL's "adId" parameter with "" as default; for
        // "page?adId=42" that is "42".
        Map<String, String> statPublicParams = super.statPageShowPublicParams();
        statPublicParams.put("qe_type", String.valueOf(15));
        String loadUrl = getLoadUrl();
        if (!TextUtils.isEmpty(loadUrl)) {
            Uri uri = Uri.parse(loadUrl);
            statPublicParams.put("qe_post_id", DeepLinkRouter.getStringParam(uri, "adId", ""));
        }
        return statPublicParams;
    }

    private String getLoadUrl() {
        // The extra wins; otherwise the "url" parameter of the intent data is read with "" as
        // default.
        String url = getExtraSafe().getString(EXTRA_URL);
        if (TextUtils.isEmpty(url)) {
            url = DeepLinkRouter.getStringParam(getIntent().getData(), "url", "");
        }
        return url;
    }

    /**
     * Wires view model events: a share request opens the share screen, share info is forwarded to
     * the share view model once it exists, a chosen platform starts sharing, and a finished share
     * increments the count and closes this page.
     */
    private void doBindings() {
        vm().bindVmEventHandler("vm_event_share", (VmEventHandler<ShareInfo>) shareInfo ->
                ShareActivity.openShareActivity(BrowserActivity.this, shareInfo, true));
        vm().bindVmEventHandler("vm_event_share_info", (VmEventHandler<ShareInfo>) shareInfo -> {
            if (mShareViewModel != null) {
                mShareViewModel.bind("key_share_info", shareInfo);
            }
        });
        vm().bindVmEventHandler("vm_event_platform_info", (VmEventHandler<PlatformInfo>) platformInfo ->
                mShareViewModel.share(platformInfo));
        vm().bindVmEventHandler("vm_event_share_complete", result -> {
            mShareViewModel.increaseShareCount();
            finish();
        });
    }

    /**
     * Bridge object registered under an empty namespace; each JavaScript-callable method gets the
     * page's JSON arguments and a handler for answering it.
     */
    class JsApi extends PermissionBridge {

        /**
         * 关闭页面
         */
        @JavascriptInterface
        public void closeWebview(JSONObject jsonObject, CompletionHandler<ResultForJs> completionHandler) {
            // Same abandonment stat as a back press before loading finished.
            if (!mLoadingFinished) {
                statWebError(10001, null);
            }
            finish();
        }

        @JavascriptInterface
        @Override
        public void request(JSONObject jsonObject, CompletionHandler<ResultForJs> handler) {
            // The superclass handles the request first, then the view model processes it with the
            // same handler.
            super.request(jsonObject, handler);
            vm().handleJSRequest(jsonObject, handler);
        }

        /**
         * 弹出分享面板
         */
        @JavascriptInterface
        public void share(JSONObject jsonObject, CompletionHandler<ResultForJs> handler) {
            // The share view model and its two event handlers are set up once, on the first share
            // call; later calls reuse them.
            if (mShareViewModel == null) {
                mShareViewModel = ViewModelProviderUtil.getViewModelProvider(BrowserActivity.this).get(ShareViewModel.class);
                mShareViewModel.bindVmEventHandler("vm_event_create_share_info_complete",
                        (VmEventHandler<ShareInfo>) this::shareToPlatform);
                mShareViewModel.bindVmEventHandler("vme_app_not_install",
                        (VmEventHandler<ShareInfo>) this::notifyAppNotInstalled);
            }
            vm().handleShare(jsonObject, handler);
        }

        private void shareToPlatform(ShareInfo shareInfo) {
            // Hands the share to SocialManager for the platform carried in shareInfo, reporting
            // through the view model's share listener.
            AppLogger.debug("ShareInfo = %s", shareInfo);
            // 封装分享的信息
            SocialManager.getInstance(AppGlobals.getAppContext())
                    .share(BrowserActivity.this, shareInfo.sharePlatform, shareInfo,
                            vm().getShareListener());
        }

        private void notifyAppNotInstalled(ShareInfo shareInfo) {
            // A missing target app is reported back as a failed share.
            vm().notifyShareResult(false, "应用未安装");
        }

        /**
         * 设置业务类型和id
         */
        @JavascriptInterface
        public void setBizInfo(JSONObject object, CompletionHandler<ResultForJs> handler) {
            // optInt and optLong yield 0 when "type" or "id" is missing, so 0 is bound in that
            // case.
            int type = object.optInt("type");
            vm().bind("key_biz_type", type);

            long id = object.optLong("id");
            vm().bind("key_biz_id", id);
        }

        /**
         * 保存文件到本地
         */
        @JavascriptInterface
        public void saveFile(JSONObject jsonObject, CompletionHandler<ResultForJs> handler) {
            // Runs the save only after storage permission is held, showing the given rationale
            // when asking; the JS handler is passed along for the permission path.
            ensurePermissionAuthAction(BrowserActivity.this, STORAGE_PERMISSIONS, "需要存储权限保存文件",
                    () -> saveFileInternal(jsonObject, handler), handler);
        }

        private void saveFileInternal(JSONObject jsonObject, CompletionHandler handler) {
            vm().handleSaveFile(jsonObject, handler);
        }

        @JavascriptInterface
        public void login(JSONObject args, CompletionHandler<ResultForJs> handler) {
            // Wraps the answer in a login check, so the page is answered after the check allows it
            // to continue.
            Action delayAction = LoginGuard.withLoginCheck(BrowserActivity.this, new DelayedAction() {
                @Override
                public void run(boolean success) {
                    // Serialising and parsing back through Gson produces a separate User, so
                    // clearing the session below does not touch the object held by UserManager,
                    // and the page never receives the session.
                    String userStr = GsonHolder.GSON.toJson(UserManager.getInstance().getUser());
                    User user = GsonHolder.GSON.fromJson(userStr, User.class);
                    user.session = null;
                    AppLogger.debug("login user = " + user);
                    handler.complete(ResultForJs.newSuccessInstance(user));
                }
            });
            setDelayAction(delayAction);
        }

        @JavascriptInterface
        @Override
        public void showLoading(JSONObject args, CompletionHandler<ResultForJs> handler) {
            if (args != null) {
                String content = args.optString("content");
                boolean mask = args.optBoolean("mask", false);
            }
            // The handler is completed as soon as the dialog is shown.
            mLoadingDialog = DialogUtils.showLoading(BrowserActivity.this);
            handler.complete(ResultForJs.newSuccessInstance());
        }

        @JavascriptInterface
        @Override
        public void hideLoading(JSONObject args, CompletionHandler<ResultForJs> handler) {
            DialogUtils.dismissLoading(mLoadingDialog);
        }

        @JavascriptInterface
        public void showStateView(JSONObject args, CompletionHandler<ResultForJs> handler) {
            // The log records whether the bridge call arrived on the main thread.
            AppLogger.debug("showStatusView args " + args);
            AppLogger.debug("main thread " + (Looper.myLooper() == Looper.getMainLooper()));
            String type = args.optString("type");
            // The view model gets the call first; the view update is skipped once the activity is
            // finishing and otherwise is posted to the main thread.
            vm().handleShowStateView(args, handler);
            if (isFinishing()) {
                return;
            }
            AppGlobals.runOnMainThread(() -> updateStateView(type));
        }

        /**
         * Matches type case-insensitively. "loading" shows the loading view. Any other value marks
         * loading finished; "content" shows the page, hides the back button and sends web_succ
         * with the elapsed time, "error" and "nodata" send codes 10000 and 10002, and other values
         * change only the flag.
         */
        private void updateStateView(String type) {
            if ("loading".equalsIgnoreCase(type)) {
                getViewDelegate().showLoading();
            } else {
                // 设置加载成功
                mLoadingFinished = true;
                if ("content".equalsIgnoreCase(type)) {
                    // 正常，显示对应的界面就可以
                    getViewDelegate().showContent();
                    // TODO 隐藏头部的返回按钮 在JS按需显示
                    getHeaderView().getBackView().setVisibility(View.GONE);
                    Stat.performHit("page_web_detail", "web_succ")
                            .property("qe_url", mUrl)
                            .longProperty("qe_ts", SystemClock.elapsedRealtime() - mWebViewClient.pageStartTs())
                            .send2();
                }
                // 出错，显示错误信息
                else if ("error".equalsIgnoreCase(type)) {
                    getViewDelegate().showError();
                    statWebError(10000, null);
                }
                // 没有数据，显示空界面
                else if ("nodata".equalsIgnoreCase(type)) {
                    getViewDelegate().showEmpty();
                    statWebError(10002, null);
                }
            }
        }

        /**
         * 根据前端传入的参数设置导航栏返回按钮的显示和颜色
         * @param jsonObject 前端传入的参数
         * @param completionHandler 回调，用于返回数据给前端
         */
        @JavascriptInterface
        public void showNativeUI(JSONObject jsonObject, CompletionHandler<ResultForJs> completionHandler) {
            // Reads the "navigation" object, with visibility defaulting to false and color to
            // "#000000". For example {"navigation":{"visibility":true,"color":"#FFFFFF"}} shows a
            // white back arrow; without "navigation" nothing changes.
            JSONObject object = jsonObject.optJSONObject("navigation");
            if (object != null) {
                boolean visibility = object.optBoolean("visibility", false);
                String color = object.optString("color", "#000000");
                runOnUiThread(() -> updateNativeHeader(visibility, color));
            }
        }

        private void updateNativeHeader(boolean visibility, String color) {
            // Visibility is applied before the color is parsed, so a bad color still leaves the
            // requested visibility in place.
            getHeaderView().getBackView().setVisibility(visibility ? View.VISIBLE : View.GONE);
            try {
                // Color.parseColor throws on malformed strings; the failure is logged and the tint
                // is left unchanged.
                getHeaderView().getBackView().setImageTintList(ColorStateList.valueOf(Color.parseColor(color)));
            } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
                AppLogger.warn("invalid color " + color);
            }
        }

        /**
         * 获取Native的UI信息，比如StatusBar的高度，NavBar的高度
         */
        @JavascriptInterface
        public void loadNativeUIInfo(JSONObject jsonObject, CompletionHandler<ResultForJs> completionHandler) {
            NativeUIInfo uiInfo = new NativeUIInfo();
            // Status bar height is converted from pixels to dp for the page's layout.
            uiInfo.statusBarHeight = ScreenUtils.pxToDp(ScreenUtils.getStatusBarHeight(BrowserActivity.this));
            // NavBar的高度是写死的
            uiInfo.headerHeight = 50;
            completionHandler.complete(ResultForJs.newSuccessInstance(uiInfo));
        }

    }

    /**
     * 检查并在函数中打印出WebResourceRequest
     */
    protected void logError(WebResourceRequest errorRequest) {
        // Null-safe so it can be handed request objects from any callback.
        if (errorRequest == null) {
            return;
        }
        AppLogger.error("isForMainFrame = " + errorRequest.isForMainFrame() + ",url = " + errorRequest.getUrl() +
                ",method = " + errorRequest.getMethod() + ",getRequestHeaders = " + errorRequest.getRequestHeaders());
    }

    /**
     * 检查并在函数中打印出WebResourceResponse
     */
    protected void logError(WebResourceResponse errorResponse) {
        // Null-safe counterpart for responses; logs the status code and reason phrase.
        if (errorResponse == null) {
            return;
        }
        AppLogger.error("errorResponse code = " + errorResponse.getStatusCode() + ",reason = " +
                errorResponse.getReasonPhrase());
    }

    /**
     * Once the view model reports the page loaded, the page-side action runs instead of the normal
     * one; before that the normal action runs directly.
     */
    private void doInterceptAction(Action normalAction, Action errorAction) {
        if (vm().isWebViewSuccess()) {
            // 页面加载成功，先交给H5处理
            errorAction.run();
        } else {
            // 直接执行
            normalAction.run();
        }
    }

    /**
     * action是正常的业务逻辑处理，如果在这个处理之前，H5页面那边需要先做一些处理，那么先调用H5的处理函数，
     * H5没有处理时再执行正常的动作
     * @param normalAction 正常的动作
     * @param handleName H5处理函数的名称
     */
    private void doInterceptAction(Action normalAction, String handleName) {
        // error action 是调用H5那边的处理函数
        doInterceptAction(normalAction, new Action() {
            @Override
            public void run() {
                // Calls the named JS handler; its Boolean reply says whether the page handled the
                // event, and only a false reply runs the normal action.
                mWebView.callHandler(handleName, new OnReturnValue() {
                    @Override
                    public void onValue(Object o) {
                        Boolean hasHandler = (Boolean) o;
                        onResult(hasHandler);
                    }

                    public void onResult(Boolean hasHandler) {
                        AppLogger.debug("%s return value %b ", handleName, hasHandler);
                        if (!hasHandler) {
                            // js那边没有处理，这边需要处理
                            normalAction.run();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results are passed to SocialManager so a social platform's screen can finish an
        // ongoing share or login.
        super.onActivityResult(requestCode, resultCode, data);
        AppLogger.debug("requestCode = %d,resultCode = %d,data = %s", requestCode, resultCode, data);
        SocialManager.getInstance(AppGlobals.getAppContext()).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 判断是否是dialog的样式
     */
    private boolean isDialogStyle() {
        // An empty mUrl is never dialog style.
        if (TextUtils.isEmpty(mUrl)) {
            return false;
        }
        return mUrl.contains(createDialogStyleParam());
    }

    /**
     * 获取带有DialogStyle的URL
     * @param url 原始的URL
     * @return 加上DialogStyle参数之后的URL
     */
    public static String getWithDialogStyleParamUrl(String url) {
        // Returns null for an empty URL. Without the parameter name present it appends
        // "isDialogStyle=1" with "&" when a query exists and "?" otherwise: "page?a=1" becomes
        // "page?a=1&isDialogStyle=1", "page" becomes "page?isDialogStyle=1".
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        if (!url.contains(PARAM_DIALOG_STYLE)) {
            if (url.contains("?")) {
                url += "&";
            } else {
                url += "?";
            }
            url += createDialogStyleParam();
        }
        return url;
    }

    /**
     * The same "isDialogStyle=1" string is used to build URLs and to detect dialog style in them.
     */
    private static String createDialogStyleParam() {
        return PARAM_DIALOG_STYLE + "=1";
    }
}
