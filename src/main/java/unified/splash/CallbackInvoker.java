package unified.splash;

import d.n;
import d.s.b.a_2;

/**
 * Function that invokes an optional callback.
 */
final class CallbackInvoker extends d.s.c.i implements a_2 {
    final a_2<n> callback;

    CallbackInvoker(a_2<n> callback) {
        super(0);
        this.callback = callback;
    }

    @Override
    public Object b() {
        invokeCallback();
        return n.a;
    }

    public final void invokeCallback() {
        a_2<n> callback = this.callback;
        // A null callback is allowed and is skipped. attachAndShow passes null through attachTo.
        if (callback != null) {
            callback.b();
        }
    }
}
