/*
 * Shows an in-app banner that slides down into place and slides back up to be removed. On global
 * layout, until the show has started, it builds show and hide translate animations from its
 * current height and posts the show to the main thread. dismissBanner starts the hide, and the
 * bannerState tag marks a hide in progress. When the hide ends, the view removes itself from its
 * container. Detaching from the window tells InAppNotificationService to drop the active
 * notification for dismissListener.
 */
package com.cybemex.engage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

class InAppBannerView extends LinearLayout implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, Animation.AnimationListener {

    TextView bodyText;
    TextView primaryText;
    TextView secondaryText;
    ImageButton closeButton;
    ImageView primaryArrow;
    ImageView secondaryArrow;
    LinearLayout primaryContainer;
    LinearLayout secondaryContainer;
    InAppPayload notification;
    TrackableRequest dismissListener;
    ViewGroup container;
    Animation showAnimation;
    private Animation hideAnimation;
    View.OnClickListener clickListener;
    private int measuredHeight = 0;
    private boolean dismissed = false;
    /**
     * Set by ShowBannerRunnable once the show animation starts. Together with dismissed, it stops
     * onGlobalLayout from rebuilding the animations.
     */
    boolean animationStarted = false;

    public InAppBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public InAppBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void configureAnimation(Animation animation) {
        // Each animation runs 400 ms, keeps its end position after finishing, and reports to this
        // view's listener methods.
        animation.setDuration(400);
        animation.setFillAfter(true);
        animation.setAnimationListener(this);
    }

    private void startHideAnimation() {
        startAnimation(hideAnimation);
    }

    public final boolean dismissBanner() {
        // The layout listener is removed first so that no later layout pass posts a new show
        // animation.
        getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // A null tag means no hide is in progress; a second call during the hide returns false
        // without restarting it.
        if (getTag(IdResources.bannerState) == null) {
            startHideAnimation();
            this.animationStarted = false;
            this.dismissed = true;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (animation == hideAnimation) {
            // Removing the view and clearing the tag ends the removing state set in
            // onAnimationStart.
            container.removeView(this);
            setTag(IdResources.bannerState, null);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
        if (animation == showAnimation) {
            setVisibility(VISIBLE);
        } else if (animation == hideAnimation) {
            setTag(IdResources.bannerState, "removing");
        }
    }

    @Override
    public void onClick(View v) {
        clickListener.onClick(v);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        InAppNotificationService.getInstance().removeActiveNotification(dismissListener);
    }

    @Override
    public void onGlobalLayout() {
        if (!this.animationStarted && !this.dismissed) {
            // For a banner 200 px tall, the show slides from y = -200 to 0 and the hide from 0 to
            // -200, relative to its laid-out position.
            this.measuredHeight = this.getHeight();
            this.showAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0,  Animation.ABSOLUTE,
                    0, Animation.ABSOLUTE, 0 - this.measuredHeight,
                    Animation.ABSOLUTE, 0);
            this.configureAnimation(showAnimation);
            this.hideAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0,  Animation.ABSOLUTE,
                    0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0 - this.measuredHeight);
            this.configureAnimation(hideAnimation);
            // Posting defers the start until after the current layout pass.
            new Handler(Looper.getMainLooper()).post(new ShowBannerRunnable(this));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        MeasureSpec.toString(widthMeasureSpec);
        MeasureSpec.toString(heightMeasureSpec);

        int measuredHeight = this.getSuggestedMinimumHeight();

        // Width is forced to the screen width, and height is capped at the minimum height plus
        // each child's measured height. With a minimum of 0 and children of 48 and 120 px, the cap
        // is 168 px.
        int width = EngageUtil.getScreenWidth(getContext());
        for(int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(child.getLayoutParams().width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(child.getLayoutParams().height, MeasureSpec.EXACTLY));
            measuredHeight += child.getMeasuredHeight();
        }

        widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.AT_MOST);

        String.format(Locale.US, "InAppBannerView Height=%d, Width=%d", measuredHeight, width);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
