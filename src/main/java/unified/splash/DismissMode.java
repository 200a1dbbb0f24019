package unified.splash;

/**
 * DismissMode: When to start the splash animation.
 *
 * IMMEDIATE: Start the animation as soon as it is ready; dismiss once it has finished.
 * MANUAL: Show a static splash until the animation is started via startWhenReady().
 */
public enum DismissMode {
    /**
     * IMMEDIATE causes showSplash to call startWhenReady at once.
     */
    IMMEDIATE,
    /**
     * MANUAL shows the static drawable until startWhenReady is called.
     */
    MANUAL
}
