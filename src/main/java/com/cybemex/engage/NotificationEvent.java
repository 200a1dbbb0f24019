/*
 * Holds one delivery receipt or action event for a notification and turns it into the JSON body
 * that is posted and kept in the retry queue. The action, stored-notification and payload
 * constructors all delegate to the full constructor, which fills the derived fields: the local
 * received time, a random transaction id when none is given, and the registration state of the
 * cached user. fromJson rebuilds an event from a queued entry, and toJson writes the same keys
 * back, so the two must stay in step. getKey joins action and transaction id and is the queue's
 * dedupe key, while retry counts resends across queue cycles.
 */
package com.cybemex.engage;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains all the required data to send a Delivery Receipt or Action Event
 */
final class NotificationEvent extends BaseRequest {

    private String clientId;

    /**
     * Package-visible so the sender can reset it to the current time before each resend.
     */
    String receivedDate;

    private String type;

    /**
     * Set in this file only by fromJson; newly built events leave it null, so toJson omits the
     * key.
     */
    String subType;

    private String action;

    private String registrationState;

    private UUID userId;

    private boolean taggedUser;

    private JSONObject button;

    private JSONObject data;

    private BasePayload.CampaignInfo campaign;

    private BasePayload.UtmParams utm;

    private String transactionId;

    /**
     * Resend counter, incremented by the sender's listeners; an event whose count is above 5 is
     * dropped. It is written into the JSON, so the cap carries over through the stored queue.
     */
    int retry;

    private Date sentDate;

    /**
     * Used only by fromJson, which fills every field itself; no derived values are computed here.
     */
    private NotificationEvent(final Context context) {
        super(context);
    }

