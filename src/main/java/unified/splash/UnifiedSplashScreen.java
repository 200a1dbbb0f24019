package unified.splash;

import android.app.Activity;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.splashscreen.SplashScreen;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * UnifiedSplashScreen: Manager of the displayed splash.
 *
 * UnifiedSplashScreen provides a view class that displays the animated splash.
 * The class provides two methods that handle the basic configuration of the view:
 * install(): Creates the view and startOn(): Attaches the view to an activity.
 *
 * Once the lifetime of the screen has been completed, it may be detached and destroyed
 * via the dismiss() method.
 */
public final class UnifiedSplashScreen {

    private Lifecycle lifecycle;

    private AnimatedVectorDrawableCompat staticDrawable;

    private SplashContainer container;

    private LottieDrawable animation;

    private UnifiedSplashScreen.DismissListener dismissListener;

    private boolean animationStarted;

    private boolean animationReady;

    /**
     * Set in create and cleared only by dismiss. While it is set, another create throws.
     */
    private static UnifiedSplashScreen instance;

    private UnifiedSplashScreen() {

    }

    /**
     * The marker is not read. This constructor only exposes the private one.
     */
    public UnifiedSplashScreen(DefaultConstructorMarker marker) {
        this();
    }

    public static final Companion companion = new Companion(null);

    /**
     * DismissListener: A listener for calls to dismiss() on a splash screen.
     */
    public interface DismissListener {
        /**
         * Called when the splash screen is dismissed.
         */
        void onDismissed();
    }

