package com.calsator.libs.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsator.libs.AdTestBase;
import com.calsator.libs.R;
import com.calsator.libs.bean.AdvertModel;
import com.calsator.libs.bean.VideoBean;
import com.calsator.libs.event.HtmlEvent;
import com.calsator.libs.service.VideoService;
import com.calsator.libs.ui.activity.VideoActivity;
import com.calsator.libs.ui.activity.WebAdActivity;
import com.calsator.libs.ui.dialog.NormalDialog;
import com.calsator.libs.widget.video.MyVideoView;
import com.calsator.stub.AdServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class QYRewardVideoAdTest extends AdTestBase {
    private static final String FILES = "http://127.0.0.1:" + AdServer.DEFAULT_PORT + "/files/";
    private final List<String> calls = new ArrayList<>();
    private ActivityController<VideoActivity> controller;
    private MyVideoView video;
    private QYRewardVideoAd ad;

    private final QYRewardVideoListener listener = new QYRewardVideoListener() {
        public void onAdSuccess() { calls.add("success"); }
        public void onAdError(int code, String message) { calls.add("error"); }
        public void onAdClick() { calls.add("click"); }
        public void onAdClose() { calls.add("close"); }
        public void onAdVideoCompletion() { calls.add("completion"); }
    };

    /** Ends the player's threads and timer, which would otherwise play on into later tests. */
    @After
    public void closeVideo() {
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** Loads and shows the ad as a host does, opens the VideoActivity it starts and gives it a surface. */
    private VideoActivity show(String id) {
        startSdk();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ad = new QYRewardVideoAd(host, id, "k", listener);
        ad.loadAd();
        waitUntil(() -> calls.contains("success"));
        ad.showAd();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("user_type", 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILES + "video.mp4"), new ShadowMediaPlayer.MediaInfo(10000, 0));
        controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        VideoActivity activity = controller.get();
        TextureView texture = activity.findViewById(R.id.v_texture);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 100);
        video = activity.findViewById(R.id.video_view);
        waitUntil(video::isPlaying);
        return activity;
    }

    @Test
    public void playsReportsTheCheckpointOnceAndShowsTheEndImage() {
        VideoActivity activity = show("reward");
        awaitReports("vshow", 1);
        assertTrue(awaitReports("vstart", 1).get(0).endsWith("b=0&first=1"));
        TextView time = activity.findViewById(R.id.tv_time);
        waitUntil(() -> "10s".contentEquals(time.getText()));
        advance(5000);
        awaitReports("p50", 1);
        advance(1500);
        waitUntil(() -> "4s".contentEquals(time.getText()));
        advance(4000);
        waitUntil(() -> calls.contains("completion"));
        assertTrue(awaitReports("vend", 1).get(0).endsWith("&last=1"));
        assertEquals(1, reports("p50").size());
        ImageView end = activity.findViewById(R.id.iv_video_end);
        assertEquals(View.VISIBLE, end.getVisibility());
        assertEquals(View.GONE, video.getVisibility());
        waitUntil(() -> end.getDrawable() != null);
    }

    @Test
    public void closeWhilePlayingAsksFirstAndClosesOnce() {
        VideoActivity activity = show("reward");
        ad.showAd(); // a repeated tap
        activity.findViewById(R.id.bn_close).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof NormalDialog && dialog.isShowing());
        waitUntil(() -> !video.isPlaying());
        dialog.findViewById(R.id.bn_left).performClick();
        waitUntil(video::isPlaying);
        assertFalse(activity.isFinishing());
        assertTrue(reports("vclose").isEmpty());

        activity.findViewById(R.id.bn_close).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bn_right).performClick();
        awaitReports("vclose", 1);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        idle();
        assertEquals(Collections.singletonList("close"), calls.subList(1, calls.size()));
    }

    @Test
    public void soundButtonMutesThenUnmutes() {
        VideoActivity activity = show("reward");
        View sound = activity.findViewById(R.id.bn_sound);
        sound.performClick();
        awaitReports("vmute", 1);
        assertTrue(reports("vunmute").isEmpty());
        sound.performClick();
        awaitReports("vunmute", 1);
    }

    @Test
    public void clickOnADownloadAdStartsVideoServiceWithTheAdsModel() {
        VideoActivity activity = show("reward_download");
        activity.findViewById(R.id.bn_detail).performClick();
        awaitReports("vclick", 1);
        assertTrue(calls.contains("click"));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(VideoService.class.getName(), service.getComponent().getClassName());
        AdvertModel model = (AdvertModel) service.getSerializableExtra("bean");
        assertEquals(FILES + "app.apk", model.url);
        assertEquals("com.qys.demo", model.appPackageName);
        assertTrue(model.reportBean instanceof VideoBean);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void clickOnALandingAdOpensTheLandingPage() {
        VideoActivity activity = show("reward_landing");
        activity.findViewById(R.id.layout_desc).performClick();
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(WebAdActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(FILES + "landing.html", web.getStringExtra(WebAdActivity.WEB_URL));
        assertTrue(calls.contains("click"));
        assertNull(shadowOf(app).getNextStartedService());

        // the page's show counts as a landing click, also for an ad without a channel
        ((VideoBean) activity.getIntent().getSerializableExtra("bean")).channel = null;
        HtmlEvent shown = new HtmlEvent();
        shown.setPageFinished(true);
        EventBus.getDefault().post(shown);
        awaitReports("ldclick", 1);

        // with no end page, the end opens the landing page again and hands back the result
        waitUntil(() -> {
            advance(500);
            return calls.contains("completion");
        });
        assertEquals(WebAdActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().hasExtra("status"));
    }

    @Test
    public void defaultModeWithAnUnknownIdShowsTheErrorAndRetries() {
        startSdk();
        Intent intent = new Intent(app, VideoActivity.class).putExtra("advert_id", "nope").putExtra("advert_key", "k");
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        TextView error = activity.findViewById(R.id.tv_error);
        waitUntil(() -> error.getVisibility() == View.VISIBLE);
        error.performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
        waitUntil(() -> error.getVisibility() == View.VISIBLE);
    }
}
