// Stand-in for Play Integrity's IntegrityManagerFactory.
package c.e.a.e.a.a;

import android.content.Context;

public class b_2 {
    /** create */
    public static IntegrityManager a(Context context) {
        return new IntegrityManager();
    }
}
