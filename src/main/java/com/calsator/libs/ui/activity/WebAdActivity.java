/*
 * Shows an ad page in a WebView, loaded either from a URL or from raw HTML passed in the launching
 * intent. Page-finished and closed events are posted on the default EventBus as HtmlEvent objects.
 * APK downloads started by the page go into the advert download flow when an AdvertModel came with
 * the intent. Every button or back exit sets RESULT_OK with the incoming intent and its status
 * extra, so the caller gets back the status it sent.
 */
package com.calsator.libs.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.calsator.libs.R;
import com.calsator.libs.bean.AdvertModel;
import com.calsator.libs.b.AdvertDownloader;
import com.calsator.libs.event.HtmlEvent;
import com.calsator.libs.report.AdReporter;
import com.calsator.libs.ui.dialog.DialogActivity;
import com.calsator.libs.util.ApkHelper;
import com.calsator.libs.util.Logger;
import com.calsator.libs.util.NetworkUtil;
import com.calsator.libs.util.PackageUtils;
import com.calsator.libs.util.WebViewHelper;

import org.greenrobot.eventbus.EventBus;

public class WebAdActivity extends Activity implements View.OnClickListener, WebViewHelper.Listener {

    private String TAG = getClass().getSimpleName();

    public static final String WEB_URL = "webUrl";
    public static final String WEB_BEAN = "bean";
    public static final String EXTRA_URL_TYPE = "type";
    public static final String EXTRA_STATUS = "status";

    /**
     * Values for EXTRA_URL_TYPE, where a missing extra reads as 0, VALUE_TYPE_URL; only
     * VALUE_TYPE_HTML changes loading, so VALUE_TYPE_POST is also loaded with loadUrl.
     */
    public static final int VALUE_TYPE_URL = 0;
    public static final int VALUE_TYPE_HTML = 1;
    public static final int VALUE_TYPE_POST = 2;

    private WebView web_view;
    private String web_url;

    private Context mContext;
    private ApkHelper mApkHelper;
    private int mUrlType;
    /**
     * Status read from the intent and written back unchanged as the result by finishActivity.
     */
    private int mStatus;

    /**
     * Advert carried in the intent; when it is null, APK downloads are opened through an external
     * ACTION_VIEW handler instead.
     */
    private AdvertModel mAiScanAdModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qys_dynamic_webview);
        mContext = this;
        // Must run before initWebView, which reads web_url and mUrlType; initView must also come
        // before initWebView so that web_view is already found.
        getIntents();
        mApkHelper = ApkHelper.getInstance(mContext);
        Logger.debug(TAG, "PluginWebAdActivity onCreate url = " + web_url);
        initView();
        initWebView();
    }

    private void getIntents() {
        Intent intent = getIntent();
        web_url = intent.getStringExtra(WEB_URL);
        mAiScanAdModel = (AdvertModel) intent.getSerializableExtra(WEB_BEAN);
        mUrlType = intent.getIntExtra(EXTRA_URL_TYPE, 0);
        mStatus = intent.getIntExtra(EXTRA_STATUS, 0);
    }

    private void initView() {
        web_view = findViewById(R.id.web_view);
        findViewById(R.id.back_tv).setOnClickListener(this);
        findViewById(R.id.close_btn).setOnClickListener(this);

        web_view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // Posts a page-finished event on each finger lift, but only after
                        // hideLoading has marked the page loaded; returning false lets the WebView
                        // still handle the touch.
                        if (isPageFinished) {
                            HtmlEvent htmlEvent = new HtmlEvent();
                            htmlEvent.setPageFinished(true);
                            EventBus.getDefault().post(htmlEvent);
                        }
                        break;
                }
                return false;
            }
        });

    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void initWebView() {
        WebViewHelper webViewHelper = new WebViewHelper(this, web_view);
        webViewHelper.setListener(this);
        web_view.setDownloadListener(new MyWebViewDownLoadListener());
        // In HTML mode web_url holds the markup itself, loaded with no base URL and no history
        // URL.
        if (mUrlType == VALUE_TYPE_HTML) {
            web_view.loadDataWithBaseURL(null, web_url, "text/html", "utf-8", null);
        } else {
            web_view.loadUrl(web_url);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        web_view.removeAllViews();
        web_view.clearCache(true);
        web_view.destroy();
        Logger.debug(TAG, "PluginWebAdActivity onDestroy");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through web history first; only with no history does it reach super and so
        // onBackPressed, which sets the result.
        if (keyCode == KeyEvent.KEYCODE_BACK && web_view.canGoBack()) {
            web_view.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_tv) {
            if (web_view.canGoBack()) {
                web_view.goBack();
            } else {
                // The result must be set before finish, or the caller would not receive the
                // status.
                finishActivity();
                finish();
            }
        } else if (id == R.id.close_btn) {
            // Close differs from back: it skips web history and also posts a closed event before
            // finishing.
            HtmlEvent htmlEvent = new HtmlEvent();
            htmlEvent.setClosed(true);
            EventBus.getDefault().post(htmlEvent);
            finishActivity();
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        finishActivity();
        super.onBackPressed();
    }

    @Override
    public void onLowMemory() {
        web_view.removeAllViews();
        System.gc();
        super.onLowMemory();
    }

    @Override
    public void showLoading() {

    }


    /**
     * Ends the activity as soon as WebViewHelper calls it; unlike the buttons, no result is set
     * here.
     */
    @Override
    public void loadOver() {
        finish();
    }

    private class MyWebViewDownLoadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                    long contentLength) {
            // APK downloads go through the SDK downloader when an advert model is available
            if ("application/vnd.android.package-archive".equals(mimetype) || (url != null && url.endsWith(".apk"))) {
                // The page's download link replaces the model's url, so a download started in
                // downApp uses that link; the activity closes whatever downApp chose.
                if (mAiScanAdModel != null) {
                    mAiScanAdModel.url = url;
                    downApp();
                    WebAdActivity.this.finish();
                } else {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            } else {
                // Non-APK downloads are always handed to whichever app handles ACTION_VIEW for the
                // URL.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        }
    }

    /**
     * Picks one of three outcomes: launch the app if its package is installed, reporting the
     * launch first; show DialogActivity when no network is available; otherwise start the download
     * right away.
     */
    private void downApp() {
        if (mAiScanAdModel == null) {
            return;
        }
        if (PackageUtils.isPackageInstalled(mContext, mAiScanAdModel.appPackageName)) {
            AdReporter.reportAppLaunch(mAiScanAdModel);
            mApkHelper.launchApp(mAiScanAdModel.appPackageName);
        } else {
            if (!NetworkUtil.isNetworkAvailable(mContext)) {
                Intent intent = new Intent(mContext, DialogActivity.class);
                intent.putExtra(DialogActivity.EXTRA_BEAN, mAiScanAdModel);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                AdvertDownloader.getInstance().downloadAdvert(mAiScanAdModel);
            }
        }
    }


    /**
     * Echoes mStatus back as RESULT_OK on the launching intent; it does not finish, so every
     * caller follows it with finish or super.onBackPressed.
     */
    private void finishActivity() {
        Intent intent = getIntent();
        intent.putExtra(EXTRA_STATUS, mStatus);
        setResult(RESULT_OK, intent);
    }

    /**
     * Set only by hideLoading; it gates the page-finished event posted from touches.
     */
    private boolean isPageFinished = false;

    @Override
    public void hideLoading() {
        isPageFinished = true;
    }
}
