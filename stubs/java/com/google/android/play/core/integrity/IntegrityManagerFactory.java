// Stand-in for Play Integrity's IntegrityManagerFactory.
package com.google.android.play.core.integrity;

import android.content.Context;

public class IntegrityManagerFactory {
    /**
     * Ignores the context and gives a new manager on each call.
     */
    public static IntegrityManager create(Context context) {
        return new IntegrityManager();
    }
}
