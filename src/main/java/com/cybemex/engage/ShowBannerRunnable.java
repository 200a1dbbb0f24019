/*
 * Starts a banner's show animation and marks it started, so the banner's global layout handler
 * stops rebuilding animations.
 */
package com.cybemex.engage;

final class ShowBannerRunnable implements Runnable {

    final InAppBannerView banner;

    ShowBannerRunnable(InAppBannerView banner) {
        this.banner = banner;
    }

    @Override
    public final void run() {
        this.banner.startAnimation(banner.showAnimation);
        this.banner.animationStarted = true;
    }
}
