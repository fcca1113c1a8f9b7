package com.calsator.libs.open;

/**
 * onAdSuccess needs a first item with a non-empty image URL; click and close follow showAd.
 */
public interface QYDialogListener {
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
}
