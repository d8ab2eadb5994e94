/*
 * Sets up a WebView subclass with fixed display and storage settings, and supplies a WebViewClient
 * that logs page starts, finishes and load errors and keeps links of the app's own scheme out of
 * the page. init runs the parent bridge setup first and then applies the settings, so each
 * instance is configured as it is built. The client records when the latest page started, offers a
 * helper that reports a load error as a "web_error" stat with a readable name from WebErrorNames,
 * and hands "draratro" links to DeepLinkRouter instead of loading them.
 */
package com.draratro.android.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.RequiresApi;

import com.weltezo.android.util.DeepLinkRouter;
import com.draratro.android.dsbridge.DWebView;
import com.draratro.android.log.AppLogger;
import com.draratro.android.stat.Stat;

public class DraratroWebView extends DWebView {
    public DraratroWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DraratroWebView(Context context) {
        super(context);
    }

    @Override
    protected void init() {
        // The parent setup runs before the settings below, so where both touch the same setting,
        // the value set here is the one left in place.
        super.init();

        setBackgroundColor(Color.WHITE);
        setHapticFeedbackEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);

        // This is a static WebView call, so it turns remote debugging off for every WebView in the
        // process, not just this one.
        setWebContentsDebuggingEnabled(false);

        WebSettings settings = getSettings();
        getSettings().setJavaScriptEnabled(true);

        //设置为true，对于某些没有指定<meta name="viewport"/>的html可以按照全屏显示
        settings.setLoadWithOverviewMode(true);

        // Pages may load local file URLs and use web database storage; DOM storage is turned on
        // further down for the same reason.
        settings.setAllowFileAccess(true);
        settings.setDatabaseEnabled(true);
        // LOAD_DEFAULT serves a cached resource while its headers say it is still valid and
        // fetches from the network otherwise.
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAppCacheEnabled(true);

        settings.setLoadsImagesAutomatically(true);
        // With multiple windows off and script window opening blocked, links that target a new
        // window load in this same view.
        settings.setSupportMultipleWindows(false);
        settings.setBlockNetworkImage(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);

        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        settings.setUseWideViewPort(false);

        settings.setDomStorageEnabled(true);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Width and height are in pixels and come from the edges, e.g. l=0, r=1080, t=0, b=1920
        // logs width 1080 and height 1920.
        AppLogger.info("onLayout, width:%d, height:%d", r - l, b - t);
    }

    public static class DraratroWebViewClient extends WebViewClient {

        /**
         * elapsedRealtime of the last onPageStarted. It counts from boot and ignores wall-clock
         * changes, so subtracting it from a later elapsedRealtime gives the load time. It stays 0
         * until a page has started.
         */
        private long mPageStartTs;

        public long pageStartTs() {
            return mPageStartTs;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            AppLogger.debug("onPageStarted, url:" + url);
            mPageStartTs = SystemClock.elapsedRealtime();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            AppLogger.debug("onPageFinished, url:" + url);
        }

        @Override
        @RequiresApi(api = Build.VERSION_CODES.M)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // For main-frame requests, the default implementation of this overload forwards to the
            // older four-argument onReceivedError, which returns early on these API levels. This
            // keeps each error logged once, here.
            super.onReceivedError(view, request, error);

            // Request fields are logged only when a request is given; the error code and
            // description always follow.
            if (error != null) {
                StringBuilder sb = new StringBuilder();
                if (request != null) {
                    boolean forMainFrame = request.isForMainFrame();

                    sb.append("onReceivedError, url:")
                            .append(request.getUrl())
                            .append(", forMainFrame:")
                            .append(forMainFrame)
                            .append(", method:")
                            .append(request.getMethod())
                            .append(", reqHeaders:")
                            .append(request.getRequestHeaders());
                }

                sb.append(", errCode:")
                        .append(error.getErrorCode())
                        .append(", desc:")
                        .append(error.getDescription());

                AppLogger.error(sb.toString());
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // On Android M and above, the request-based overload has already logged the error, so
            // this one logs only on older releases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return;
            }

            AppLogger.error("onReceivedError, url:" + failingUrl + ", errCode:" + errorCode + ", desc:" + description);
        }

        /**
         * Sends one "web_error" hit under the given page name; codes missing from WebErrorNames
         * are reported as "UNKNOWN".
         */
        protected void statReceivedError(String pageName, String url, int errorCode, String desc) {
            Stat.performHit(pageName, "web_error")
                    .property("qe_url", url)
                    .intProperty("qe_err_code", errorCode)
                    .property("qe_err_name", WebErrorNames.getErrorName(errorCode))
                    .property("qe_err_desc", desc)
                    .send2();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Only calls the default handling, which cancels the load, so a page with a
            // certificate error is not shown.
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {

            Uri uri = request.getUrl();
            AppLogger.info("shouldOverrideUrlLoading, url:" + uri);

            // A missing URL is left to the WebView to load normally.
            if (null == uri) {
                return false;
            }

            String scheme = uri.getScheme();
            if (scheme.equals("draratro")) {
                //处理DeepLink
                DeepLinkRouter.openUri(webView.getContext(), uri, false);
                return true;
            }

            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            AppLogger.info("shouldOverrideUrlLoading, url:" + url);

            if (null != url && url.startsWith("draratro://")) {
                //处理DeepLink
                DeepLinkRouter.openUri(view.getContext(), url, false);
                return true;
            }
            return false;
        }
    }
}
