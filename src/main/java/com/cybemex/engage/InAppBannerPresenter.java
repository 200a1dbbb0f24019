/*
 * Places an in-app banner into the host activity's view tree and turns taps on it into
 * notification actions. send() picks a host ViewGroup: first a view whose tag matches the
 * configured banner tag, then the given container or one of its compatible children, and finally
 * the decor view's first child. It then inflates and fills an InAppBannerView, tints its icons and
 * attaches it, or stores the notification in PreferencesCache when the activity is not valid. The
 * presenter registers itself as the banner's click and dismiss listener. send() must run first,
 * because onClick() reads bannerView without a null check and dismiss() does nothing while it is
 * null.
 */
package com.cybemex.engage;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.util.Locale;

final class InAppBannerPresenter extends BaseInAppPresenter implements View.OnClickListener {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Host supplied by the caller; it may be null, and send() then starts from the decor view's
     * first child.
     */
    private ViewGroup container;
    /**
     * Built by send() and later read by onClick(), dismiss() and bindContent().
     */
    private InAppBannerView bannerView;

    InAppBannerPresenter(final Activity activity, final View container, final InAppPayload notification, final boolean showNow) {
        super(activity, notification, showNow);
        this.container = (ViewGroup) container;
    }

    // Searches the view tree for the view tagged to host the banner
    private ViewGroup findTaggedView(ViewGroup root, int depth, int viewCount) {
        // Stops the recursion. depth counts nesting levels, and an animator's children sit two
        // levels below the animator's parent. viewCount is passed down, never returned, so it
        // grows with earlier siblings on the current path rather than totalling the tree; the
        // fourth child of a root entered with 0 is entered with 3.
        if (depth > 20 || viewCount > 100) {
            String.format(Locale.US, "Max tagged view iteration reached. Depth=%d, ViewCount=%d", depth, viewCount);
            return null;
        }

        // A null root means the whole content is searched, starting from the first child of the
        // window's decor view.
        if (root == null) {
            root = (ViewGroup) ((ViewGroup) getActivity().getWindow().getDecorView().getRootView()).getChildAt(0);
        }

        String.format(Locale.US,
                "getTaggedView(View=%s, depth=%d, viewCount=%d", root.getClass().getSimpleName(), depth, viewCount);

        String tag = EngageUtil.getBannerTag(getActivity());

        // Compares the string form of the view's tag with the configured banner tag. A null
        // configured tag or a null view tag never matches, and with a null configured tag the
        // whole search returns null.
        if (root.getTag() != null && tag != null && tag.equals(root.getTag().toString())) {
            String.format(
                    "Found tagged view for in app banner notification Id=%d, Class=%s, View=%s",
                    root.getId(), root.getClass().getSimpleName(), root.toString());

            return root;
        }

        // Depth-first in child order: the first match in any subtree wins and ends the loop.
        // Children that are not ViewGroups cannot host the banner and are skipped.
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            ViewGroup result;

            if (v instanceof ViewAnimator) {
                // Animators go through findTaggedViewInAnimator, which checks only their ViewGroup
                // children, not the animator's own tag.
                result = findTaggedViewInAnimator(((ViewAnimator) v), depth + 1, viewCount++);
            } else if (v instanceof ViewGroup) {
                result = findTaggedView(((ViewGroup) v), depth + 1, viewCount++);
            } else {
                String.format(Locale.US,
                        "View=%s is not a compatible view to attach the banner to",
                        v.getClass().getSimpleName());

                continue;
            }

            if (result != null) {
                return result;
            }
        }

