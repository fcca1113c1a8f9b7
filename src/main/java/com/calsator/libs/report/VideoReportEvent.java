/*
 * Sends the tracking reports of a video ad for each event in its life: show, click, download and
 * install, deeplink, playback, sound, close and landing page. Each report method gets its URLs
 * from the matching ReportUrls helper and the bean's URL field, then passes them to
 * AdRequest.reportUrls. When the bean's isReportRepeatAble is false, a per-event flag on this
 * instance lets the first call through and replaces the URLs with null on every later call.
 * Progress reports are deduplicated per checkpoint item on the bean rather than by a flag here.
 * The ReportEventListener callbacks cast their argument to VideoBean and forward to the matching
 * report method.
 */
package com.calsator.libs.report;

import com.calsator.libs.bean.VideoBean;
import com.calsator.libs.bean.VideoReportBean;
import com.calsator.libs.request.AdRequest;
import com.calsator.libs.util.Logger;

import java.io.Serializable;
import java.util.List;

public class VideoReportEvent implements ReportEventListener, Serializable {

    /**
     * Each flag means its event was already sent by this instance. The flags are read only when
     * the bean is not repeatable, and nothing here clears them. They are instance fields, so they
     * are serialized with the object and are not shared with other instances that handle the same
     * bean.
     */
    private boolean showReported = false;
    private boolean clickReported = false;

    private boolean deeplinkSuccessReported = false;
    private boolean deeplinkFailReported = false;

    private boolean videoStartReported = false;
    private boolean videoEndReported = false;

    private boolean pendingReported = false;
    private boolean pauseReported = false;
    private boolean loadSuccessReported = false;
    private boolean loadErrorReported = false;
    private boolean closeReported = false;

    private boolean downloadBeginReported = false;
    private boolean downloadCompleteReported = false;
    private boolean installBeginReported = false;
    private boolean installCompleteReported = false;
    private boolean appOpenReported = false;

    private boolean interruptReported = false;
    private boolean continueReported = false;

    private boolean unmuteReported = false;
    private boolean muteReported = false;

    private boolean landingShowReported = false;
    private boolean landingClickReported = false;
    private boolean landingCloseReported = false;

    /**
     * Added to the front of every log message so these entries can be told apart from reports of
     * other ad types.
     */
    private String logPrefix = "视频广告-";

