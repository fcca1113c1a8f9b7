/*
 * Result of an ad request; AdRequest always passes 0 as reqCode.
 */
package com.calsator.libs.request;

/**
 * 广告请求回调，运行在主线程
 */
public interface RequestCallback {

    void onSuccess(int reqCode, String data);

    /**
     * @param code 服务器返回的code，-100 网络失败，-101 数据无法解析
     */
    void onError(int reqCode, int code, String message);
}
