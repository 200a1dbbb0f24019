// Stand-in for AndroidX AnimatedVectorDrawableCompat: wraps the framework's AnimatedVectorDrawable.
package androidx.vectordrawable.graphics.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;

public class AnimatedVectorDrawableCompat extends Drawable implements Drawable.Callback {
    private final AnimatedVectorDrawable inner;

    private AnimatedVectorDrawableCompat(AnimatedVectorDrawable inner) {
        this.inner = inner;
        inner.setCallback(this);
    }

    public static AnimatedVectorDrawableCompat create(Context context, int resId) {
        try {
            Drawable drawable = context.getDrawable(resId);
            return drawable instanceof AnimatedVectorDrawable ? new AnimatedVectorDrawableCompat((AnimatedVectorDrawable) drawable) : null;
        } catch (RuntimeException e) {
            // Any runtime failure, such as an unknown resource id, gives null in this stub, while
            // AndroidX on newer releases lets that exception through.
            return null;
        }
    }

    public void start() {
        inner.start();
    }

    @Override
    public void draw(Canvas canvas) {
        inner.draw(canvas);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        inner.setBounds(bounds);
    }

    @Override
    public int getIntrinsicWidth() {
        return inner.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return inner.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        inner.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        inner.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return inner.getOpacity();
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        scheduleSelf(what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        unscheduleSelf(what);
    }
}
