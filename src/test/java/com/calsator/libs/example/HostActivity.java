/*
 * Minimal host Activity: it makes a FrameLayout its content, loads the "banner" placement in
 * onCreate and, once the load succeeds, shows the ad in that container. Errors and the ready event
 * are logged under the tag "host", where ReadmeExampleTest reads them back.
 */
package com.calsator.libs.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import com.calsator.libs.open.QYBannerAd;
import com.calsator.libs.open.QYBannerListener;

/** The README example's Activity. */
public class HostActivity extends Activity implements QYBannerListener {
    private QYBannerAd ad;
    private FrameLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        container = new FrameLayout(this);
        setContentView(container);
        ad = new QYBannerAd(this, "banner", "your-key", this);
        ad.loadAd();
    }

    /**
     * showAd runs only from onAdSuccess, after the load has something to show.
     */
    @Override public void onAdSuccess() { ad.showAd(container); }
    @Override public void onAdError(int errorCode, String message) { Log.w("host", errorCode + " " + message); }
    @Override public void onAdReady() { Log.i("host", "ready"); }
    @Override public void onAdClick() { }
    @Override public void onAdClose() { }
}
