package com.calsator.libs.open;

public interface QYBannerListener {
    /**
     * Called when loadAd has a usable first item; the banner is not yet shown.
     */
    void onAdSuccess();

    /**
     * 获取广告失败
     *
     * @param errorCode 错误码
     */
    void onAdError(int errorCode, String message);

    /**
     * "广告准备就绪"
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
