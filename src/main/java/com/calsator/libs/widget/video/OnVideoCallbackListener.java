/*
 * Playback and click events for the video view's user; an error arrives as a message string.
 */
package com.calsator.libs.widget.video;

/**
 * 视频播放状态回调
 */
public interface OnVideoCallbackListener {
    void onStart();

    void onCompletion();

    void onProgress(int progress, int remainingTime, int totalTime);

    void onError(String errorMsg);

    void onPause();

    void onClick();
}
