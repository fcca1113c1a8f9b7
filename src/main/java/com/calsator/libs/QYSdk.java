/*
 * Stores the host Application in a static field, then passes it and the key to SdkInitHelper.init;
 * getAppContext returns null until init has run.
 */
package com.calsator.libs;

import android.app.Application;

import com.calsator.libs.sdks.SdkInitHelper;

/**
 * SDK入口，宿主在Application中调用init
 */
public class QYSdk {

    private static Application application;

    public static void init(Application application, String key) {
        QYSdk.application = application;
        SdkInitHelper.init(application, key);
    }

    public static Application getAppContext() {
        return application;
    }
}
