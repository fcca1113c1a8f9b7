package com.calsator.libs.report;

import com.calsator.libs.QYSdk;
import com.calsator.libs.bean.FlashBean;
import com.calsator.libs.bean.VideoBean;
import com.calsator.libs.util.DeviceUtil;
import com.calsator.libs.util.Logger;
import com.calsator.libs.util.StringUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Report macros replacement utilities.
 * Handles replacement of various macro placeholders in report URLs.
 */
public class ReportMacros {

    /**
     * Build the common macro map for flash ad reports.
     *
     * @param data FlashBean containing ad data
     * @return Map of macro replacements
     */
    public static Map<String, String> buildFlashMacros(FlashBean data) {
        // One timestamp feeds all four time macros, so __TIME__, __TS__, __SHOW_TIME__ and
        // __CLICK_TIME__ always agree within one URL. Each call takes a new time.
        long timeStamp = System.currentTimeMillis();
        Map<String, String> macros = new HashMap<>();

        // __REQ_*__ carries the requested ad size and __WIDTH__/__HEIGHT__ carries the rendered
        // view size.
        macros.put("__REQ_WIDTH__", data.width + "");
        macros.put("__REQ_HEIGHT__", data.height + "");
        macros.put("__WIDTH__", data.view_width + "");
        macros.put("__HEIGHT__", data.view_height + "");
        macros.put("__TIME__", String.valueOf(timeStamp));
        macros.put("__TS__", String.valueOf(timeStamp));
        macros.put("__SHOW_TIME__", String.valueOf(timeStamp));
        macros.put("__CLICK_TIME__", String.valueOf(timeStamp));
        // In this map the unprefixed coordinates are window coordinates and the __RE_*__ ones are
        // view coordinates. The flash click map uses view coordinates for the unprefixed names
        // instead.
        macros.put("__DOWN_X__", StringUtils.floatToString(data.window_down_x));
        macros.put("__DOWN_Y__", StringUtils.floatToString(data.window_down_y));
        macros.put("__UP_X__", StringUtils.floatToString(data.window_up_x));
        macros.put("__UP_Y__", StringUtils.floatToString(data.window_up_y));
        macros.put("__RE_DOWN_X__", StringUtils.floatToString(data.view_down_x));
        macros.put("__RE_DOWN_Y__", StringUtils.floatToString(data.view_down_y));
        macros.put("__RE_UP_X__", StringUtils.floatToString(data.view_up_x));
        macros.put("__RE_UP_Y__", StringUtils.floatToString(data.view_up_y));

        return macros;
    }

    /**
     * Build the common macro map for video ad reports.
     *
     * @param data VideoBean containing ad data
     * @return Map of macro replacements
     */
    public static Map<String, String> buildVideoMacros(VideoBean data) {
        long timeStamp = System.currentTimeMillis();
        Map<String, String> macros = new HashMap<>();

        // The video map has no __TIME__, __SHOW_TIME__ or __CLICK_TIME__ entries, so those
        // placeholders pass through video URLs unchanged.
        macros.put("__REQ_WIDTH__", data.videoWidth + "");
        macros.put("__REQ_HEIGHT__", data.videoHeight + "");
        macros.put("__WIDTH__", data.view_width + "");
        macros.put("__HEIGHT__", data.view_height + "");
        macros.put("__TS__", String.valueOf(timeStamp));
        macros.put("__DOWN_X__", StringUtils.floatToString(data.window_down_x));
        macros.put("__DOWN_Y__", StringUtils.floatToString(data.window_down_y));
        macros.put("__UP_X__", StringUtils.floatToString(data.window_up_x));
        macros.put("__UP_Y__", StringUtils.floatToString(data.window_up_y));
        macros.put("__RE_DOWN_X__", StringUtils.floatToString(data.view_down_x));
        macros.put("__RE_DOWN_Y__", StringUtils.floatToString(data.view_down_y));
        macros.put("__RE_UP_X__", StringUtils.floatToString(data.view_up_x));
        macros.put("__RE_UP_Y__", StringUtils.floatToString(data.view_up_y));
        // __CLICK_*__ repeats the view coordinates of __RE_*__, so both placeholder families give
        // the same values.
        macros.put("__CLICK_DOWN_X__", StringUtils.floatToString(data.view_down_x));
        macros.put("__CLICK_DOWN_Y__", StringUtils.floatToString(data.view_down_y));
        macros.put("__CLICK_UP_X__", StringUtils.floatToString(data.view_up_x));
        macros.put("__CLICK_UP_Y__", StringUtils.floatToString(data.view_up_y));
        macros.put("__LATITUDE__", DeviceUtil.getLatitude(QYSdk.getAppContext()));
        macros.put("__LONGITUDE__", DeviceUtil.getLongitude());

        return macros;
    }

