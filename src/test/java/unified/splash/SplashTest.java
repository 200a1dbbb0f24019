/*
 * Exercises UnifiedSplashScreen on a Robolectric activity whose Choreographer is paused, so
 * animation time passes only through idle(), which moves the main looper clock forward in 10 ms
 * frames. Each test installs a screen in one DismissMode, finds the SplashContainer it adds to the
 * decor view through container(), and checks what the container shows and when it leaves. The
 * screen is reachable process-wide through getInstance(), so the @After hook dismisses any
 * leftover before the next test installs its own.
 */
package unified.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieTask;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    /**
     * JUnit makes a new test object for every test method, so each test gets its own fully set-up
     * activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void clear() {
        // Without this, a screen left installed would make the next test's install throw
        // IllegalStateException, as the third test shows.
        if (UnifiedSplashScreen.getInstance() != null) {
            UnifiedSplashScreen.getInstance().dismiss();
        }
    }

    private SplashContainer container() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof SplashContainer) {
                return (SplashContainer) decor.getChildAt(i);
            }
        }
        return null;
    }

    /** Advances the clock frame by frame, as the animator needs. */
    private static void idle(long ms) {
        // idle(20) runs two steps and idle(1200) runs 120; a remainder rounds up to a whole step,
        // so idle(15) also runs two.
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    @Test
    public void immediatePlaysAndDismissesItselfCallingTheListener() {
        int[] calls = new int[1];
        UnifiedSplashScreen screen = UnifiedSplashScreen.install(activity, DismissMode.IMMEDIATE);
        screen.setDismissListener(() -> calls[0]++);
        SplashContainer container = container();
        assertSame(screen, UnifiedSplashScreen.getInstance());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, container.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, container.getLayoutParams().height);
        idle(20);
        assertTrue(container.getChildAt(0) instanceof LottieAnimationView);
        assertSame(container, container());
        // 1200 ms outlasts the immediate animation: by then the container has detached itself, the
        // instance is cleared and the listener has run exactly once.
        idle(1200);
        assertNull(container());
        assertNull(container.getParent());
        assertNull(UnifiedSplashScreen.getInstance());
        assertEquals(1, calls[0]);
    }

    @Test
    public void manualShowsStaticDrawableUntilStarted() {
        UnifiedSplashScreen screen = UnifiedSplashScreen.install(activity, DismissMode.MANUAL);
        // Even after 1200 ms a MANUAL screen keeps its static drawable, so nothing starts until
        // startWhenReady is called.
        idle(1200);
        View shown = container().getChildAt(0);
        assertFalse(shown instanceof LottieAnimationView);
        assertTrue(((ImageView) shown).getDrawable() instanceof AnimatedVectorDrawableCompat);
        // The swap to the animation view is checked without idling, so startWhenReady must replace
        // the child synchronously.
        screen.startWhenReady();
        assertTrue(container().getChildAt(0) instanceof LottieAnimationView);
        idle(1200);
        assertNull(container());
        assertNull(UnifiedSplashScreen.getInstance());
    }

    @Test
    public void dismissAnyTimeAndOneInstanceAtATime() {
        UnifiedSplashScreen screen = UnifiedSplashScreen.install(activity, DismissMode.MANUAL);
        assertThrows(IllegalStateException.class, () -> UnifiedSplashScreen.install(activity, DismissMode.IMMEDIATE));
        // dismiss removes the container at once, and idling afterwards must not bring it back
        // through a pending frame.
        screen.dismiss();
        assertNull(container());
        assertNull(UnifiedSplashScreen.getInstance());
        idle(1200);
        assertNull(container());
        UnifiedSplashScreen again = UnifiedSplashScreen.install(activity, DismissMode.IMMEDIATE);
        assertSame(again, UnifiedSplashScreen.getInstance());
        assertTrue(container() != null);
    }

    @Implements(LottieCompositionFactory.class)
    public static class RecordingCompositionFactory {
        /**
         * Static, so it keeps whatever the last install parsed; read it only after an install in
         * the same test.
         */
        static String json;

        @Implementation
        protected static LottieTask<LottieComposition> fromJsonString(String json, String cacheKey) {
            RecordingCompositionFactory.json = json;
            // Records first, then runs the real fromJsonString so the screen still receives a
            // composition.
            return Shadow.directlyOn(LottieCompositionFactory.class, "fromJsonString", ClassParameter.from(String.class, json),
                ClassParameter.from(String.class, cacheKey));
        }
    }

    /**
     * 440dpi gives a density of 440 / 160 = 2.75, so 393 dp × 2.75 = 1080.75 px and 873 dp × 2.75
     * = 2400.75 px, which match the 1080 × 2400 bounds asserted below; instrumentedPackages lets
     * Robolectric apply the shadow to a Lottie class.
     */
    @Test
    @Config(qualifiers = "w393dp-h873dp-440dpi", shadows = RecordingCompositionFactory.class,
        instrumentedPackages = "com.airbnb.lottie")
    public void templateGetsDisplaySizeInDpAndCentre() {
        assertEquals(2.75f, activity.getResources().getDisplayMetrics().density, 0f);
        assertEquals(1080, activity.getWindowManager().getMaximumWindowMetrics().getBounds().width());
        assertEquals(2400, activity.getWindowManager().getMaximumWindowMetrics().getBounds().height());
        UnifiedSplashScreen.install(activity, DismissMode.MANUAL);
        String json = RecordingCompositionFactory.json;
        // The template must carry the size in dp as floats, the centre (196.5, 436.5) at half of
        // each, and a black solid layer of the same size.
        assertTrue(json, json.contains("\"w\":393.0,\"h\":873.0"));
        assertTrue(json, json.contains("\"k\":[196.5,436.5,0]"));
        assertTrue(json, json.contains("\"sw\":393.0,\"sh\":873.0,\"sc\":\"#000000\""));
    }
}
