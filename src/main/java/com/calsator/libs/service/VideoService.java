/*
 * Starts this service for a reward video ad. When VideoHelper finds the bean valid, it first
 * fetches a download URL, click id and fsname and fills them into the bean; otherwise it starts at
 * once. The intent carries, under the extra "bean", the model built from the bean and the report
 * event.
 */
package com.calsator.libs.service;

import android.content.Context;
import android.content.Intent;

import com.calsator.libs.QYSdk;
import com.calsator.libs.bean.VideoBean;
import com.calsator.libs.helper.VideoHelper;
import com.calsator.libs.report.VideoReportEvent;

/**
 * 激励视频广告的下载服务
 */
public class VideoService extends BaseFlashService {

    /**
     * 开始下载，需要点击id的广告先获取点击id
     */
    public static void startDownload(final VideoBean bean, final VideoReportEvent reportEvent) {
        if (VideoHelper.isVideoValid(bean)) {
            VideoHelper.fetchVideo(bean, new VideoHelper.VideoCallback() {
                @Override
                public void onSuccess(String videoDownUrl, String clickId, String fsname) {
                    VideoBean videoBean = VideoHelper.fillVideoBean(bean, videoDownUrl, clickId, fsname);
                    startService(videoBean, reportEvent);
                }

                // On failure nothing is started and nothing is reported.
                @Override
                public void onFail() {
                }
            });
        } else {
            startService(bean, reportEvent);
        }
    }

    private static void startService(VideoBean bean, VideoReportEvent reportEvent) {
        Context context = QYSdk.getAppContext();
        Intent intent = new Intent(context, VideoService.class);
        // The extra holds the model from getAiScanAdModel, not the VideoBean itself.
        intent.putExtra("bean", bean.getAiScanAdModel(reportEvent));
        context.startService(intent);
    }
}
