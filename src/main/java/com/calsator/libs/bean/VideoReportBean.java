/*
 * Holds one playback checkpoint: its tracking URLs and position, built by
 * VideoBean.parseVideoPlayReport.
 */
package com.calsator.libs.bean;

import java.io.Serializable;

/**
 * 视次视屏探测点上报
 */
public class VideoReportBean implements Serializable {

    /**
     * 监测链接
     */
    public String[] urls;

    /**
     * 监测位置
     */
    public float checkPoint;

    /**
     * Not set by parsing, so it starts false.
     */
    public boolean isReported;
}
