/*
 * Runs one HTTP download on a worker thread and reports it to the main thread. run checks the URL
 * and target path, then streams the response body into the file in 1 KB chunks. It posts start,
 * progress, error and success messages that carry the task itself to a shared main-looper handler.
 * The handler reads the task's fields (error text, downloaded file) and calls the per-download
 * listener. On error or success only, it then calls the task listener so that the owner can
 * release the URL.
 */
package com.calsator.libs.b;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class DownloadTask implements Runnable {
    private String url;
    private String filePath;
    private String fileDir;
    private DownloadListener2 listener;
    private DownloadTaskListener taskListener;
    /**
     * A single handler on the main looper, shared by all tasks; each message names its task
     * through obj.
     */
    static final MessageHandler handler = new MessageHandler();

    public DownloadTask(String url, String fileDir, DownloadListener2 listener, DownloadTaskListener taskListener) {
        this.url = url;
        this.fileDir = fileDir;
        this.listener = listener;
        this.taskListener = taskListener;
    }

    @Override
    public void run() {
        // Start is posted before validation, so even a rejected URL yields onStart followed by
        // onError.
        notifyStart();
        HttpURLConnection conn = null;
        InputStream inputStream = null;
        FileOutputStream fos = null;
        if (!prepareTarget()) {
            notifyError("下载校验前错误");
            return;
        }
        try {
            URL target = new URL(url);
            // URLs starting with "https" are cast to HttpsURLConnection; both kinds are then used
            // through the HttpURLConnection type.
            if (url.startsWith("https")) {
                conn = (HttpsURLConnection) target.openConnection();
            } else {
                conn = (HttpURLConnection) target.openConnection();
            }
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.connect();
            inputStream = conn.getInputStream();
            int total = conn.getContentLength();
            byte[] buffer = new byte[1024];
            int len = 0, sum = 0;//sum代表已下载的总量
            File file = new File(filePath);
            fos = new FileOutputStream(file);
            while ((len = inputStream.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
                sum += len;
                // Floating-point division avoids integer truncation: 512 of 2048 bytes gives 0.25
                // * 100 = 25. When the length is unknown (-1) the value is negative, and
                // updateProgress then posts nothing.
                int progress = (int) (sum * 1.0 / total * 100.0);
                updateProgress(progress);
            }
            notifySuccess(file);
        } catch (MalformedURLException e) {
            reportError(e.getMessage());
        } catch (IOException e) {
            reportError(e.getMessage());
        } finally {
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (fos != null)
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (conn != null)
                conn.disconnect();
        }
    }

    private void reportError(String error) {
        notifyError(error);
    }


    //以下代码是对主线程通信
    private int lastProgress = -1;
    private String errorMessage;
    private File downloadedFile;

    private void updateProgress(int progress) {
        // Only rising values are posted: several 1 KB reads that all round to 25 produce a single
        // message.
        if (lastProgress < progress) {
            notifyProgress(progress);
        }
        this.lastProgress = progress;
    }

    public void notifyStart() {
        handler.obtainMessage(MESSAGE_START, this).sendToTarget();
    }

    public void notifyError(String error) {
        // Set before sending so that the handler finds the text when it calls onError.
        errorMessage = error;
        handler.obtainMessage(MESSAGE_ERROR, this).sendToTarget();
    }

    public void notifyProgress(int progress) {
        // The percentage travels in arg1 rather than in a task field, because several progress
        // messages can be queued at once.
        handler.obtainMessage(MESSAGE_PROGRESS, progress, 0, this).sendToTarget();
    }

    public void notifySuccess(File downloadFile) {
        downloadedFile = downloadFile;
        handler.obtainMessage(MESSAGE_SUCCESS, this).sendToTarget();
    }

    /**
     * Requires an http(s) URL and a buildable file path; on success, filePath holds the target
     * that run writes to.
     */
    private boolean prepareTarget() {
        if (!DownloadUtils.isHttpUrl(url)) {
            return false;
        }

        filePath = DownloadUtils.buildFilePath(url, fileDir);
        if (DownloadUtils.isEmpty(filePath))
            return false;
        return true;
    }

    /**
     * Values for Message.what, which handleMessage dispatches on.
     */
    private final static int MESSAGE_START = 10203;
    private final static int MESSAGE_ERROR = 10202;
    private final static int MESSAGE_SUCCESS = 10201;
    private final static int MESSAGE_PROGRESS = 10204;

    static final class MessageHandler extends Handler {

        private MessageHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // A message without a DownloadTask in obj throws instead of being ignored.
            if (msg.obj == null) {
                throw new IllegalArgumentException("msg must not be null");
            }
            DownloadTask task = null;
            if (msg.obj instanceof DownloadTask) {
                task = (DownloadTask) msg.obj;
            }

            if (task == null) {
                throw new RuntimeException("msg.obj not instanceof DownloadTask");
            }
            switch (msg.what) {
                case MESSAGE_START:
                    if (task.listener != null)
                        task.listener.onStart();
                    break;
                // Error and success are terminal: after the listener, onTaskFinished releases the
                // URL.
                case MESSAGE_ERROR:
                    if (task.listener != null)
                        task.listener.onError(task.errorMessage);
                    if (task.taskListener != null)
                        task.taskListener.onTaskFinished(task.url);
                    break;
                case MESSAGE_SUCCESS:
                    if (task.listener != null)
                        task.listener.onSuccess(task.downloadedFile);
                    if (task.taskListener != null)
                        task.taskListener.onTaskFinished(task.url);
                    break;
                case MESSAGE_PROGRESS:
                    if (task.listener != null)
                        task.listener.onProgress(msg.arg1);
                    break;
                default:
                    break;
            }
        }
    }
}
