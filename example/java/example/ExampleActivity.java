/*
 * Gives the app a single activity whose content is an empty FrameLayout, and installs
 * UnifiedSplashScreen with DismissMode.IMMEDIATE during onCreate.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

/** The host app's one screen. */
public class ExampleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
        unified.splash.UnifiedSplashScreen.install(this, unified.splash.DismissMode.IMMEDIATE);
    }
}
