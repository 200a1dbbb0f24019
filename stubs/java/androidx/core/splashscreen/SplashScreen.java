// Stand-in for AndroidX SplashScreen (androidx.core.splashscreen).
package androidx.core.splashscreen;

import android.app.Activity;

public final class SplashScreen {
    private SplashScreen() {
    }

    // installSplashScreen: the system splash needs no setup here.
    public static SplashScreen installSplashScreen(Activity activity) {
        return new SplashScreen();
    }
}
