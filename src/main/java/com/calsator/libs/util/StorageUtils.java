/*
 * Builds the SDK's data and download directories under the app's own storage, creating them on
 * demand, and returns their paths ending in a separator so callers can append a file name
 * directly.
 */
package com.calsator.libs.util;

import android.content.Context;

import com.calsator.libs.QYSdk;

import java.io.File;

/**
 * 应用自己的存储目录
 */
public class StorageUtils {

    /**
     * 数据目录 files/qys/，以分隔符结尾
     */
    public static String getDataPath() {
        File dir = new File(QYSdk.getAppContext().getFilesDir(), "qys");
        if (!dir.exists()) {
            // The mkdirs result is not checked; the path is returned either way.
            dir.mkdirs();
        }
        return dir.getAbsolutePath() + File.separator;
    }

    /**
     * 下载目录：外部私有目录下的 download/，没有外部存储时用 files/download/
     */
    public static String getDownloadPath() {
        Context context = QYSdk.getAppContext();
        // getExternalFilesDir returns null when shared storage is unavailable, so the internal
        // files directory is used instead.
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        File dir = new File(base, "download");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath() + File.separator;
    }

    public static void deleteFile(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    public static void deleteFileByPath(String path) {
        // Blank or null paths return here instead of being turned into a File.
        if (StringUtils.isEmpty(path))
            return;
        deleteFile(new File(path));
    }
}
