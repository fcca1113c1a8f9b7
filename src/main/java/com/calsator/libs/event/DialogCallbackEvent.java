/*
 * Mutable holder of a callback type and message; only the type has a getter, so the message cannot
 * be read back here.
 */
package com.calsator.libs.event;

/**
 * 插屏/信息流/横幅广告的回调事件
 */
public class DialogCallbackEvent {
    private int type;
    private String message;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
