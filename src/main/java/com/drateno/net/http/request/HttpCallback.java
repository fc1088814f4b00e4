/*
 * Receives a finished request's outcome, tagged with the caller's what value; HttpConnector picks
 * the method by status.
 */
package com.drateno.net.http.request;

import com.drateno.httpclient.rest.HttpResponse;

public interface HttpCallback<T> {

    void onSucceed(int what, HttpResponse<T> response);

    void onFailed(int what, HttpResponse<T> response);
}
