package com.drateno.httpclient;

import com.drateno.httpclient.rest.HttpRequest;

public class HttpClient {

    /**
     * @return a request whose response body is read as text
     */
    public static HttpRequest createStringRequest(String url, RequestMethod method) {
        return new HttpRequest(url, method);
    }
}
