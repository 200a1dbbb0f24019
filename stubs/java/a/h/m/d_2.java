// Stand-in for AndroidX SplashScreen (obfuscated name a.h.m.d_2); a_5 = its Companion.
package a.h.m;

import android.app.Activity;

public final class d_2 {
    public static final class a_5 {
        // installSplashScreen: the system splash needs no setup here.
        public static void a(Activity activity) {
        }
    }
}