    NotificationEvent(final Context context, final String eventName,
                             final EngageNotificationAction action, final JSONObject actionData) {

        // UUID.fromString throws IllegalArgumentException if that value is not UUID text, so
        // construction fails before the button is built.
        this(context, action.getTitle(), eventName, UUID.fromString(action.getNotificationUrl()),
                action.getId(), action.taggedUser, action.getActionUrl(), action.getCampaignData(),
                action.getUtmData(), action.getDisplayTime(), actionData);
        // Optional keys are added only when non-empty. If any put throws, button stays null and
        // the event is still sent without it.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("label", EngageUtil.stripNonAscii(action.getUrl()));
            jsonObject.put("action", action.getType().toString());
            if(!TextUtils.isEmpty(action.getLabel())) {
                jsonObject.put("deeplink", action.getLabel());
            }
            if(!TextUtils.isEmpty(action.getButtonText())) {
                jsonObject.put("launchUrl", action.getButtonText());
            }
            if(action.getActionData() != null){
                jsonObject.put("data", action.getActionData());
            }
            button = jsonObject;
        } catch (final Exception e) {
            Log.e("ENGAGE-NotifEvent", "Error parsing button for DR");
        }
    }

    NotificationEvent(final Context context, final String eventName, final ActiveNotifManager.StoredNotification storedNotification) {

        this(context, storedNotification.transactionId, eventName, storedNotification.userId, storedNotification.client,
                storedNotification.taggedUser, storedNotification.type, storedNotification.campaign.toJson(),
                storedNotification.utm.toJson(), storedNotification.sentDate, null);
    }

    NotificationEvent(final Context context, final String eventName, final BasePayload basePayload) {

        this(context, eventName, basePayload, null);

    }

    NotificationEvent(final Context context, final String eventName, final BasePayload basePayload, final JSONObject data) {

        // Campaign and UTM are optional here. A null passes through and leaves the field unset.
        this(context, basePayload.transactionId, eventName, basePayload.userId, basePayload.client,
                basePayload.taggedUser, basePayload.type.toString(), basePayload.campaign != null ? basePayload.campaign.toJson() : null,
                basePayload.utm != null ? basePayload.utm.toJson() : null, basePayload.getSentDate(), data);
    }

    NotificationEvent(final Context context, final String transactionId, final String eventName, final UUID userId,
                             final String clientId, final boolean taggedUser, final String type, final JSONObject campaign, final JSONObject utm,
                             final Date sentDate, final JSONObject data) {
        super(context);

        this.clientId= clientId;
        // The event name is stored as action after non-ASCII is stripped. The receivedDate field
        // is always the current local time at construction.
        this.action = EngageUtil.stripNonAscii(eventName);
        this.receivedDate = EngageUtil.getLocalTime();
        this.type = type;
        this.userId= userId;
        this.taggedUser= taggedUser;
        this.retry = 0;
        this.sentDate= sentDate;
        // A null or empty transaction id is replaced by a random UUID, so getKey still has a
        // transaction part.
        this.transactionId = TextUtils.isEmpty(transactionId) ? EngageUtil.randomUuid() : transactionId;
        // When no cached user matches userId, registrationState stays null. JSONObject.put drops
        // null values, so toJson then sends no registrationState key.
        final UserData user = PreferencesCache.getInstance(context).getUser(this.userId);
        if (user != null) {
            this.registrationState = user.getRegistrationState().toString();
        }
        if (data != null) {
            this.data = data;
        }
        // Campaign and UTM arrive as JSON and are parsed back into objects; a null leaves the
        // field unset.
        if(campaign != null){
            this.campaign = BasePayload.CampaignInfo.fromJson(campaign);
        }
        if(utm != null){
            this.utm = BasePayload.UtmParams.fromJson(utm);
        }
    }

    /**
     * Converts a JSON String in to an instance of the class. This is used to read the failed
     * DRs from the queue
     * @param context Android application context
     * @param drJson JSON of the DR from the queue
     * @return An instance of the NotificationEvent class
     * @throws JSONException if the user id or sent date cannot be read
     */
    static NotificationEvent fromJson(final Context context, final JSONObject drJson) throws JSONException {

        final NotificationEvent notificationEvent = new NotificationEvent(context);
        // optString returns "" for a missing key, so a restored event holds empty strings rather
        // than nulls here, and toJson writes them back as "".
        notificationEvent.clientId = drJson.optString("client");
        notificationEvent.action = drJson.optString("action");
        notificationEvent.receivedDate = drJson.optString("receivedDate");
        notificationEvent.type = drJson.optString("type");
        notificationEvent.subType = drJson.optString("subType");
        // Unlike the full constructor, a missing transaction id is not replaced, so the key ends
        // in an empty part, e.g. "open-".
        notificationEvent.transactionId = drJson.optString("transactionId");
        notificationEvent.registrationState = drJson.optString("registrationState");
        // Malformed UUID text here throws IllegalArgumentException out of this method.
        notificationEvent.userId = drJson.has("userId") ? UUID.fromString(drJson.getString("userId")) : null;
        notificationEvent.taggedUser = drJson.optBoolean("taggedUser");
        // Restoring retry keeps the drop-after-5 rule across queue reloads.
        notificationEvent.retry = drJson.optInt("retry", 0);
        notificationEvent.campaign =  BasePayload.CampaignInfo.fromJson(drJson.optJSONObject("campaign"));
        notificationEvent.utm = BasePayload.UtmParams.fromJson(drJson.optJSONObject("utm"));
        notificationEvent.button = drJson.optJSONObject("button");
        notificationEvent.data = drJson.optJSONObject("data");
        // A bad sentDate is logged and left null, so the queued event is kept without it and
        // toJson omits the key.
        if(drJson.has("sentDate")) {
            try {
                notificationEvent.sentDate = EngageUtil.parseDate(EngageConstants.DATE_FORMAT, drJson.getString("sentDate"));
            } catch (final Exception e) {
                Log.e("ENGAGE-NotifEvent", String.format(Locale.US, "Error in parsing sent date : %s",
                        drJson.getString("sentDate")), e);
            }
        }
        return notificationEvent;
    }

    @Override
    public final JSONObject toJson() {
        // Adds this event's keys to the base request JSON. If a put throws, the remaining keys are
        // skipped, but the partly filled object is still returned.
        final JSONObject eventJson = super.toJson();
        try {
            eventJson.put("client", clientId);
            eventJson.put("action", action);
            eventJson.put("receivedDate", receivedDate);
            eventJson.put("type", type);
            eventJson.put("subType", subType);
            eventJson.put("transactionId", transactionId);
            eventJson.put("registrationState", registrationState);
            eventJson.put("userId", userId);
            eventJson.put("taggedUser", taggedUser);
            eventJson.put("retry", retry);
            if(campaign != null){
                eventJson.put("campaign", campaign.toJson());
            }
            if(utm != null){
                eventJson.put("utm", utm.toJson());
            }
            if(button != null){
                eventJson.put("button", button);
            }
            if(data != null){
                eventJson.put("data", data);
            }
            if(sentDate != null){
                // Uses the same DATE_FORMAT that fromJson parses, so sentDate survives the queue
                // round trip.
                eventJson.put("sentDate", EngageUtil.formatDate(EngageConstants.DATE_FORMAT,sentDate));
            }

        } catch ( final Exception e ) {
            Log.e("ENGAGE-NotifEvent","Error populating Delivery Receipt JSON", e );
        }

        return eventJson;
    }

    final String getKey() {
        // For example, action "open" with transaction id "abc" gives "open-abc". The same receipt
        // queued twice therefore maps to one queue entry.
        return String.format("%s-%s",action, transactionId);
    }

}
