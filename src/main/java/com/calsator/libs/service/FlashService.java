/*
 * Starts this service for a screen ad by passing itself as the service class to
 * AdJumper.startAdService, which may fetch click data first.
 */
package com.calsator.libs.service;

import com.calsator.libs.QYSdk;
import com.calsator.libs.bean.FlashBean;
import com.calsator.libs.report.FlashReportEvent;
import com.calsator.libs.util.AdJumper;

/**
 * 开屏广告的下载服务
 */
public class FlashService extends BaseFlashService {

    /**
     * 先获取点击id，再启动下载服务
     */
    public static void start(FlashBean bean, FlashReportEvent reportEvent) {
        AdJumper.startAdService(QYSdk.getAppContext(), bean, reportEvent, FlashService.class);
    }
}
