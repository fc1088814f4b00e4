package com.drateno.net.http.request;

/**
 * Told the outcome of a request to the SDK's backends.
 */
public interface Yodo1RequestListener {

    void onYodo1RequestComplete(ResponseObject aResponse);
}
