/*
 * Checks QYDialogAd: the load answers with success or an error, and showAd starts
 * DialogAdvertActivity, which the test builds from the recorded Intent because Robolectric only
 * records the start. In that Activity an image tap reports a click and opens the landing page or
 * DialogService, the close button closes it, and initDialog opens it without a prior load. events
 * is shared by every ad in a test; started consumes the next recorded Activity start and checks
 * its class.
 */
package com.calsator.libs.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import com.calsator.libs.AdTestBase;
import com.calsator.libs.R;
import com.calsator.libs.bean.AdvertModel;
import com.calsator.libs.config.ErrorCode;
import com.calsator.libs.service.DialogService;
import com.calsator.libs.ui.activity.DialogAdvertActivity;
import com.calsator.libs.ui.activity.WebAdActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class QYDialogAdTest extends AdTestBase {
    private final List<String> events = new ArrayList<>();
    private final QYDialogListener listener = new QYDialogListener() {
        @Override public void onAdSuccess() { events.add("success"); }
        @Override public void onAdError(int code, String message) { events.add("error " + code); }
        @Override public void onAdClick() { events.add("click"); }
        @Override public void onAdClose() { events.add("close"); }
    };
    private Activity host;

    @Before
    public void start() {
        startSdk();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private QYDialogAd load(String placement) {
        QYDialogAd ad = new QYDialogAd(host, placement, "test-key", listener);
        ad.loadAd();
        // Waits for the first callback, whichever it is, so an error load returns as well as a
        // successful one.
        waitUntil(() -> !events.isEmpty());
        return ad;
    }

    /** Calls showAd and builds the activity it started, as the system would. */
    private ActivityController<DialogAdvertActivity> show(QYDialogAd ad) {
        ad.showAd();
        // Building from the recorded Intent gives the Activity the extras showAd put there.
        return Robolectric.buildActivity(DialogAdvertActivity.class, started(DialogAdvertActivity.class)).setup();
    }

    private Intent started(Class<?> activity) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void loadThenShowOpensTheActivityWithTheImageAndReportsShow() {
        QYDialogAd ad = load("dialog");
        assertEquals(List.of("success"), events);
        ImageView image = show(ad).get().findViewById(R.id.iv_flash);
        waitUntil(() -> image.getDrawable() != null);
        assertTrue(awaitReports("show", 1).get(0).contains("ad=dialog&"));
    }

    @Test
    public void imageTapReportsClickOpensTheLandingPageAndClosesOnceAsTheCloseButtonDoes() {
        QYDialogAd ad = load("dialog");
        ActivityController<DialogAdvertActivity> shown = show(ad);
        shown.get().findViewById(R.id.iv_flash).performClick();
        // A tap on the image finishes the Activity at once.
        assertTrue(shown.get().isFinishing());
        shown.destroy(); // posts the close again
        assertTrue(awaitReports("click", 1).get(0).contains("ad=dialog&"));
        assertTrue(started(WebAdActivity.class).getStringExtra(WebAdActivity.WEB_URL).endsWith("/files/landing.html"));
        // Despite the second post from destroy, the listener heard only one close.
        assertEquals(List.of("success", "click", "close"), events);

        ad.showAd(); // a repeated tap: still one listener, so one close
        shown = show(ad);
        shown.get().findViewById(R.id.iv_close).performClick();
        assertTrue(shown.get().isFinishing());
        shown.destroy();
        // Two showAd calls, yet this close is added only once.
        assertEquals(List.of("success", "click", "close", "close"), events);
    }

    @Test
    public void aClickIdAdStartsDialogServiceWithTheServedLinkAndItsPackage() {
        ActivityController<DialogAdvertActivity> shown = show(load("clickid"));
        shown.get().findViewById(R.id.iv_flash).performClick();
        assertTrue(shown.get().isFinishing());
        waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DialogService.class.getName(), service.getComponent().getClassName());
        AdvertModel model = (AdvertModel) service.getSerializableExtra("bean");
        // The digits after the package name vary, so only the pattern is checked.
        assertTrue(model.url, model.url.matches(".*/files/app\\.apk\\?fsname=com\\.qys\\.demo_\\d+\\.apk"));
        assertEquals("com.qys.demo", model.appPackageName);
    }

    @Test
    public void anItemWithoutImageIsNoDataAndInitDialogOpensTheActivityItself() {
        QYDialogAd ad = load("dialog_noimg");
        assertEquals(List.of("error " + ErrorCode.NO_DATA.getCode()), events);
        // showing anyway, or before any load, closes the activity at once without a show report
        assertTrue(show(ad).get().isFinishing());
        // A new ad that never loaded behaves the same.
        assertTrue(show(new QYDialogAd(host, "dialog", "test-key", listener)).get().isFinishing());

        // initDialog loads by itself and starts the Activity later, hence the wait before taking
        // the start.
        DialogAdvertActivity.initDialog("dialog", "test-key", host);
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Robolectric.buildActivity(DialogAdvertActivity.class, started(DialogAdvertActivity.class)).setup();
        awaitReports("show", 1);
        // Only this Activity reported a show; the ones that finished at once sent nothing.
        assertEquals(1, reports("show").size());
        assertTrue(reports("show").get(0).contains("ad=dialog&"));
    }
}
