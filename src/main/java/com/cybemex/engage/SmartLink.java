/*
 * Serializable description of a smart link click: its ids, routing target (action, deep link,
 * fallback), version limits, dates, and attached campaign, UTM and data objects. It is built
 * either from an install-tracking request or from JSON, and it exposes read-only getters. toJson
 * writes the keys the JSON constructor reads, so a link can be saved as a string and restored
 * through fromJson.
 */
package com.cybemex.engage;

import android.util.Log;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartLink implements Serializable {
	private String id;
	private String clickId;
	private String transactionId;
	private String referrer;
	private boolean appInstalled;
	private String client;
	private String channel;
	private ActionType action;
	private String deeplink;
	private LaunchTarget fallback;
	private String fallbackUrl;
	private String storeUrl;
	private String minimumClientVersion;
	private String maximumClientVersion;
	private boolean promptToUpdate;
	private String updatePromptMessage;
	private String userId;
	private Date clickDate;
	private Date createdDate;
	private boolean deeplinkEnabled;
	private boolean expired;
	private JSONObject data;
	private JSONObject campaign;
	private JSONObject utm;
	private String shortUrl;

	/**
	 * Throws only when the text is not valid JSON. Missing required keys are logged by the
	 * constructor instead, which leaves a partly filled link.
	 */
	public static SmartLink fromJson(String json) throws JSONException {
		return new SmartLink(json);
	}

	/**
	 * Copies the request's link details. deeplinkEnabled is forced on, and appInstalled is true
	 * only for an INSTALL event. storeUrl, createdDate, expired and the update-prompt fields keep
	 * their defaults.
	 */
	SmartLink(AppInstallTrackingRequest request) {
		id = request.smartLinkId;
		clickId = request.smartLinkClickId;
		transactionId = request.transactionId;
		shortUrl = request.smartLinkUrl;
		referrer = request.referrer;
		client = request.client;
		channel = request.channel;
		action = request.action;
		deeplink = request.deeplink;
		fallback = request.fallback;
		fallbackUrl = request.fallbackUrl;
		minimumClientVersion = request.minimumClientVersion;
		maximumClientVersion = request.maximumClientVersion;
		userId = request.userId;
		clickDate = request.clickDate;
		deeplinkEnabled = true;
		appInstalled = request.installType == LifecycleEvent.INSTALL;
		data = request.data;
		campaign = request.campaign;
		utm = request.utm;
	}

	SmartLink(String json) throws JSONException {
		this(new JSONObject(json), null);
	}

	/**
	 * transactionId, shortUrl, deeplink, fallback and fallbackUrl are required. The first one
	 * missing throws, the exception is logged, and every later field keeps its Java default; for
	 * example, a missing shortUrl leaves action and clickDate null.
	 */
	SmartLink(JSONObject json, String referrer) {
		try {
			this.id = json.optString("id");
			this.clickId = json.optString("clickId");
			this.client = json.optString("client");
			this.transactionId = json.getString("transactionId");
			this.shortUrl = json.getString("shortUrl");
			// A referrer stored in the JSON wins over the argument. The String constructor passes
			// null, so there an absent key leaves the referrer null.
			this.referrer = json.optString("referrer", referrer);
			this.channel = json.optString("channel");
			// An absent action means DEEPLINK.
			this.action = json.has("action") ? ActionType.fromValue(json.getString("action")) : ActionType.DEEPLINK;
			this.deeplink = json.getString("deeplink");
			this.fallback = LaunchTarget.fromLabel(json.getString("fallback"));
			this.fallbackUrl = json.getString("fallbackUrl");
			this.storeUrl = json.optString("storeUrl");
			this.minimumClientVersion = json.optString("minimumClientVersion");
			this.maximumClientVersion = json.optString("maximumClientVersion");
			this.updatePromptMessage = json.optString("updatePromptMessage");
			this.userId = json.optString("userId");
			// An absent click time falls back to the moment of parsing.
			this.clickDate = new Date(json.optLong("clickDate", System.currentTimeMillis()));
			// Only a positive epoch-millis value becomes a date; 0 or an absent key gives null.
			// toJson writes that null back as 0, so it survives a round trip.
			this.createdDate = json.optLong("createdDate", 0) > 0 ? new Date(json.getLong("createdDate")) : null;
			this.appInstalled = json.optBoolean("appInstalled", false);
			// Defaults to true, matching the request constructor.
			this.deeplinkEnabled = json.optBoolean("deeplinkEnabled", true);
			this.expired = json.optBoolean("expired", false);
			this.promptToUpdate = json.optBoolean("promptToUpdate", false);
			this.data = json.optJSONObject("data");
			this.campaign = json.optJSONObject("campaign");
			this.utm = json.optJSONObject("utm");
		} catch (JSONException e) {
			Log.e("ENGAGE-SmartLink", "Error creating SmartLink from JSON", e);
		}
	}

	public ActionType getAction() {
		return action;
	}

	public JSONObject getCampaign() {
		return campaign;
	}

	public String getChannel() {
		return channel;
	}

	public String getClickId() {
		return clickId;
	}

	public String getClient() {
		return client;
	}

	public JSONObject getData() {
		return data;
	}

	public String getDeeplink() {
		return deeplink;
	}

	public LaunchTarget getFallback() {
		return fallback;
	}

	public String getFallbackUrl() {
		return fallbackUrl;
	}

	public String getId() {
		return id;
	}

	public String getMaximumClientVersion() {
		return maximumClientVersion;
	}

	public String getMinimumClientVersion() {
		return minimumClientVersion;
	}

	public String getReferrer() {
		return referrer;
	}

	public String getShortUrl() {
		return shortUrl;
	}

	public String getStoreUrl() {
		return storeUrl;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public String getUpdatePromptMessage() {
		return updatePromptMessage;
	}

	public String getUserId() {
		return userId;
	}

	public JSONObject getUtm() {
		return utm;
	}

	public boolean isPromptToUpdate() {
		return promptToUpdate;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			json.put("clickId", clickId);
			json.put("client", client);
			json.put("transactionId", transactionId);
			json.put("shortUrl", shortUrl);
			json.put("referrer", referrer);
			json.put("channel", channel);
			// The action is written through its toString form.
			json.put("action", action.toString());
			json.put("deeplink", deeplink);
			json.put("fallback", fallback);
			json.put("fallbackUrl", fallbackUrl);
			json.put("storeUrl", storeUrl);
			json.put("minimumClientVersion", minimumClientVersion);
			json.put("maximumClientVersion", maximumClientVersion);
			json.put("updatePromptMessage", updatePromptMessage);
			json.put("userId", userId);
			// Dates go out as epoch milliseconds, the form the JSON constructor reads back.
			json.put("clickDate", clickDate.getTime());
			json.put("createdDate", createdDate != null ? createdDate.getTime() : 0);
			json.put("appInstalled", appInstalled);
			json.put("deeplinkEnabled", deeplinkEnabled);
			json.put("appInstalled", appInstalled);
			json.put("expired", expired);
			json.put("promptToUpdate", promptToUpdate);
			json.put("data", data);
			json.put("campaign", campaign);
			// Null JSON objects are left out, because put removes a key given null.
			json.put("utm", utm);
		} catch (Exception e) {
			Log.e("ENGAGE-SmartLink", "Error converting SmartLink to JSON", e);
		}
		return json;
	}
}
