package unified.splash;

/**
 * Resource identifiers.
 *
 */
public final class SplashDrawableIds {
    /**
     * Fixed ID passed to AnimatedVectorDrawableCompat.create. It must match the drawable resource in
     * the app's resource table.
     */
    public static final int splashDrawable = 2131231101;
}
