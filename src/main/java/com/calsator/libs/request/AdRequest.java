/*
 * Builds GET requests against a server address taken from a string resource, sends them through
 * HttpManager and reads the replies. The three ad requests share requestAd and differ only in the
 * adType value "1", "3" or "5" and in width and height, which are zero for screen and video ads;
 * the JSON reply becomes either success with its data text or an error with its code.
 * requestConfig saves the raw config reply and reinitialises SdkInitHelper, and reportUrls sends
 * one request per tracking URL and only logs the outcome. Every method reads QYSdk.getAppContext,
 * so QYSdk.init must run first.
 */
package com.calsator.libs.request;

import android.content.Context;

import com.calsator.libs.QYSdk;
import com.calsator.libs.R;
import com.calsator.libs.files.TextFileHelper;
import com.calsator.libs.http.HttpCallback;
import com.calsator.libs.http.HttpManager;
import com.calsator.libs.http.HttpRequest;
import com.calsator.libs.sdks.SdkInitBean;
import com.calsator.libs.sdks.SdkInitHelper;
import com.calsator.libs.util.DeviceUtil;
import com.calsator.libs.util.Logger;
import com.calsator.libs.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告服务器请求
 */
public class AdRequest {

    private static final String TAG = "MyHTTP";

    // 无网络
    public static final int CODE_NETWORK_ERROR = -100;
    // 返回的数据无法解析
    public static final int CODE_JSON_ERROR = -101;

    /**
     * The holder class makes a single instance, created by the JVM the first time getInstance
     * runs.
     */
    private static class InstanceHolder {
        private static AdRequest instance = new AdRequest();
    }

    public static AdRequest getInstance() {
        return InstanceHolder.instance;
    }

    private AdRequest() {
    }

    /**
     * 信息流、横幅、插屏广告
     */
    public void requestFlashPlacement(String placementId, String key, int width, int height, RequestCallback callback) {
        requestAd("1", placementId, key, width, height, callback);
    }

    /**
     * 开屏广告
     */
    public void requestFlashScreen(String placementId, String keyWord, RequestCallback callback) {
        requestAd("3", placementId, keyWord, 0, 0, callback);
    }

    /**
     * 激励视频广告
     */
    public void requestVideo(String placementId, String key, RequestCallback callback) {
        requestAd("5", placementId, key, 0, 0, callback);
    }

    /**
     * 获取SDK配置，成功后保存到本地并生效
     */
    public void requestConfig(String key) {
        HttpRequest request = new HttpRequest();
        // Both values are URL-encoded, and a null key becomes an empty parameter through encode.
        request.url = getServerUrl() + "config?key=" + encode(key)
                + "&packageName=" + encode(QYSdk.getAppContext().getPackageName());
        Logger.log(TAG + ":url", request.url);
        HttpManager.getInstance().sendRequest(request, new HttpCallback() {
            @Override
            public void onSuccess(String data) {
                // The raw reply is saved before SdkInitBean.parse runs, so the file holds it
                // whatever the parse yields.
                TextFileHelper.writeFile(data, TextFileHelper.sdkFileName);
                SdkInitHelper.init(QYSdk.getAppContext(), SdkInitBean.parse(data));
            }

            @Override
            public void onFailure(String errorMessage) {
                // A failure only logs; nothing else changes here.
                Logger.log(TAG + ":error", "config:" + errorMessage);
            }
        });
    }

    /**
     * 上报，每个url一次GET
     */
    public void reportUrls(String[] urls) {
        // Null or empty arrays send nothing, which is how the report classes suppress a repeat.
        if (urls == null || urls.length == 0)
            return;
        // Each URL gets its own request, and a failure on one only logs and does not stop the
        // rest.
        for (final String url : urls) {
            HttpRequest request = new HttpRequest();
            request.url = url;
            HttpManager.getInstance().sendRequest(request, new HttpCallback() {
                @Override
                public void onSuccess(String data) {
                    Logger.log(TAG + ":report", url + "");
                }

                @Override
                public void onFailure(String errorMessage) {
                    Logger.log(TAG + ":report", url + " 失败:" + errorMessage);
                }
            });
        }
    }

