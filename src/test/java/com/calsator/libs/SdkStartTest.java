/*
 * Exercises SDK start-up through QYSdk.init and the banner path behind it: fetching and storing
 * the remote config, applying the stored config on a later start, refusing loads by package name,
 * and turning AdServer answers into ErrorCode values on the listener. Heard collects what a
 * listener hears, load creates and loads a banner, and registeredPackage reads the stored bean.
 * The SdkConfigManager singleton and the static SdkInitHelper.isInitialized flag are shared by
 * every call, so each step reads the state the previous one left.
 */
package com.calsator.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calsator.libs.config.ErrorCode;
import com.calsator.libs.open.QYBannerAd;
import com.calsator.libs.open.QYBannerListener;
import com.calsator.libs.sdks.SdkConfigManager;
import com.calsator.libs.sdks.SdkInitBean;
import com.calsator.libs.sdks.SdkInitHelper;
import com.calsator.stub.AdServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SdkStartTest extends AdTestBase {

    /** Records what a host's listener hears, as "success" or the error code. */
    static class Heard implements QYBannerListener {
        /**
         * Entries keep the order the callbacks arrive in; ready, click and close add nothing, so
         * only success and errors are counted.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void onAdSuccess() {
            calls.add("success");
        }

        @Override
        public void onAdError(int errorCode, String message) {
            calls.add(String.valueOf(errorCode));
        }

        @Override
        public void onAdReady() {
        }

        @Override
        public void onAdClick() {
        }

        @Override
        public void onAdClose() {
        }
    }

    /**
     * The load starts at once but may answer later, so callers that expect a reply wait on
     * heard.calls before reading it.
     */
    private Heard load(String placementId) {
        Heard heard = new Heard();
        new QYBannerAd(app, placementId, "test-key", heard).loadAd();
        return heard;
    }

    private String registeredPackage() {
        return SdkConfigManager.getInstance().getInitBean().getPackageName();
    }

    @Test
    public void startFetchesStoresAndLaterAppliesTheConfig() {
        QYSdk.init(app, "test-key");
        // The fetch is asynchronous; the null check comes first so registeredPackage is never
        // called on a missing bean.
        waitUntil(() -> SdkConfigManager.getInstance().getInitBean() != null
                && "com.example.registered".equals(registeredPackage()));

        // A second start applies the stored config before the server answers.
        SdkConfigManager.getInstance().setInitBean(null);
        QYSdk.init(app, "test-key");
        // Both asserts run straight after init with no wait, so their values cannot come from a
        // server reply to this second start.
        assertTrue(SdkInitHelper.isInitialized);
        assertEquals("com.example.registered", registeredPackage());
    }

    @Test
    public void packageCheckRefusesBeforeAnyRequestUntilThePackageIsRegistered() {
        QYSdk.init(app, "test-key");
        // The stored config registers "com.example.registered", which differs from this app's
        // package, so the next load must be refused.
        awaitStoredConfig();
        Heard refused = load("banner");
        // Read without waiting: exactly one error, delivered inside loadAd itself.
        assertEquals(List.of(String.valueOf(ErrorCode.PACKAGE_NAME_ERROR.getCode())), refused.calls);

        // The longer name containing the shorter one counts as a match.
        SdkInitBean bean = new SdkInitBean();
        bean.setPackageName("calsator.libs");
        // Replaces the config the check reads without a server fetch.
        SdkInitHelper.init(app, bean);
        Heard passed = load("banner");
        waitUntil(() -> !passed.calls.isEmpty());
        assertEquals(List.of("success"), passed.calls);
        // The earlier refused load stays at its one error and hears nothing later.
        assertEquals(1, refused.calls.size());
    }

    @Test
    public void serverErrorsReachTheListenerAsMappedErrorCodes() throws Exception {
        startSdk();
        Heard unknown = load("no_such_placement");
        Heard busy = load("busy");
        Heard empty = load("empty");
        // The three loads run together; the asserts start only once each has had its first
        // callback.
        waitUntil(() -> !unknown.calls.isEmpty() && !busy.calls.isEmpty() && !empty.calls.isEmpty());
        assertEquals(String.valueOf(ErrorCode.PARAMS_ERROR.getCode()), unknown.calls.get(0));
        assertEquals(String.valueOf(ErrorCode.SERVICE_SYSTEM_BUSY.getCode()), busy.calls.get(0));
        assertEquals(String.valueOf(ErrorCode.NO_DATA.getCode()), empty.calls.get(0));

        // Stopping the server makes the next load fail as a network error; the finally block
        // restarts it on the default port so later code still finds it.
        AdServer.stop();
        try {
            Heard offline = load("banner");
            waitUntil(() -> !offline.calls.isEmpty());
            assertEquals(String.valueOf(ErrorCode.NETWORK_ERROR.getCode()), offline.calls.get(0));
        } finally {
            AdServer.start(AdServer.DEFAULT_PORT);
        }
    }
}
