/*
 * Immutable EventBus payload pairing an ad type with an event code; AdReporter posts one for each
 * download, install or app-open report.
 */
package com.calsator.libs.event;

/**
 * 广告下载、安装、打开事件。type 为广告类型，data 为事件码：3 开始下载，4 下载完成，5 安装完成，
 * 6 开始安装，7 app打开
 */
public class AdvertEvent {

    private int type;
    private int data;

    public AdvertEvent(int type, int data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public int getData() {
        return data;
    }
}
