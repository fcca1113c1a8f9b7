/*
 * Callbacks a media player wrapper raises for buffering, completion, errors, info, preparation,
 * seeking and video size changes.
 */
package com.calsator.libs.widget.video;

public interface MyVideoListener {
    void onPrepareErrorUi();
    void onBufferingUpdate(int percent);

    void onCompletion();
    void onError(int what, int extra);
    void onInfo(int what, int extra);

    void onPrepared();

    void onSeekComplete();

    void onVideoSizeChanged(int width, int height);
}
