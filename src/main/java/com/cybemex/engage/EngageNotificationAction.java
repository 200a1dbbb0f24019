/*
 * Captures an action or event on a notification (its kind, texts, links and JSON payload data) as
 * a Parcelable value that can be passed in Intents or across processes. Package-private
 * constructors build it from background, foreground or in-app payloads and optional buttons. Each
 * chains to a private constructor for the fields all payloads share, then sets the
 * payload-specific ones. writeToParcel and the Parcel constructor must handle the same fields in
 * the same order. Null JSON objects are sent as empty strings, and booleans and dates are sent as
 * strings.
 */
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

    private String client;
    private String transactionId;
    private String templateId;
    private String title;
    private String text;
    private String buttonLabel;
    private String deeplink;
    private String launchUrl;
    private String channelId;
    private boolean delayed;
    private JSONObject actionData;
    private JSONObject notificationData;
    private JSONObject campaignData;
    private JSONObject utmData;
    private String payloadType;
    private String userId;
    private String subtitle;
    private String smartLinkData;
    boolean taggedUser;
    private Date displayTime;
    private Date receivedTime;
    private NotificationActionType type;

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or moving a field on one
     * side alone shifts every later read.
     */
    public EngageNotificationAction(Parcel in) {
        client = in.readString();
        transactionId = in.readString();
        templateId = in.readString();
        title = in.readString();
        text = in.readString();
        buttonLabel = in.readString();
        deeplink = in.readString();
        launchUrl = in.readString();
        channelId = in.readString();
        payloadType = in.readString();
        userId = in.readString();
        // Booleans travel as "true" or "false" strings; anything else, including null, reads as
        // false.
        delayed = Boolean.parseBoolean(in.readString());
        taggedUser = Boolean.parseBoolean(in.readString());
        // The label read here is what writeToParcel produced with type.toString().
        type = NotificationActionType.fromLabel(in.readString());

        String atData = in.readString();
        // An empty string stands for a null object on the writing side, so it is left null rather
        // than parsed. A malformed string is logged and also leaves the field null.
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

        String schedDate = in.readString();
        // Dates are written with the same DATE_FORMAT, so only the precision that format keeps
        // survives the round trip.
        displayTime = EngageUtil.parseDate(EngageConstants.DATE_FORMAT, schedDate);

        String rcvDate = in.readString();
        receivedTime = EngageUtil.parseDate(EngageConstants.DATE_FORMAT, rcvDate);

        // The trailing fields may be absent from the parcel
        if(in.dataAvail() > 0) {
            // writeToParcel sends an unset subtitle as an empty string, so here it comes back as
            // "" rather than null.
            subtitle = in.readString();
        }

        // Each trailing read is guarded on its own, so a parcel that ends after subtitle still
        // loads and smartLinkData stays null.
        if(in.dataAvail() > 0) {
            smartLinkData = in.readString();
        }
    }

    EngageNotificationAction(BackgroundPayload notification, NotificationActionType type) {
        // The cast picks the private BasePayload constructor for the shared fields. This
        // constructor sets no title, text or template fields.
        this((BasePayload)notification);
        notificationData = notification.data;
        this.type = type;
    }

    EngageNotificationAction(ForegroundPayload notification, NotificationActionType type) {
        this(notification);
        this.type = type;
        this.notificationData = notification.content.data;

        // For EXPIRED with expiration info, its text replaces the content one even when it
        // is null. The title is replaced only when the expiration title is non-empty;
        // otherwise the content title set earlier stays.
        if(NotificationActionType.EXPIRED.equals(type)) {
            ForegroundPayload.ForegroundContent.ExpirationInfo exp = notification.content.expiration;
            if(exp != null) {
                text = exp.text;
                if(!TextUtils.isEmpty(exp.title)) {
                    this.title = notification.content.expiration.title;
                }
            } else {
                this.text = notification.content.text;
            }
        } else {
            this.text = notification.content.text;
        }

    }

    EngageNotificationAction(InAppPayload notification, BaseButton button) {
        // The chained constructor already sets the content fields. The button values then override
        // buttonLabel, deeplink, launchUrl and action data.
        this(notification, button.action);
        // Non-ASCII characters are removed from button labels before they are stored.
        this.buttonLabel = EngageUtil.stripNonAscii(button.label);
        this.deeplink = button.deeplink;
        this.launchUrl = button.launchUrl;
        this.type = button.action;
        this.actionData = button.data;
    }

    /**
     * buttonLabel may be null; the two-argument overload passes null.
     */
    EngageNotificationAction(InAppPayload notification, NotificationActionType type, String buttonLabel) {
        this(notification);
        this.type = type;
        this.buttonLabel = EngageUtil.stripNonAscii(buttonLabel);

        // In-app content supplies no channelId or delayed flag, so those keep their defaults here.
        InAppContent content = notification.content;
        this.notificationData = content.data;
        this.templateId = content.templateId;
        this.title = content.title;
        this.subtitle = content.subtitle;
        this.text = content.text;
    }

    EngageNotificationAction(InAppPayload notification, NotificationActionType type) {
        this(notification, type, null);
    }

    EngageNotificationAction(ForegroundPayload notification, BaseButton button) {
        this(notification, button.action);
        // Works like the in-app button constructor: the chained constructor sets the content
        // fields, then the button values override the label, links, type and action data.
        this.buttonLabel = EngageUtil.stripNonAscii(button.label);
        this.deeplink = button.deeplink;
        this.launchUrl = button.launchUrl;
        this.type = button.action;
        this.actionData = button.data;
    }

    /**
     * Fields common to every payload. type and userId must be non-null here because
     * toString() is called on them.
     */
    private EngageNotificationAction(BasePayload notification) {
        client = notification.client;
        transactionId = notification.transactionId;
        // payloadType and userId are stored as strings so writeToParcel can write them directly.
        payloadType = notification.type.toString();
        userId = notification.userId.toString();
        taggedUser = notification.taggedUser;

        if(notification.campaign != null) {
            // Campaign and UTM data are kept as JSON and stay null when the payload has none.
            campaignData = notification.campaign.toJson();
        }
        if(notification.utm != null) {
            utmData = notification.utm.toJson();
        }

        displayTime = notification.getSentDate();
        // The received time is the current local time, formatted and reparsed with DATE_FORMAT, so
        // it has only that format's precision.
        receivedTime = EngageUtil.parseDate(EngageConstants.DATE_FORMAT, EngageUtil.getLocalTime());
    }

    private EngageNotificationAction(ForegroundPayload notification) {
        // The cast is required: without it, this(notification) would resolve to this same
        // constructor, which Java rejects as recursive.
        this((BasePayload)notification);

        this.templateId = notification.content.templateId;
        this.title = notification.content.title;
        this.subtitle = notification.content.subtitle;
        this.channelId = notification.content.channelId;
        // Only foreground payloads set delayed; other actions keep false unless restored from a
        // parcel.
        this.delayed = notification.content.delayed;
    }

    public String getTitle() {
        return transactionId;
    }

    public String getActionUrl() {
        return payloadType;
    }

    public String getNotificationUrl() {
        return userId;
    }

    public JSONObject getUtmData() {
        return utmData;
    }

    public boolean isDismissible() {
        return delayed;
    }

    public JSONObject getActionData() {
        return actionData;
    }

    public NotificationActionType getType() {
        return type;
    }

    public String getUrl() {
        return buttonLabel;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to flag.
        return 0;
    }

    public JSONObject getCampaignData() {
        return campaignData;
    }

    public String getTrackingId() {
        return channelId;
    }

    public String getId() {
        return client;
    }

    public String getLabel() {
        return deeplink;
    }

    public Date getReceivedTime() {
        return receivedTime;
    }

    public String getButtonText() {
        return launchUrl;
    }

    public JSONObject getNotificationData() {
        return notificationData;
    }

    public Date getDisplayTime() {
        return displayTime;
    }

    public String getDeferredLink() {
        // Returns subtitle, which is empty rather than null after a parcel round trip when it was
        // unset.
        return subtitle;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeString(client);
        out.writeString(transactionId);
        out.writeString(templateId);
        out.writeString(title);
        out.writeString(text);
        out.writeString(buttonLabel);
        out.writeString(deeplink);
        out.writeString(launchUrl);
        out.writeString(channelId);
        out.writeString(payloadType);
        out.writeString(userId);
        out.writeString(String.valueOf(delayed));
        out.writeString(String.valueOf(taggedUser));
        // type must be non-null here, since toString() is called on it.
        out.writeString(type.toString());
        // Null JSON objects become empty strings, which the Parcel constructor turns back into
        // null.
        out.writeString((actionData != null) ? actionData.toString() : "");
        out.writeString((notificationData != null) ? notificationData.toString() : "");
        out.writeString((campaignData != null) ? campaignData.toString() : "");
        out.writeString((utmData != null) ? utmData.toString() : "");
        out.writeString(EngageUtil.formatDate(EngageConstants.DATE_FORMAT, displayTime));
        out.writeString(EngageUtil.formatDate(EngageConstants.DATE_FORMAT, receivedTime));
        // Both trailing strings are always written, even when empty, so a parcel from this method
        // always has them for the guarded reads.
        out.writeString(TextUtils.isEmpty(subtitle) ? "" : subtitle);
        out.writeString(!TextUtils.isEmpty(smartLinkData) ? smartLinkData : "");
    }

    /**
     * Parcelable requires this public static CREATOR; createFromParcel delegates to the Parcel
     * constructor.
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
        return templateId;
    }

    public String getCallToAction() {
        return text;
    }

    public String getMessage() {
        return title;
    }
}