    /**
     * Sets a flag without sending anything, so a later report of that event from a non-repeatable
     * bean is suppressed. The codes are not in event order: 5 marks install complete and 6 marks
     * install begin. For example, markProgress(6) followed by reportInstallBegin(bean) with
     * isReportRepeatAble false passes null. Codes other than 3 to 7 are ignored.
     */
    public void markProgress(int type) {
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
        }
    }

    /************************************* 开始上报 ***************************************/
    /**
     * 展示上报
     *
     * @param bean
     */
    public void reportShow(VideoBean bean) {
        // A null bean returns here, before anything is logged or passed to AdRequest.
        if (bean == null) {
            return;
        }
        // The URLs are built before the duplicate check, so ReportUrls runs even when its result
        // is about to be discarded.
        String[] urls = ReportUrls.showUrls(bean, bean.reportVideoShowUrl);
        // On the first call the flag is set and the URLs go through. On every later call urls
        // becomes null. A repeatable bean skips this block, so the flag is never set for it.
        if (!bean.isReportRepeatAble) {
            if (showReported) {
                urls = null;
            } else {
                showReported = true;
            }
        }

        // The log line is written even when urls was nulled as a duplicate.
        Logger.log("MyHTTP:", logPrefix + "展示上报");
        AdRequest.getInstance().reportUrls(urls);
    }

    /**
     * 点击上报
     *
     * @param bean
     */
    public void reportClick(VideoBean bean) {
        if (bean == null) {
            return;
        }
        // Same pattern as reportShow, with its own flag, so a show and a click can each be sent
        // once.
        String[] urls = ReportUrls.clickUrls(bean, bean.reportVideoClickUrl);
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

    public void reportDownloadBegin(VideoBean bean) {
        if (bean == null) {
            return;
        }
        // Besides this method, markProgress(3) can also set downloadBeginReported.
        String[] urls = ReportUrls.downloadBeginUrls(bean, bean.reportDownBeginLoadUrl);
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

    public void reportDownloadComplete(VideoBean bean) {
        if (bean == null) {
            return;
        }
        // Besides this method, markProgress(4) can also set downloadCompleteReported.
        String[] urls = ReportUrls.downloadCompleteUrls(bean, bean.reportDownloadCompleteUrl);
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

    public void reportInstallBegin(VideoBean bean) {
        if (bean == null) {
            return;
        }
        // Besides this method, markProgress(6) can also set installBeginReported.
        String[] urls = ReportUrls.installBeginUrls(bean, bean.reportInstallBeginLoadUrl);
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

    public void reportInstallComplete(VideoBean bean) {
        if (bean == null) {
            return;
        }
        // Besides this method, markProgress(5) can also set installCompleteReported.
        String[] urls = ReportUrls.installCompleteUrls(bean, bean.reportInstallCompleteUrl);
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

    public void reportAppOpen(VideoBean bean) {
        if (bean == null) {
            return;
        }
        // Besides this method, markProgress(7) can also set appOpenReported.
        String[] urls = ReportUrls.appOpenUrls(bean, bean.reportAppActivationUrl);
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

    public void reportDeeplinkSuccess(VideoBean bean) {
        if (bean == null) {
            return;
        }
        // Deeplink success and failure keep separate flags, so each of them can be sent once for
        // the same instance.
        String[] urls = ReportUrls.deeplinkSuccessUrls(bean, bean.reportDeeplinkSuccessUrl);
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

    public void reportDeeplinkFail(VideoBean bean) {
        if (bean == null) {
            return;
        }
        String[] urls = ReportUrls.deeplinkFailUrls(bean, bean.reportDeeplinkFailUrl);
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
     * 视频加载成功上报
     *
     * @param bean
     */
    public void reportLoadSuccess(VideoBean bean) {
        if (bean == null) {
            return;
        }
        // Load success and load error (reportLoadError) have independent flags, so both can be
        // sent for one ad.
        String[] urls = ReportUrls.loadSuccessUrls(bean, bean.reportVideoLoadSuccessUrl);
        if (!bean.isReportRepeatAble) {
            if (loadSuccessReported) {
                urls = null;
            } else {
                loadSuccessReported = true;
            }
        }

        Logger.log("MyHTTP:", logPrefix + "视频加载成功上报");
        AdRequest.getInstance().reportUrls(urls);
    }

    /**
     * 视频播放开始上报
     *
     * @param bean
     */
    public void reportStart(VideoBean bean) {
        if (bean == null) {
            return;
        }
        // Only the first start is sent for a non-repeatable bean. Replays go through
        // reportContinue, which has its own flag.
        String[] urls = ReportUrls.videoStartUrls(bean, bean.reportVideoStartUrl);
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
    public void reportEnd(VideoBean bean) {
        if (bean == null) {
            return;
        }
        String[] urls = ReportUrls.videoEndUrls(bean, bean.reportVideoEndUrl);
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
     * 播放暂停
     *
     * @param bean
     */
    public void reportPause(VideoBean bean) {
        if (bean == null) {
            return;
        }
        // With a non-repeatable bean only the first pause is reported, even if playback is paused
        // several times.
        String[] urls = ReportUrls.pauseUrls(bean, bean.reportVideoPauseUrl);
        if (!bean.isReportRepeatAble) {
            if (pauseReported) {
                urls = null;
            } else {
                pauseReported = true;
            }
        }

        Logger.log("MyHTTP:", logPrefix + "视频播放暂停上报");
        AdRequest.getInstance().reportUrls(urls);
    }

    /**
     * 播放错误,例如视频加载失败等原因
     *
     * @param bean
     */
    public void reportLoadError(VideoBean bean) {
        if (bean == null) {
            return;
        }
        String[] urls = ReportUrls.loadErrorUrls(bean, bean.reportVideoLoadErrorUrl);
        if (!bean.isReportRepeatAble) {
            if (loadErrorReported) {
                urls = null;
            } else {
                loadErrorReported = true;
            }
        }

        Logger.log("MyHTTP:", logPrefix + "视频播放出错上报");
        AdRequest.getInstance().reportUrls(urls);
    }

    /**
     * 关闭
     *
     * @param bean
     */
    public void reportClose(VideoBean bean) {
        if (bean == null) {
            return;
        }
        // A normal close and a mid-play close (reportInterrupt) are tracked with separate flags
        // and separate URL fields.
        String[] urls = ReportUrls.closeUrls(bean, bean.reportVideoCloseUrl);
        if (!bean.isReportRepeatAble) {
            if (closeReported) {
                urls = null;
            } else {
                closeReported = true;
            }
        }

        Logger.log("MyHTTP:", logPrefix + "视频关闭上报");
        AdRequest.getInstance().reportUrls(urls);
    }

    /**
     * 播放进度上报
     *
     * @param bean
     * @param progress
     */
    public void reportProgress(VideoBean bean, int progress) {
        if (bean == null) {
            return;
        }
        // No instance flag is used here. Deduplication is done per checkpoint inside
        // findProgressUrls, which also writes the log line, and only when a checkpoint matches.
        String[] urls = findProgressUrls(bean, progress);
        // The result of findProgressUrls, which may be null, is still passed through
        // ReportUrls.progressUrls and then on to reportUrls.
        urls = ReportUrls.progressUrls(bean, urls);
        AdRequest.getInstance().reportUrls(urls);
    }

    /**
     * 播放中途关闭页面上报
     *
     * @param bean
     */
    public void reportInterrupt(VideoBean bean) {
        if (bean == null) {
            return;
        }
        String[] urls = ReportUrls.interruptUrls(bean, bean.reportVideoInterruptUrl);
        if (!bean.isReportRepeatAble) {
            if (interruptReported) {
                urls = null;
            } else {
                interruptReported = true;
            }
        }

        Logger.log("MyHTTP:", logPrefix + "视频中途关闭上报");
        AdRequest.getInstance().reportUrls(urls);
    }

    /**
     * 视频重复开始播放上报
     *
     * @param bean
     */
    public void reportContinue(VideoBean bean) {
        if (bean == null) {
            return;
        }
        // Its flag is independent of videoStartReported, so one continue report can follow one
        // start report.
        String[] urls = ReportUrls.continueUrls(bean, bean.reportVideoContinueUrl);
        if (!bean.isReportRepeatAble) {
            if (continueReported) {
                urls = null;
            } else {
                continueReported = true;
            }
        }

        Logger.log("MyHTTP:", logPrefix + "视频重复开始播放上报");
        AdRequest.getInstance().reportUrls(urls);
    }

    /**
     * 开启声音上报
     *
     * @param bean
     */
    public void reportUnmute(VideoBean bean) {
        if (bean == null) {
            return;
        }
        // Unmute and mute keep separate flags, so toggling the sound several times sends at most
        // one report of each kind for a non-repeatable bean.
        String[] urls = ReportUrls.unmuteUrls(bean, bean.reportVideoUnMuteUrl);
        if (!bean.isReportRepeatAble) {
            if (unmuteReported) {
                urls = null;
            } else {
                unmuteReported = true;
            }
        }

        Logger.log("MyHTTP:", logPrefix + "视频声音打开上报");
        AdRequest.getInstance().reportUrls(urls);
    }

    /**
     * 静音上报
     *
     * @param bean
     */
    public void reportMute(VideoBean bean) {
        if (bean == null) {
            return;
        }
        String[] urls = ReportUrls.muteUrls(bean, bean.reportVideoMuteUrl);
        if (!bean.isReportRepeatAble) {
            if (muteReported) {
                urls = null;
            } else {
                muteReported = true;
            }
        }

        Logger.log("MyHTTP:", logPrefix + "视频声音关闭上报");
        AdRequest.getInstance().reportUrls(urls);
    }

    /**
     * 落地页显示上报
     *
     * @param bean
     */
    public void reportLandingShow(VideoBean bean) {
        if (bean == null) {
            return;
        }
        // The landing show uses landingShowUrls, while the landing click and close both use
        // ReportUrls.landingUrls with different URL fields.
        String[] urls = ReportUrls.landingShowUrls(bean, bean.reportLandingPageShowUrl);
        if (!bean.isReportRepeatAble) {
            if (landingShowReported) {
                urls = null;
            } else {
                landingShowReported = true;
            }
        }

        Logger.log("MyHTTP:", logPrefix + "落地页展示上报");
        AdRequest.getInstance().reportUrls(urls);
    }

    /**
     * 落地页点击上报
     *
     * @param bean
     */
    public void reportLandingClick(VideoBean bean) {
        if (bean == null) {
            return;
        }
        // Shares the landingUrls builder with reportLandingClose but keeps its own flag and URL
        // field.
        String[] urls = ReportUrls.landingUrls(bean, bean.reportLandingPageClickUrl);
        if (!bean.isReportRepeatAble) {
            if (landingClickReported) {
                urls = null;
            } else {
                landingClickReported = true;
            }
        }

        Logger.log("MyHTTP:", logPrefix + "落地页点击上报");
        AdRequest.getInstance().reportUrls(urls);
    }

    /**
     * 落地页关闭上报
     *
     * @param bean
     */
    public void reportLandingClose(VideoBean bean) {
        if (bean == null) {
            return;
        }
        String[] urls = ReportUrls.landingUrls(bean, bean.reportLandingPageCloseUrl);
        if (!bean.isReportRepeatAble) {
            if (landingCloseReported) {
                urls = null;
            } else {
                landingCloseReported = true;
            }
        }

        Logger.log("MyHTTP:", logPrefix + "落地页关闭上报");
        AdRequest.getInstance().reportUrls(urls);
    }

    /**
     * 查找点位上报链接并标记
     * @param bean
     * @param checkPoint
     * @return
     */
    private String[] findProgressUrls(VideoBean bean, int checkPoint) {
        List<VideoReportBean> checkList = bean.reportVideoCheckPointList;
        // A progress value of 1 is never reported, even if a checkpoint of 1 or 0.01 is in the
        // list. A missing or empty checkpoint list also yields null.
        if (checkList == null || checkList.isEmpty() || checkPoint == 1) {
            return null;
        }
        // The list is scanned in order and the method returns at the first matching item, whether
        // or not that item's URLs are sent.
        for (VideoReportBean item : checkList) {
            // A checkpoint matches either directly or as a fraction whose rounded percent is the
            // progress. So a checkpoint of 1 matches progress 100, and 0.3 matches progress 30.
            // Only the first match in list order is considered.
            if (item.checkPoint == checkPoint || Math.round(item.checkPoint * 100f) == checkPoint) {
                Logger.log("MyHTTP:", logPrefix + "视频播放进度:" + checkPoint + "%上报");
                // A repeatable bean returns the item's URLs on every match and leaves isReported
                // untouched.
                if (bean.isReportRepeatAble) {
                    return item.urls;
                } else {
                    // isReported lives on the list item inside the bean, so the mark stays with
                    // the bean and holds for any other VideoReportEvent that reports it. For
                    // example, once 30% has been sent, a second call with progress 30 matches the
                    // same item again and returns null.
                    if (item.isReported) {
                        return null;
                    } else {
                        item.isReported = true;
                        return item.urls;
                    }
                }
            }
        }
        // No checkpoint matched this progress value, so there is nothing to report.
        return null;
    }

    /**
     * Each callback casts its argument to VideoBean. Any other type throws ClassCastException,
     * while null passes the cast and is stopped by the null check in the report method.
     */
    @Override
    public void onAppOpen(Object o) {
        reportAppOpen((VideoBean) o);
    }

    @Override
    public void onInstallComplete(Object o) {
        reportInstallComplete((VideoBean) o);
    }

    @Override
    public void onInstallBegin(Object o) {
        reportInstallBegin((VideoBean) o);
    }

    @Override
    public void onDownloadComplete(Object o) {
        reportDownloadComplete((VideoBean) o);
    }

    @Override
    public void onDownloadBegin(Object o) {
        reportDownloadBegin((VideoBean) o);
    }
}
