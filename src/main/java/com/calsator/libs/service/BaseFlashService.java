/*
 * Takes an ad model from the start intent and either opens the already installed app, shows a
 * dialog when offline, or hands the model to the downloader. Each start command is handled on its
 * own, and START_NOT_STICKY keeps the system from recreating the service after it is killed.
 */
package com.calsator.libs.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.calsator.libs.QYSdk;
import com.calsator.libs.b.AdvertDownloader;
import com.calsator.libs.bean.AdvertModel;
import com.calsator.libs.report.AdReporter;
import com.calsator.libs.ui.dialog.DialogActivity;
import com.calsator.libs.util.ApkHelper;
import com.calsator.libs.util.NetworkUtil;
import com.calsator.libs.util.PackageUtils;

/**
 * Not bindable. Subclasses hand their ads to handleAdvert. apkHelper is built on the
 * application context.
 */
public class BaseFlashService extends Service {
    public ApkHelper apkHelper;
    public Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        apkHelper = ApkHelper.getInstance(QYSdk.getAppContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The model arrives as the Serializable extra "bean"; a missing extra becomes null and
        // handleAdvert ignores it.
        handleAdvert((AdvertModel) intent.getSerializableExtra("bean"));
        return START_NOT_STICKY;
    }

    protected void handleAdvert(AdvertModel model) {
        if (model == null) {
            return;
        }
        // 已安装则打开
        if (PackageUtils.isPackageInstalled(context, model.appPackageName)) {
            AdReporter.reportAppLaunch(model);
            apkHelper.launchApp(model.appPackageName);
            return;
        }
        // 无网络
        if (!NetworkUtil.isNetworkAvailable(context)) {
            Intent intent = new Intent(context, DialogActivity.class);
            intent.putExtra("bean", model);
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service
            // context rather than an activity; the same model is passed on under "bean".
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            AdvertDownloader.getInstance().downloadAdvert(model);
        }
    }
}
