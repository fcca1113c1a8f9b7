/*
 * Runs the README host under Robolectric with HostApp as the application, so the SDK starts when
 * the app is created. A first HostActivity is refused by the package check and logs the error's
 * code and message; after the test registers this app's package through SdkInitHelper.init, a
 * second HostActivity logs "ready" and holds the BannerAdView.
 */
package com.calsator.libs.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.calsator.libs.AdTestBase;
import com.calsator.libs.config.ErrorCode;
import com.calsator.libs.sdks.SdkConfigManager;
import com.calsator.libs.sdks.SdkInitBean;
import com.calsator.libs.sdks.SdkInitHelper;
import com.calsator.libs.widget.BannerAdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@Config(application = HostApp.class)
public class ReadmeExampleTest extends AdTestBase {

    @Test
    public void theExampleIsRefusedByThePackageCheckThenShowsTheBannerOnceRegistered() {
        awaitStoredConfig();
        assertEquals("com.example.registered", SdkConfigManager.getInstance().getInitBean().getPackageName());
        // setup runs onCreate and so loadAd; the refusal is logged inside that call, so the first
        // log entry can be read without waiting.
        HostActivity refused = Robolectric.buildActivity(HostActivity.class).setup().get();
        assertEquals("host " + ErrorCode.PACKAGE_NAME_ERROR.getCode() + " " + ErrorCode.PACKAGE_NAME_ERROR.getMessage(),
                ShadowLog.getLogsForTag("host").get(0).tag + " " + ShadowLog.getLogsForTag("host").get(0).msg);

        // Behind the check: the test registers this app itself.
        SdkInitBean bean = new SdkInitBean();
        bean.setPackageName(app.getPackageName());
        SdkInitHelper.init(app, bean);
        HostActivity shown = Robolectric.buildActivity(HostActivity.class).setup().get();
        // android.R.id.content holds the FrameLayout that HostActivity set as its content; that
        // container's first child is the view showAd added.
        ViewGroup container = (ViewGroup) shown.findViewById(android.R.id.content);
        // The log keeps entries from both Activities: the first is the refusal, the second is this
        // Activity's "ready".
        waitUntil(() -> ShadowLog.getLogsForTag("host").size() == 2);
        assertEquals("ready", ShadowLog.getLogsForTag("host").get(1).msg);
        assertTrue(((ViewGroup) container.getChildAt(0)).getChildAt(0) instanceof BannerAdView);
    }
}
