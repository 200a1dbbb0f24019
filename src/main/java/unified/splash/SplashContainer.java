package unified.splash;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * SplashContainer: The full-size container for the animated splash screen.
 *
 * @param ctx The context to use for this instance.
 */
public final class SplashContainer extends FrameLayout {

    public SplashContainer(Context ctx) {
        super(ctx);
        Intrinsics.checkNotNullParameter(ctx, "ctx");

        // The container starts with an opaque black background, so the activity content stays
        // hidden until a splash view is added.
        setFitsSystemWindows(false);
        setLayoutTransition(null);
        setBackgroundColor(Color.BLACK);
    }

    public static final Companion companion =
        new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        /**
         * The marker is not read. This constructor only exposes the private one.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    private static final ViewTreeObserver.OnPreDrawListener preDrawListener =
        SplashContainer::isPreDrawBlocked;

    /**
     * Internal: Callback method for the pre-draw listener on the splash container.
     *
     * @return Whether the current drawing pass should proceed (always false).
     */
    private static boolean isPreDrawBlocked() {
        return false;
    }

    /**
     * Internal: Runs an action on the next animation frame after this view has been laid out
     * while attached to a window.
     *
     * @param callback The action to run.
     */
    private void whenLaidOut(final Function0<Unit> callback) {

        class OneShotLayoutListener implements View.OnLayoutChangeListener {

            private void callAction(Function0 action) {
                Intrinsics.checkNotNullParameter(action, "$tmp0");
                action.invoke();
            }

            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {

                Intrinsics.checkNotNullParameter(view, "view");

                // Layout passes that happen before the view is attached are ignored. The listener
                // keeps waiting for a pass made while attached.
                if (!view.isAttachedToWindow()) {
                    return;
                }

                // The listener removes itself, so the callback runs at most once for each
                // whenLaidOut call.
                removeOnLayoutChangeListener(this);

                // The callback is deferred to the next animation frame rather than run during
                // layout.
                postOnAnimation(() ->
                    callAction(callback));
            }
        }

        addOnLayoutChangeListener(new OneShotLayoutListener());
    }

    /**
     * Internal: Causes this view to fill the given activity's decor view.
     *
     * @param activity The activity that this view should be attached to.
     * @param callback The callback to invoke after the view has been laid-out.
     */
    public final void attachTo(Activity activity, Function0<Unit> callback) {
        Intrinsics.checkNotNullParameter(activity, "activity");

        final var window = activity.getWindow();
        final var decorView = window.getDecorView();
        final var root = decorView instanceof ViewGroup ? (ViewGroup)decorView : null;

        // If the decor view is not a ViewGroup, nothing is attached and the callback never runs.
        if (root == null) {
            return;
        }

        // The listener is registered before addView, so the first layout after attaching is not
        // missed.
        whenLaidOut(new CallbackInvoker(callback));
        root.addView(this);

        // Layout params are read only after addView has created them. MATCH_PARENT makes the
        // container fill the decor view in both directions.
        final var layoutParams = getLayoutParams();

        if (layoutParams != null) {
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
    }

    public static void attachTo(SplashContainer splashContainer, Activity activity, Function0 callback,
                                int mask, Object marker) {
        // When bit 2 of mask is set, null is passed instead of callback. The marker is not read.
        splashContainer.attachTo(activity, (mask & 2) != 0 ? null : callback);
    }

    /**
     * Detach this view from its parent.
     */
    public final void detach() {
        final var parent = getParent();
        final var viewGroup = parent instanceof ViewGroup ? (ViewGroup)parent : null;
        // When there is no parent ViewGroup this does nothing, so repeated calls have no effect.
        if (viewGroup != null) {
            viewGroup.removeView(this);
        }
    }

    /**
     * Android override: Perform view drawing operations to the given canvas.
     * @param canvas The canvas to perform drawing operations on.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Each draw raises the container above its siblings, so views added to the decor view
        // later do not cover the splash.
        bringToFront();
        super.onDraw(canvas);
    }
}
