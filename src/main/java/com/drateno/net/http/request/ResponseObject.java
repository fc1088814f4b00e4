/*
 * Carries a response body as text to request listeners; it is null when the request got no answer.
 */
package com.drateno.net.http.request;

public class ResponseObject {

    private final String responseString;

    public ResponseObject(String responseString) {
        this.responseString = responseString;
    }

    public String getResponseString() {
        return responseString;
    }
}
