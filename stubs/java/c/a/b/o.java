// Stand-in for Volley's RequestQueue (obfuscated name c.a.b.o): the one dispatcher for both name families.
package c.a.b;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.NetworkResponse;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class o {
    private final HurlStack stack;
    private final ExecutorService workers = Executors.newFixedThreadPool(4, r -> {
        Thread th = new Thread(r, "VolleyNetwork");
        th.setDaemon(true);
        return th;
    });

    public o(HurlStack stack) {
        this.stack = stack;
    }

    public <T> n<T> a(final n<T> request) {
        workers.execute(() -> dispatch(request));
        return request;
    }

    private <T> void dispatch(final n<T> request) {
        RetryPolicy policy = request.getRetryPolicy();
        NetworkResponse response = null;
        u error = null;
        while (response == null && error == null) {
            try {
                response = stack.executeRequest(request, policy.getCurrentTimeout());
            } catch (SocketTimeoutException e) {
                if (!policy.retry()) error = request.makeError(1, null, e);
            } catch (IOException e) {
                error = request.makeError(0, null, e);
            } catch (RuntimeException e) {
                error = request.makeError(2, null, e);
            }
        }
        if (error == null && (response.statusCode < 200 || response.statusCode > 299)) {
            error = request.makeError(2, response, null);
        }
        if (error == null) {
            try {
                final T result = request.parse(response);
                new Handler(Looper.getMainLooper()).post(() -> request.deliverResponse(result));
                return;
            } catch (Exception e) {
                error = request.makeError(2, null, e);
            }
        }
        final u failure = error;
        new Handler(Looper.getMainLooper()).post(() -> request.deliverError(failure));
    }
}
