/*
 * Video-ad material model. parseJson converts a JSON array text into VideoBean objects, filling
 * display fields, about two dozen tracking URL arrays through BaseBean.parseReportArray, and a
 * list of playback checkpoints through parseVideoPlayReport. getAiScanAdModel wraps a bean and a
 * VideoReportEvent into an AdvertModel with a fixed ad type of 4. Several JSON keys differ from
 * their field names, and some booleans default to true when absent, so the key mapping in
 * parseJson is where behavior is set.
 */
package com.calsator.libs.bean;

import com.calsator.libs.report.VideoReportEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视屏广告素材模型，其中广告类型值是通用的开发注意不要重复  Video的广告类型值
 *
 */
public class VideoBean extends BaseBean {

    /**
     * Channel identifiers kept as strings, the same type as the channel field that parseJson fills
     * from "channel".
     */
    public static final String CHANNEL_KE_DOU = "3010";
    public static final String CHANNEL_POINT_OPEN = "3009";
    public static final String CHANNEL_ONE_MOB = "3006";

    /**
     * parseJson never sets the my_video_* fields, so every parsed bean carries these defaults. The
     * end time is the string "0" while the begin time is the int 0.
     */
    public int my_video_begin_time = 0;
    public String my_video_end_time = "0";
    public int my_video_play_first = 1;
    public int my_video_play_last = 0;
    public int my_video_type = 1;
    /**
     * APP名称
     */
    public String appName;
    /**
     * 包名
     */
    public String appPackageName;

    /**
     * 图片地址
     */
    public String image;
    /**
     * icon图标
     */
    public String icon;
    /**
     * 标题
     */
    public String title;
    /**
     * 描述
     */
    public String description;
    /**
     * 点击区域，0是全屏
     */
    public int clickPosition;
    /**
     * 应用大小
     */
    public String appSize;
    /**
     * 是否是下载类型
     */
    public boolean isDownLoadType;
    /**
     * 是否自动跳到落地页
     */
    public boolean isAutoLanding;
    /**
     * 视频链接
     */
    public String videoUrl;

    /**
     * 广告素材
     */
    public String videoDuration;
    /**
     * Width, height and size stay as raw JSON strings, like videoDuration; nothing here converts
     * them.
     */
    public String videoWidth;
    public String videoHeight;
    public String videoSize;
    /**
     * 是否视屏可点击
     */
    public boolean isVideoClickable;

    /**
     * Raw text from "renderHtml", stored unchanged.
     */
    public String renderHtml;
    /**
     * 视频结束时的展示类型
     */
    public int videoEndShowType;
    /**
     * 视频结束时的展示内容
     */
    public String videoEndShowValue;
    /**
     * 下载链接
     */
    public String fileUrl;
    /**
     * 落地页地址
     */
    public String landingPageUrl;
    /**
     * 按钮显示文字
     */
    public String buttonText;
    /**
     * 过期时间
     */
    public String expirationTime;
    /**
     * 广告位
     */
    public String channel;
    /**
     * 上报是否可重复，此需求为AI扫描
     */
    public boolean isReportRepeatAble;

    /**
     * 广告顺序
     */
    public String sequence;
    /**
     * Filled from the key "dplnk", not "deepLink" as in FlashBean.
     */
    public String deepLink;
    /**
     * advertType is set to 4 whatever the inherited advertType field holds. url takes fileUrl, the
     * download link, not videoUrl or landingPageUrl. channel and appDownPath stay null.
     */
    public AdvertModel getAiScanAdModel(VideoReportEvent reportEvent) {
        AdvertModel model = new AdvertModel();
        model.advertType = 4;
        model.reportBean = this;
        model.reportEvent = reportEvent;
        model.appName = appName;
        model.appPackageName = appPackageName;
        model.url = fileUrl;
        return model;
    }

