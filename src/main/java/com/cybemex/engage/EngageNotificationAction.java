package com.cybemex.engage;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class EngageNotificationAction implements Parcelable {

    private final String LOG_TAG = "ENGAGE-NotifAction";

    private String id;
    private String title;
    private String destinationUrl;
    private String message;
    private String callToAction;
    private String url;
    private String label;
    private String buttonText;
    private String trackingId;
    private boolean dismissible;
    private JSONObject actionData;
    private JSONObject notificationData;
    private JSONObject campaignData;
    private JSONObject utmData;
    private String actionUrl;
    private String notificationUrl;
    private String deferredLink;
    private String smartLinkData;
    boolean silent;
    private Date displayTime;
    private Date receivedTime;
    private NotificationActionType type;

    /**
     * The reads must follow writeToParcel field for field. A new field has to go at the same
     * position in both, or every later field is read shifted.
     */
    public EngageNotificationAction(Parcel in) {
        id = in.readString();
        title = in.readString();
        destinationUrl = in.readString();
        message = in.readString();
        callToAction = in.readString();
        url = in.readString();
        label = in.readString();
        buttonText = in.readString();
        trackingId = in.readString();
        actionUrl = in.readString();
        notificationUrl = in.readString();
        // Booleans travel as String.valueOf text. Anything other than "true", including null,
        // reads as false.
        dismissible = Boolean.parseBoolean(in.readString());
        silent = Boolean.parseBoolean(in.readString());
        type = NotificationActionType.fromLabel(in.readString());

        // A null JSON object is written as "", so empty means absent here. Malformed JSON is
        // logged and leaves the field null.
        String atData = in.readString();
        if(!TextUtils.isEmpty(atData)) {
            try {
                actionData = new JSONObject(atData);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Error parsing JSON action data");
            }
        }

        String nData = in.readString();
        if(!TextUtils.isEmpty(nData)) {
            try {
                notificationData = new JSONObject(nData);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Error parsing JSON notification data");
            }
        }

        String cData = in.readString();
        if(!TextUtils.isEmpty(cData)) {
            try {
                campaignData = new JSONObject(cData);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Error parsing campaign JSON data");
            }
        }

        String uData = in.readString();
        if(!TextUtils.isEmpty(uData)) {
            try {
                utmData = new JSONObject(uData);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Error parsing utm JSON data");
            }
        }

        // Both dates use DATE_FORMAT in both directions, so they keep only that format's precision
        // after a round trip.
        String schedDate = in.readString();
        displayTime = EngageUtil.parseDate(EngageConstants.DATE_FORMAT, schedDate);

        String rcvDate = in.readString();
        receivedTime = EngageUtil.parseDate(EngageConstants.DATE_FORMAT, rcvDate);

        // The trailing fields may be absent from the parcel
        if(in.dataAvail() > 0) {
            deferredLink = in.readString();
        }

        // Each trailing read is guarded on its own, so a parcel that ends after deferredLink still
        // loads and smartLinkData stays null.
        if(in.dataAvail() > 0) {
            smartLinkData = in.readString();
        }
    }

    /**
     * Background payloads carry their data at the top level; foreground ones carry it under
     * content.
     */
    EngageNotificationAction(BackgroundPayload notification, NotificationActionType type) {
        this((BasePayload)notification);
        notificationData = notification.data;
        this.type = type;
    }

    EngageNotificationAction(ForegroundPayload notification, NotificationActionType type) {
        this(notification);
        this.type = type;
        this.notificationData = notification.content.data;

        // For EXPIRED with expiration info, its callToAction replaces the content one even when it
        // is null. The message is replaced only when the expiration message is non-empty;
        // otherwise the content message set earlier stays.
        if(NotificationActionType.EXPIRED.equals(type)) {
            ForegroundPayload.ForegroundContent.ExpirationInfo exp = notification.content.expiration;
            if(exp != null) {
                callToAction = exp.text;
                if(!TextUtils.isEmpty(exp.title)) {
                    this.message = notification.content.expiration.title;
                }
            } else {
                this.callToAction = notification.content.text;
            }
        } else {
            this.callToAction = notification.content.text;
        }

    }

    EngageNotificationAction(InAppPayload notification, BaseButton button) {
        // The chained constructor already sets the content fields. The button values then override
        // url, label, text and action data.
        this(notification, button.action);
        // Non-ASCII characters are removed from button labels before they are stored.
        this.url = EngageUtil.stripNonAscii(button.label);
        this.label = button.deeplink;
        this.buttonText = button.launchUrl;
        this.type = button.action;
        this.actionData = button.data;
    }

    /**
     * url may be null; the two-argument overload passes null.
     */
    EngageNotificationAction(InAppPayload notification, NotificationActionType type, String url) {
        this(notification);
        this.type = type;
        this.url = EngageUtil.stripNonAscii(url);

        InAppContent content = notification.content;
        this.notificationData = content.data;
        this.destinationUrl = content.templateId;
        this.message = content.title;
        this.deferredLink = content.subtitle;
        this.callToAction = content.text;
    }

    EngageNotificationAction(InAppPayload notification, NotificationActionType type) {
        this(notification, type, null);
    }

    EngageNotificationAction(ForegroundPayload notification, BaseButton button) {
        this(notification, button.action);
        this.url = EngageUtil.stripNonAscii(button.label);
        this.label = button.deeplink;
        this.buttonText = button.launchUrl;
        this.type = button.action;
        this.actionData = button.data;
    }

    /**
     * Fields common to every payload. type and userId must be non-null here because
     * toString() is called on them.
     */
    private EngageNotificationAction(BasePayload notification) {
        id = notification.client;
        title = notification.transactionId;
        actionUrl = notification.type.toString();
        notificationUrl = notification.userId.toString();
        silent = notification.taggedUser;

        if(notification.campaign != null) {
            campaignData = notification.campaign.toJson();
        }
        if(notification.utm != null) {
            utmData = notification.utm.toJson();
        }

        displayTime = notification.getSentDate();
        // The receive time is the local time parsed with DATE_FORMAT, so it has the same precision
        // a parcelled copy would have.
        receivedTime = EngageUtil.parseDate(EngageConstants.DATE_FORMAT, EngageUtil.getLocalTime());
    }

    private EngageNotificationAction(ForegroundPayload notification) {
        this((BasePayload)notification);

        this.destinationUrl = notification.content.templateId;
        this.message = notification.content.title;
        this.deferredLink = notification.content.subtitle;
        this.trackingId = notification.content.channelId;
        this.dismissible = notification.content.delayed;
    }

    public String getTitle() {
        return title;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public String getNotificationUrl() {
        return notificationUrl;
    }

    public JSONObject getUtmData() {
        return utmData;
    }

    public boolean isDismissible() {
        return dismissible;
    }

    public JSONObject getActionData() {
        return actionData;
    }

    public NotificationActionType getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public JSONObject getCampaignData() {
        return campaignData;
    }

    public String getTrackingId() {
        return trackingId;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public Date getReceivedTime() {
        return receivedTime;
    }

    public String getButtonText() {
        return buttonText;
    }

    public JSONObject getNotificationData() {
        return notificationData;
    }

    public Date getDisplayTime() {
        return displayTime;
    }

    public String getDeferredLink() {
        return deferredLink;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        // The write order is the layout the Parcel constructor reads back. Change both together.
        out.writeString(id);
        out.writeString(title);
        out.writeString(destinationUrl);
        out.writeString(message);
        out.writeString(callToAction);
        out.writeString(url);
        out.writeString(label);
        out.writeString(buttonText);
        out.writeString(trackingId);
        out.writeString(actionUrl);
        out.writeString(notificationUrl);
        out.writeString(String.valueOf(dismissible));
        out.writeString(String.valueOf(silent));
        // type must be non-null here. On read, this text is handed to
        // NotificationActionType.fromLabel.
        out.writeString(type.toString());
        out.writeString((actionData != null) ? actionData.toString() : "");
        out.writeString((notificationData != null) ? notificationData.toString() : "");
        out.writeString((campaignData != null) ? campaignData.toString() : "");
        out.writeString((utmData != null) ? utmData.toString() : "");
        out.writeString(EngageUtil.formatDate(EngageConstants.DATE_FORMAT, displayTime));
        out.writeString(EngageUtil.formatDate(EngageConstants.DATE_FORMAT, receivedTime));
        // These two are written as "" instead of null, so a copy read back holds "" where the
        // original held null.
        out.writeString(TextUtils.isEmpty(deferredLink) ? "" : deferredLink);
        out.writeString(!TextUtils.isEmpty(smartLinkData) ? smartLinkData : "");
    }

    /**
     * Every element is built through the Parcel constructor.
     */
    public static final Parcelable.Creator<EngageNotificationAction> CREATOR = new Parcelable.Creator<EngageNotificationAction>() {
        public EngageNotificationAction createFromParcel(Parcel in) {
            return new EngageNotificationAction(in);
        }

        public EngageNotificationAction[] newArray(int size) {
            return new EngageNotificationAction[size];
        }
    };

    public String getDestinationUrl() {
        return destinationUrl;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public String getMessage() {
        return message;
    }
}
