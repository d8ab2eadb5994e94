/*
 * Shows a web page in a WebView under a header titled from intent extras, with a loading view
 * until the page finishes and an error view if it fails. openWebViewActivity packs the title and
 * URL into the intent. onCreate reads them, shows loading, configures the WebView and loads the
 * URL. CommonWebViewClient tracks failure for each page so the finish callback knows whether to
 * reveal the content.
 */
package com.weltezo.android.module.other.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import com.weltezo.android.util.StringUtils;
import com.draratro.android.R;
import com.draratro.android.base.WeltezoBaseActivity;
import com.draratro.android.log.AppLogger;

public class WebViewActivity extends WeltezoBaseActivity {

    public static final String KEY_TITLE = "key_title";
    public static final String KEY_URL = "key_url";


    public static void openWebViewActivity(Context context, String title, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(KEY_TITLE, title);
        intent.putExtra(KEY_URL, url);
        context.startActivity(intent);
    }

    private String mUrl;
    private WebView mWebView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = findViewById(R.id.web_view);
        mUrl = getExtraSafe().getString(KEY_URL);
        // A missing title becomes an empty string instead of null.
        getHeaderView().setTitle(StringUtils.nullToEmpty(getExtraSafe().getString(KEY_TITLE)));
        getHeaderView().setBackClickListener(view -> finish());
        getViewDelegate().showLoading();
        initWebView();
        loadWebUrl();
    }

    private void initWebView() {

        WebSettings settings = mWebView.getSettings();
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(false);
        settings.setJavaScriptEnabled(false);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        // Network images are held back during the load and released in onPageFinished.
        settings.setBlockNetworkImage(true);
        settings.setSavePassword(false);
        settings.setAllowFileAccess(false);
        mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
        mWebView.removeJavascriptInterface("accessibility");
        mWebView.removeJavascriptInterface("accessibilityTraversal");
        mWebView.setWebViewClient(new CommonWebViewClient());
    }


    private void loadWebUrl() {
        // With a null or empty URL nothing is loaded, so no client callbacks run and the loading
        // view from onCreate stays shown.
        if (TextUtils.isEmpty(mUrl)) {

            return;
        }

        // Blocks images again for this load, matching initWebView, so that onPageFinished can lift
        // the block.
        mWebView.getSettings().setBlockNetworkImage(true);
        mWebView.loadUrl(mUrl);
    }

    @Override
    protected void onLoadingViewShown(View view) {
        super.onLoadingViewShown(view);
        AppLogger.debug("onLoadingViewShown");
    }

    @Override
    protected void onDestroy() {
        // Stops any load and pauses the WebView before destroy releases it; the WebView must not
        // be used after this.
        mWebView.stopLoading();
        mWebView.onPause();
        mWebView.destroy();
        super.onDestroy();
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.activity_web_view;
    }

    class CommonWebViewClient extends WebViewClient {

        /**
         * Becomes true once an error arrives for the current page. onPageStarted resets it, so
         * each new page starts clean.
         */
        private boolean mLoadFailed;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning the default leaves navigation to the WebView itself.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The default WebViewClient behaviour cancels the load on an SSL error, and the page
            // is then shown as failed.
            super.onReceivedSslError(view, handler, error);
            mLoadFailed = true;
            getViewDelegate().showError();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Marks the page as failed so that a later onPageFinished leaves the error view in
            // place.
            mLoadFailed = true;
            getViewDelegate().showError();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            mLoadFailed = false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Lifts the image block set before loading, then swaps the loading view for the
            // content unless the load failed.
            view.getSettings().setBlockNetworkImage(false);
            if (!mLoadFailed) {
                getViewDelegate().showContent();
            }
        }
    }
}
