/*
 * Runs one HttpRequest on a pool thread with HttpURLConnection. Only status 200 counts as success.
 * postSuccess or postFailure first stores the result in the task, then sends the task itself to a
 * static handler bound to the main looper. That handler calls HttpCallback on the main thread, so
 * callers such as the helpers can touch UI directly. Connections, writers and readers opened in
 * run are always closed in its finally block.
 */
package com.calsator.libs.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calsator.libs.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Http线程请求
 */
public class HttpTask implements Runnable {

    private HttpRequest request;
    private HttpCallback callback;

    public HttpTask(HttpRequest request, HttpCallback callback) {
        this.request = request;
        this.callback = callback;
    }

    /**
     * The field is written before the message is sent, so the main-thread handler reads a
     * filled-in value; 10102 is the failure code the handler switches on.
     */
    public void postFailure(String msg) {
        this.errorMessage = msg;
        handler.obtainMessage(10102, this).sendToTarget();
    }

    /**
     * Same hand-off as postFailure, with 10101 marking success.
     */
    public void postSuccess(String data) {
        this.successData = data;
        handler.obtainMessage(10101, this).sendToTarget();
    }

    /**
     * readLine strips line breaks and nothing adds them back, so a body of "a\nb" comes out as
     * "ab"; an empty body gives "".
     */
    private String readResponse(BufferedReader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        String line = reader.readLine();
        while (null != line) {
            sb.append(line);
            line = reader.readLine();
        }
        return sb.toString();
    }

    private boolean isValidRequest() {
        if(request == null)
            return false;
        if(StringUtils.isEmpty(request.url))
            return false;
        return true;
    }

    @Override
    public void run() {
        if (!isValidRequest()) {
            // A null request or empty URL never opens a connection, and the callback still gets a
            // failure.
            postFailure("验证失败");
            return;
        }
        HttpURLConnection conn = null;
        OutputStreamWriter osw = null;
        BufferedReader reader = null;

        try {
            URL url = new URL(request.url);
            // The scheme test on the raw string picks the HTTPS connection type; both casts end in
            // the same HttpURLConnection handling.
            if(request.url.startsWith("https")){
                conn = (HttpsURLConnection)url.openConnection();
            }else {
                conn = (HttpURLConnection)url.openConnection();
            }
            conn.setConnectTimeout(5 * 1000);
            conn.setReadTimeout(5 * 1000);
            // A method name HttpURLConnection rejects throws ProtocolException, which is an
            // IOException and so reaches onFailure.
            conn.setRequestMethod(request.method);
            //添加header
            Map<String,String> headers = request.headers;
            if(headers != null && !headers.isEmpty()){
                for(Map.Entry<String,String> entry : headers.entrySet()){
                    conn.addRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            if(!StringUtils.isEmpty(request.contentType)){
                // Applied after the header loop, and setRequestProperty replaces values, so
                // contentType wins over any Content-Type given in headers.
                conn.setRequestProperty("Content-Type", request.contentType);
            }
            // Only POST opens the output side, and an empty body sends no body at all.
            if (conn.getRequestMethod().equals("POST")) {
                //获取服务器响应
                conn.setDoInput(true);
                //打开写入属性
                conn.setDoOutput(true);
                if(!StringUtils.isEmpty(request.body)){
                    osw = new OutputStreamWriter(conn.getOutputStream());
                    osw.write(request.body);
                    osw.flush();
                    osw.close();
                }
            }
            // 请求成功
            if (conn.getResponseCode() == 200) {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String data = readResponse(reader);
                postSuccess(data);
            } else {// 请求失败
                String data = null;
                InputStream errorStream = conn.getErrorStream();
                if (errorStream != null) {
                    reader = new BufferedReader(new InputStreamReader(errorStream));
                    data = readResponse(reader);
                }
                // With no error body, the message becomes "错误代码:" plus the status, for example
                // "错误代码:404".
                if(StringUtils.isEmpty(data))
                    data = "错误代码:" + conn.getResponseCode();
                postFailure(data);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // getMessage may be null, so onFailure can receive a null message.
            postFailure(e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            postFailure(e.getMessage());
        } finally {
            if (null != osw) {
                try {
                    osw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (null != conn) {
                conn.disconnect();
            }
        }
    }

    private String errorMessage;
    private String successData;

    /**
     * Static so every task shares one main-thread handler; it exists once the class is loaded.
     */
    static final ResponseHandler handler = new ResponseHandler();

    final static class ResponseHandler extends Handler {

        private ResponseHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // Each message must carry its HttpTask, because the handler reads callback and result
            // from it; anything else throws on the main thread.
            if (msg.obj == null) {
                throw new IllegalArgumentException("msg must not be null");
            }
            HttpTask task = null;
            if (msg.obj instanceof HttpTask) {
                task = (HttpTask) msg.obj;
            }
            if (task == null) {
                throw new RuntimeException("msg.obj not instanceof HttpTask");
            }
            // An unknown what value is ignored and no callback runs.
            switch (msg.what) {
                case 10101:
                    if(task.callback != null){
                        task.callback.onSuccess(task.successData);
                    }
                    break;
                case 10102:
                    if(task.callback != null){
                        task.callback.onFailure(task.errorMessage);
                    }
                    break;
            }
        }
    }
}