    // ==================== URL Replacements ====================

    /**
     * Replace flash ad macros in a URL string.
     */
    public static String replaceFlashMacros(String oldUrl, FlashBean data) {
        // The macro map, and with it the timestamp, is rebuilt on every call. URLs replaced in
        // separate calls can therefore carry different times.
        return StringUtils.replacePlaceholders(oldUrl, buildFlashMacros(data));
    }

    /**
     * Replace video ad macros in a URL string.
     */
    public static String replaceVideoMacros(String oldUrl, VideoBean data) {
        return StringUtils.replacePlaceholders(oldUrl, buildVideoMacros(data));
    }

    /**
     * Replace flash ad macros in URL array.
     */
    public static String[] replaceFlashMacrosInArray(String[] oldUrls, FlashBean data) {
        // All URLs in one array share a single macro map and so a single timestamp.
        return StringUtils.replaceArray(oldUrls, buildFlashMacros(data));
    }

    /**
     * Replace video ad macros in URL array.
     */
    public static String[] replaceVideoMacrosInArray(String[] oldUrls, VideoBean data) {
        return StringUtils.replaceArray(oldUrls, buildVideoMacros(data));
    }

    // ==================== Click Macros ====================

    /**
     * Replace flash click-specific macros (includes coordinate encoding).
     * This produces a more comprehensive macro set for click URLs.
     */
    public static String replaceFlashClickMacros(String oldUrl, FlashBean data) {
        Map<String, String> macros = buildFlashClickMacros(data);
        return StringUtils.replacePlaceholders(oldUrl, macros);
    }

    /**
     * Replace video click macros using the common video macro set.
     */
    public static String replaceVideoClickMacros(String oldUrl, VideoBean data) {
        // Video clicks have no separate click map. They use the common video map, with window
        // coordinates for __DOWN_X__ and the other unprefixed names.
        Map<String, String> macros = buildVideoMacros(data);
        return StringUtils.replacePlaceholders(oldUrl, macros);
    }

    /**
     * Build flash click-specific macro map.
     * Includes encoded coordinate parameters.
     */
    public static Map<String, String> buildFlashClickMacros(FlashBean data) {
        // This map has no time macros. Besides the __X__ names it fills the brace-style {X}
        // placeholders, which the other maps leave alone.
        Map<String, String> macros = new HashMap<>();

        // Basic dimensions
        macros.put("__REQ_WIDTH__", data.width + "");
        macros.put("__REQ_HEIGHT__", data.height + "");
        macros.put("__WIDTH__", data.view_width + "");
        macros.put("__HEIGHT__", data.view_height + "");

        // View coordinates (relative to the ad view)
        macros.put("__DOWN_X__", StringUtils.floatToString(data.view_down_x));
        macros.put("__DOWN_Y__", StringUtils.floatToString(data.view_down_y));
        macros.put("__UP_X__", StringUtils.floatToString(data.view_up_x));
        macros.put("__UP_Y__", StringUtils.floatToString(data.view_up_y));

        // Device identifiers and location
        macros.put("{UUID}", DeviceUtil.getImei(QYSdk.getAppContext()));
        macros.put("{LATITUDE}", DeviceUtil.getLatitude(QYSdk.getAppContext()));
        macros.put("{LONGITUDE}", DeviceUtil.getLongitude());

        // Absolute coordinate JSON (window coordinates)
        try {
            JSONObject absoluteObj = new JSONObject();
            absoluteObj.put("down_x", StringUtils.floatToString(data.window_down_x));
            absoluteObj.put("down_y", StringUtils.floatToString(data.window_down_y));
            absoluteObj.put("up_x", StringUtils.floatToString(data.window_up_x));
            absoluteObj.put("up_y", StringUtils.floatToString(data.window_up_y));
            // The JSON is URL-encoded so its braces, quotes and commas can sit inside a query
            // string.
            String encodedAbsolute = URLEncoder.encode(absoluteObj.toString(), "utf-8");
            macros.put("{ABSOLUTE_COORD}", encodedAbsolute);
        } catch (Exception e) {
            Logger.log("MyHttp", "宏替换:" + e.getMessage());
        }

        // Relative coordinates (per 1000 scale)
        try {
            // The scale is taken against the requested size (width/height), not the view size.
            // With either one zero the block is skipped and {RELATIVE_COORD} stays unreplaced.
            if (data.width != 0 && data.height != 0) {
                // Per-mille, truncated toward zero by the cast. For example, 540 / 1080 * 1000
                // gives 500, and 333 / 1000 * 1000 gives 333.
                int downX = (int) (data.view_down_x / data.width * 1000.0F);
                int downY = (int) (data.view_down_y / data.height * 1000.0F);
                int upX = (int) (data.view_up_x / data.width * 1000.0F);
                int upY = (int) (data.view_up_y / data.height * 1000.0F);

                JSONObject relativeObj = new JSONObject();
                relativeObj.put("down_x", downX + "");
                relativeObj.put("down_y", downY + "");
                relativeObj.put("up_x", upX + "");
                relativeObj.put("up_y", upY + "");
                String encodedRelative = URLEncoder.encode(relativeObj.toString(), "utf-8");
                macros.put("{RELATIVE_COORD}", encodedRelative);
            }
        } catch (Exception e) {
            Logger.log("MyHttp", "宏替换:" + e.getMessage());
        }

        return macros;
    }

