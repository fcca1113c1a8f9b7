/*
 * Splash-ad model. parseJson turns a JSON array text into a list of FlashBean, mapping each object
 * key to a field and each tracking array through BaseBean.parseReportArray. getAiScanAdModel wraps
 * a parsed bean and a FlashReportEvent listener into an AdvertModel. getUiType reduces cType to a
 * smaller display code. parseJson does not set the inherited advertType, so it stays 0 unless a
 * caller assigns it before getAiScanAdModel copies it.
 */
package com.calsator.libs.bean;

import com.calsator.libs.report.FlashReportEvent;
import com.calsator.libs.util.Logger;
import com.calsator.libs.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 闪屏广告模型，其中广告类型值是通用的开发注意不要重复
 */
public class FlashBean extends BaseBean {

    /**
     * APP名称
     */
    public String appName;
    /**
     * 包名
     */
    public String appPackageName;
    /**
     * 下载链接
     */
    public String downUrl;
    /**
     * 图片地址
     */
    public String imgUrl;
    /**
     * 落地页地址
     */
    public String ldp;
    /**
     * 广告宽度
     */
    public int width;
    /**
     * 广告高度
     */
    public int height;
    /**
     * 广告位id
     */
    public String channel;
    /**
     * 素材标签
     */
    public String tags;
    /**
     * Kept as the raw string from "channelWeight"; nothing here converts it to a number.
     */
    public String channelWeight;

    /**
     * app图标；
     */
    public String iconUrl;

    /**
     * app标题；
     */
    public String title;
    /**
     * app大小；
     */
    public int appSize;

    /**
     * tagline, 广告描述；
     */
    public String tagline;
    /**
     * 应用介绍
     */
    public String intro;
    /**
     * 下载统计
     */
    public String downloadCount;
    /**
     * 广告类型：1-下载，2-落地页，3-下载&落地页(推荐)
     */
    public int cType;

    /**
     * 广告类型（1.原生信息流3.开屏广告5.视频广告）
     */
    public String adType;

    /**
     * html素材
     */
    public String htmStr;

    /**
     * 0-图片、1-gif图、2-有声视频、3-无声视频
     */
    public int creativeType;

    /**
     * app类型
     */
    public String appType;

    /**
     * 详情下描述信息
     */
    public String description;
    /**
     * 版本号
     */
    public int versionCode;

    /**
     * Read from "versionName" as text alongside the numeric versionCode.
     */
    public String versionName;

    /**
     * 上报：点击、展示
     */
    public String[] reportClkTracking, reportImpTracking;

    /**
     * 上报：下载开始、下载结束
     */
    public String[] reportDownStart, reportDownSuccess, reportInstallStart, reportInstallSuccess, reportAppStart;

    /**
     * 上报开屏广告deeplink监测链接
     */
    public String[] reportDeeplinkSuccessUrl;
    /**
     * Filled from the key "reportDeeplinkFailUrl"; null when that key is missing or empty.
     */
    public String[] reportDeeplinkFailUrl;

    /**
     * 上报：播放开始、结束
     */
    public String[] reportVideoStart, reportVideoEnd;
    /**
     * 0 全屏， 1 中间一部分(表示点击图片可以实现点击效果，暂时未实现)
     * 广告类型：1-下载，2-裸落地页，3-下载&落地页(推荐) 0 是不可点击图片 主要是针对2类型
     */
    public int clickPosition;

    public String logo;
    public String deepLink;
    /**
     * 上报是否可重复，此需求为AI扫描
     */
    public boolean isReportRepeatAble;
    /**
     * 信息流多图广告图片列表支持
     */
    public List<String> imgUrlList;

    /**
     * 广告的自动展示的时间数
     */
    public int showDuration;
    /**
     * 广告素材为视频的视频地址
     */
    public String videoUrl;
    /**
     * 视频封面图片
     */
    public String videoCoverUrl;

    /**
     * 视频播放的时间
     */
    public int videoDuration;

    /**
     * Copies advertType as currently set (0 after parseJson alone). reportBean is this bean
     * itself, so the listener can reach every tracking array. imgUrl, ldp and deepLink are not
     * copied, and appDownPath stays null.
     */
    public AdvertModel getAiScanAdModel(FlashReportEvent reportEvent) {
        AdvertModel model = new AdvertModel();
        model.advertType = advertType;
        model.reportBean = this;
        model.appName = appName;
        model.appPackageName = appPackageName;
        model.url = downUrl;
        model.channel = channel;
        model.reportEvent = reportEvent;
        return model;
    }