    /**********************上报地址**********************/
    //视屏 上报地址
    /**
     * 视屏初始化完成，可以进行播放了
     */
    public String[] reportVideoShowUrl;
    /**
     *  开始下载上报
     */
    public String[] reportDownBeginLoadUrl;
    /**
     *  下载完成后上报
     */
    public String[] reportDownloadCompleteUrl;
    /**
     *  开始安装上报
     */
    public String[] reportInstallBeginLoadUrl;
    /**
     *  视频点击上报
     */
    public String[] reportVideoClickUrl;
    /**
     *  应用激活上报
     */
    public String[] reportAppActivationUrl;
    /**
     * 安装完成上报
     */
    public String[] reportInstallCompleteUrl;
    /**
     *  视频开始播放上报
     */
    public String[] reportVideoStartUrl;
    /**
     *  视频播放结束上报
     */
    public String[] reportVideoEndUrl;
    /**
     *  视频暂停上报
     */
    public String[] reportVideoPauseUrl;
    /**
     *  播放过程中用户切出播放界面，页面被遮挡，原生音频接管
     */
    public String[] reportVideoInterruptUrl;
    /**
     *  视频继续播放上报
     */
    public String[] reportVideoContinueUrl;
    /**
     *  视频关闭上报
     */
    public String[] reportVideoCloseUrl;
    /**
     *  视频加载出错上报
     */
    public String[] reportVideoLoadErrorUrl;


    /**
     *  落地页显示时
     */
    public String[] reportLandingPageShowUrl;
    /**
     * 落地页点击时 上报
     */
    public String[] reportLandingPageClickUrl;



    /**
     * 上报deeplink监测链接
     */
    public String[] reportDeeplinkSuccessUrl;
    /**
     * Filled from the key "reportDeeplinkFailUrl"; null when missing or empty.
     */
    public String[] reportDeeplinkFailUrl;
    /**********************以下其它上报地址**********************/
    /**
     *  视频跳过上报
     */
    public String[] reportVideoSkipUrl;

    /**
     * 视频关闭落地页
     */
    public String[] reportLandingPageCloseUrl;

    /**
     * 视频拉取成功后上报
     */
    public String[] reportVideoLoadSuccessUrl;

    /**
     * 视频全屏时上报
     */
    public String[] reportVideoFullScreenUrl;

    /**
     * 视频非全屏时时上报
     */
    public String[] reportVideoUnFullScreenUrl;


    /**
     * Built from "videoCheckPointList". Each entry carries its own URLs, position and isReported
     * flag. The list is null when the key is absent or empty.
     */
    public List<VideoReportBean> reportVideoCheckPointList;

    /**
     * 视频非静音上报
     */
    public String[] reportVideoUnMuteUrl;
    /**
     * 视频静音上报
     */
    public String[] reportVideoMuteUrl;


