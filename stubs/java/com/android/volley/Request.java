// Stand-in for Volley's Request: one HTTP request (method, URL, body, headers, retry policy) and its listeners.
package com.android.volley;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public abstract class Request<T> {
    public interface Method {
        int GET = 0;
        int POST = 1;
        int PATCH = 7;
    }

    private final int method;
    private final String url;
    private final byte[] body;
    private final String bodyType;
    private final Response.Listener<T> listener;
    private final Response.ErrorListener errorListener;
    private RetryPolicy retryPolicy = new DefaultRetryPolicy(2500, 1, 1f);

    /**
     * Takes the body, content type and success listener here, while Volley's constructor takes
     * only method, URL and error listener.
     */
    protected Request(int method, String url, byte[] body, String bodyType, Response.Listener<T> listener,
            Response.ErrorListener errorListener) {
        this.method = method;
        this.url = url;
        this.body = body;
        this.bodyType = bodyType;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    public Request<?> setRetryPolicy(RetryPolicy policy) {
        retryPolicy = policy;
        return this;
    }

    public Map<String, String> getHeaders() {
        return new HashMap<>();
    }

    public int getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public byte[] getBody() {
        return body;
    }

    public String getBodyContentType() {
        return bodyType;
    }

    public RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    protected abstract T parse(NetworkResponse response) throws Exception;

    protected void deliverResponse(T response) {
        if (listener != null) listener.onResponse(response);
    }

    protected void deliverError(VolleyError error) {
        if (errorListener != null) errorListener.onErrorResponse(error);
    }

    /**
     * With no charset parameter this falls back to UTF-8, where Volley's
     * HttpHeaderParser.parseCharset falls back to ISO-8859-1.
     */
    protected static String bodyString(NetworkResponse response) {
        Charset charset = StandardCharsets.UTF_8;
        String type = response.headers.get("Content-Type");
        int i = type == null ? -1 : type.toLowerCase(java.util.Locale.ROOT).indexOf("charset=");
        if (i >= 0) {
            try {
                charset = Charset.forName(type.substring(i + 8).split(";")[0].trim());
            } catch (RuntimeException ignored) {
            }
        }
        return new String(response.data, charset);
    }
}
