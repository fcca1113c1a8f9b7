/*
 * Sends the tracking URLs of a FlashBean for each ad event: ReportMacros fills in their macros and
 * AdRequest.reportUrls sends them. Every report method takes the same steps: return on a null
 * bean, build the URLs, and for a non-repeatable bean send only if that event's flag is still
 * false, setting it, and otherwise pass null, which reportUrls ignores. The listener callbacks
 * forward to the download and install methods, and markProgress pre-sets flags without sending.
 * logPrefix, picked from the ad type, only labels log lines.
 */
package com.calsator.libs.report;

import com.calsator.libs.bean.FlashBean;
import com.calsator.libs.request.AdRequest;
import com.calsator.libs.util.Logger;

import java.io.Serializable;

/**
 * Tracks, per instance, which flash report events have already been sent. Each flag only matters
 * when the bean's isReportRepeatAble is false; otherwise every call sends again. The flags are
 * serialized along with the instance.
 */
public class FlashReportEvent implements ReportEventListener, Serializable {

    /**
     * One flag per report method that has links; this class only ever sets them to true, never
     * back to false.
     */
    private boolean showReported = false;
    private boolean clickReported = false;

    private boolean deeplinkSuccessReported = false;
    private boolean deeplinkFailReported = false;

    private boolean videoStartReported = false;
    private boolean videoEndReported = false;

    private boolean downloadBeginReported = false;
    private boolean downloadCompleteReported = false;
    private boolean installBeginReported = false;
    private boolean installCompleteReported = false;
    private boolean appOpenReported = false;

    /**
     * Label kept when the constructor's type is anything but 2, 3 or 5; it is an instance field,
     * so it is serialized with the flags.
     */
    private String logPrefix = "闪屏广告-";

    public FlashReportEvent(int advertType) {
        // Only the log label depends on the type; for example type 5 logs as 信息流广告- and type 1
        // keeps the default.
        switch (advertType) {
            case 2:
                logPrefix = "横幅广告-";
                break;
            case 3:
                logPrefix = "插屏广告-";
                break;
            case 5:
                logPrefix = "信息流广告-";
                break;
        }
    }

    /**
     * Sets a flag in advance, without sending anything, so a later report of that event on a
     * non-repeatable bean sends no URLs. Codes 3 to 7 are the AdvertEvent codes (5 marks install
     * complete and 6 marks install begin); 80001 to 80004 are the MediaVideoEvent codes. Any other
     * type is ignored.
     */
    public void markProgress(int type) {
        // Show and click have no code here, so their flags are only set by reportShow and
        // reportClick themselves.
        switch (type) {
            case 3:
                downloadBeginReported = true;
                break;
            case 4:
                downloadCompleteReported = true;
                break;
            case 5:
                installCompleteReported = true;
                break;
            case 6:
                installBeginReported = true;
                break;
            case 7:
                appOpenReported = true;
                break;
            case 80001:
                videoStartReported = true;
                break;
            case 80002:
                videoEndReported = true;
                break;
            case 80003:
                deeplinkSuccessReported = true;
                break;
            case 80004:
                deeplinkFailReported = true;
                break;
        }
    }

    /************************************* 开始上报 ***************************************/
    /**
     * 展示上报
     *
     * @param bean
     */
    public void reportShow(FlashBean bean) {
        if (bean == null) {
            return;
        }
        // Macros are replaced before the repeat check, so a suppressed call still does the
        // replacement.
        String[] urls = ReportMacros.replaceFlashMacrosInArray(bean.reportImpTracking, bean);
        // For a non-repeatable bean the first call sends and sets the flag; for example two
        // reportShow calls send the show links once, and the second passes null.
        if (!bean.isReportRepeatAble) {
            if (showReported) {
                // Null makes reportUrls return without any request, while the log line below is
                // still written.
                urls = null;
            } else {
                showReported = true;
            }
        }

        Logger.log("MyHTTP:", logPrefix + "展示上报");
        AdRequest.getInstance().reportUrls(urls);
    }

