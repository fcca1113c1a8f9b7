/*
 * Mutable holder of a reward video callback type and message; the message can be set but has no
 * getter here.
 */
package com.calsator.libs.event;

/**
 * 激励视频广告的回调事件
 */
public class RewardVideoCallbackEvent {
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
