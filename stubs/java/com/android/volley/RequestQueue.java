// Stand-in for Volley's RequestQueue: sends each request on a worker over the HurlStack, delivers on the main looper.
package com.android.volley;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestQueue {
    private final HurlStack stack;
    private final ExecutorService workers = Executors.newFixedThreadPool(4, r -> {
        Thread th = new Thread(r, "VolleyNetwork");
        th.setDaemon(true);
        return th;
    });

    /**
     * Workers run from construction on, while Volley's queue takes a cache and a network and sends
     * nothing until start().
     */
    public RequestQueue(HurlStack stack) {
        this.stack = stack;
    }

    public <T> Request<T> add(final Request<T> request) {
        workers.execute(() -> dispatch(request));
        return request;
    }

    private <T> void dispatch(final Request<T> request) {
        RetryPolicy policy = request.getRetryPolicy();
        NetworkResponse response = null;
        VolleyError error = null;
        while (response == null && error == null) {
            try {
                response = stack.executeRequest(request, policy.getCurrentTimeout());
            } catch (SocketTimeoutException e) {
                if (!policy.retry()) error = new TimeoutError(e);
            } catch (IOException e) {
                error = new NoConnectionError(e);
            } catch (RuntimeException e) {
                error = new VolleyError(null, e);
            }
        }
        // Any status outside 200–299 becomes a plain VolleyError, where Volley raises subclasses
        // such as AuthFailureError or ServerError.
        if (error == null && (response.statusCode < 200 || response.statusCode > 299)) {
            error = new VolleyError(response, null);
        }
        if (error == null) {
            try {
                final T result = request.parse(response);
                new Handler(Looper.getMainLooper()).post(() -> request.deliverResponse(result));
                return;
            } catch (Exception e) {
                error = new VolleyError(null, e);
            }
        }
        final VolleyError failure = error;
        new Handler(Looper.getMainLooper()).post(() -> request.deliverError(failure));
    }
}
