/*
 * Parses the SDK text file into the stored init config, flags success, then requests server config
 * with the key even if parsing failed.
 */
package com.calsator.libs.sdks;

import android.app.Application;

import com.calsator.libs.files.TextFileHelper;
import com.calsator.libs.request.AdRequest;

public class SdkInitHelper {
    public static boolean isInitialized = false;

    public static void init(Application application, String key) {
        SdkInitBean bean = SdkInitBean.parse(TextFileHelper.readFile(TextFileHelper.sdkFileName));
        init(application, bean);
        AdRequest.getInstance().requestConfig(key);
    }

    public static void init(Application application, SdkInitBean bean) {
        // A null bean clears the flag but leaves any stored bean in place.
        if (bean == null) {
            isInitialized = false;
            return;
        }
        SdkConfigManager.getInstance().setInitBean(bean);
        isInitialized = true;
    }
}
