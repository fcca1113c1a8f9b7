/*
 * Checks QYBannerAd and BannerAdvertHelper against AdServer: loading, showing in a host container,
 * one show report per display, click reports with tap coordinates, the landing page, the close
 * button, and clickid banners that go through BannerService. banner builds an Activity whose
 * container already holds a view and whose listener appends each callback to events, shared by the
 * whole test. tap sends a down and an up two pixels apart so both points appear in the click
 * report, and assertLandingPageOpened consumes the next recorded Activity start.
 */
package com.calsator.libs.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calsator.libs.AdTestBase;
import com.calsator.libs.R;
import com.calsator.libs.bean.AdvertModel;
import com.calsator.libs.service.BannerService;
import com.calsator.libs.ui.activity.WebAdActivity;
import com.calsator.libs.ui.helper.BannerAdvertHelper;
import com.calsator.libs.ui.helper.BannerAdvertHelperListener;
import com.calsator.libs.widget.BannerAdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class QYBannerAdTest extends AdTestBase {

    private final List<String> events = new ArrayList<>();
    private FrameLayout container;

    private QYBannerAd banner(String id, boolean isShowClose) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        // showAd must replace this view: the banner test later finds exactly one child.
        container.addView(new View(activity));  // what the host had there before
        activity.setContentView(container);
        return new QYBannerAd(activity, id, "k", new QYBannerListener() {
            @Override public void onAdSuccess() { events.add("success"); }
            @Override public void onAdError(int errorCode, String message) { events.add("error:" + errorCode); }
            @Override public void onAdReady() { events.add("ready"); }
            @Override public void onAdClick() { events.add("click"); }
            @Override public void onAdClose() { events.add("close"); }
        }, isShowClose);
    }

    private String server() {
        // Expected URLs are built from this base, so the asserts follow whatever server the
        // resource names.
        return app.getString(R.string.qys_ad_server);
    }

    private void tap(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up point is the down point plus 2, so tap(view, 12, 34) yields
        // dx=12.0&dy=34.0&ux=14.0&uy=36.0 in the report.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + 2, y + 2, 0));
        idle();
    }

    private void assertLandingPageOpened() {
        // Each call takes the next recorded start off the queue, so a second check needs a second
        // start.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(WebAdActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(server() + "files/landing.html", intent.getStringExtra(WebAdActivity.WEB_URL));
    }

    @Test
    public void loadedBannerIsShownAndReportedAndATapOpensItAndCloseEmptiesTheContainer() {
        startSdk();
        QYBannerAd ad = banner("banner", true);
        ad.loadAd();
        waitUntil(() -> events.contains("success"));
        ad.showAd(container);
        assertEquals(1, container.getChildCount());
        BannerAdView view = (BannerAdView) container.getChildAt(0);
        ImageView pic = view.findViewById(R.id.iv_pic);
        waitUntil(() -> pic.getDrawable() != null);
        // The show report is sent once the banner is displayed; the final assert proves click and
        // close send no second one.
        awaitReports("show", 1);
        assertEquals(View.VISIBLE, view.findViewById(R.id.iv_close).getVisibility());

        tap(view, 12, 34);
        String click = awaitReports("click", 1).get(0);
        assertTrue(click, click.contains("dx=12.0&dy=34.0&ux=14.0&uy=36.0"));
        assertLandingPageOpened();

        view.findViewById(R.id.iv_close).performClick();
        assertEquals(0, container.getChildCount());
        // ready follows success because it comes from showAd, not from the load.
        assertEquals(Arrays.asList("success", "ready", "click", "close"), events);
        assertEquals(1, reports("show").size());
    }

    @Test
    public void withoutCloseThereIsNoCloseButtonAndAClickIdBannerGoesThroughBannerService() {
        startSdk();
        QYBannerAd ad = banner("clickid", false);
        ad.loadAd();
        waitUntil(() -> events.contains("success"));
        ad.showAd(container);
        BannerAdView view = (BannerAdView) container.getChildAt(0);
        assertEquals(View.GONE, view.findViewById(R.id.iv_close).getVisibility());

        view.findViewById(R.id.iv_pic).performClick();
        awaitReports("click", 1);
        // The service is started some time after the click report, hence the wait.
        waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(BannerService.class.getName(), service.getComponent().getClassName());
        AdvertModel model = (AdvertModel) service.getSerializableExtra("bean");
        // Only the prefix is fixed; what follows the package name varies between requests.
        assertTrue(model.url, model.url.startsWith(server() + "files/app.apk?fsname=com.qys.demo_"));
        assertEquals(Arrays.asList("success", "ready", "click"), events);
    }

    @Test
    public void bannerAdvertHelperHandsOverTheImageAndReportsTheClick() {
        startSdk();
        ImageView image = new ImageView(app);
        BannerAdvertHelper helper = new BannerAdvertHelper();
        helper.load("k", "banner", image, new BannerAdvertHelperListener() {
            @Override public void onSuccess(String url) { events.add(url); }
            @Override public void onFail() { events.add("fail"); }
        }, 320, 50);
        waitUntil(() -> !events.isEmpty());
        assertEquals(Arrays.asList(server() + "files/ad.png"), events);
        awaitReports("show", 1);

        tap(image, 12, 34);
        // The coordinates of the tap on the image end up in the report clickAdvert sends.
        helper.clickAdvert();
        String click = awaitReports("click", 1).get(0);
        assertTrue(click, click.contains("dx=12.0&dy=34.0&ux=14.0&uy=36.0"));
        assertLandingPageOpened();

        // This item has no image, so the helper calls onFail and no second show report is sent.
        helper.load("k", "dialog_noimg", image, new BannerAdvertHelperListener() {
            @Override public void onSuccess(String url) { events.add(url); }
            @Override public void onFail() { events.add("fail"); }
        });
        waitUntil(() -> events.contains("fail"));
        assertEquals(1, reports("show").size());
    }
}
