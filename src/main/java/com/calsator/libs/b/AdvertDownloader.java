/*
 * Downloads advertised APK files and hands them over for installation. downloadAdvert shows a
 * toast if the ad URL is already in flight. Otherwise downloadOrInstall reuses a complete file
 * already on storage, or deletes a broken one, and beginDownload queues a DownloadTask on a shared
 * pool of three threads. The singleton keeps a list of in-flight URLs: startDownload adds to it
 * under the instance lock, and the task's finish callback removes it again through onTaskFinished,
 * so each URL is fetched only once at a time. The listener reports start, progress and finish to
 * AdReporter and installs the file on success.
 */
package com.calsator.libs.b;

import android.widget.Toast;

import com.calsator.libs.QYSdk;
import com.calsator.libs.bean.AdvertModel;
import com.calsator.libs.report.AdReporter;
import com.calsator.libs.util.ApkHelper;
import com.calsator.libs.util.Logger;
import com.calsator.libs.util.StorageUtils;
import com.calsator.libs.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AdvertDownloader implements DownloadTaskListener {

    /**
     * URLs queued or downloading, created lazily by the first startDownload and changed only while
     * holding the instance lock.
     */
    private List<String> pendingUrls;
    private ExecutorService executor;

    private AdvertDownloader() {
        // At most three downloads run at once; further tasks wait in the pool's queue.
        executor = Executors.newFixedThreadPool(3);
    }

    /**
     * Holder idiom: class initialisation builds the single instance on the first getInstance call.
     */
    private static class InstanceHolder {
        private static AdvertDownloader instance = new AdvertDownloader();
    }

    public static AdvertDownloader getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * An empty URL, or one already in pendingUrls, is ignored, so a repeated request starts no
     * second task and its listener is never called.
     */
    public void startDownload(String url, String fileDir, DownloadListener2 listener) {
        synchronized (this) {
            if (StringUtils.isEmpty(url))
                return;
            if (pendingUrls == null) {
                pendingUrls = new ArrayList<String>();
            }
            if (pendingUrls.indexOf(url) < 0) {
                pendingUrls.add(url);
                DownloadTask downloadTask = new DownloadTask(url, fileDir, listener, this);
                executor.execute(downloadTask);
            }
        }
    }

    @Override
    public void onTaskFinished(String url) {
        removeTask(url);

    }

    public void removeTask(String url) {
        synchronized (this) {
            if (pendingUrls == null || pendingUrls.isEmpty())
                return;
            pendingUrls.remove(url);
        }
    }

    /**
     * 下载广告应用，已在下载中时只提示
     **/
    public void downloadAdvert(final AdvertModel advert) {
        // This check only decides whether to show the in-progress toast; startDownload repeats the
        // duplicate check under the lock.
        if (advert == null || StringUtils.isEmpty(advert.url))
            return;
        if (pendingUrls == null || pendingUrls.isEmpty()) {
            downloadOrInstall(advert);
        } else {
            if (pendingUrls.indexOf(advert.url) >= 0)
                Toast.makeText(QYSdk.getAppContext(), "正在下载中…", Toast.LENGTH_SHORT).show();
            else
                downloadOrInstall(advert);
        }
    }

    private void downloadOrInstall(final AdvertModel advert) {
        String storePath = StorageUtils.getDownloadPath();
        // The path is built the same way DownloadTask builds its target, so a file from an earlier
        // download of this URL is found here; storing it in appDownPath lets the error callback
        // and installAdvert use the same file.
        String downPath = DownloadUtils.buildFilePath(advert.url, storePath);
        advert.appDownPath = downPath;
        File downFile = new File(downPath);
        // An existing file may be left over from an interrupted download, so it is installed only
        // if it parses as a valid package archive.
        if (downFile.exists()) {
            //判断文件是否完整
            if (ApkHelper.isPackageArchiveValid(QYSdk.getAppContext(), advert.appDownPath)) {
                //文件完整可以安装
                ApkHelper.getInstance(QYSdk.getAppContext()).installAdvert(advert);
            } else {
                //文件有可能不完整
                StorageUtils.deleteFile(downFile);
                beginDownload(advert);
            }
        } else
            beginDownload(advert);
    }

    private void beginDownload(final AdvertModel advert) {
        String noti = "正在下载应用";
        if (!StringUtils.isEmpty(advert.appName)) {
            noti = advert.appName + "正在下载";
        }
        // The toast names the app when appName is set, otherwise it uses the generic text.
        Toast.makeText(QYSdk.getAppContext(), noti, Toast.LENGTH_SHORT).show();
        String storePath = StorageUtils.getDownloadPath();
        startDownload(advert.url, storePath, new DownloadListener2() {
            @Override
            public void onStart() {
                Logger.log("MyDown", "onStartDown");
                AdReporter.reportDownloadStart(advert);
            }

            @Override
            public void onError(String error) {
                Logger.log("MyDown", "onError:" + error);
                // Removes the partial file so that a later downloadOrInstall does not find it.
                StorageUtils.deleteFileByPath(advert.appDownPath);
            }

            @Override
            public void onProgress(int progress) {
                Logger.log("MyDown", "onProgress:" + progress);
                AdReporter.reportDownloadProgress(advert, progress);
            }

            @Override
            public void onSuccess(File file) {
                Logger.log("MyDown", "onSuccess:" + file.getPath());
                //上报下载完成
                AdReporter.reportDownloadFinish(advert);
                //安装app
                ApkHelper.getInstance(QYSdk.getAppContext()).installAdvert(advert);
            }
        });
    }
}
