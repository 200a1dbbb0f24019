// Stand-in for Volley's Request (obfuscated name c.a.b.n); base of both name families.
package c.a.b;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.RetryPolicy;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public abstract class n<T> {
    private final int method;
    private final String url;
    private final byte[] body;
    private final String bodyType;
    private final p.b_2<T> listener;
    private final p.a_2 errorListener;
    private RetryPolicy retryPolicy = new DefaultRetryPolicy(2500, 1, 1f);

    protected n(int method, String url, byte[] body, String bodyType, p.b_2<T> listener, p.a_2 errorListener) {
        this.method = method;
        this.url = url;
        this.body = body;
        this.bodyType = bodyType;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    public n<?> R(RetryPolicy policy) {
        retryPolicy = policy;
        return this;
    }

    public Map<String, String> t() {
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
        if (listener != null) listener.a(response);
    }

    protected void deliverError(u error) {
        if (errorListener != null) errorListener.a(error);
    }

    // kind: 0 no connection, 1 timeout, 2 HTTP status (response set) or any other failure (cause set)
    protected u makeError(int kind, NetworkResponse response, Throwable cause) {
        return kind == 0 ? new l(cause) : kind == 1 ? new t(cause) : new u(response, cause);
    }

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