    /**
     * 拼接广告请求参数并发送
     */
    private void requestAd(String adType, String placementId, String key, int width, int height,
                           final RequestCallback callback) {
        // The context comes from QYSdk, so the request cannot be built before QYSdk.init.
        Context context = QYSdk.getAppContext();
        int[] cellInfo = DeviceUtil.getCellInfo(context);
        // The server address ends with /, so the path ad follows it directly.
        StringBuilder url = new StringBuilder(getServerUrl());
        url.append("ad?adType=").append(encode(adType));
        url.append("&placementId=").append(encode(placementId));
        url.append("&key=").append(encode(key));
        // Numbers are appended without encoding because digits need none; screen and video ads
        // pass 0 for both sizes.
        url.append("&width=").append(width);
        url.append("&height=").append(height);
        url.append("&packageName=").append(encode(context.getPackageName()));
        url.append("&imei=").append(encode(DeviceUtil.getImei(context)));
        url.append("&imsi=").append(encode(DeviceUtil.getImsi(context)));
        url.append("&mac=").append(encode(DeviceUtil.getMacAddress(context)));
        url.append("&androidId=").append(encode(DeviceUtil.getAndroidId(context)));
        url.append("&serial=").append(encode(DeviceUtil.getSerialNumber(context)));
        url.append("&ua=").append(encode(DeviceUtil.getUserAgent(context)));
        url.append("&orientation=").append(DeviceUtil.getOrientation(context));
        url.append("&language=").append(encode(DeviceUtil.getLanguage()));
        url.append("&country=").append(encode(DeviceUtil.getCountryCode()));
        // getCellInfo must return at least two entries: index 0 goes out as lac and index 1 as
        // cid.
        url.append("&lac=").append(cellInfo[0]);
        url.append("&cid=").append(cellInfo[1]);
        url.append("&latitude=").append(encode(DeviceUtil.getLatitude(context)));
        url.append("&longitude=").append(encode(DeviceUtil.getLongitude()));

        HttpRequest request = new HttpRequest();
        request.url = url.toString();
        Logger.log(TAG + ":url", request.url);
        HttpManager.getInstance().sendRequest(request, new HttpCallback() {
            @Override
            public void onSuccess(String data) {
                Logger.info(TAG + ":success", data + "");
                JSONObject json;
                int code;
                try {
                    // A body that is not JSON, or one without an integer code, goes to onError
                    // with -101 and the exception message.
                    json = new JSONObject(data);
                    code = json.getInt("code");
                } catch (JSONException e) {
                    // reqCode is 0 on every path in this class.
                    callback.onError(0, CODE_JSON_ERROR, e.getMessage());
                    return;
                }
                // Code 0 means success; for example a reply with code 0 and a data array passes
                // that array's text to onSuccess, while a reply with code 1002 passes 1002 and its
                // msg to onError.
                if (code == 0) {
                    // data数组原样转成文本交给调用方解析
                    callback.onSuccess(0, json.optString("data"));
                } else {
                    // optString gives an empty string when msg is missing.
                    callback.onError(0, code, json.optString("msg"));
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                Logger.log(TAG + ":error", errorMessage + "");
                // Every transport failure reports -100, whatever its cause.
                callback.onError(0, CODE_NETWORK_ERROR, errorMessage);
            }
        });
    }

    /**
     * 服务器地址，以/结尾，宿主可覆盖 qys_ad_server 资源
     */
    private String getServerUrl() {
        // The resource is read on every request, so a host override takes effect without any SDK
        // call.
        return QYSdk.getAppContext().getString(R.string.qys_ad_server);
    }

    private static String encode(String value) {
        try {
            // nullToEmpty turns a null value into an empty one, so a null parameter is sent empty
            // instead of failing.
            return URLEncoder.encode(StringUtils.nullToEmpty(value), "utf-8");
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch is not expected to run; it would send an
            // empty value.
            return "";
        }
    }
}
