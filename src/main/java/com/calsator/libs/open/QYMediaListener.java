package com.calsator.libs.open;

/**
 * onAdSuccess ends loadAd; onAdReady means the view is in the container.
 */
public interface QYMediaListener {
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
     * 准备就绪
     */
    void onAdReady();

    /**
     * 广告点击
     */
    void onAdClick();

    /**
     * 广告关闭
     */
    void onAdClose();
}
