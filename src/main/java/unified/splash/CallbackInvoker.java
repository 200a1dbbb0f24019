/*
 * Wraps an optional no-argument callback as a Kotlin Function0 whose invoke skips a null callback
 * and returns Unit.INSTANCE.
 */
package unified.splash;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Function that invokes an optional callback.
 */
final class CallbackInvoker extends Lambda implements Function0 {
    final Function0<Unit> callback;

    CallbackInvoker(Function0<Unit> callback) {
        // Lambda takes the arity, zero here to match Function0.
        super(0);
        this.callback = callback;
    }

    @Override
    public Object invoke() {
        invokeCallback();
        return Unit.INSTANCE;
    }

    public final void invokeCallback() {
        if (callback != null) {
            callback.invoke();
        }
    }
}
