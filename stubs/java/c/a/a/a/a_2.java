// Stand-in for InstallReferrerClient: connects when the host has set a referrer (ReferrerDetails.setReferrer), else answers 2 (not supported).
package c.a.a.a;

import android.content.Context;
import android.os.RemoteException;

import com.android.installreferrer.api.ReferrerDetails;

public class a_2 {
    private volatile String referrer;

    private a_2() {
    }

    /** newBuilder */
    public static Builder d(Context context) {
        return new Builder();
    }

    /** startConnection */
    public void e(c_2 listener) {
        referrer = ReferrerDetails.getReferrer();
        listener.b(referrer != null ? 0 : 2);
    }

    /** isReady */
    public boolean c() {
        return referrer != null;
    }

    /** getInstallReferrer */
    public d_2 b() throws RemoteException {
        String value = referrer;
        if (value == null) {
            throw new IllegalStateException("Service not connected");
        }
        return new d_2(value);
    }

    /** endConnection */
    public void a() {
        referrer = null;
    }

    public static class Builder {
        /** build */
        public a_2 a() {
            return new a_2();
        }
    }
}