    /**
     * Returns null for "[]", for text that is not a JSON array, and when any element fails, so
     * callers cannot tell these cases apart.
     */
    public static List<VideoBean> parseJson(String data) {
        try {
            // The list is created before parsing, but empty input still returns null below rather
            // than this empty list.
            List<VideoBean> beans = new ArrayList<>();
            JSONArray jsonArray = new JSONArray(data);
            if (jsonArray == null || jsonArray.length() < 1) {
                return null;
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                // A non-object element throws, and the method returns null, dropping beans already
                // built.
                JSONObject json = jsonArray.getJSONObject(i);
                VideoBean target = new VideoBean();
                target.appName = json.optString("appName");
                target.appPackageName = json.optString("pkgName");
                target.image = json.optString("image");
                target.icon = json.optString("icon");
                target.title = json.optString("title");
                target.description = json.optString("description");
                target.appSize = json.optString("appSize");
                target.videoUrl = json.optString("videoUrl");
                target.videoDuration = json.optString("videoDuration");
                target.videoWidth = json.optString("videoWidth");
                target.videoHeight = json.optString("videoHeight");
                target.videoSize = json.optString("videoSize");
                // Per the field's doc, 0 means full screen, and a missing key also gives 0, so
                // absence behaves as full screen.
                target.clickPosition = json.optInt("clickPosition");
                // isDownLoadType and isAutoLanding default to false when their keys are absent.
                target.isDownLoadType = json.optBoolean("isDownLoadType");
                target.isAutoLanding = json.optBoolean("isAutoLanding");
                // The key is "isClickable", and a missing key yields true, so videos are clickable
                // unless the JSON says false.
                target.isVideoClickable = json.optBoolean("isClickable", true);
                target.isReportRepeatAble = json.optBoolean("isReportRepeatAble", true);
                target.renderHtml = json.optString("renderHtml");
                // The explicit default 0 equals optInt's own default for a missing key.
                target.videoEndShowType = json.optInt("videoEndShowType", 0);
                target.videoEndShowValue = json.optString("videoEndShowValue");
                target.fileUrl = json.optString("fileUrl");
                target.landingPageUrl = json.optString("landingPageUrl");
                target.expirationTime = json.optString("expirationTime");
                target.channel = json.optString("channel");
                target.sequence = json.optString("sequence");
                target.deepLink = json.optString("dplnk");
                //新增buttonText展示字段
                target.buttonText = json.optString("buttonText");
                // Can be null when the key is missing or empty, or a shorter list when
                // parseVideoPlayReport stops on a bad element.
                target.reportVideoCheckPointList = parseVideoPlayReport(json.optJSONArray("videoCheckPointList"));

                //设置上报地址
                target.reportVideoShowUrl = parseReportArray(json.optJSONArray("reportVideoShowUrl"));
                target.reportVideoClickUrl = parseReportArray(json.optJSONArray("reportVideoClickUrl"));

                target.reportVideoStartUrl = parseReportArray(json.optJSONArray("reportVideoStartUrl"));
                target.reportVideoCloseUrl = parseReportArray(json.optJSONArray("reportVideoCloseUrl"));
                target.reportVideoEndUrl = parseReportArray(json.optJSONArray("reportVideoEndUrl"));

                target.reportLandingPageShowUrl = parseReportArray(json.optJSONArray("reportLandingPageShowUrl"));
                target.reportLandingPageClickUrl = parseReportArray(json.optJSONArray("reportLandingPageClickUrl"));

                target.reportVideoPauseUrl = parseReportArray(json.optJSONArray("reportVideoPauseUrl"));
                target.reportVideoInterruptUrl = parseReportArray(json.optJSONArray("reportVideoInterruptUrl"));
                target.reportVideoContinueUrl = parseReportArray(json.optJSONArray("reportVideoContinueUrl"));
                target.reportDeeplinkSuccessUrl = parseReportArray(json.optJSONArray("reportDeeplinkSuccessUrl"));
                target.reportDeeplinkFailUrl = parseReportArray(json.optJSONArray("reportDeeplinkFailUrl"));
                target.reportVideoUnMuteUrl = parseReportArray(json.optJSONArray("reportVideoUnMuteUrl"));
                target.reportVideoMuteUrl = parseReportArray(json.optJSONArray("reportVideoMuteUrl"));
                target.reportVideoLoadErrorUrl = parseReportArray(json.optJSONArray("reportVideoLoadErrorUrl"));
                target.reportDownBeginLoadUrl = parseReportArray(json.optJSONArray("reportDownBeginLoadUrl"));
                target.reportDownloadCompleteUrl = parseReportArray(json.optJSONArray("reportDownloadCompleteUrl"));
                target.reportInstallBeginLoadUrl = parseReportArray(json.optJSONArray("reportInstallBeginLoadUrl"));
                target.reportInstallCompleteUrl = parseReportArray(json.optJSONArray("reportInstallCompleteUrl"));
                target.reportAppActivationUrl = parseReportArray(json.optJSONArray("reportAppActivationUrl"));
                target.reportVideoSkipUrl = parseReportArray(json.optJSONArray("reportVideoSkipUrl"));
                target.reportLandingPageCloseUrl = parseReportArray(json.optJSONArray("reportLandingPageCloseUrl"));
                target.reportVideoLoadSuccessUrl = parseReportArray(json.optJSONArray("reportVideoLoadSuccessUrl"));
                target.reportVideoFullScreenUrl = parseReportArray(json.optJSONArray("reportVideoFullScreenUrl"));
                target.reportVideoUnFullScreenUrl = parseReportArray(json.optJSONArray("reportVideoUnFullScreenUrl"));
                beans.add(target);
            }
            return beans;
        } catch (JSONException e) {
            // The error is swallowed without logging, unlike FlashBean.parseJson.
            return null;
        }
    }

    /**
     * 解析视次视屏探测点
     */
    private static List<VideoReportBean> parseVideoPlayReport(JSONArray jsonArray) {
        // Null or empty input returns null before any list is made.
        if (jsonArray == null || jsonArray.length() < 1) {
            return null;
        }
        // The list is created outside the try, so a failure midway returns the entries parsed so
        // far. If the third element is not an object, the result holds two checkpoints instead of
        // null.
        List<VideoReportBean> list = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                VideoReportBean target = new VideoReportBean();
                target.urls = parseReportArray(object.optJSONArray("urls"));
                // optDouble returns NaN for a missing or non-numeric "checkPoint", and the cast
                // keeps it as Float.NaN.
                target.checkPoint = (float) object.optDouble("checkPoint");
                list.add(target);
            }
        } catch (JSONException e) {
            // After logging, the method still returns the partial list instead of null.
            e.printStackTrace();
        }
        return list;
    }

}
