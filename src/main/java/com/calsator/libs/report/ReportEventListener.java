/*
 * Five callbacks for download, install and app-open steps; each takes an untyped bean that its
 * implementation casts.
 */
package com.calsator.libs.report;

/**
 * 下载、安装、打开app的上报监听，参数为广告模型数据(AdvertModel.reportBean)
 */
public interface ReportEventListener {

    void onDownloadBegin(Object o);

    void onDownloadComplete(Object o);

    void onInstallBegin(Object o);

    void onInstallComplete(Object o);

    void onAppOpen(Object o);
}
