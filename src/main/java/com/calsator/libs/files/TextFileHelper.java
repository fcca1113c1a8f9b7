/*
 * Writes and reads whole text files in the storage data directory, joining
 * StorageUtils.getDataPath() directly with the given name. writeFile encodes as UTF-8 and replaces
 * any existing content; readFile returns the full text, or null if the file is missing or cannot
 * be read. Errors are printed, not thrown, so callers see only false or null.
 */
package com.calsator.libs.files;

import com.calsator.libs.util.StorageUtils;
import com.calsator.libs.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class TextFileHelper {

    private static String rewardFileName = "reward.txt";
    private static String dialogFileName = "dialog.txt";
    public static String sdkFileName = "sdk.txt";

    public static boolean writeFile(String content, String fileName) {
        // Empty content returns false without touching the file, so an older file stays as it was.
        if (StringUtils.isEmpty(content)) {
            return false;
        }
        boolean result = false;
        // No separator is inserted, so the data path must already end with one.
        File file = new File(StorageUtils.getDataPath() + fileName);
        FileOutputStream fos = null;
        try {
            // Opened without append, so any previous content is truncated.
            fos = new FileOutputStream(file);
            fos.write(content.getBytes("utf-8"));
            result = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }


    public static String readFile(String fileName) {
        String content = null;
        File file = new File(StorageUtils.getDataPath() + fileName);
        FileInputStream fileInputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;
        try {
            fileInputStream = new FileInputStream(file);
            // No charset is given, so the platform default applies; on Android that is UTF-8,
            // matching writeFile.
            inputStreamReader = new InputStreamReader(fileInputStream);
            reader = new BufferedReader(inputStreamReader);
            StringBuilder resultBuilder = new StringBuilder();
            char[] buffer = new char[1024];
            int len = reader.read(buffer);
            while (-1 != len) {
                resultBuilder.append(buffer, 0, len);
                len = reader.read(buffer);
            }
            content = resultBuilder.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // null on any failure; an existing empty file gives "".
        return content;
    }
}
