/*
 * Callback that takes the URL of a download task once that task has ended.
 */
package com.calsator.libs.b;

/**
 * 下载任务结束（成功或失败）的回调
 */
public interface DownloadTaskListener {
    void onTaskFinished(String url);
}
