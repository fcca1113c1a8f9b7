/*
 * Base for Robolectric tests that run the SDK against the local AdServer: the server starts once
 * per test class on its default port, and before each test the SDK's held init config is cleared
 * and recorded reports are dropped. startSdk initializes QYSdk, blocks until the served config is
 * written to the data directory, then applies a second init carrying this app's package name.
 * waitUntil idles the main looper between checks so tasks the SDK posts there can run, and reports
 * and awaitReports filter the server's recorded request URIs by event name.
 */
package com.calsator.libs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.calsator.libs.files.TextFileHelper;
import com.calsator.libs.sdks.SdkConfigManager;
import com.calsator.libs.sdks.SdkInitBean;
import com.calsator.libs.sdks.SdkInitHelper;
import com.calsator.libs.util.StorageUtils;
import com.calsator.stub.AdServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs each test against the stand-in ad server in stubs/, with a fresh Application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AdTestBase {
    protected Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        AdServer.start(AdServer.DEFAULT_PORT);
    }

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        // As in a new process: no config held from an earlier test.
        SdkConfigManager.getInstance().setInitBean(null);
        AdServer.clearReports();
    }

    /**
     * Starts the SDK as a host does, waits for the stand-in's config, which names another package,
     * then registers this app's package as the tests' own start behind the package check.
     */
    protected void startSdk() {
        QYSdk.init(app, "test-key");
        // The second init below runs only after the served config has been stored, so it comes
        // after the served one rather than racing it.
        awaitStoredConfig();
        SdkInitBean bean = new SdkInitBean();
        bean.setPackageName(app.getPackageName());
        SdkInitHelper.init(app, bean);
    }

    /** Waits until the config the stand-in served is stored, and so applied. */
    protected static void awaitStoredConfig() {
        // The config file's presence under the data path is the signal that the served config
        // arrived.
        waitUntil(() -> new File(StorageUtils.getDataPath() + TextFileHelper.sdkFileName).exists());
    }

    /** Idles the main looper until the condition holds, for at most about ten seconds. */
    protected static void waitUntil(BooleanSupplier condition) {
        // 500 rounds with a 20 ms sleep give the roughly ten-second bound; the condition is
        // checked before each round, so an already true condition costs no sleep.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt becomes an unchecked exception so the helper needs no throws
                // clause.
                throw new RuntimeException(e);
            }
        }
        // One last idle and check after the loop lets a condition that became true during the
        // final sleep pass; otherwise the assertion fails the test.
        idle();
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void advance(long millis) {
        // idleFor moves the main looper's clock forward by the given time and runs tasks that fall
        // due, so delayed posts can be triggered without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The tracking requests the stand-in received whose path starts with /report/event. */
    protected static List<String> reports(String event) {
        List<String> found = new ArrayList<>();
        for (String uri : AdServer.reports()) {
            // Requiring a "?" or the end of the URI right after the name keeps event "install"
            // from also matching /report/installstart.
            if (uri.startsWith("/report/" + event + "?") || uri.equals("/report/" + event)) {
                found.add(uri);
            }
        }
        return found;
    }

    /** Waits until the stand-in has received count tracking requests for the event. */
    protected static List<String> awaitReports(String event, int count) {
        // Waits for at least count requests, not exactly count; a test that needs an exact number
        // checks the size afterwards, and a fresh list is returned after the wait.
        waitUntil(() -> reports(event).size() >= count);
        return reports(event);
    }
}
