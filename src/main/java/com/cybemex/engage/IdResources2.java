package com.cybemex.engage;

/**
 * Hard-coded resource ids. They must change whenever the app's generated resource ids change.
 */
public final class IdResources2 {
    public static final int primaryResId = 2131558428;
    public static final int secondaryResId = 2131558463;
    public static final int tertiaryResId = 2131558464;
    public static final int quaternaryResId = 2131558465;
}
