/*
 * Provides one shared Volley request queue: getInstance lazily creates the single ApiHelper, whose
 * queue is built from the application context with a connection stack that rejects connections
 * opened on the main thread and follows redirects.
 */
package com.cybemex.engage;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ApiHelper {

    private static ApiHelper instance;
    private RequestQueue requestQueue;
    private final Context context;
    private final String tag = "ENGAGE-ApiHelper";

    private ApiHelper(Context context) {
        this.context = context;
        requestQueue = getRequestQueue();
    }

    /**
     * Synchronized so concurrent first calls create only one instance; later calls ignore their
     * context argument.
     */
    public static synchronized ApiHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ApiHelper(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext(), new MainThreadHurlStack());
        }
        return requestQueue;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    final class MainThreadHurlStack extends HurlStack {

        public MainThreadHurlStack() {
            super();
        }

        /**
         * Throws NetworkOnMainThreadException before any connection is opened when called on the
         * main looper's thread, so requests must run on Volley's worker threads.
         */
        @Override
        protected final HttpURLConnection createConnection(final URL url) throws IOException {
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                Log.w(tag, "Attempting to perform network activity on the main thread");
                throw new NetworkOnMainThreadException();
            }

            HttpURLConnection connection = super.createConnection(url);
            connection.setInstanceFollowRedirects(true);

            return connection;
        }

    }

}
