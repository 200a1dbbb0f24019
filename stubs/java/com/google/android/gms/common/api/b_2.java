// Stand-in for gms ApiException: an API failure carrying its Status.
package com.google.android.gms.common.api;

public class b_2 extends Exception {
    private final Status status;

    public b_2(Status status) {
        super(status.p());
        this.status = status;
    }

    /** getStatus */
    public Status a() {
        return status;
    }
}
