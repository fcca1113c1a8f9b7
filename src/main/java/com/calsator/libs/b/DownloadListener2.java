/*
 * Callbacks for one download, which DownloadTask delivers on the main thread.
 */
package com.calsator.libs.b;

import java.io.File;

public interface DownloadListener2 {
    void onStart();

    void onError(String error);

    void onProgress(int progress);

    void onSuccess(File file);
}
