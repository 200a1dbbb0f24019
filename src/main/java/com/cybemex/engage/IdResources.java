package com.cybemex.engage;

/**
 * View ids and tag keys used by the in-app presenters.
 */
final class IdResources {
    static final int bannerState = R.id.bannerState;
    static final int closeButton = R.id.closeButton;
    static final int bodyText = R.id.bodyText;
    static final int primaryText = R.id.primaryText;
    static final int secondaryText = R.id.secondaryText;
    static final int primaryContainer = R.id.primaryContainer;
    static final int secondaryContainer = R.id.secondaryContainer;
    static final int primaryArrow = R.id.primaryArrow;
    static final int secondaryArrow = R.id.secondaryArrow;
    static final int imageViewId = R.id.imageViewId;
    static final int closeButtonId = R.id.closeButtonId;
    static final int titleId = R.id.titleId;
    static final int subtitleId = R.id.subtitleId;
    static final int textId = R.id.textId;
    static final int footerId = R.id.footerId;
    static final int primaryButtonId = R.id.primaryButtonId;
    static final int secondaryButtonId = R.id.secondaryButtonId;

    /**
     * Hard-coded resource ids. They must change whenever the app's generated resource ids change.
     */
    public static final int bannerLayout = 2131558428;
    public static final int fullScreenBackgroundImageLayout = 2131558463;
    public static final int fullScreenImageLayout = 2131558464;
    public static final int fullScreenMessageLayout = 2131558465;
}
