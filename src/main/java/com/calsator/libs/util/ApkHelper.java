/*
 * Starts APK installs through the system installer and tracks package broadcasts for ad reporting.
 * The singleton keeps the application context. installApp posts to a main-looper handler, which
 * opens the installer with a file or FileProvider URI. A single PackageReceiver exists only while
 * at least one added-listener is registered, and fans each broadcast out to the listener queues.
 * installAdvert ties these together: it reports install start, then waits for a matching
 * package-added broadcast to report completion and unregister itself.
 */
package com.calsator.libs.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.calsator.libs.QYSdk;
import com.calsator.libs.bean.AdvertModel;
import com.calsator.libs.report.AdReporter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ApkHelper {
    private Context context;
    /**
     * Concurrent queues let a listener remove itself while the receiver iterates over them without
     * a ConcurrentModificationException.
     */
    private ConcurrentLinkedQueue<PackageAddedListener> packageAddedListeners = new ConcurrentLinkedQueue<>();
    private ConcurrentLinkedQueue<PackageRemovedListener> packageRemovedListeners = new ConcurrentLinkedQueue<>();
    /**
     * Holds package names between queuing an install and either the handler or the added broadcast
     * removing them.
     */
    private List<String> pendingInstalls = Collections.synchronizedList(new ArrayList<String>());
    private List<String> pendingUninstalls = Collections.synchronizedList(new ArrayList<String>());
    private static volatile ApkHelper instance;
    private PackageReceiver apkReceiver;

    /**
     * Double-checked lazy creation; the volatile field stops another thread from seeing a partly
     * built instance. Only the first caller's context is used.
     */
    public static ApkHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (ApkHelper.class) {
                if (instance == null) {
                    instance = new ApkHelper(context);
                }
            }
        }
        return instance;
    }

    private ApkHelper(Context context) {
        // The application context outlives any activity passed in, and is used for the receiver,
        // the package manager and startActivity.
        this.context = context.getApplicationContext();
    }

    public void addPackageAddedListener(PackageAddedListener listener) {
        if (listener == null)
            return;
        // Duplicates are judged by identity, so adding the same object twice has no effect.
        for (PackageAddedListener pal : packageAddedListeners) {
            if (listener == pal) {
                return;
            }
        }
        packageAddedListeners.add(listener);
        // One receiver serves every listener; it is registered with the first one.
        if (apkReceiver != null)
            return;
        // The filter uses the "package" scheme because package broadcasts carry data URIs such as
        // "package:com.example".
        apkReceiver = new PackageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        context.registerReceiver(apkReceiver, filter);
    }

    public void removePackageAddedListener(PackageAddedListener listener) {
        if (listener == null)
            return;
        // Only the first identical entry is removed.
        for (PackageAddedListener pal : packageAddedListeners) {
            if (listener == pal) {
                packageAddedListeners.remove(pal);
                break;
            }
        }
        // The receiver goes with the last listener.
        if (apkReceiver != null && packageAddedListeners.isEmpty()) {
            context.unregisterReceiver(apkReceiver);
            apkReceiver = null;
        }
    }

    public interface PackageAddedListener {
        void onPackageAdded(String packageName);
    }

    public interface PackageRemovedListener {
        void onPackageRemoved(String packageName);
    }

    /**
     * isLaunch is accepted but not read here; an empty path returns before any file check.
     */
    public void installApp(String apkPath, int isLaunch, String appPackageName) {
        Logger.debug("ApkHelper", "installapp  path---->" + apkPath);
        if (TextUtils.isEmpty(apkPath))
            return;
        tryInstall(apkPath, appPackageName);
    }

    private void tryInstall(String apkPath, String packageName) {
        File file = new File(apkPath);
        // A missing file queues nothing and gives no signal back to the caller.
        if (file.exists()) {
            pendingInstalls.add(packageName);
            sendInstallMessage(apkPath, packageName);
        }
    }

    public boolean launchApp(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        boolean isStart = false;
        try {
            // A null intent, when the package has no launcher activity, leaves the result false.
            Intent intent = context.getPackageManager()
                    .getLaunchIntentForPackage(packageName);
            if (intent != null) {
                // NEW_TASK is needed because the activity is started from the application context,
                // not from an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                isStart = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return isStart;
    }

    public static boolean isPackageArchiveValid(Context context, String archiveFilePath) {
        boolean result;
        try {
            // True only when the package manager can parse the archive; null info or an exception
            // both give false.
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(archiveFilePath,
                    PackageManager.GET_ACTIVITIES);
            result = info != null;
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    public void installAdvert(AdvertModel advert) {
        // installApp only posts a message, so the start report and the listener below are in place
        // before the installer screen appears.
        installApp(advert.appDownPath, 0, advert.appPackageName);
        AdReporter.reportInstallStart(advert);
        addPackageAddedListener(new PackageAddedListener() {
            @Override
            public void onPackageAdded(String packageName) {
                // Every package broadcast reaches this listener, so it ignores other packages and
                // stays registered until its own one is added.
                if (!packageName.equals(advert.appPackageName))
                    return;
                AdReporter.reportInstallComplete(advert);
                // If this was the last added-listener, removal also unregisters the receiver.
                removePackageAddedListener(this);
            }
        });
    }

    private class PackageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // For data "package:com.example", the scheme-specific part is "com.example".
            String packageName = intent.getData().getSchemeSpecificPart();
            // A replaced package is treated like a new install, so an update also completes a
            // waiting installAdvert listener.
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)
                    || Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                pendingInstalls.remove(packageName);
                Logger.debug("ApkHelper", packageName + "被安装");
                for (PackageAddedListener listener : packageAddedListeners) {
                    listener.onPackageAdded(packageName);
                }
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                pendingUninstalls.remove(packageName);
                for (PackageRemovedListener prl : packageRemovedListeners) {
                    prl.onPackageRemoved(packageName);
                }
            }
        }
    }

    private void sendInstallMessage(String apkPath, String packageName) {
        // What 1 means install, and obj carries the APK path; the package name goes in the bundle
        // because obj is already taken.
        Message msg = handler.obtainMessage(1, apkPath);
        Bundle data = new Bundle();
        data.putString("packageName", packageName);
        msg.setData(data);
        msg.sendToTarget();
    }

    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            // The meaning of obj depends on what: an APK path for 1, a package name for 2.
            String path = (String) msg.obj;
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            switch (msg.what) {
                case 1:
                    String packageName = msg.getData().getString("packageName");
                    pendingInstalls.remove(packageName);
                    intent.setAction("android.intent.action.VIEW");
                    Uri uri = null;
                    File apkFile = new File(path);

                    //SDK 24及以上,添加临时权限标志
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        String authority = QYSdk.getAppContext().getPackageName() + ".qysFileProvider";
                        uri = FileProvider.getUriForFile(context, authority, apkFile);

                    } else {
                        uri = Uri.fromFile(apkFile);
                    }
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    context.startActivity(intent);
                    break;
                case 2:
                    pendingUninstalls.remove(path);
                    intent.setAction("android.intent.action.DELETE");
                    // For what 2, obj is a package name, so "com.example" becomes
                    // "package:com.example" for the uninstall screen.
                    intent.setData(Uri.parse("package:" + path));
                    context.startActivity(intent);
                    break;
            }
        }
    };
}
