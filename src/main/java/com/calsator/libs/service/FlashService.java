package com.calsator.libs.service;

import com.calsator.libs.QYSdk;
import com.calsator.libs.bean.FlashBean;
import com.calsator.libs.helper.FlashHelper;
import com.calsator.libs.report.FlashReportEvent;
import com.calsator.libs.util.AdJumper;

/**
 * 开屏广告的下载服务
 */
public class FlashService extends BaseFlashService {

    /**
     * 先获取点击id，再启动下载服务
     */
    public static void start(final FlashBean bean, final FlashReportEvent reportEvent) {
        FlashHelper.fetchFlash(bean, new FlashHelper.FlashCallback() {
            @Override
            public void onSuccess(String downUrl, String appPackageName, String fsname) {
                FlashBean flashBean = FlashHelper.fillFlashBean(bean, downUrl, appPackageName, fsname);
                AdJumper.startAdService(QYSdk.getAppContext(), flashBean, reportEvent, FlashService.class);
            }

            @Override
            public void onFail() {
            }
        });
    }
}
