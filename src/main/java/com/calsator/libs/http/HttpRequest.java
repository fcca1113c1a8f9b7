/*
 * Plain holder read by HttpTask; method defaults to GET, and body is written only for POST.
 */
package com.calsator.libs.http;

import java.util.Map;

/**
 * http请求
 */
public class HttpRequest {

    public String url;
    public Map<String,String> headers;
    public String method = "GET";
    public String body;
    public String contentType;
}
