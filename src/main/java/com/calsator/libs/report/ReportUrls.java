/*
 * Maps each kind of video report link to one of two private replacements, both delegating to
 * ReportMacros with the VideoBean. The public methods differ only in the path they take; note that
 * the bean comes first here, while ReportMacros takes the URLs first.
 */
package com.calsator.libs.report;

import com.calsator.libs.bean.VideoBean;

/**
 * 视频广告上报链接的宏替换。每个方法返回替换后的链接，传入 null 返回 null。
 * 播放类事件(开始、结束、暂停、进度、中途关闭、重复播放)先替换播放宏，再替换通用宏。
 */
public class ReportUrls {

    /**
     * Show, click, download, install, app-open, deepLink and load-success links take only the
     * general pass.
     */
    public static String[] showUrls(VideoBean bean, String[] urls) { return replace(bean, urls); }

    public static String[] clickUrls(VideoBean bean, String[] urls) { return replace(bean, urls); }

    public static String[] downloadBeginUrls(VideoBean bean, String[] urls) { return replace(bean, urls); }

    public static String[] downloadCompleteUrls(VideoBean bean, String[] urls) { return replace(bean, urls); }

    public static String[] installBeginUrls(VideoBean bean, String[] urls) { return replace(bean, urls); }

    public static String[] installCompleteUrls(VideoBean bean, String[] urls) { return replace(bean, urls); }

    public static String[] appOpenUrls(VideoBean bean, String[] urls) { return replace(bean, urls); }

    public static String[] deeplinkSuccessUrls(VideoBean bean, String[] urls) { return replace(bean, urls); }

    public static String[] deeplinkFailUrls(VideoBean bean, String[] urls) { return replace(bean, urls); }

    public static String[] loadSuccessUrls(VideoBean bean, String[] urls) { return replace(bean, urls); }

    /**
     * Start, end and pause links take the play pass and then the general one.
     */
    public static String[] videoStartUrls(VideoBean bean, String[] urls) { return replacePlay(bean, urls); }

    public static String[] videoEndUrls(VideoBean bean, String[] urls) { return replacePlay(bean, urls); }

    public static String[] pauseUrls(VideoBean bean, String[] urls) { return replacePlay(bean, urls); }

    /**
     * Load error and close take only the general pass, unlike interrupt, which takes both.
     */
    public static String[] loadErrorUrls(VideoBean bean, String[] urls) { return replace(bean, urls); }

    public static String[] closeUrls(VideoBean bean, String[] urls) { return replace(bean, urls); }

    /**
     * Progress, interrupt and continue links also take both passes.
     */
    public static String[] progressUrls(VideoBean bean, String[] urls) { return replacePlay(bean, urls); }

    public static String[] interruptUrls(VideoBean bean, String[] urls) { return replacePlay(bean, urls); }

    public static String[] continueUrls(VideoBean bean, String[] urls) { return replacePlay(bean, urls); }

    /**
     * Mute, unmute and both landing-page kinds take only the general pass.
     */
    public static String[] unmuteUrls(VideoBean bean, String[] urls) { return replace(bean, urls); }

    public static String[] muteUrls(VideoBean bean, String[] urls) { return replace(bean, urls); }

    public static String[] landingShowUrls(VideoBean bean, String[] urls) { return replace(bean, urls); }

    public static String[] landingUrls(VideoBean bean, String[] urls) { return replace(bean, urls); }

    /**
     * 通用宏替换
     */
    private static String[] replace(VideoBean bean, String[] urls) {
        return ReportMacros.replaceVideoMacrosInArray(urls, bean);
    }

    /**
     * 播放宏替换后再做通用宏替换
     */
    private static String[] replacePlay(VideoBean bean, String[] urls) {
        // The play pass runs first and its output is the input of the general pass, so changing
        // the order changes which text each pass sees.
        return replace(bean, ReportMacros.replaceVideoPlayMacros(urls, bean));
    }
}
