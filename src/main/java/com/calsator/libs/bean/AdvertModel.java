/*
 * Flat ad record that FlashBean and VideoBean fill in their getAiScanAdModel methods. It holds the
 * ad type, the source bean itself as reportBean, a report listener, app name, package, download
 * URL and channel.
 */
package com.calsator.libs.bean;

import com.calsator.libs.report.ReportEventListener;

import java.io.Serializable;

/**
 * 广告Model对象转换，方便处理，这样底层逻辑可以无需关注各个协议数据格式
 */
public class AdvertModel implements Serializable {
    /**
     * 广告类型
     */
    public int advertType;
    /**
     * 广告模型数据
     */
    public Object reportBean;
    /**
     * 上报点的事件监听器
     */
    public ReportEventListener reportEvent;
    /**
     * app包名
     */
    public String appPackageName;
    /**
     * app名称
     */
    public String appName;
    /**
     * 下载地址
     */
    public String url;
    /**
     * 下载路径
     */
    public String appDownPath;

    /**
     * FlashBean.getAiScanAdModel copies this from its channel field, while
     * VideoBean.getAiScanAdModel leaves it null.
     */
    public String channel;

}