    /**
     * 点击上报
     *
     * @param bean
     */
    public void reportClick(FlashBean bean) {
        if (bean == null) {
            return;
        }
        // Same first-call-only rule as reportShow, keyed on clickReported.
        String[] urls = ReportMacros.replaceFlashMacrosInArray(bean.reportClkTracking, bean);
        if (!bean.isReportRepeatAble) {
            if (clickReported) {
                urls = null;
            } else {
                clickReported = true;
            }
        }

        Logger.log("MyHTTP:", logPrefix + "点击上报");
        AdRequest.getInstance().reportUrls(urls);
    }

    public void reportDeeplinkSuccess(FlashBean bean) {
        if (bean == null) {
            return;
        }
        // deepLink success and failure each keep their own flag, and markProgress can pre-set them
        // with 80003 and 80004.
        String[] urls = ReportMacros.replaceFlashMacrosInArray(bean.reportDeeplinkSuccessUrl, bean);
        if (!bean.isReportRepeatAble) {
            if (deeplinkSuccessReported) {
                urls = null;
            } else {
                deeplinkSuccessReported = true;
            }
        }

        Logger.log("MyHTTP:", logPrefix + "deepLink成功上报");
        AdRequest.getInstance().reportUrls(urls);
    }

    public void reportDeeplinkFail(FlashBean bean) {
        if (bean == null) {
            return;
        }
        String[] urls = ReportMacros.replaceFlashMacrosInArray(bean.reportDeeplinkFailUrl, bean);
        if (!bean.isReportRepeatAble) {
            if (deeplinkFailReported) {
                urls = null;
            } else {
                deeplinkFailReported = true;
            }
        }

        Logger.log("MyHTTP:", logPrefix + "deepLink失败上报");
        AdRequest.getInstance().reportUrls(urls);
    }

    /**
     * 视频播放开始上报
     *
     * @param bean
     */
    public void reportVideoStart(FlashBean bean) {
        if (bean == null) {
            return;
        }
        // Play macros are filled first, then the general flash macros run on that result.
        String[] urls = ReportMacros.replaceFlashPlayMacros(bean.reportVideoStart, bean);
        urls = ReportMacros.replaceFlashMacrosInArray(urls, bean);
        // The flag is the one markProgress sets for 80001, so a start already marked there is not
        // sent for a non-repeatable bean.
        if (!bean.isReportRepeatAble) {
            if (videoStartReported) {
                urls = null;
            } else {
                videoStartReported = true;
            }
        }

        Logger.log("MyHTTP:", logPrefix + "视频播放开始上报");
        AdRequest.getInstance().reportUrls(urls);
    }

    /**
     * 播放完成
     *
     * @param bean
     */
    public void reportVideoEnd(FlashBean bean) {
        if (bean == null) {
            return;
        }
        // Same two-pass replacement as reportVideoStart; the flag matches markProgress code 80002.
        String[] urls = ReportMacros.replaceFlashPlayMacros(bean.reportVideoEnd, bean);
        urls = ReportMacros.replaceFlashMacrosInArray(urls, bean);
        if (!bean.isReportRepeatAble) {
            if (videoEndReported) {
                urls = null;
            } else {
                videoEndReported = true;
            }
        }

        Logger.log("MyHTTP:", logPrefix + "视频播放结束上报");
        AdRequest.getInstance().reportUrls(urls);
    }

    /**
     * 播放暂停。FlashBean 没有对应的上报链接，只记录日志
     *
     * @param bean
     */
    public void reportVideoPause(FlashBean bean) {
        // Pause, error and close only log, so they send nothing and keep no flag.
        if (bean == null) {
            return;
        }
        Logger.log("MyHTTP:", logPrefix + "视频播放暂停(无上报链接)");
    }

    /**
     * 播放错误。FlashBean 没有对应的上报链接，只记录日志
     *
     * @param bean
     */
    public void reportVideoError(FlashBean bean) {
        if (bean == null) {
            return;
        }
        Logger.log("MyHTTP:", logPrefix + "视频播放出错(无上报链接)");
    }

