/*
 * Helpers that check download URLs and map an APK URL to a file in a download directory. The name
 * is the URL's last path segment when the URL ends in ".apk", otherwise an MD5 hex of the URL plus
 * ".apk", so the same URL always maps to the same file.
 */
package com.calsator.libs.b;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DownloadUtils {
    public static boolean isEmpty(String url) {
        return url == null || url.trim().length() < 1;
    }

    public static boolean isHttpUrl(String url) {
        if (isEmpty(url)) {
            return false;
        }
        // Only a prefix check: any string starting with "http", including "https", passes.
        return url.startsWith("http");
    }

    public static String getApkFileName(String apkUrl) {
        if (!isHttpUrl(apkUrl)) {
            return null;
        }
        String fileName = null;
        int slashIndex = apkUrl.lastIndexOf("/");
        if (slashIndex > 0 && apkUrl.endsWith(".apk")) {
            fileName = apkUrl.substring(slashIndex);
        } else {
            fileName = md5(apkUrl) + ".apk";
        }
        return fileName;
    }

    public static String buildFilePath(String url, String fileDir) {
        String fileName = getApkFileName(url);
        if (isEmpty(fileName)) {
            return null;
        }

        if (isEmpty(fileDir)) {
            return null;
        }
        File file = new File(fileDir);
        // 目录不存在时先创建
        if (!file.exists()) {
            // The result of mkdirs is not checked; the isDirectory test below decides.
            file.mkdirs();
        }
        if (!file.isDirectory()) {
            return null;
        }

        StringBuilder sbFilePath = new StringBuilder();
        sbFilePath.append(fileDir);
        if (!fileDir.endsWith(File.separator)) {
            sbFilePath.append(File.separator);
        }
        sbFilePath.append(fileName);
        return sbFilePath.toString();
    }

    public static String md5(String content) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        digest.update(content.getBytes());
        // Signum 1 keeps the number positive; toString(16) drops leading zeros, so the name can be
        // shorter than 32 hex digits.
        return new BigInteger(1, digest.digest()).toString(16);

    }
}
