/*
 * Checks QYMediaAd and its MediaAdView: layout and texts for each creative type, show and click
 * reports per placement, opening the web or video page, closing, a host-inflated view started by
 * placement, the video page playing under ShadowMediaPlayer with its vstart and vend reports, and
 * MyVideoView ending its player thread on destroy. show loads, shows, checks the texts and waits
 * for the pictures; clickAndClose taps, checks the opened page and report counts, then closes.
 * count filters reports by placement, so several placements can share one test.
 */
package com.calsator.libs.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsator.libs.AdTestBase;
import com.calsator.libs.R;
import com.calsator.libs.bean.FlashBean;
import com.calsator.libs.report.FlashReportEvent;
import com.calsator.libs.ui.activity.AdMediaVideoActivity;
import com.calsator.libs.ui.activity.WebAdActivity;
import com.calsator.libs.widget.MediaAdView;
import com.calsator.libs.widget.video.MyVideoView;
import com.calsator.stub.AdServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class QYMediaAdTest extends AdTestBase {
    private final List<String> events = new ArrayList<>();
    private final QYMediaListener listener = new QYMediaListener() {
        @Override public void onAdSuccess() { events.add("success"); }
        @Override public void onAdError(int code, String message) { events.add("error " + code); }
        @Override public void onAdReady() { events.add("ready"); }
        @Override public void onAdClick() { events.add("click"); }
        @Override public void onAdClose() { events.add("close"); }
    };
    private FrameLayout container;

    @Before
    public void start() {
        startSdk();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(host);
        host.setContentView(container);
    }

    /** Loads the placement, shows it in the container and waits for its pictures. */
    private MediaAdView show(String placement, String title, String label, int... pictures) {
        // Each call starts a fresh event list, so the assert below sees only this ad.
        events.clear();
        QYMediaAd ad = new QYMediaAd(container.getContext(), placement, "test-key", listener);
        ad.loadAd();
        waitUntil(() -> events.contains("success"));
        ad.showAd(container);
        // ready is already there straight after showAd, without a wait.
        assertEquals(List.of("success", "ready"), events);
        assertEquals(1, container.getChildCount());
        MediaAdView view = (MediaAdView) container.getChildAt(0);
        assertEquals(title, text(view, R.id.tv_title));
        assertEquals(label, text(view, R.id.tv_label));
        for (int id : pictures) {
            // Each picture is waited for on its own; with none given, the view is returned at
            // once.
            waitUntil(() -> ((ImageView) view.findViewById(id)).getDrawable() != null);
        }
        return view;
    }

    /** Taps the ad, checks the click report and the page it opened, then taps close. */
    private Intent clickAndClose(MediaAdView view, String placement, Class<?> opened) {
        view.findViewById(R.id.layout_main).performClick();
        // The page start is recorded within the click, while the click report arrives later and is
        // polled.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(opened.getName(), intent.getComponent().getClassName());
        waitUntil(() -> count("click", placement) == 1);
        assertEquals(1, count("show", placement));
        view.findViewById(R.id.iv_close).performClick();
        assertEquals(0, container.getChildCount());
        assertEquals(List.of("success", "ready", "click", "close"), events);
        return intent;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static long count(String event, String placement) {
        // The trailing ampersand keeps a placement from matching a longer one: "ad=feed&" does not
        // occur in "ad=feed_big&".
        return reports(event).stream().filter(uri -> uri.contains("ad=" + placement + "&")).count();
    }

    @Test
    public void eachCreativeTypeRendersItsLayoutReportsShowOnceOpensOnClickAndCloses() {
        MediaAdView big = show("feed_big", "信息流大图广告", "大图广告描述", R.id.iv_pic);
        // The big picture spans the width; the small one is checked not to.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, big.findViewById(R.id.iv_pic).getLayoutParams().width);
        Intent web = clickAndClose(big, "feed_big", WebAdActivity.class);
        assertTrue(web.getStringExtra(WebAdActivity.WEB_URL).endsWith("/files/landing.html"));

        MediaAdView small = show("feed_small", "信息流小图广告", "小图广告描述", R.id.iv_pic);
        assertNotEquals(ViewGroup.LayoutParams.MATCH_PARENT, small.findViewById(R.id.iv_pic).getLayoutParams().width);
        clickAndClose(small, "feed_small", WebAdActivity.class);

        MediaAdView three = show("feed_three", "信息流三图广告", "三图广告描述", R.id.iv_pic1, R.id.iv_pic2, R.id.iv_pic3);
        clickAndClose(three, "feed_three", WebAdActivity.class);

        MediaAdView video = show("feed_video", "信息流视频广告", "视频广告描述", R.id.iv_pic);
        // The same 65 seconds as the video's d=65 report, shown as minutes and seconds.
        assertEquals("01:05", text(video, R.id.tv_time));
        // A video ad opens the video page instead of the web page.
        clickAndClose(video, "feed_video", AdMediaVideoActivity.class);
    }

    @Test
    public void aViewTheHostPlacesRequestsItsAdAndAPreloadStartShowsTheAdItHolds() {
        // Inflated without attaching so it can be added the way a host would.
        MediaAdView view = (MediaAdView) LayoutInflater.from(container.getContext()).inflate(R.layout.qys_media_ad, container, false);
        container.addView(view);
        // This start makes its own request, so ready arrives later.
        view.start("feed_small", "test-key", listener);
        waitUntil(() -> events.contains("ready"));
        assertEquals("信息流小图广告", text(view, R.id.tv_title));
        waitUntil(() -> count("show", "feed_small") == 1);
        // With these arguments the view shows the ad it already holds rather than requesting
        // feed_big, as the unchanged title proves.
        view.start("feed_big", "test-key", listener, true, 0, 0);
        assertEquals(List.of("ready", "ready"), events); // at once, with no request
        assertEquals("信息流小图广告", text(view, R.id.tv_title));
    }

    @Test
    public void theVideoPagePlaysAndReportsAndTheFeedViewMarksItsReportsAsSent() {
        MediaAdView view = show("feed_video", "信息流视频广告", "视频广告描述", R.id.iv_pic);
        container.removeView(view); // scrolled out of a list and back: it listens again
        container.addView(view);
        view.findViewById(R.id.layout_main).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // the view's own bean and report event; the page gets copies, as through a device's Parcel
        FlashBean bean = (FlashBean) intent.getSerializableExtra(AdMediaVideoActivity.EXTRA_BEAN);
        FlashReportEvent viewEvent = (FlashReportEvent) intent.getSerializableExtra(AdMediaVideoActivity.EXTRA_EVENT);
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds to the start; otherwise the read would begin at the end of the written data.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        // Gives the shadow player a 1000 ms video with no preparation delay, so preparing this URL
        // succeeds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(bean.videoUrl), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AdMediaVideoActivity page = Robolectric.buildActivity(AdMediaVideoActivity.class, copy).setup().get();
        TextureView texture = page.findViewById(R.id.v_texture);
        // Robolectric creates no surface, so the listener is called by hand to begin playback.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 100);
        // d=65 is the ad's own duration, not the 1000 ms given to the shadow player.
        assertTrue(awaitReports("vstart", 1).get(0).contains("ad=feed_video&d=65"));
        waitUntil(() -> {
            // advance runs on every poll so playback can reach its end.
            advance(100);
            return !reports("vend").isEmpty();
        });
        assertTrue(reports("vend").get(0).contains("ad=feed_video&e=65"));

        // the page's MediaVideoEvents marked the view's event: for a bean that may not repeat it sends
        // no more; then a repeatable report, which still sends, ends the wait
        bean.isReportRepeatAble = false;
        viewEvent.reportVideoStart(bean);
        viewEvent.reportVideoEnd(bean);
        bean.isReportRepeatAble = true;
        viewEvent.reportVideoEnd(bean);
        awaitReports("vend", 2);
        // Still one vstart: the non-repeatable start sent nothing.
        assertEquals(1, reports("vstart").size());
        assertEquals(2, reports("vend").size());

        // opened without its ad, the page just finishes
        ActivityController<AdMediaVideoActivity> bare = Robolectric.buildActivity(AdMediaVideoActivity.class).setup();
        assertTrue(bare.get().isFinishing());
        // Runs the rest of the lifecycle so the finished page is torn down too.
        bare.pause().stop().destroy();
    }

    @Test
    public void aVideoViewMadeInCodeLoadsAndItsDestroyEndsAPlayerStillBeingMade() {
        MyVideoView video = new MyVideoView(container.getContext());
        container.addView(video);
        // Baseline count of "MyVideo" threads, taken before the player is made.
        long threads = videoThreads();
        String url = "http://127.0.0.1:" + AdServer.DEFAULT_PORT + "/files/video.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        video.load(url, null);
        ((TextureView) video.findViewById(R.id.v_texture)).getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 100);
        // Called straight after the surface arrives, while the player is still being made.
        video.onDestroy();
        // Passes only when the thread started for this view is gone again.
        waitUntil(() -> videoThreads() == threads);
    }

    private static long videoThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().equals("MyVideo")).count();
    }
}
