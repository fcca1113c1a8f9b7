/*
 * Immutable holder of one video event code, set at construction; FlashReportEvent.markProgress
 * accepts the same codes, 80001 to 80004.
 */
package com.calsator.libs.event;

/**
 * 视频广告事件：80001 开始播放，80002 播放完成，80003 deepLink打开，80004 deepLink失败后的跳转
 */
public class MediaVideoEvent {

    private int eventType;

    public MediaVideoEvent(int action) {
        this.eventType = action;
    }

    public int getEventType() {
        return eventType;
    }
}
