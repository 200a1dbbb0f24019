// Stand-in for Lottie's LottieTask: a parse result handed to listeners on the main looper.
package com.airbnb.lottie;

import android.os.Handler;
import android.os.Looper;

public class LottieTask<T> {
    private final T result;

    LottieTask(T result) {
        this.result = result;
    }

    public LottieTask<T> addListener(LottieListener<T> listener) {
        if (result != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onResult(result));
        }
        return this;
    }
}
