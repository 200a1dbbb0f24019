/*
 * Holds the raw resource ID that SplashTemplate opens to read the JSON template.
 */
package unified.splash;

/**
 * Resource identifiers.
 *
 */
public final class SplashRawIds {
    public static final int splashTemplate = 2131755009;
}
