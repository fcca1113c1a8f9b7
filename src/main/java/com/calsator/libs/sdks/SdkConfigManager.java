/*
 * Process-wide single holder of the SdkInitBean in effect; it is null until setInitBean is first
 * called, and each call replaces the previous bean.
 */
package com.calsator.libs.sdks;

/**
 * 当前生效的SDK配置
 */
public class SdkConfigManager {

    private SdkInitBean initBean;

    private static class InstanceHolder {
        private static SdkConfigManager instance = new SdkConfigManager();
    }

    public static SdkConfigManager getInstance() {
        return InstanceHolder.instance;
    }

    private SdkConfigManager() {
    }

    public SdkInitBean getInitBean() {
        return initBean;
    }

    public void setInitBean(SdkInitBean initBean) {
        this.initBean = initBean;
    }
}