    /**
     * 关闭。FlashBean 没有对应的上报链接，只记录日志
     *
     * @param bean
     */
    public void reportClose(FlashBean bean) {
        if (bean == null) {
            return;
        }
        Logger.log("MyHTTP:", logPrefix + "关闭(无上报链接)");
    }

    /**
     * The five download and install methods share their flags with markProgress. An event already
     * marked there is never sent again for a non-repeatable bean.
     */
    public void reportDownloadBegin(FlashBean bean) {
        if (bean == null) {
            return;
        }
        // The flag checked here is also set by markProgress(3).
        String[] urls = ReportMacros.replaceFlashMacrosInArray(bean.reportDownStart, bean);
        if (!bean.isReportRepeatAble) {
            if (downloadBeginReported) {
                urls = null;
            } else {
                downloadBeginReported = true;
            }
        }

        Logger.log("MyHTTP:", logPrefix + "开始下载上报");
        AdRequest.getInstance().reportUrls(urls);
    }

    public void reportDownloadComplete(FlashBean bean) {
        if (bean == null) {
            return;
        }
        // The flag checked here is also set by markProgress(4).
        String[] urls = ReportMacros.replaceFlashMacrosInArray(bean.reportDownSuccess, bean);
        if (!bean.isReportRepeatAble) {
            if (downloadCompleteReported) {
                urls = null;
            } else {
                downloadCompleteReported = true;
            }
        }

        Logger.log("MyHTTP:", logPrefix + "下载完成上报");
        AdRequest.getInstance().reportUrls(urls);
    }

    public void reportInstallBegin(FlashBean bean) {
        if (bean == null) {
            return;
        }
        // The flag checked here is also set by markProgress(6).
        String[] urls = ReportMacros.replaceFlashMacrosInArray(bean.reportInstallStart, bean);
        if (!bean.isReportRepeatAble) {
            if (installBeginReported) {
                urls = null;
            } else {
                installBeginReported = true;
            }
        }

        Logger.log("MyHTTP:", logPrefix + "开始安装上报");
        AdRequest.getInstance().reportUrls(urls);
    }

    public void reportInstallComplete(FlashBean bean) {
        if (bean == null) {
            return;
        }
        // The flag checked here is also set by markProgress(5).
        String[] urls = ReportMacros.replaceFlashMacrosInArray(bean.reportInstallSuccess, bean);
        if (!bean.isReportRepeatAble) {
            if (installCompleteReported) {
                urls = null;
            } else {
                installCompleteReported = true;
            }
        }

        Logger.log("MyHTTP:", logPrefix + "安装完成上报");
        AdRequest.getInstance().reportUrls(urls);
    }

    public void reportAppOpen(FlashBean bean) {
        if (bean == null) {
            return;
        }
        // The flag checked here is also set by markProgress(7).
        String[] urls = ReportMacros.replaceFlashMacrosInArray(bean.reportAppStart, bean);
        if (!bean.isReportRepeatAble) {
            if (appOpenReported) {
                urls = null;
            } else {
                appOpenReported = true;
            }
        }

        Logger.log("MyHTTP:", logPrefix + "app打开上报");
        AdRequest.getInstance().reportUrls(urls);
    }

    /**
     * These listener callbacks cast to FlashBean. A null argument reaches the null check and is
     * ignored, while an object of any other type throws ClassCastException.
     */
    @Override
    public void onAppOpen(Object o) {
        // Open, install and download callbacks map one to one onto the report methods, so they
        // obey the same flags.
        reportAppOpen((FlashBean) o);
    }

    @Override
    public void onInstallComplete(Object o) {
        reportInstallComplete((FlashBean) o);
    }

    @Override
    public void onInstallBegin(Object o) {
        reportInstallBegin((FlashBean) o);
    }

    @Override
    public void onDownloadComplete(Object o) {
        reportDownloadComplete((FlashBean) o);
    }

    @Override
    public void onDownloadBegin(Object o) {
        reportDownloadBegin((FlashBean) o);
    }
}
