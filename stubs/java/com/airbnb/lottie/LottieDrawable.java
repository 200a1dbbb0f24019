// Stand-in for Lottie's LottieDrawable: plays a LottieComposition for its frames / frame rate with a ValueAnimator; draws its solid colour.
package com.airbnb.lottie;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class LottieDrawable extends Drawable {
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    private final Paint paint = new Paint();
    private LottieComposition composition;
    private int alpha = 255;

    public LottieDrawable() {
        animator.setRepeatCount(0);
        animator.addUpdateListener(a -> invalidateSelf());
    }

    /** setSafeMode, setApplyingOpacityToLayersEnabled: this one-colour renderer has nothing they change. */
    public void setSafeMode(boolean safeMode) {
    }

    public void setApplyingOpacityToLayersEnabled(boolean enabled) {
    }

    public boolean setComposition(LottieComposition composition) {
        if (this.composition == composition) {
            return false;
        }
        this.composition = composition;
        animator.setDuration(composition.durationMs);
        invalidateSelf();
        return true;
    }

    public void setRepeatCount(int count) {
        animator.setRepeatCount(count);
    }

    public void addAnimatorListener(Animator.AnimatorListener listener) {
        animator.addListener(listener);
    }

    public void removeAnimatorListener(Animator.AnimatorListener listener) {
        animator.removeListener(listener);
    }

    public void playAnimation() {
        animator.start();
    }

    /** Drops all animator listeners; this stand-in then also stops its animator, which has no listener left to tell. */
    public void removeAllAnimatorListeners() {
        animator.removeAllListeners();
        animator.cancel();
    }

    @Override
    public void draw(Canvas canvas) {
        // Fills the bounds with the composition's one colour, its alpha scaled by the drawable's
        // alpha (colour alpha 128 at drawable alpha 255 gives 128, at 128 gives 64), where Lottie
        // renders the animation's layers; a null colour draws nothing.
        LottieComposition comp = composition;
        if (comp != null && comp.color != null) {
            paint.setColor(comp.color);
            paint.setAlpha(Color.alpha(comp.color) * alpha / 255);
            canvas.drawRect(getBounds(), paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getIntrinsicWidth() {
        return composition == null ? -1 : Math.round(composition.width * Resources.getSystem().getDisplayMetrics().density);
    }

    @Override
    public int getIntrinsicHeight() {
        return composition == null ? -1 : Math.round(composition.height * Resources.getSystem().getDisplayMetrics().density);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
