/*
 * Application that starts the SDK once in onCreate, before any Activity of the app is created.
 */
package com.calsator.libs.example;

import android.app.Application;

import com.calsator.libs.QYSdk;

/** The README example's Application. */
public class HostApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        QYSdk.init(this, "your-key");
    }
}
