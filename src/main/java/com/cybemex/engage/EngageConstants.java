package com.cybemex.engage;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Class used for storing the Engage service constants that are accessed from multiple classes
 */
public class EngageConstants {

    /**
     * Token URL is used to get an access token from the Engage server
     */
    static final String TOKEN_URL = EngageUtil.getBaseUrl() + "/oauth/token?grant_type=client_credentials";
    /**
     * Registration URL for Engage users
     */
    static final String REGISTRATION_URL = EngageUtil.getBaseUrl() + "/registration/v1/users";
    /**
     * Delivery URL for delivery receipts
     */
    static final String DELIVERY_URL = EngageUtil.getBaseUrl() + "/delivery/v1";
    /**
     * Base SmartLink URL
     */
    static final String SMARTLINK_URL = EngageUtil.getBaseUrl() + "/smartlink/v1";
    /**
     * SmartLink install URL
     */
    static final String SMARTLINK_INSTALL_URL = EngageUtil.getBaseUrl() + "/smartlink/v1/install";
    /**
     * SmartLink click URL
     */
    static final String SMARTLINK_CLICK_URL = EngageUtil.getBaseUrl() + "/smartlink/v1/click";
    /**
     * In App Poll URL is used to query the Engage server for active In App notifications
     */
    static final String IN_APP_POLL_URL = EngageUtil.getBaseUrl() + "/notification/v1/inapp/poll";

    /**
     * The URLs above are built once at class load from EngageUtil.getBaseUrl(). Thirty days is
     * 2,592,000,000 ms.
     */
    static final long THIRTY_DAYS_MILLIS = TimeUnit.DAYS.toMillis(30);
    /**
     * Pattern matching simplified unicode sequences
     * (Example: U+1F600 will match "(U\+[A-F0-9]+)")
     */
    static Pattern UNICODE_PATTERN = Pattern.compile("(U\\+[A-F0-9]+)");
    /**
     * Date format used for Engage dates
     */
    static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ZZZZ", Locale.US);
    /**
     * The Vibration pattern causes a notification to vibrate twice with a short pause in between
     */
    static final long[] VIBRATION_PATTERN = { 0, 300, 250, 300 };

    /**
     * All the valid Engage analytic event types with their string values.
     */
    enum EventType {
        /**
         * toString returns the label, not the constant name, so changing a label changes the
         * string other code sees.
         */
        APP_INSTALL("AppInstall"),
        REGISTRATION("Registration"),
        SMARTLINK("SmartLink"),
        DELIVERY_RECEIPT("DeliveryReceipt"),
        PUSH_NOTIFICATION("PushNotification"),
        IN_APP_POLLING("InAppPolling"),
        NONE("None");

        private String label;

        EventType(String label) {
            this.label = label;
        }

        @Override
        public final String toString() {
            return label;
        }
    }

    /**
     * All the valid DeferredLink types with their string values
     */
    enum DeferredLinkType {
        /**
         * toString yields the label, e.g. "AppDeferredDeeplink".
         */
        APP_DEFERRED_DEEPLINK("AppDeferredDeeplink"),
        NONE("None");

        private String label;

        DeferredLinkType(String label) {
            this.label = label;
        }

        @Override
        public final String toString() {
            return label;
        }
    }

    /**
     * All the valid Update Actions with their string values
     */
    enum UpdateAction {
        /**
         * toString yields the label, e.g. "PromptToUpdateAccept".
         */
        APP("App"),
        PROMPT_TO_UPDATE_ACCEPT("PromptToUpdateAccept"),
        PROMPT_TO_UPDATE_DISMISS("PromptToUpdateDismiss");

        private String label;

        UpdateAction(String label) {
            this.label = label;
        }

        @Override
        public final String toString() {
            return label;
        }
    }

    /**
     * All the In App message types with their string values and also a method to parse the value
     */
    enum InAppType {
        /**
         * BaseInAppPresenter uses these labels as the event subType and to look up the action
         * type, so they must stay in step with NotificationActionType labels.
         */
        BANNER("Banner"),
        FULL_SCREEN_IMAGE("FullScreenImage"),
        FULL_SCREEN_MESSAGE("FullScreenMessage"),
        FULL_SCREEN_BACKGROUND_IMAGE_MESSAGE("FullScreenBackgroundImageMessage"),
        NATIVE_MODAL("NativeModal"),
        CUSTOM_MODAL("CustomModal"),
        NONE("None");

        private String label;

        InAppType(String label) {
            this.label = label;
        }

        @Override
        public final String toString() {
            return label;
        }

        /**
         * The match is exact and case-sensitive. Null or unknown input gives NONE, never null.
         */
        public static InAppType fromLabel(String value) {
            for (InAppType type : InAppType.values()) {
                if (type.label.equals(value)) {
                    return type;
                }
            }

            return InAppType.NONE;
        }
    }

    /**
     * Same label scheme as InAppType: toString yields the label.
     */
    enum DisplayState {
        BACKGROUND("Background"),
        FOREGROUND("Foreground"),
        IN_APP("InApp"),
        NONE("None");

        private String label;

        DisplayState(String label) {
            this.label = label;
        }

        @Override
        public final String toString() {
            return label;
        }

        /**
         * The match is exact and case-sensitive. Null or unknown input gives NONE, never null.
         */
        public static DisplayState fromLabel(String value) {
            for (DisplayState type : DisplayState.values()) {
                if (type.label.equals(value)) {
                    return type;
                }
            }

            return DisplayState.NONE;
        }
    }
}
