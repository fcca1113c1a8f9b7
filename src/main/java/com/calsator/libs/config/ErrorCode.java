/*
 * Pairs each error reported to the host with a fixed code, 1001 to 1012, and a Chinese message,
 * both read through getters. These codes are separate from the -100 and -101 that AdRequest passes
 * to RequestCallback.
 */
package com.calsator.libs.config;

/**
 * 回调给宿主的错误码
 */
public enum ErrorCode {

    NO_DATA(1001, "暂无广告"),
    PACKAGE_NAME_ERROR(1002, "包名校验失败"),
    NETWORK_ERROR(1003, "网络异常"),
    JSON_ERROR(1004, "数据解析失败"),
    PARAMS_ERROR(1005, "请求参数错误"),
    SERVICE_ERROR(1006, "服务器异常"),
    SERVICE_ILLEGAL_ACCESS(1007, "非法访问"),
    SERVICE_SIGN_ERROR(1008, "签名错误"),
    SERVICE_INIT_ERROR(1009, "初始化失败"),
    SERVICE_TIMEOUT(1010, "请求超时"),
    SERVICE_SYSTEM_BUSY(1011, "系统繁忙，请稍后再试"),
    SERVICE_CROWDING(1012, "请求过于频繁，请稍后再试");

    private final int code;
    private final String message;

    ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