    // ==================== Special Macro Replacements ====================

    /**
     * Replace action id and click id macros.
     *
     * @param urls      URL array to process
     * @param actionId  Action ID to insert
     * @param clickId   Click ID to insert
     * @return Processed URL array
     */
    public static String[] replaceActionMacros(String[] urls, int actionId, String clickId) {
        // Action id and click id are filled in a separate pass, so callers can run this before or
        // after the common macros.
        Map<String, String> macros = new HashMap<>();
        macros.put("__ACTION_ID__", actionId + "");
        macros.put("__CLICK_ID__", clickId);
        return StringUtils.replaceArray(urls, macros);
    }

    /**
     * Replace flash play event macros.
     * These macros are specific to video/play tracking.
     *
     * @param urls URL array to process
     * @param data FlashBean containing video info
     * @return Processed URL array
     */
    public static String[] replaceFlashPlayMacros(String[] urls, FlashBean data) {
        // A flash play report always describes one full play of the video: it starts at 0, ends at
        // the full duration, and covers both the first and last frame. The scene is 2, while video
        // reports use 3.
        Map<String, String> macros = new HashMap<>();
        macros.put("__VIDEO_TIME__", data.videoDuration + "");
        macros.put("__BEGIN_TIME__", "0");
        macros.put("__END_TIME__", data.videoDuration + "");
        macros.put("__PLAY_FIRST_FRAME__", "1");
        macros.put("__PLAY_LAST_FRAME__", "1");
        macros.put("__SCENE__", "2");
        macros.put("__TYPE__", "1");
        macros.put("__BEHAVIOR__", "1");
        macros.put("__STATUS__", "0");
        return StringUtils.replaceArray(urls, macros);
    }

    /**
     * Replace video play event macros.
     *
     * @param urls URL array to process
     * @param data VideoBean containing video info
     * @return Processed URL array
     */
    public static String[] replaceVideoPlayMacros(String[] urls, VideoBean data) {
        Map<String, String> macros = new HashMap<>();
        // Unlike the flash version, begin time, end time and frame flags come from the bean's
        // recorded playback state, so they reflect what was actually played.
        macros.put("__VIDEO_TIME__", data.videoDuration);
        macros.put("__BEGIN_TIME__", data.my_video_begin_time + "");
        macros.put("__END_TIME__", data.my_video_end_time);
        macros.put("__PLAY_FIRST_FRAME__", data.my_video_play_first + "");
        macros.put("__PLAY_LAST_FRAME__", data.my_video_play_last + "");
        macros.put("__SCENE__", "3");
        macros.put("__TYPE__", data.my_video_type + "");
        macros.put("__BEHAVIOR__", "1");
        macros.put("__STATUS__", "0");
        return StringUtils.replaceArray(urls, macros);
    }
}
