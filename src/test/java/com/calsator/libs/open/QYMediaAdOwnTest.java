/*
 * Checks QYMediaAdOwn with a QYMediaListenerExtend: the ad's height for each creative type,
 * picture results through the extended callbacks, taps passed in through bnBusiness, the close
 * button, EventBus registration while a view is attached, and a clickid ad whose fetch fails. The
 * listener writes each callback into events as a string, and names reduces picture URLs to sorted
 * file names so the asserts are fixed strings. load clears events first, so indexes in each check
 * count from that load's success.
 */
package com.calsator.libs.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calsator.libs.AdTestBase;
import com.calsator.libs.R;
import com.calsator.libs.ui.activity.WebAdActivity;
import com.calsator.libs.widget.MediaAdViewOwn;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class QYMediaAdOwnTest extends AdTestBase {
    private final List<String> events = new ArrayList<>();
    private final QYMediaListenerExtend listener = new QYMediaListenerExtend() {
        @Override public void onAdSuccess() { events.add("success"); }
        @Override public void onAdError(int code, String message) { events.add("error " + code); }
        @Override public void onAdReady() { events.add("ready"); }
        @Override public void onAdClick() { events.add("click"); }
        @Override public void onAdClose() { events.add("close"); }

        @Override
        public void onAdViewLoadSuccess(int creativeType, WeakReference<List<Drawable>> drawables, int[] actualSize,
                List<String> loaded, List<String> failed) {
            events.add("loaded " + creativeType + " " + names(loaded) + " failed " + names(failed));
        }

        @Override
        public void onAdViewLoadFailed(int creativeType, Drawable drawable, int[] actualSize, List<String> failed) {
            events.add("failed " + creativeType + " " + names(failed));
        }
    };
    private FrameLayout container;

    @Before
    public void start() {
        startSdk();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(host);
        host.setContentView(container);
    }

    private static String names(List<String> urls) {
        List<String> names = new ArrayList<>();
        for (String url : urls) {
            names.add(url.substring(url.lastIndexOf('/') + 1));
        }
        Collections.sort(names); // in the order the loads end
        return names.toString();
    }

    private QYMediaAdOwn load(String placement) {
        // Without this, the indexes used below would include earlier loads' events.
        events.clear();
        QYMediaAdOwn ad = new QYMediaAdOwn(container.getContext(), container, placement, "test-key", listener);
        ad.loadAd();
        waitUntil(() -> events.contains("success"));
        return ad;
    }

    private int dp(int dp) {
        // Same rounding as a density conversion: at density 1.5, dp(135) is 203.
        return Math.round(dp * app.getResources().getDisplayMetrics().density);
    }

    @Test
    public void theExtendedListenerHearsThePictureSetAndTheHeightFollowsTheType() {
        for (int i = 0; i < 2; i++) { // the second time the pictures come at once from Glide's memory
            QYMediaAdOwn three = load("feed_three");
            assertEquals(dp(135), three.getAdHeight());
            three.showAd();
            // Three events: success, ready, and the picture-set result.
            waitUntil(() -> events.size() == 3);
            // Creative type 5 with all three pictures loaded and none failed.
            assertEquals(List.of("success", "ready", "loaded 5 [pic1.png, pic2.png, pic3.png] failed []"), events);
            assertSame(three.getMediaAdViewOwn(), container.getChildAt(0));
            three.showAd(); // shown again from the bean it holds
            waitUntil(() -> events.size() == 5);
            // A second showAd adds another ready and repeats the same picture-set line, as events
            // 3 and 4.
            assertEquals(List.of("ready", events.get(2)), events.subList(3, 5));
        }

        load("feed_three_fail").showAd();
        waitUntil(() -> events.size() == 3);
        // All three pictures fail, so the failed callback carries every name.
        assertEquals(List.of("success", "ready", "failed 5 [missing1.png, missing2.png, missing3.png]"), events);

        // This height is known right after the load, without waiting for the picture.
        assertEquals(dp(100), load("feed_small").getAdHeight());
        // For this type the height depends on the loaded picture, so it is polled.
        QYMediaAdOwn big = load("feed_big");
        waitUntil(() -> big.getAdHeight() == dp(55) + 32); // 55 dp over the picture's own height
        QYMediaAdOwn list = load("feed_list"); // the same picture, only in imgUrlList
        waitUntil(() -> list.getAdHeight() == dp(55) + 32);
        QYMediaAdOwn bare = load("dialog_noimg"); // no picture at all: its texts only
        bare.showAd();
        // The view is filled from the item's texts even without any picture.
        assertEquals("插屏广告（无图片）", ((TextView) bare.getMediaAdViewOwn().findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void bnBusinessReportsTheHostsTapWithItsCoordinatesAndOpensTheAd() {
        QYMediaAdOwn ad = load("feed_big");
        ad.showAd();
        waitUntil(() -> events.size() == 3);
        ad.getMediaAdViewOwn().findViewById(R.id.layout_main).performClick(); // the host's own tap counts
        // The tap on layout_main added no event; the click comes only with bnBusiness.
        assertEquals(List.of("success", "ready", "loaded 0 [ad.png] failed []"), events);
        ad.getMediaAdViewOwn().bnBusiness(10, 20, 30.5f, 40);
        // The four floats appear in order as dx, dy, ux and uy in the click report.
        assertTrue(awaitReports("click", 1).get(0).contains("ad=feed_big&dx=10.0&dy=20.0&ux=30.5&uy=40.0"));
        assertEquals(WebAdActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        ad.getMediaAdViewOwn().findViewById(R.id.iv_close).performClick();
        // Close removes the view, so the loop below re-adds a view that was already shown.
        assertEquals(0, container.getChildCount());
        assertEquals(List.of("success", "ready", "loaded 0 [ad.png] failed []", "click", "close"), events);

        // a view put back, or made in code, listens for the ad's events while attached
        MediaAdViewOwn made = new MediaAdViewOwn(container.getContext());
        for (MediaAdViewOwn view : List.of(ad.getMediaAdViewOwn(), made)) {
            container.addView(view);
            assertTrue(EventBus.getDefault().isRegistered(view));
            container.removeView(view);
            assertFalse(EventBus.getDefault().isRegistered(view));
        }
    }

    @Test
    public void aClickIdAdWhoseFetchFailsFallsBackToItsOwnFlow() {
        QYMediaAdOwn ad = load("clickid_fail");
        ad.showAd();
        ad.getMediaAdViewOwn().bnBusiness(1, 2, 3, 4);
        // The tap's coordinates are not checked; any values will do.
        awaitReports("dpfail", 1); // its deep link was tried
    }
}