    /**
     * Create and install a new animated splash screen on the given activity.
     *
     * The returned animated splash screen will fill the screen of the activity it is installed to,
     * and will self-destroy once the animation within it has completed.
     *
     * @param activity The target activity to install the splash screen on.
     */
    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final UnifiedSplashScreen create(Activity activity, DismissMode dismissMode) {

            Intrinsics.checkNotNullParameter(activity, "activity");
            Intrinsics.checkNotNullParameter(dismissMode, "dismissMode");

            // Only one screen may exist at a time. A second install throws until dismiss has
            // cleared the instance.
            if (UnifiedSplashScreen.getInstance() != null) {
                throw new IllegalStateException("A UnifiedSplashScreen instance has already been " +
                    "installed and has not yet been destroyed. Use the transferExisting method to " +
                    "transfer the view to another Activity.");
            }

            var installed = new UnifiedSplashScreen(null);

            // The instance is registered before attaching. If startOn throws, it stays set until
            // dismiss runs.
            setInstance(installed);
            startOn(installed, activity, dismissMode);
            return installed;
        }
    }

    public static final UnifiedSplashScreen getInstance() {
        return UnifiedSplashScreen.instance;
    }

    public static final void startOn(UnifiedSplashScreen screen, Activity activity, DismissMode dismissMode) {
        screen.attachAndShow(activity, dismissMode);
    }

    public static final void setComposition(UnifiedSplashScreen screen, LottieDrawable animation) {
        screen.applyComposition(animation);
    }

    public static final void setInstance(UnifiedSplashScreen screen) {
        UnifiedSplashScreen.instance = screen;
    }

    /**
     * Create and install a new animated splash screen on the given activity.
     *
     * @param activity    The target activity to install the splash screen on.
     * @param dismissMode When to start the animation.
     */
    public static final UnifiedSplashScreen install(Activity activity, DismissMode dismissMode) {
        return companion.create(activity, dismissMode);
    }

    /**
     * Internal: Attach this instance to the given Activity and starts it.
     *
     * @param activity The activity to install this splash screen onto.
     */
    private void attachAndShow(Activity activity, DismissMode dismissMode) {

        SplashScreen.installSplashScreen(activity);

        var owner = (activity instanceof LifecycleOwner) ? (LifecycleOwner) activity : null;
        lifecycle = owner == null ? null : owner.getLifecycle();

        staticDrawable =
            AnimatedVectorDrawableCompat.create(activity, SplashDrawableIds.splashDrawable);

        SplashContainer newContainer =
            new SplashContainer(activity);

        newContainer.attachTo(activity, null);
        // The container must be assigned before prepare starts. Otherwise a composition that
        // arrives early would find no container in playAnimation.
        container = newContainer;

        final class CompositionCallback extends Lambda implements Function1 {
            CompositionCallback() {
                super(1);
            }

            public final void onComposition(LottieDrawable it) {
                Intrinsics.checkNotNullParameter(it, "it");
                setComposition(UnifiedSplashScreen.this, it);
            }

            @Override
            public Object invoke(Object value) {
                onComposition((LottieDrawable) value);
                return Unit.INSTANCE;
            }
        }

        // The composition arrives later through setComposition. showSplash therefore runs first,
        // without waiting for it.
        SplashTemplate.instance.prepare(activity, new CompositionCallback());

        this.showSplash(dismissMode);
    }

    /**
     * Internal: Apply the given composition as an animation option for this instance.
     *
     * @param animation The drawable to use as an animation.
     */
    private void applyComposition(LottieDrawable animation) {
        this.animation = animation;
        // Play only if startWhenReady has already been called. Otherwise startWhenReady starts
        // playback later.
        if (animationReady) {
            playAnimation();
        }
    }

    /**
     * Internal: Attach the prepared animation to this instance and play it.
     */
    private void playAnimation() {

        // Three conditions must all hold: the animation has not started, a container exists and a
        // composition exists. After dismiss the container is null, so a late composition does
        // nothing.
        if (animationStarted) {
            return;
        }

        SplashContainer container = this.container;
        if (container == null) {
            return;
        }

        LottieDrawable animation = this.animation;
        if (animation == null) {
            return;
        }

        // Set before building views, so any later call returns at once and the animation is added
        // only once.
        animationStarted = true;

        LottieAnimationView view =
            new LottieAnimationView(container.getContext());

        view.setImageDrawable(animation);
        view.setScaleType(ImageView.ScaleType.CENTER);
        // Clears the black background and the static image so that only the animation view
        // remains.
        container.setBackgroundColor(Color.TRANSPARENT);
        container.removeAllViews();
        container.addView(view);
        // Layout params exist only after addView.
        view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        view.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        animation.setRepeatCount(0);
        // The end listener dismisses the whole screen once playback finishes.
        animation.addAnimatorListener(new AnimationEndListener(animation, this));
        animation.playAnimation();
    }

    /**
     * Internal: Attach a simple static representation of the splash to this instance's container.
     */
    private void showStaticSplash() {
        SplashContainer container = this.container;
        if (container == null) {
            return;
        }

        ImageView view = new ImageView(container.getContext());

        view.setImageDrawable(staticDrawable);
        view.setScaleType(ImageView.ScaleType.CENTER);
        // Opaque black behind the drawable, the same colour the container starts with.
        container.setBackgroundColor(Color.BLACK);
        container.removeAllViews();
        container.addView(view);

        AnimatedVectorDrawableCompat staticDrawable = this.staticDrawable;
        // Only a drawable that is not null is started.
        if (staticDrawable != null) {
            staticDrawable.start();
        }
    }

    /**
     * Internal: Start showing this splash screen
     */
    private void showSplash(DismissMode dismissMode) {
        if (dismissMode == DismissMode.IMMEDIATE) {
            startWhenReady();
        }
        else {
            showStaticSplash();
        }
    }

    /**
     * Destroy the full-screen splash animation surface and any resources that it may be using.
     */
    public final void dismiss() {

        SplashContainer container = this.container;
        if (container != null) {
            container.detach();
        }

        LottieDrawable animation = this.animation;
        if (animation != null) {
            animation.removeAllAnimatorListeners();
        }

        DismissListener dismissListener = this.dismissListener;
        if (dismissListener != null) {
            // The listener is called before the fields are cleared.
            dismissListener.onDismissed();
        }

        this.container = null;
        this.animation = null;
        staticDrawable = null;
        lifecycle = null;
        this.dismissListener = null;

        // A repeated call finds every field null. The shared instance is cleared only while it
        // is this screen, so a newer screen stays installed.
        if (instance == this) {
            setInstance(null);
        }
    }

    public final void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * Start the splash screen animation once it is ready, if it is not already started.
     */
    public final void startWhenReady() {
        // The flag stays set, so a composition that arrives later starts playing in
        // applyComposition.
        animationReady = true;
        playAnimation();
    }
}
