// Stand-in for AndroidX AnimatedVectorDrawableCompat (obfuscated name a.u.a.a.c_2): wraps the framework's AnimatedVectorDrawable.
package a.u.a.a;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;

public class c_2 extends Drawable implements Drawable.Callback {
    private final AnimatedVectorDrawable inner;

    private c_2(AnimatedVectorDrawable inner) {
        this.inner = inner;
        inner.setCallback(this);
    }

    public static c_2 a(Context context, int resId) {
        try {
            Drawable drawable = context.getDrawable(resId);
            return drawable instanceof AnimatedVectorDrawable ? new c_2((AnimatedVectorDrawable) drawable) : null;
        } catch (RuntimeException e) {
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