        return null;
    }

    /**
     * Searches every ViewGroup child of the animator in order, shown or not, and returns the first
     * match. result stays null through non-ViewGroup children, because any non-null result returns
     * at once.
     */
    private ViewGroup findTaggedViewInAnimator(ViewAnimator viewAnimator, int depth, int viewCount) {
        ViewGroup result = null;

        for (int i = 0; i < viewAnimator.getChildCount(); i++) {
            View child = viewAnimator.getChildAt(i);

            if (child instanceof ViewGroup) {
                result = findTaggedView((ViewGroup) child, depth + 1, viewCount++);
            }

            if (result != null) {
                return result;
            }
        }

        return result;
    }

    /**
     * Rejects null, ViewAnimator and ScrollView hosts; any other ViewGroup qualifies.
     */
    private static boolean isCompatibleView(ViewGroup root) {
        if (root == null || root instanceof ViewAnimator || root instanceof ScrollView) {
            String.format(Locale.US,
                    "View Id=%d, Type=%s is not a compatible view for in app banner notifications",
                    root != null ? root.getId() : null,
                    root != null ? root.getClass().getSimpleName() : null
            );

            return false;
        }

        return true;
    }

    @Override
    public void send() {
        // root becomes the banner's host; the branches below try candidates in order and stop at
        // the first that fits.
        ViewGroup root = null;
        ViewGroup container = this.container;
        ViewGroup taggedView;

        if (container == null) {
            container = (ViewGroup) ((ViewGroup) getActivity().getWindow().getDecorView().getRootView()).getChildAt(0);
        }

        // The first choice is a tagged view anywhere under the container, including the container
        // itself.
        if ((taggedView = findTaggedView(container, 0, 0)) != null) {
            // the view root is a compatible tagged view, use that container
            root = taggedView;
        } else if (isCompatibleView(container)) {
            // the view root is a compatible view, use that container
            root = container;
        } else if (container != null) {
            // An animator is replaced by its current child and tested again. If it has no current
            // view, the animator stays and fails the compatibility check below.
            if (container instanceof ViewAnimator) {
                // the view root is an animator
                // get the current child to use as the container
                ViewAnimator animator = (ViewAnimator) container;
                if (animator.getCurrentView() != null) {
                    container = (ViewGroup) animator.getCurrentView();
                }
            }
            if (isCompatibleView(container)) {
                // the view root is a compatible view, use that container
                root = container;
            } else {
                // the current root container is not a compatible view
                // iterate to the sub view to find the next display compatible container
                for (int i = 0; i < container.getChildCount(); i++) {
                    // Only direct children are tried, and the first compatible one wins. If none
                    // qualifies, root stays null.
                    View view = container.getChildAt(i);
                    if (view instanceof ViewGroup) {
                        ViewGroup child = (ViewGroup) view;
                        if (isCompatibleView(child)) {
                            String.format(Locale.US,
                                    "Found available view for in app banner notification Id=%d, Type=%s, View=%s",
                                    view.getId(), view.getClass().getSimpleName(), view.toString());
                            root = child;

                            break;
                        }
                    }
                }
            }
        }

        // This is the last resort when nothing above qualified, and it is used without a
        // compatibility check.
        if (root == null) {
            root = (ViewGroup) ((ViewGroup) getActivity().getWindow().getDecorView().getRootView()).getChildAt(0);
        }

        // The layout's root must be an InAppBannerView because of the cast. It is inflated without
        // a parent and attached further down.
        this.bannerView = (InAppBannerView) getActivity().getLayoutInflater().inflate(getLayoutId(), null, false);
        this.bannerView.notification = getNotification();
        this.bannerView.closeButton = this.bannerView.findViewById(IdResources.closeButton);
        this.bannerView.bodyText = this.bannerView.findViewById(IdResources.bodyText);
        this.bannerView.primaryText = this.bannerView.findViewById(IdResources.primaryText);
        this.bannerView.secondaryText = this.bannerView.findViewById(IdResources.secondaryText);
        this.bannerView.primaryContainer = this.bannerView.findViewById(IdResources.primaryContainer);
        this.bannerView.secondaryContainer = this.bannerView.findViewById(IdResources.secondaryContainer);
        this.bannerView.primaryArrow = this.bannerView.findViewById(IdResources.primaryArrow);
        this.bannerView.secondaryArrow = this.bannerView.findViewById(IdResources.secondaryArrow);
        // The banner starts invisible, and nothing in this method makes it visible.
        this.bannerView.setVisibility(View.INVISIBLE);
        this.bannerView.bodyText.setText(this.bannerView.notification.content.text);
        // The tags label the tapped part, but onClick() dispatches by view id, so the tags do not
        // choose the action.
        this.bannerView.bodyText.setTag("Body");
        this.bannerView.bodyText.setOnClickListener(this.bannerView);
        this.bannerView.primaryText.setText(this.bannerView.notification.content.primaryButton.label);
        this.bannerView.primaryContainer.setTag(this.bannerView.notification.content.primaryButton.label);
        this.bannerView.primaryContainer.setOnClickListener(this.bannerView);

        // The secondary button is hidden when it is absent or its label is empty, and its click
        // listener is then not set.
        if (this.bannerView.notification.content.secondaryButton == null || TextUtils.isEmpty(this.bannerView.notification.content.secondaryButton.label)) {
            this.bannerView.secondaryContainer.setVisibility(View.GONE);
        } else {
            this.bannerView.secondaryText.setText(this.bannerView.notification.content.secondaryButton.label);
            this.bannerView.secondaryContainer.setTag(this.bannerView.notification.content.secondaryButton.label);
            this.bannerView.secondaryContainer.setOnClickListener(this.bannerView);
        }

        this.bannerView.closeButton.setTag("Close");
        this.bannerView.closeButton.setOnClickListener(this.bannerView);

        // The default tint is black; a non-empty style textColor overrides it.
        String color = "#000000";
        if (this.bannerView.notification.content.style != null && !TextUtils.isEmpty(this.bannerView.notification.content.style.textColor)) {
            color = this.bannerView.notification.content.style.textColor;
        }
        if (!TextUtils.isEmpty(color)) {
            try {
                // parseColor throws on an unrecognised string, which falls back to black, so the
                // arrow and secondary visibility changes below still run.
                int colorInt = Color.BLACK;
                try {
                    colorInt = Color.parseColor(color);
                } catch (IllegalArgumentException e) {
                    String.format(Locale.US, "Error parsing text color RGB=%s, using black", color);
                }
                // SRC_ATOP paints the colour over the image's opaque pixels, so icons take the
                // text colour and keep their shape.
                PorterDuffColorFilter filter = new PorterDuffColorFilter(colorInt, PorterDuff.Mode.SRC_ATOP);
                this.bannerView.closeButton.setColorFilter(filter);

                if (this.bannerView.notification.content.displayArrows) {
                    this.bannerView.primaryArrow.setColorFilter(filter);
                    // With arrows shown, a secondary button whose action is UNKNOWN is hidden even
                    // if it has a label.
                    if (this.bannerView.notification.content.secondaryButton == null || this.bannerView.notification.content.secondaryButton.action == NotificationActionType.UNKNOWN) {
                        this.bannerView.secondaryContainer.setVisibility(View.GONE);
                    } else {
                        this.bannerView.secondaryArrow.setColorFilter(filter);
                    }
                } else {
                    // INVISIBLE rather than GONE keeps the arrows' space in the layout.
                    this.bannerView.primaryArrow.setVisibility(View.INVISIBLE);
                    this.bannerView.secondaryArrow.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                String.format(Locale.US, "Error setting image color to RGB=%s", color);
            }
        }

        // Both listeners point back to this presenter, so the banner can call back into it.
        this.bannerView.clickListener = this;
        this.bannerView.dismissListener = this;
        this.bannerView.container = root;

        // Only the body TextView is passed; header and content are null.
        bindContent(this.bannerView, null, null, this.bannerView.bodyText);

        if (isActivityValid()) {
            // In layouts other than FrameLayout and RelativeLayout, the banner is inserted as the
            // first child, ahead of existing content. In those two it is appended as the last
            // child, so it is drawn above its siblings.
            if (!(this.bannerView.container instanceof FrameLayout) && !(this.bannerView.container instanceof RelativeLayout)) {
                this.bannerView.container.addView(this.bannerView, 0);
            } else {
                this.bannerView.container.addView(this.bannerView);
            }
            String.format(
                    Locale.US, "Banner displayed TransactionId=%s", this.bannerView.notification.transactionId);
            // The display is recorded and auto-dismiss is scheduled only when the banner was
            // actually attached.
            recordDisplay();
            scheduleAutoDismiss();
        } else {
            // Without a valid activity, the notification is stored in the preferences cache
            // instead of being shown.
            PreferencesCache.getInstance(Engage.getAppContext()).addInAppNotification(getNotification());
        }
    }

    /**
     * Dismisses the banner under the event name only after its animation has started and
     * dismissBanner() reports success. The action is recorded as DISMISS with label Close.
     */
    @Override
    public void dismiss(final String eventName) {
        if (this.bannerView != null && this.bannerView.animationStarted && bannerView.dismissBanner()) {
            EngageNotificationAction action = new EngageNotificationAction(getNotification(), NotificationActionType.DISMISS,
                    "Close");
            dismissNotification(getActivity(), action, eventName);
        }
    }

    @Override
    public void onClick(final View v) {
        String.format(Locale.US,
                "View.onClick() invoked from banner notification Id=%d, Tag=%s", v.getId(), v.getTag());
        // The notification is removed from the cache before the dismiss check, so it is removed
        // even when dismissBanner() returns false and the tap is ignored.
        PreferencesCache.getInstance(getActivity()).removeInAppNotification(getNotification(), true, true);

        if (!bannerView.dismissBanner()) {
            return;
        }

        EngageNotificationAction action;

        // A button tap runs that button's own action. Close records DELETED under "Deleted", and a
        // body tap records the primary button's action under "Tap". Any other id does nothing
        // further.
        if (v.getId() == IdResources.primaryContainer) {
            performAction(getActivity(), getNotification(), getNotification().content.primaryButton);
        } else if (v.getId() == IdResources.secondaryContainer) {
            performAction(getActivity(), getNotification(), getNotification().content.secondaryButton);
        } else if (v.getId() == IdResources.closeButton) {
            action = new EngageNotificationAction(getNotification(), NotificationActionType.DELETED);
            dismissNotification(getActivity(), action, "Deleted");
        } else if (v.getId() == IdResources.bodyText) {
            action = new EngageNotificationAction(getNotification(), getNotification().content.primaryButton);
            dismissNotification(getActivity(), action, "Tap");
        }
    }

    @Override
    protected void bindContent(final View root, final TextView header, final TextView content, final TextView body) {
        super.bindContent(root, header, content, body);

        // Without a style, only the base binding applies.
        if (getNotification().content.style == null) {
            return;
        }

        InAppContent.InAppContentStyle style = getNotification().content.style;

        styleText(this.getActivity(), bannerView.primaryText, style.textColor, style.font, 0, false, true);

        // secondaryText is styled only when a secondary button exists.
        if (getNotification().content.secondaryButton != null) {
            styleText(this.getActivity(), bannerView.secondaryText, style.textColor, style.font, 0, false, true);
        }
    }

    /**
     * The layout inflated by send(). Its root must be an InAppBannerView that contains every
     * IdResources id send() looks up.
     */
    protected int getLayoutId() {
        return IdResources.bannerLayout;
    }
}
