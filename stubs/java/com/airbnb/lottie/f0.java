// Stand-in for LottieDrawable: plays a d0 for its frames / frame rate with a ValueAnimator; draws its solid colour.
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

public class f0 extends Drawable {
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    private final Paint paint = new Paint();
    private d0 composition;
    private int alpha = 255;

    public f0() {
        animator.setRepeatCount(0);
        animator.addUpdateListener(a -> invalidateSelf());
    }

    /** setSafeMode, setApplyingOpacityToLayersEnabled: this one-colour renderer has nothing they change. */
    public void T0(boolean safeMode) {
    }

    public void w0(boolean enabled) {
    }

    /** setComposition */
    public boolean y0(d0 composition) {
        if (this.composition == composition) {
            return false;
        }
        this.composition = composition;
        animator.setDuration(composition.durationMs);
        invalidateSelf();
        return true;
    }

    /** setRepeatCount */
    public void R0(int count) {
        animator.setRepeatCount(count);
    }

    /** addAnimatorListener */
    public void c(Animator.AnimatorListener listener) {
        animator.addListener(listener);
    }

    /** removeAnimatorListener */
    public void r0(Animator.AnimatorListener listener) {
        animator.removeListener(listener);
    }

    /** playAnimation */
    public void p0() {
        animator.start();
    }

    /** stops playback and drops all animator listeners */
    public void q0() {
        animator.removeAllListeners();
        animator.cancel();
    }

    @Override
    public void draw(Canvas canvas) {
        d0 comp = composition;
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
