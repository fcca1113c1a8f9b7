package com.calsator.libs.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calsator.libs.AdTestBase;
import com.calsator.libs.R;
import com.calsator.libs.bean.FlashBean;
import com.calsator.libs.bean.VideoBean;
import com.calsator.libs.http.HttpManager;
import com.calsator.libs.open.QYMediaAd;
import com.calsator.libs.open.QYMediaListener;
import com.calsator.libs.ui.activity.WebAdActivity;
import com.calsator.libs.ui.helper.BannerAdvertHelper;
import com.calsator.libs.ui.helper.BannerAdvertHelperListener;
import com.calsator.libs.widget.MediaAdView;
import com.calsator.stub.AdServer;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ReportTest extends AdTestBase {
    private static final String HOST = "http://127.0.0.1:" + AdServer.DEFAULT_PORT;

    @Test
    public void aSecondShowIsSentOnlyForARepeatableBean() {
        startSdk();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        for (String repeat : new String[] {"false", "true"}) {
            MediaAdView view = (MediaAdView) LayoutInflater.from(activity).inflate(R.layout.qys_media_ad, container, false);
            container.addView(view);
            FlashBean bean = FlashBean.parseJson("[{\"imgUrl\":\"" + HOST + "/files/ad.png\",\"isReportRepeatAble\":" + repeat
                    + ",\"impTracking\":[\"" + HOST + "/report/show" + repeat + "?ts=__TS__\"]}]").get(0);
            view.showAd(bean, null);
            view.showAd(bean, null);
        }
        settle();
        assertEquals(1, reports("showfalse").size());
        assertEquals(2, reports("showtrue").size());
    }

    @Test
    public void aProgressCheckpointSendsOnceAsFractionOrPercent() {
        startSdk();
        VideoBean bean = VideoBean.parseJson("[{\"isReportRepeatAble\":false,\"videoCheckPointList\":["
                + "{\"checkPoint\":0.5,\"urls\":[\"" + HOST + "/report/p50?b=__BEGIN_TIME__\"]},"
                + "{\"checkPoint\":0.3,\"urls\":[\"" + HOST + "/report/p30?b=__BEGIN_TIME__\"]},"
                + "{\"checkPoint\":75,\"urls\":[\"" + HOST + "/report/p75?b=__BEGIN_TIME__\"]}]}]").get(0);
        VideoReportEvent event = new VideoReportEvent();
        for (int i = 0; i < 2; i++) {
            event.reportProgress(bean, 30);
            event.reportProgress(bean, 50);
            event.reportProgress(bean, 75);
        }
        // the sent mark lives on the bean's checkpoint, so another report event sends nothing either
        new VideoReportEvent().reportProgress(bean, 50);
        settle();
        assertEquals(List.of("/report/p30?b=0"), reports("p30"));
        assertEquals(List.of("/report/p50?b=0"), reports("p50"));
        assertEquals(List.of("/report/p75?b=0"), reports("p75"));
    }

    @Test
    public void deepLinkReportsFailAndOpensTheLandingPageWithoutAnAppAndSuccessWithOne() {
        startSdk();
        ViewGroup media = showMedia("deeplink");
        List<String> calls = new ArrayList<>();
        BannerAdvertHelper banner = new BannerAdvertHelper();
        banner.load("k", "deeplink", new ImageView(app), listener(BannerAdvertHelperListener.class, calls));
        waitUntil(() -> calls.contains("onSuccess"));

        media.findViewById(R.id.layout_main).performClick();
        assertEquals(HOST + "/files/landing.html", shadowOf(app).getNextStartedActivity().getStringExtra(WebAdActivity.WEB_URL));
        banner.clickAdvert();
        assertEquals(HOST + "/files/landing.html", shadowOf(app).getNextStartedActivity().getStringExtra(WebAdActivity.WEB_URL));
        awaitReports("dpfail", 2);

        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.qys.demo";
        info.activityInfo.name = "com.qys.demo.OpenActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("qysdemo://open")), info);
        media.findViewById(R.id.layout_main).performClick();
        assertEquals("qysdemo://open", shadowOf(app).getNextStartedActivity().getDataString());
        banner.clickAdvert();
        assertEquals("qysdemo://open", shadowOf(app).getNextStartedActivity().getDataString());
        awaitReports("dpsuccess", 2);
        settle();
        assertEquals(2, reports("dpfail").size());
        assertEquals(2, reports("dpsuccess").size());
    }

    /** Loads and shows a placement with QYMediaAd in a host activity; returns the container. */
    private ViewGroup showMedia(String placement) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        List<String> calls = new ArrayList<>();
        QYMediaAd ad = new QYMediaAd(activity, placement, "k", listener(QYMediaListener.class, calls));
        ad.loadAd();
        waitUntil(() -> calls.contains("onAdSuccess"));
        ad.showAd(container);
        idle();
        assertTrue(calls.contains("onAdReady"));
        return container;
    }

    /** Waits until every tracking request handed to HttpManager has been answered. */
    private static void settle() {
        try {
            Field field = HttpManager.class.getDeclaredField("executor");
            field.setAccessible(true);
            ThreadPoolExecutor executor = (ThreadPoolExecutor) field.get(HttpManager.getInstance());
            waitUntil(() -> executor.getCompletedTaskCount() == executor.getTaskCount());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A listener of the given type that records the names of the methods called on it. */
    private static <T> T listener(Class<T> type, List<String> calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            calls.add(method.getName());
            return null;
        }));
    }
}
