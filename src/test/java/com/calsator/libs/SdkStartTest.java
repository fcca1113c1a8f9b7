package com.calsator.libs;

import static org.junit.Assert.assertEquals;

import com.calsator.libs.sdks.SdkConfigManager;

import org.junit.Test;

public class SdkStartTest extends AdTestBase {

    @Test
    public void startAppliesAndStoresTheServerConfig() {
        QYSdk.init(app, "test-key");
        waitUntil(() -> SdkConfigManager.getInstance().getInitBean() != null
                && "com.example.registered".equals(SdkConfigManager.getInstance().getInitBean().getPackageName()));
    }
}
