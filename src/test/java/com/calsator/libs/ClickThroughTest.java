/*
 * End-to-end tests of what follows a tap on an ad: landing pages in WebAdActivity, HTML ads, APK
 * downloads through MediaService with install tracking, launching an installed app, the offline
 * prompt, click-id fetching and deep links. Each test loads an ad from the local AdServer by its
 * id, taps it, then follows the Intents the app starts, building the started activities and
 * services by hand with Robolectric, and checks the tracking requests the server received. The
 * loaded flag is set by the ad listeners and polled with waitUntil.
 */
package com.calsator.libs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.calsator.libs.b.AdvertDownloader;
import com.calsator.libs.bean.AdvertModel;
import com.calsator.libs.open.QYMediaAd;
import com.calsator.libs.open.QYMediaListener;
import com.calsator.libs.open.QYRewardVideoAd;
import com.calsator.libs.open.QYRewardVideoListener;
import com.calsator.libs.service.MediaService;
import com.calsator.libs.ui.activity.VideoActivity;
import com.calsator.libs.ui.activity.WebAdActivity;
import com.calsator.libs.ui.dialog.DialogActivity;
import com.calsator.libs.util.ApkHelper;
import com.calsator.libs.util.StorageUtils;
import com.calsator.stub.AdServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ClickThroughTest extends AdTestBase {
    /**
     * Files the server serves live under this URL; assertInstallStarted compares the saved
     * download with stubs/files/app.apk.
     */
    private static final String FILES = "http://127.0.0.1:" + AdServer.DEFAULT_PORT + "/files/";
    private static final String APK = FILES + "app.apk", APK_TYPE = "application/vnd.android.package-archive";
    /**
     * A one-element array so the anonymous listeners can set it; as an instance field it starts
     * false in every test, since JUnit creates a new test instance per method.
     */
    private final boolean[] loaded = {false};

    /** These would outlive the test: ApkHelper's Application, FileProvider's folders, pending downloads. */
    @Before
    public void freshDownloadState() throws Exception {
        Field field = ApkHelper.class.getDeclaredField("instance");
        field.setAccessible(true);
        // A null target sets the static field, so the next ApkHelper.getInstance builds a new
        // instance for this test's Application.
        field.set(null, null);
        field = FileProvider.class.getDeclaredField("sCache");
        field.setAccessible(true);
        ((Map<?, ?>) field.get(null)).clear();
        // Any task left for the APK URL is dropped, so a tap in this test starts its own download
        // instead of joining an earlier one.
        AdvertDownloader.getInstance().removeTask(APK);
    }

    /** Loads a feed ad into a host activity as a host does; returns the view a user taps. */
    private View feedAd(String id) {
        startSdk();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(host);
        host.setContentView(container);
        QYMediaAd ad = new QYMediaAd(host, id, "k", new QYMediaListener() {
            public void onAdSuccess() { loaded[0] = true; }
            public void onAdError(int code, String message) { }
            public void onAdReady() { }
            public void onAdClick() { }
            public void onAdClose() { }
        });
        ad.loadAd();
        // The ad's data comes from the server asynchronously, so showAd must wait for onAdSuccess.
        waitUntil(() -> loaded[0]);
        ad.showAd(container);
        // layout_main is the tap target inside the shown feed ad; performClick on it runs the
        // SDK's click handling.
        return container.findViewById(R.id.layout_main);
    }

    private Intent nextActivity() {
        // peek does not consume the Intent, so it can be polled; getNextStartedActivity then
        // removes it, so the next call sees the following start.
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    private WebAdActivity page(Intent intent) {
        return Robolectric.buildActivity(WebAdActivity.class, intent).setup().get();
    }

    /**
     * Makes the package manager resolve the Intent to an activity of com.qys.demo, so the SDK
     * finds an app that takes it.
     */
    private void registerActivity(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.qys.demo";
        info.activityInfo.name = "com.qys.demo.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private void startService(Intent intent) {
        // Started services are only recorded, so the test runs onCreate and onStartCommand itself
        // for the Intent the tap produced.
        Robolectric.buildService(MediaService.class, intent).create().startCommand(0, 1);
    }

    /** Waits for the install Intent that ends a download; checks it and the downloaded file. */
    private void assertInstallStarted(String fileName) throws Exception {
        Intent install = nextActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(APK_TYPE, install.getType());
        // The data Uri must come from the SDK's FileProvider authority.
        assertEquals("com.calsator.libs.qysFileProvider", install.getData().getAuthority());
        // The saved file must match the served APK byte for byte, showing the download completed.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/app.apk")),
                Files.readAllBytes(new File(StorageUtils.getDownloadPath(), fileName).toPath()));
    }

    private long packageReceivers() {
        // Counts receivers registered for ACTION_PACKAGE_ADDED, used to check that ApkHelper keeps
        // at most one and drops it with its last listener.
        return shadowOf(app).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.getIntentFilter().hasAction(Intent.ACTION_PACKAGE_ADDED)).count();
    }

    @Test
    public void landingAdOpensItsPageWhichBackAndCloseFinish() {
        feedAd("landing").performClick();
        // The click report arrives before the landing page is checked.
        awaitReports("click", 1);
        Intent intent = nextActivity();
        assertEquals(FILES + "landing.html", intent.getStringExtra(WebAdActivity.WEB_URL));
        WebAdActivity page = page(intent);
        WebView web = page.findViewById(R.id.web_view);
        assertEquals(FILES + "landing.html", shadowOf(web).getLastLoadedUrl());
        // An http link inside the page stays in the WebView, as WebViewHelper's client does.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, FILES + "x.html"));
        // With history the back button goes back one step and the page stays open; without history
        // the same button finishes the page.
        shadowOf(web).setCanGoBack(true);
        page.findViewById(R.id.back_tv).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(page.isFinishing());
        shadowOf(web).setCanGoBack(false);
        page.findViewById(R.id.back_tv).performClick();
        assertTrue(page.isFinishing());

        // Each section builds a new page from the same Intent, since the previous one is
        // finishing.
        page = page(intent);
        web = page.findViewById(R.id.web_view);
        // Without the ad's model an APK link goes to the browser.
        shadowOf(web).getDownloadListener().onDownloadStart(APK, "", "", APK_TYPE, 43);
        assertEquals(Uri.parse(APK), nextActivity().getData());
        // A link out of the web goes to another app and ends the page.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "qysdemo://open"));
        assertEquals(Uri.parse("qysdemo://open"), nextActivity().getData());
        assertTrue(page.isFinishing());

        // The close button finishes the page on its own, whatever the history.
        page = page(intent);
        page.findViewById(R.id.close_btn).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void htmlAdLoadsItsHtml() {
        startSdk();
        String html = "<html><body>ad</body></html>";
        // VALUE_TYPE_HTML makes WebAdActivity treat WEB_URL as markup: it goes to
        // loadDataWithBaseURL and no URL load happens.
        WebView web = page(new Intent(app, WebAdActivity.class).putExtra(WebAdActivity.WEB_URL, html)
                .putExtra(WebAdActivity.EXTRA_URL_TYPE, WebAdActivity.VALUE_TYPE_HTML)).findViewById(R.id.web_view);
        assertEquals(html, shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertNull(shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void apkLinkOnAPageWithTheAdsModelDownloadsThroughTheSdk() throws Exception {
        startSdk();
        QYRewardVideoAd ad = new QYRewardVideoAd(Robolectric.buildActivity(Activity.class).setup().get(),
                "reward_landing", "k", new QYRewardVideoListener() {
            public void onAdSuccess() { loaded[0] = true; }
            public void onAdError(int code, String message) { }
            public void onAdClick() { }
            public void onAdClose() { }
            public void onAdVideoCompletion() { }
        });
        ad.loadAd();
        waitUntil(() -> loaded[0]);
        // showAd starts VideoActivity; tapping layout_desc there opens WebAdActivity with the ad's
        // model, so the page's download listener hands the APK to the SDK, the page finishes and
        // an install Intent follows.
        ad.showAd();
        Robolectric.buildActivity(VideoActivity.class, nextActivity()).setup().get()
                .findViewById(R.id.layout_desc).performClick();
        WebAdActivity page = page(nextActivity());
        shadowOf((WebView) page.findViewById(R.id.web_view)).getDownloadListener().onDownloadStart(APK, "", "", APK_TYPE, 43);
        assertTrue(page.isFinishing());
        assertInstallStarted("app.apk");
    }

    @Test
    public void downloadAdDownloadsInstallsAndReportsEachStep() throws Exception {
        View ad = feedAd("download");
        ad.performClick();
        ad.performClick();
        // Two taps queue two service starts carrying the same model; the URL is checked on the
        // first.
        Intent first = shadowOf(app).getNextStartedService(), second = shadowOf(app).getNextStartedService();
        assertEquals(APK, ((AdvertModel) first.getSerializableExtra("bean")).url);
        // The system hands both starts to one service; the second comes while the first downloads.
        MediaService service = Robolectric.buildService(MediaService.class, first).create().get();
        service.onStartCommand(first, 0, 1);
        // The first start shows a toast that the app is downloading, the second one a toast that a
        // download is already running, and only one downstart is reported, checked at the end.
        assertEquals("演示应用正在下载", ShadowToast.getTextOfLatestToast());
        service.onStartCommand(second, 0, 2);
        assertEquals("正在下载中…", ShadowToast.getTextOfLatestToast());
        awaitReports("downstart", 1);
        awaitReports("downsuccess", 1);
        assertInstallStarted("app.apk");
        awaitReports("installstart", 1);
        // A package added under another name must neither report installsuccess nor remove the
        // waiting receiver.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other.app")));
        idle();
        assertTrue(reports("installsuccess").isEmpty());
        assertEquals(1, packageReceivers()); // the install still waits for its own package
        // A second listener shares the existing receiver rather than registering another.
        ApkHelper.PackageAddedListener other = packageName -> { };
        ApkHelper.getInstance(app).addPackageAddedListener(other);
        assertEquals(1, packageReceivers()); // one receiver serves both
        // The broadcast for the downloaded app's own package is what triggers installsuccess.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.qys.demo")));
        idle();
        awaitReports("installsuccess", 1);
        ApkHelper.getInstance(app).removePackageAddedListener(other);
        // The count falls to zero after removing only the other listener, which shows the
        // install's own listener was removed once its package arrived.
        assertEquals(0, packageReceivers()); // gone with the last listener
        // Exactly one download despite two taps.
        assertEquals(1, reports("downstart").size());
    }

    @Test
    public void installedAppIsLaunchedAndOfflineAsksBeforeDownloading() throws Exception {
        View ad = feedAd("download");
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.qys.demo";
        shadowOf(app.getPackageManager()).installPackage(installed);
        // With the package installed and a launcher activity registered, the tap launches the app
        // and reports appstart instead of downloading.
        registerActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.qys.demo"));
        ad.performClick();
        startService(shadowOf(app).getNextStartedService());
        assertEquals("com.qys.demo", nextActivity().getComponent().getPackageName());
        awaitReports("appstart", 1);

        shadowOf(app.getPackageManager()).deletePackage("com.qys.demo");
        // With no active network info the device reads as offline, as in
        // NetworkUtil.isNetworkAvailable.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ad.performClick();
        startService(shadowOf(app).getNextStartedService());
        Intent ask = nextActivity();
        // Offline, the service asks first through DialogActivity and starts no download yet.
        assertEquals(DialogActivity.class.getName(), ask.getComponent().getClassName());
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, ask).setup().get();
        assertTrue(reports("downstart").isEmpty());
        // Pressing ad_btn2_tv finishes the dialog, and the download then starts and ends in an
        // install Intent.
        dialog.findViewById(R.id.ad_btn2_tv).performClick();
        assertTrue(dialog.isFinishing());
        awaitReports("downstart", 1);
        assertInstallStarted("app.apk");
    }

    @Test
    public void clickIdAdFetchesItsClickIdBeforeTheDownload() throws Exception {
        feedAd("clickid").performClick();
        // The click id is fetched from the server before the service starts, so the test waits for
        // the start instead of reading it at once.
        waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
        Intent intent = shadowOf(app).getNextStartedService();
        AdvertModel model = (AdvertModel) intent.getSerializableExtra("bean");
        // The URL must be the APK URL with dots escaped, followed by an fsname query naming
        // package, underscore, digits and .apk, for example app.apk?fsname=com.qys.demo_123.apk.
        assertTrue(model.url, model.url.matches(APK.replace(".", "\\.") + "\\?fsname=com\\.qys\\.demo_\\d+\\.apk"));
        assertEquals("com.qys.demo", model.appPackageName);
        startService(intent);
        // The click id is the file name's digits after "click": for _123.apk the expected tail is
        // &cid=click123&act= followed by each report's act value.
        String clickId = "&cid=" + model.url.replaceAll(".*_(\\d+)\\.apk$", "click$1") + "&act=";
        assertTrue(awaitReports("downstart", 1).get(0).endsWith(clickId + "5"));
        assertTrue(awaitReports("downsuccess", 1).get(0).endsWith(clickId + "7"));
        // The saved name is the URL after FILES, query included, such as
        // app.apk?fsname=com.qys.demo_123.apk.
        assertInstallStarted(model.url.substring(FILES.length()));
        assertTrue(awaitReports("installstart", 1).get(0).endsWith(clickId + "8"));
    }

    @Test
    public void deepLinkNoAppTakesFallsBackAndOneAnAppTakesOpensOnlyIt() {
        View ad = feedAd("deeplink");
        ad.performClick();
        // With no app registered for the deep link, dpfail is reported and the landing page opens
        // instead.
        awaitReports("dpfail", 1);
        assertEquals(WebAdActivity.class.getName(), nextActivity().getComponent().getClassName());

        registerActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("qysdemo://open")));
        ad.performClick();
        awaitReports("dpsuccess", 1);
        Intent opened = nextActivity();
        assertEquals(Uri.parse("qysdemo://open"), opened.getData());
        // FLAG_ACTIVITY_NEW_TASK is needed because the start is recorded on the application, not
        // on an Activity.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // A null here shows no landing page was started after the deep link opened.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
