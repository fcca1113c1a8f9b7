/*
 * Result of an HTTP request: the response body on success, or an error message on failure.
 */
package com.calsator.libs.http;

/**
 * http请求回调，运行在主线程
 */
public interface HttpCallback {

    void onSuccess(String data);

    void onFailure(String errorMessage);
}
