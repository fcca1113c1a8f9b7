/*
 * FlashBean and VideoBean extend this class, which holds the ad type and the touch data of one
 * click. setCoordinateXY is called once with the press event and once with the release event. Each
 * call fills its own set of screen (raw) and view-relative coordinates, so the second call does
 * not overwrite the first. The two static helpers turn a JSON string array into a String[] or a
 * List<String>, and both return null instead of an empty result.
 */
package com.calsator.libs.bean;

import android.view.MotionEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 所有广告模型都继承该类
 * <p>
 * 广告Model对象转换，方便处理，这样底层逻辑可以无需关注各个协议数据格式
 */
public class BaseBean implements Serializable {
    /**
     * 广告类型
     */
    public int advertType;
    /**
     * 手指按下坐标:
     * 相对屏幕的
     */
    public float window_down_x;
    /**
     * Screen Y of the press, paired with window_down_x and filled in the same call.
     */
    public float window_down_y;

    /**
     * Screen coordinates of the release, written only when setCoordinateXY runs with isDown false.
     */
    public float window_up_x;
    public float window_up_y;


    /**
     * Press coordinates relative to the view that received the event, taken from getX/getY rather
     * than the raw screen values.
     */
    public float view_down_x;
    public float view_down_y;

    public float view_up_x;
    public float view_up_y;

    /**
     * 控件的宽高
     */
    public int view_width;
    /**
     * setCoordinateXY does not write view_width or view_height, so these hold whatever was
     * assigned to them directly.
     */
    public int view_height;


    /**
     * 设置控件View的坐标与大小，控件down与up是不一样的
     *
     * @param event  event对象，不为空才有
     * @param isDown 是否手指按下的坐标 true：是手指按下坐标， false : 手指抬起坐标
     */
    public void setCoordinateXY(MotionEvent event, boolean isDown) {
        // A null event leaves every coordinate field as it was, including values from an earlier
        // call.
        if (event == null) {
            return;
        }

        if (isDown) {
            this.window_down_x = event.getRawX();
            this.window_down_y = event.getRawY();

            this.view_down_x = event.getX();
            this.view_down_y = event.getY();

            //兼容个别机型rawX没值的情况
            if (this.window_down_x < 1) {
                // If rawX is below 1, the view-relative value is used instead: raw 0 with view
                // 120.5 stores 120.5 as window_down_x.
                this.window_down_x = this.view_down_x;
            }

            if (this.window_down_y < 1) {
                this.window_down_y = this.view_down_y;
            }

        } else {

            this.window_up_x = event.getRawX();
            this.window_up_y = event.getRawY();

            this.view_up_x = event.getX();
            this.view_up_y = event.getY();

            //兼容个别机型rawX没值的情况
            if (this.window_up_x < 1) {
                // Same fallback as for the press: a raw release X of 0.4 is replaced by view_up_x.
                this.window_up_x = this.view_up_x;
            }

            if (this.window_up_y < 1) {
                this.window_up_y = this.view_up_y;
            }

        }

    }

    /**
     * 解析字符串数组
     *
     * @param array 目标
     */
    public static String[] parseReportArray(JSONArray array) {
        try {
            // A null or empty array gives null, not a zero-length array, so callers must
            // null-check each result.
            if (array == null || array.length() < 1) {
                return null;
            }
            String[] list = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                // optString turns numbers and booleans into their text form, so [5, true] becomes
                // {"5", "true"}.
                list[i] = array.optString(i);
            }
            return list;
        } catch (Exception e) {
            // Any exception while reading also collapses to null, the same result as empty input.
            return null;
        }
    }


    /**
     * 解析字符串数组
     *
     * @param array 目标
     */
    public static List<String> parseReportList(JSONArray array) {
        // Same contract as parseReportArray, but it builds a growable ArrayList.
        try {
            if (array == null || array.length() < 1) {
                return null;
            }
            List<String> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
            return list;
        } catch (Exception e) {
            return null;
        }
    }

}
