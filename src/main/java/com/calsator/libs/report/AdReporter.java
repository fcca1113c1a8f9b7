/*
 * Static entry points that turn one download, install or app-open step of an AdvertModel into two
 * effects: a call on the model's ReportEventListener with its reportBean, then an EventBus post.
 * Every method returns early when the model or its report event is null, so then nothing is posted
 * either.
 */
package com.calsator.libs.report;

import com.calsator.libs.bean.AdvertModel;
import com.calsator.libs.event.AdvertEvent;
import com.calsator.libs.util.Logger;

import org.greenrobot.eventbus.EventBus;

/**
 * Download, install and app-open reports for an AdvertModel. Each one goes to the model's report
 * event and is also posted as an AdvertEvent, because the model's report event reaches the
 * services as a copy: the subscribers mark the event on the report event of the ad on screen.
 * Codes: 3 download begin, 4 download complete, 5 install complete, 6 install begin, 7 app open.
 */
public class AdReporter {

    public static void reportDownloadStart(AdvertModel model) {
        if (model == null || model.reportEvent == null) {
            return;
        }
        // The listener on the model is called before the post, so its own sending never waits on
        // the subscribers.
        model.reportEvent.onDownloadBegin(model.reportBean);
        post(model, 3);
    }

    /**
     * 下载进度，只记录日志
     */
    public static void reportDownloadProgress(AdvertModel model, int progress) {
        // The model is never read, so a null model is accepted here.
        Logger.log("MyHTTP:", "下载进度:" + progress);
    }

    public static void reportDownloadFinish(AdvertModel model) {
        if (model == null || model.reportEvent == null) {
            return;
        }
        model.reportEvent.onDownloadComplete(model.reportBean);
        post(model, 4);
    }

    public static void reportInstallStart(AdvertModel model) {
        if (model == null || model.reportEvent == null) {
            return;
        }
        model.reportEvent.onInstallBegin(model.reportBean);
        // Install begin posts code 6 and install complete posts 5, the reverse of the order in
        // which they happen.
        post(model, 6);
    }

    public static void reportInstallComplete(AdvertModel model) {
        if (model == null || model.reportEvent == null) {
            return;
        }
        model.reportEvent.onInstallComplete(model.reportBean);
        post(model, 5);
    }

    public static void reportAppLaunch(AdvertModel model) {
        if (model == null || model.reportEvent == null) {
            return;
        }
        model.reportEvent.onAppOpen(model.reportBean);
        post(model, 7);
    }

    /**
     * The ad type comes from the model, so a subscriber can tell which kind of ad the step belongs
     * to.
     */
    private static void post(AdvertModel model, int code) {
        EventBus.getDefault().post(new AdvertEvent(model.advertType, code));
    }
}
