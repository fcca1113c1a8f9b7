package com.calsator.libs.open;

/**
 * onAdVideoCompletion arrives only between showAd and the first close, while this instance is
 * registered.
 */
public interface QYRewardVideoListener {
    /**
     * 成功
     */
    void onAdSuccess();

    /**
     * 获取广告失败
     *
     * @param errorCode 错误码
     */
    void onAdError(int errorCode, String message);

    /**
     * 广告点击
     */
    void onAdClick();

    /**
     * 广告关闭
     */
    void onAdClose();

    /**
     * 广告播放完成
     */
    void onAdVideoCompletion();
    
}
