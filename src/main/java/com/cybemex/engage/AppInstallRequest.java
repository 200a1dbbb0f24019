/*
 * Carries the smart link attribution for one install: the SmartLink constructor copies its fields
 * and takes the install date, but does not set installType. fromJson and toJson store it as a flat
 * JSON object, with the three enum fields as their string forms and the install date as epoch
 * milliseconds. toString returns that JSON text.
 */
package com.cybemex.engage;

import android.util.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Smart link attribution data recorded for an app install, serializable to and from JSON.
 */
public class AppInstallRequest {
    String smartLinkId;
    String smartLinkClickId;
    String smartLinkUrl;
    String referrer;
    String client;
    String transactionId;
    String channel;
    ActionType action;
    String deeplink;
    LaunchTarget fallback;
    String fallbackUrl;
    String minimumClientVersion;
    String maximumClientVersion;
    LifecycleEvent installType;
    JSONObject campaign;
    JSONObject utm;
    JSONObject data;
    Date installDate;

    /**
     * Leaves every field null; fromJson fills the fields in afterwards.
     */
    public AppInstallRequest() {}

    /**
     * Copies every link field from the SmartLink; installType stays null.
     */
    public AppInstallRequest(SmartLink smartLinkHandler, Date installDate) {
        this.smartLinkId = smartLinkHandler.getId();
        this.smartLinkClickId = smartLinkHandler.getClickId();
        this.smartLinkUrl = smartLinkHandler.getShortUrl();
        this.referrer = smartLinkHandler.getReferrer();
        this.client = smartLinkHandler.getClient();
        this.transactionId = smartLinkHandler.getTransactionId();
        this.channel = smartLinkHandler.getChannel();
        this.action = smartLinkHandler.getAction();
        this.deeplink = smartLinkHandler.getDeeplink();
        this.fallback = smartLinkHandler.getFallback();
        this.fallbackUrl = smartLinkHandler.getFallbackUrl();
        this.minimumClientVersion = smartLinkHandler.getMinimumClientVersion();
        this.maximumClientVersion = smartLinkHandler.getMaximumClientVersion();
        this.campaign = smartLinkHandler.getCampaign();
        this.utm = smartLinkHandler.getUtm();
        this.data = smartLinkHandler.getData();

        this.installDate = installDate;
    }

    /**
     * Generates an AppInstallRequest object from a JSONObject
     * @param objectString json string of AppInstallRequest object
     * @return the parsed AppInstallRequest object
     * @throws JSONException if the string is not valid JSON or a required field is missing
     */
    static AppInstallRequest fromJson(String objectString) throws JSONException {
        // referrer, transactionId, channel and installDate are read with getString or getLong and
        // throw when missing; the other strings become an empty string when absent, and campaign,
        // utm and data become null.
        JSONObject jsonObject = new JSONObject(objectString);
        AppInstallRequest appInstallRequest = new AppInstallRequest();

        appInstallRequest.smartLinkId = jsonObject.optString("smartLinkId");
        appInstallRequest.smartLinkClickId = jsonObject.optString("smartLinkClickId");
        appInstallRequest.smartLinkUrl = jsonObject.optString("smartLinkUrl");
        appInstallRequest.referrer = jsonObject.getString("referrer");
        appInstallRequest.client = jsonObject.optString("client");
        appInstallRequest.transactionId = jsonObject.getString("transactionId");
        appInstallRequest.channel = jsonObject.getString("channel");
        // action, fallback and installType are resolved from their stored labels, with an empty
        // string passed when the key is absent.
        appInstallRequest.action = ActionType.fromValue(jsonObject.optString("action"));
        appInstallRequest.deeplink = jsonObject.optString("deeplink");
        appInstallRequest.fallback = LaunchTarget.fromLabel(jsonObject.optString("fallback"));
        appInstallRequest.fallbackUrl = jsonObject.optString("fallbackUrl");
        appInstallRequest.minimumClientVersion = jsonObject.optString("minimumClientVersion");
        appInstallRequest.maximumClientVersion = jsonObject.optString("maximumClientVersion");
        appInstallRequest.installType = LifecycleEvent.fromLabel(jsonObject.optString("installType"));
        appInstallRequest.campaign = jsonObject.optJSONObject("campaign");
        appInstallRequest.utm = jsonObject.optJSONObject("utm");
        appInstallRequest.data = jsonObject.optJSONObject("data");
        // installDate is epoch milliseconds, matching what toJson writes. Example: a stored 1000
        // gives a Date one second after the epoch.
        appInstallRequest.installDate = new Date(jsonObject.getLong("installDate"));

        return appInstallRequest;
    }

    /**
     * Generates a JSONObject from AppInstallRequest object
     * @return JSONObject from AppInstallRequest object
     */
    final JSONObject toJson() {
        // A JSONException is logged and the object comes back with only the fields put before it.
        // put with a null value removes the key, so null fields are left out, and fromJson then
        // treats a missing referrer, transactionId or channel as an error.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("smartLinkId", this.smartLinkId);
            jsonObject.put("smartLinkClickId", this.smartLinkClickId);
            jsonObject.put("smartLinkUrl", this.smartLinkUrl);
            jsonObject.put("referrer", this.referrer);
            jsonObject.put("client", this.client);
            jsonObject.put("transactionId", this.transactionId);
            jsonObject.put("channel", this.channel);
            jsonObject.put("action", this.action.toString());
            jsonObject.put("deeplink", this.deeplink);
            jsonObject.put("fallback", this.fallback.toString());
            jsonObject.put("fallbackUrl", this.fallbackUrl);
            jsonObject.put("minimumClientVersion", this.minimumClientVersion);
            jsonObject.put("maximumClientVersion", this.maximumClientVersion);
            jsonObject.put("installType", this.installType.toString());
            jsonObject.put("campaign", this.campaign);
            jsonObject.put("utm", this.utm);
            jsonObject.put("data", this.data);
            jsonObject.put("installDate", this.installDate.getTime());
        } catch (JSONException e) {
            Log.e("ENGAGE-AppInstall", "Error populating App Install Request", e);
        }
        return jsonObject;
    }

    public Date getInstallDate() {
        return this.installDate;
    }

    public LifecycleEvent getInstallType() {
        return installType;
    }

    @Override
    public String toString() {
        // Serializes the whole object, so logging an instance prints every attribution field.
        return toJson().toString();
    }
}
