package unified.splash;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.airbnb.lottie.LottieDrawable;

/**
 * AnimationEndListener: A listener for the ending of the splash animation.
 *
 * When invoked it removes itself from the animation and dismisses its owning splash screen.
 *
 * @param animation The animation instance to listen on.
 * @param owner The instance that owns the animation instance.
 */
public final class AnimationEndListener extends AnimatorListenerAdapter {
    final LottieDrawable animation;
    final UnifiedSplashScreen owner;

    AnimationEndListener(LottieDrawable animation, UnifiedSplashScreen owner) {
        this.animation = animation;
        this.owner = owner;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // The listener removes itself first, so it does not fire again on this animation.
        animation.removeAnimatorListener(this);
        // dismiss also calls removeAllAnimatorListeners on the same animation and clears the shared
        // instance.
        owner.dismiss();
    }
}
