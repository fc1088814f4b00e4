package com.drateno.httpclient.rest;

public class HttpResponse<T> {

    private final int responseCode;
    private final T body;

    public HttpResponse(int responseCode, T body) {
        this.responseCode = responseCode;
        this.body = body;
    }

    /**
     * @return the HTTP status, or 0 when the request got no answer
     */
    public int getResponseCode() {
        return responseCode;
    }

    public T get() {
        return body;
    }
}
