/*
 * Exposes two public integer constants, named as style resource IDs, with fixed values.
 */
package com.cybemex.engage;

public final class StyleResources {
    public static final int inAppAnimationStyleResId = 2131886386;
    public static final int alertDialogStyleResId = 2131886082;
}
