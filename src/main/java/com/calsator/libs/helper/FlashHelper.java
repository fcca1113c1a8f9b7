/*
 * Turns a flash ad's click URL into a download link and click id. fetchFlash fills the click
 * macros into downUrl and sends a GET through the shared HttpManager pool. parseResponse then
 * reads data.dstlink and data.clickid from the JSON reply. The FlashCallback hears the result on
 * the main thread, because HttpTask delivers through a main-looper handler, and a success also
 * carries a file name cut from the link by extractFsName. fillFlashBean then writes those values
 * back into the bean and binds the click id into its four report URLs.
 */
package com.calsator.libs.helper;

import android.widget.Toast;

import com.calsator.libs.QYSdk;
import com.calsator.libs.bean.FlashBean;
import com.calsator.libs.http.HttpCallback;
import com.calsator.libs.http.HttpManager;
import com.calsator.libs.http.HttpRequest;
import com.calsator.libs.report.ReportMacros;
import com.calsator.libs.util.Logger;
import com.calsator.libs.util.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class FlashHelper {
    /**
     * Set by request and read later by the failure path and parseResponse, so one instance serves
     * exactly one request.
     */
    private FlashCallback callback;

    /**
     * Changes and returns the same bean: cType becomes 4, and each report URL gets its own action
     * code plus the click id filled in by ReportMacros.
     */
    public static FlashBean fillFlashBean(FlashBean flashBean, String downUrl, String clickId, String packageName) {
        flashBean.cType = 4;
        flashBean.downUrl = downUrl;
        flashBean.appPackageName = packageName;
        flashBean.reportDownStart = ReportMacros.replaceActionMacros(flashBean.reportDownStart, 5, clickId);
        flashBean.reportDownSuccess = ReportMacros.replaceActionMacros(flashBean.reportDownSuccess, 7, clickId);
        flashBean.reportInstallSuccess = ReportMacros.replaceActionMacros(flashBean.reportInstallSuccess, 6, clickId);
        flashBean.reportInstallStart = ReportMacros.replaceActionMacros(flashBean.reportInstallStart, 8, clickId);
        return flashBean;
    }

    public static void fetchFlash(FlashBean flashBean, FlashCallback callback) {
        // A fresh helper per fetch keeps the callbacks of overlapping fetches apart, since the
        // callback lives in an instance field.
        FlashHelper helper = new FlashHelper();
        helper.request(ReportMacros.replaceFlashClickMacros(flashBean.downUrl, flashBean), callback);
    }

    public static boolean isFlashValid(FlashBean flashBean) {
        if (flashBean == null)
            return false;
        // Only a bean with cType 8 and a non-empty downUrl counts as fetchable.
        if (flashBean.cType != 8)
            return false;
        if (StringUtils.isEmpty(flashBean.downUrl))
            return false;
        return true;
    }

    public void request(String url, final FlashCallback callback) {
        this.callback = callback;
        // An empty URL returns here without calling either onSuccess or onFail.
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
                if (FlashHelper.this.callback != null) {
                    FlashHelper.this.callback.onFail();
                }
            }
        });
        // Shown just after queuing, on the caller's thread, so request must be called on a thread
        // with a Looper; the reply always arrives later than this toast.
        Toast.makeText(QYSdk.getAppContext(), "正在请求,请稍后", Toast.LENGTH_SHORT).show();
    }

    private void parseResponse(String data) {
        try {

            JSONObject response = new JSONObject(data);
            // If data is missing or not an object, datas is null and the next line throws; the
            // catch turns that, like unparsable JSON, into onFail.
            JSONObject datas = response.optJSONObject("data");

            String downUrl = datas.optString("dstlink");
            String clickId = datas.optString("clickid");
            String fsname = extractFsName(downUrl);
            // Both the link and the click id are required, while fsname may still be null on
            // success.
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
        // The lazy match stops at the first "apk" after "fsname=". For "...fsname=game_v2.apk",
        // group() is "fsname=game_v2.apk" and "_" is at 11, so substring(7, 11) skips the seven
        // characters of "fsname=" and gives "game". The > 8 test needs at least two characters
        // before the underscore, and a match with no underscore yields null.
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

    public interface FlashCallback {

        void onSuccess(String downUrl, String clickId, String fsname);

        void onFail();
    }

}
