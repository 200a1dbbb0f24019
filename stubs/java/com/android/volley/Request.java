// Stand-in for Volley's Request (real-named family); dispatched as the obfuscated c.a.b.n it extends.
package com.android.volley;

import java.util.Map;

public abstract class Request<T> extends c.a.b.n<T> {
    public interface Method {
        int POST = 1;
    }

    private final Response.Listener<T> listener;
    private final Response.ErrorListener errorListener;

    protected Request(int method, String url, byte[] body, String bodyType, Response.Listener<T> listener,
            Response.ErrorListener errorListener) {
        super(method, url, body, bodyType, null, null);
        this.listener = listener;
        this.errorListener = errorListener;
    }

    public Request<?> setRetryPolicy(RetryPolicy policy) {
        R(policy);
        return this;
    }

    public Map<String, String> getHeaders() {
        return super.t();
    }

    @Override
    public Map<String, String> t() {
        return getHeaders();
    }

    @Override
    protected void deliverResponse(T response) {
        if (listener != null) listener.onResponse(response);
    }

    @Override
    protected void deliverError(c.a.b.u error) {
        if (errorListener != null) errorListener.onErrorResponse((VolleyError) error);
    }

    @Override
    protected c.a.b.u makeError(int kind, NetworkResponse response, Throwable cause) {
        return kind == 0 ? new NoConnectionError(cause) : kind == 1 ? new TimeoutError(cause) : new VolleyError(response, cause);
    }
}
