package com.calsator.libs.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsator.libs.AdTestBase;
import com.calsator.libs.R;
import com.calsator.libs.bean.AdvertModel;
import com.calsator.libs.config.ErrorCode;
import com.calsator.libs.service.FlashService;
import com.calsator.libs.ui.activity.WebAdActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class SplashAdViewTest extends AdTestBase {

    private final List<String> events = new ArrayList<>();
    private long shownAt;
    private final SplashAdView.OnSplashListener listener = new SplashAdView.OnSplashListener() {
        @Override public void onWindowVisibilityChanged() { }
        @Override public void onError(int error, String message) { events.add("error:" + error); }
        @Override public void onSuccess() {
            shownAt = SystemClock.uptimeMillis();
            events.add("success");
        }
        @Override public void onClose() { events.add("close"); }
        @Override public void onClick(boolean isExternal) { events.add("click:" + isExternal); }
    };

    private SplashAdView load(String placementId) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SplashAdView view = new SplashAdView(activity);
        activity.setContentView(view);
        view.load(placementId, "k", listener);
        return view;
    }

    private static void advanceTo(long uptime) {
        advance(uptime - SystemClock.uptimeMillis());
    }

    private String server() {
        return app.getString(R.string.qys_ad_server);
    }

    private void assertLandingPageOpened() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(WebAdActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(server() + "files/landing.html", intent.getStringExtra(WebAdActivity.WEB_URL));
    }

    @Test
    public void imageSplashShowsCountsDownAndClosesWhenTheTimeIsUp() {
        startSdk();
        SplashAdView view = load("splash_img");
        waitUntil(() -> events.contains("success"));
        ImageView flash = view.findViewById(R.id.iv_flash);
        ImageView icon = view.findViewById(R.id.iv_icons);
        ImageView logo = view.findViewById(R.id.iv_logos);
        waitUntil(() -> flash.getDrawable() != null && icon.getDrawable() != null && logo.getDrawable() != null);
        awaitReports("show", 1);
        TextView time = view.findViewById(R.id.tv_time);
        assertEquals(View.VISIBLE, time.getVisibility());

        // showDuration 3 s; the clock also moves a little on its own while idling
        advanceTo(shownAt + 1500);
        assertTrue(time.getText().toString(), time.getText().toString().matches("跳过[23]s"));
        advanceTo(shownAt + 2900);
        assertEquals(Arrays.asList("success"), events);
        advanceTo(shownAt + 3200);
        assertEquals(Arrays.asList("success", "close"), events);
        assertEquals(View.GONE, time.getVisibility());
        assertEquals(1, reports("show").size());

        // loaded again in the same view, it counts down and closes again
        view.load("splash_img", "k", listener);
        waitUntil(() -> events.size() == 3);
        assertEquals(View.VISIBLE, time.getVisibility());
        advanceTo(shownAt + 3200);
        assertEquals(Arrays.asList("success", "close", "success", "close"), events);
    }

    @Test
    public void videoSplashPlaysAndAClickOpensTheAdAndSkipCloses() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server() + "files/video.mp4"),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        startSdk();
        SplashAdView view = load("splash_video");
        waitUntil(() -> events.contains("success"));
        TextureView texture = view.findViewById(R.id.v_texture);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 100);
        awaitReports("vstart", 1);
        TextView time = view.findViewById(R.id.tv_time);
        waitUntil(() -> {
            advance(20);
            return "跳过4s".equals(time.getText().toString());
        });

        view.findViewById(R.id.video_container).performClick();
        awaitReports("click", 1);
        assertLandingPageOpened();
        assertEquals(Arrays.asList("success", "click:true"), events);

        time.performClick();
        assertEquals(Arrays.asList("success", "click:true", "close"), events);
        assertEquals(1, reports("show").size());
    }

    @Test
    public void afterAClickTheTimerNoLongerClosesAndClickIdAdsGoThroughFlashService() {
        startSdk();
        SplashAdView view = load("clickid");
        waitUntil(() -> events.contains("success"));
        view.findViewById(R.id.iv_flash).performClick();
        awaitReports("click", 1);
        waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(FlashService.class.getName(), service.getComponent().getClassName());
        AdvertModel model = (AdvertModel) service.getSerializableExtra("bean");
        assertTrue(model.url, model.url.startsWith(server() + "files/app.apk?fsname=com.qys.demo_"));
        assertEquals("com.qys.demo", model.appPackageName);

        advance(6000);
        assertEquals(Arrays.asList("success", "click:false"), events);
    }

    @Test
    public void noAdAnImageAdWithoutImageOrAServerErrorGivesOnError() {
        startSdk();
        for (String id : new String[] {"empty", "dialog_noimg", "no_such_placement"}) {
            int before = events.size();
            load(id);
            waitUntil(() -> events.size() > before);
        }
        String noData = "error:" + ErrorCode.NO_DATA.getCode();
        assertEquals(Arrays.asList(noData, noData, "error:" + ErrorCode.PARAMS_ERROR.getCode()), events);
    }
}
