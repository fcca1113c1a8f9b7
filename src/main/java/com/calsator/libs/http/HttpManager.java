/*
 * Process-wide HTTP entry point: a lazily built holder instance owns a fixed pool of five threads.
 * sendRequest wraps each request in an HttpTask and queues it there, so at most five requests run
 * at once.
 */
package com.calsator.libs.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpManager {

    private ExecutorService executor;

    private static class InstanceHolder {
        private static HttpManager instance = new HttpManager();
    }

    public static HttpManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * 构造器
     */
    private HttpManager() {
        executor = Executors.newFixedThreadPool(5);
    }

    /**
     * 发送请求
     */
    public void sendRequest(HttpRequest request, HttpCallback callback){
        // A null request is dropped without calling the callback.
        if(request == null)
            return;
        HttpTask task = new HttpTask(request, callback);
        executor.execute(task);
    }
}