    public static List<FlashBean> parseJson(String data) {
        try {
            // Text that is not a JSON array throws JSONException, which the catch below turns into
            // null.
            JSONArray jsonArray = new JSONArray(data);
            // An input of "[]" returns null rather than an empty list.
            if (jsonArray == null || jsonArray.length() < 1) {
                return null;
            }
            List<FlashBean> beans = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                // A non-object element throws and aborts the whole parse, so beans already built
                // are dropped and the method returns null.
                JSONObject json = jsonArray.getJSONObject(i);
                FlashBean target = new FlashBean();
                // Absent keys give "" from optString and 0 from optInt, so missing data never
                // throws here.
                target.appName = json.optString("appName");
                // The JSON key is "pkgName", mapped to appPackageName.
                target.appPackageName = json.optString("pkgName");
                target.downUrl = json.optString("downUrl");
                target.imgUrl = json.optString("imgUrl");
                target.ldp = json.optString("ldp");
                target.width = json.optInt("width");
                target.height = json.optInt("height");
                target.channel = json.optString("channel");
                target.tags = json.optString("tags");
                target.channelWeight = json.optString("channelWeight");
                target.iconUrl = json.optString("iconUrl");
                target.title = json.optString("title");
                target.appSize = json.optInt("appSize");
                target.tagline = json.optString("tagline");
                target.intro = json.optString("intro");
                target.downloadCount = json.optString("downloadCount");
                // Lowercase key "ctype" feeds cType, which getUiType switches on.
                target.cType = json.optInt("ctype");
                target.adType = json.optString("adType");
                target.htmStr = json.optString("htmStr");
                target.creativeType = json.optInt("creativeType");
                target.appType = json.optString("appType");
                target.description = json.optString("description");

                // Read as text and then converted by StringUtils.toInt, so a quoted "12" and a
                // bare 12 both reach the converter as "12".
                target.versionCode = StringUtils.toInt(json.optString("versionCode"));
                target.versionName = json.optString("versionName");
                target.clickPosition = json.optInt("clickPosition");
                target.logo = json.optString("logo");
                target.deepLink = json.optString("deepLink");
                // Defaults to true when the key is absent, unlike optBoolean's usual false.
                target.isReportRepeatAble = json.optBoolean("isReportRepeatAble", true);

                // Null when "imgUrlList" is missing or empty.
                target.imgUrlList = parseReportList(json.optJSONArray("imgUrlList"));

                //推荐广告支持
                target.showDuration = json.optInt("showDuration");
                // The video URL uses the key "materialUrl", which differs from the field name.
                target.videoUrl = json.optString("materialUrl");
                target.videoCoverUrl = json.optString("videoCoverUrl");
                target.videoDuration = json.optInt("videoDuration");

                // Each tracking array is null when its key is missing or empty, so senders must
                // null-check before iterating.
                target.reportClkTracking = parseReportArray(json.optJSONArray("clkTracking"));
                target.reportImpTracking = parseReportArray(json.optJSONArray("impTracking"));
                target.reportDownStart = parseReportArray(json.optJSONArray("downStart"));
                target.reportDownSuccess = parseReportArray(json.optJSONArray("downSuccess"));
                target.reportInstallStart = parseReportArray(json.optJSONArray("installStart"));
                target.reportInstallSuccess = parseReportArray(json.optJSONArray("installSuccess"));
                target.reportAppStart = parseReportArray(json.optJSONArray("appStart"));
                target.reportDeeplinkSuccessUrl = parseReportArray(json.optJSONArray("reportDeeplinkSuccessUrl"));
                target.reportDeeplinkFailUrl = parseReportArray(json.optJSONArray("reportDeeplinkFailUrl"));
                target.reportVideoStart = parseReportArray(json.optJSONArray("videoStart"));
                // The end-of-video URLs come from the key "videoSuccess", not "videoEnd".
                target.reportVideoEnd = parseReportArray(json.optJSONArray("videoSuccess"));
                beans.add(target);
            }
            return beans;
        } catch (JSONException e) {
            // Appending "" makes a null message log as the text "null" instead of failing the log
            // call.
            Logger.log("lwl", e.getMessage() + "");
            return null;

        }
    }


    /**
     * Maps cType 1 or 3 to 3, 2 to 2, and 4 through 7 to 1. Any other value, including 0 from a
     * missing "ctype", gives 0; for example, ctype 5 gives 1.
     */
    public int getUiType() {
        switch (cType) {
            case 1:
            case 3:
                return 3;
            case 2:
                return 2;
            case 4:
            case 5:
            case 6:
            case 7:
                return 1;
        }
        return 0;
    }
}
