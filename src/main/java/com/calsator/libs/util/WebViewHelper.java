/*
 * Sets up an ad landing-page WebView: JavaScript and DOM storage are on, page start and finish
 * drive the listener's loading indicator, and links whose scheme is not http or https go to other
 * apps through an ACTION_VIEW Intent. The client is installed in the constructor, so callbacks are
 * in place before the first load; setListener may be called at any time, because every callback
 * checks for a null listener.
 */
package com.calsator.libs.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 广告落地页WebView设置
 */
public class WebViewHelper {
    private static final String TAG = "WebViewHelper";
    private Activity mActivity;
    private WebView mWebView;
    private Listener mListener;

    public WebViewHelper(Activity activity, WebView webView) {
        this.mActivity = activity;
        this.mWebView = webView;
        initWebView();
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // This replaces any WebViewClient set on the view earlier.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (mListener != null) {
                    mListener.showLoading();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (mListener != null) {
                    mListener.hideLoading();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // http/https在WebView内加载
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    // Returning false lets the WebView load the URL itself.
                    return false;
                }
                // 其它协议交给其它应用打开
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // Any failure to start the activity, including no app that takes the Intent,
                    // is only logged.
                    mActivity.startActivity(intent);
                } catch (Exception e) {
                    Logger.log(TAG, "打开失败:" + e.getMessage());
                }
                // loadOver fires whether or not another app opened, and returning true keeps the
                // WebView from trying to load the non-web URL.
                if (mListener != null) {
                    mListener.loadOver();
                }
                return true;
            }
        });
    }

    /**
     * Callbacks from the WebView client: showLoading on page start, hideLoading on page finish,
     * loadOver after a non-web link was handed out.
     */
    public interface Listener {
        void showLoading();

        void hideLoading();

        void loadOver();
    }
}
