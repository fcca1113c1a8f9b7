/*
 * Turns a video ad's file URL into a download link and click id, in the same way as the flash
 * helper. fetchVideo fills the click macros into fileUrl and sends a GET through the shared
 * HttpManager pool. parseResponse reads data.dstlink and data.clickid and reports them, with a
 * name cut from the link, to the VideoCallback on the main thread. fillVideoBean then stores the
 * link and binds the click id into the bean's four report URLs. isVideoValid decides up front
 * which beans take this path at all.
 */
package com.calsator.libs.helper;

import android.widget.Toast;

import com.calsator.libs.QYSdk;
import com.calsator.libs.bean.VideoBean;
import com.calsator.libs.http.HttpCallback;
import com.calsator.libs.http.HttpManager;
import com.calsator.libs.http.HttpRequest;
import com.calsator.libs.report.ReportMacros;
import com.calsator.libs.util.Logger;
import com.calsator.libs.util.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class VideoHelper {
    private VideoCallback callback;

    /**
     * Changes and returns the same bean, filling in each report URL with its own action code and
     * the click id; unlike fillFlashBean it leaves the bean's type alone.
     */
    public static VideoBean fillVideoBean(VideoBean videoBean, String fileUrl, String clickId, String packageName) {
        videoBean.fileUrl = fileUrl;
        videoBean.appPackageName = packageName;
        videoBean.reportDownBeginLoadUrl = ReportMacros.replaceActionMacros(videoBean.reportDownBeginLoadUrl, 5, clickId);
        videoBean.reportDownloadCompleteUrl = ReportMacros.replaceActionMacros(videoBean.reportDownloadCompleteUrl, 7, clickId);
        videoBean.reportInstallCompleteUrl = ReportMacros.replaceActionMacros(videoBean.reportInstallCompleteUrl, 6, clickId);
        videoBean.reportInstallBeginLoadUrl = ReportMacros.replaceActionMacros(videoBean.reportInstallBeginLoadUrl, 8, clickId);
        return videoBean;
    }

    public static void fetchVideo(VideoBean videoBean, VideoCallback callback) {
        // A new helper per fetch, because the callback is kept in an instance field.
        VideoHelper helper = new VideoHelper();
        helper.request(ReportMacros.replaceVideoClickMacros(videoBean.fileUrl, videoBean), callback);
    }

    public static boolean isVideoValid(VideoBean videoBean) {
        if (videoBean == null)
            return false;
        if (StringUtils.isEmpty(videoBean.fileUrl))
            return false;
        // A fileUrl ending in ".apk" is rejected before the click position is checked, whatever
        // that position is.
        if (videoBean.fileUrl.endsWith(".apk"))//根据链接是否为.apk判断
            return false;
        int[] siteLists = {1, 4, 6};//允许的点位
        // Only click positions 1, 4 and 6 pass; for example clickPosition 4 returns true, and 2
        // falls through to false.
        for (int i : siteLists) {
            if (videoBean.clickPosition == i) {
                return true;
            }
        }
        return false;
    }

    public void request(String url, final VideoCallback callback) {
        this.callback = callback;
        // An empty URL returns without any callback, so the caller gets neither success nor
        // failure.
        if (StringUtils.isEmpty(url))
            return;
        Logger.log("MyHTTP:url", url);
        HttpRequest request = new HttpRequest();
        request.url = url;
        request.method = "GET";
        HttpManager.getInstance().sendRequest(request, new HttpCallback() {
            @Override
            public void onSuccess(String data) {
                Logger.info("MyHTTP:success", data + "");
                parseResponse(data);
            }

            @Override
            public void onFailure(String errorMessage) {
                Logger.log("MyHTTP:error", errorMessage + "");
                Toast.makeText(QYSdk.getAppContext(), "请求失败", Toast.LENGTH_SHORT).show();
                if (VideoHelper.this.callback != null) {
                    VideoHelper.this.callback.onFail();
                }
            }
        });
        // Runs on the caller's thread right after queuing, so request needs a Looper thread; the
        // HTTP reply comes later through the main-looper handler.
        Toast.makeText(QYSdk.getAppContext(), "正在请求,请稍后", Toast.LENGTH_SHORT).show();
    }


    private void parseResponse(String data) {
        try {

            JSONObject response = new JSONObject(data);
            // A missing or non-object data field leaves datas null, and the NullPointerException
            // on the next line reaches the catch as onFail.
            JSONObject datas = response.optJSONObject("data");

            String downUrl = datas.optString("dstlink");
            String clickId = datas.optString("clickid");
            String fsname = extractFsName(downUrl);
            // Success needs both a link and a click id, and fsname may be null.
            if (!StringUtils.isEmpty(downUrl) && !StringUtils.isEmpty(clickId)) {
                if (callback != null) {
                    callback.onSuccess(downUrl, clickId, fsname);
                }
            } else {
                if (callback != null) {
                    callback.onFail();
                }
            }


        } catch (Exception e) {
            if (callback != null) {
                callback.onFail();
            }
        }
    }

    public static String extractFsName(String downloadUrl) {
        if (downloadUrl == null || downloadUrl.trim().length() < 1)
            return null;
        String fsname = null;
        // For "...fsname=clip_a.apk" the match is "fsname=clip_a.apk" and "_" sits at 11, so
        // substring(7, 11) gives "clip". An underscore at index 8 or lower, or none at all, gives
        // null.
        Pattern pattern = Pattern.compile("fsname=(.*?)apk");
        Matcher matcher = pattern.matcher(downloadUrl);
        if (matcher.find()) {
            fsname = matcher.group();
            if (fsname != null && fsname.indexOf("_") > 8) {
                fsname = fsname.substring(7, fsname.indexOf("_"));
            } else {
                fsname = null;
            }
        }
        return fsname;
    }

    public interface VideoCallback {

        void onSuccess(String videoDownUrl, String clickId, String fsname);

        void onFail();
    }

}
