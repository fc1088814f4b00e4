/*
 * Runs each request on a new thread, turns an IOException into a response with status 0 and a null
 * body, and posts the result to the main looper. There it calls onSucceed or onFailed by the
 * status class. Callbacks therefore always run on the main thread, in the order the requests
 * finish, and what is passed back unchanged.
 */
package com.drateno.net.http.request;

import android.os.Handler;
import android.os.Looper;

import com.drateno.base.utils.LogUtils;
import com.drateno.httpclient.rest.HttpRequest;
import com.drateno.httpclient.rest.HttpResponse;

import java.io.IOException;

/**
 * Sends requests on a background thread and calls back on the main thread.
 */
public class HttpConnector {

    private static HttpConnector instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static HttpConnector getInstance() {
        if (instance == null) {
            instance = new HttpConnector();
        }

        return instance;
    }

    /**
     * onSucceed gets a 2xx answer, onFailed any other answer or, with status 0 and no body, an
     * I/O error.
     */
    public void connect(final int what, final HttpRequest request, final HttpCallback<String> callback, boolean queue) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpResponse<String> response;
                try {
                    response = request.execute();
                } catch (IOException e) {
                    LogUtils.e("HttpConnector, request failed: " + e);
                    // Status 0 fails the 2xx test below, so the caller's onFailed receives it,
                    // with get() returning null.
                    response = new HttpResponse<>(0, null);
                }
                final HttpResponse<String> result = response;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Integer division keeps the hundreds digit: 204 gives 2 and succeeds, 304
                        // gives 3 and fails.
                        if (result.getResponseCode() / 100 == 2) {
                            callback.onSucceed(what, result);
                        } else {
                            callback.onFailed(what, result);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Wraps only the body and drops status and what, so a listener sees null after an I/O error
     * and the error text for a 4xx or 5xx.
     */
    public ResponseObject getResponseObject(int what, HttpResponse<String> response) {
        return new ResponseObject(response.get());
    }
}
