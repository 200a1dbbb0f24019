/*
 * Holds the fields shared by every payload. fromJson fills a caller-chosen subclass from a JSON
 * object, and toJson writes the same keys back, so a payload can be stored as JSON and rebuilt
 * later. Nested campaign and UTM data are carried by the two small value classes below, each with
 * its own fromJson/toJson pair. Absent optional values come back as defaults. Null fields are
 * dropped from the output because JSONObject.put removes a key when given null.
 */
package com.cybemex.engage;

import android.util.Log;

import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;

class BasePayload {
	String client;
	String transactionId;
	UUID userId;
	String sentDate;
	private String application;
	long receivedTimestamp;
	int dndCount;
	int delayedCount;
	EngageConstants.DisplayState type;
	UtmParams utm;
	CampaignInfo campaign;
	boolean engageSDKPayload;
	boolean taggedUser;
	String deviceInstanceId;
	String collapseKey;
	AuthLevel state;

	/**
	 * payloadClass needs an accessible no-arg constructor. client, transactionId, application,
	 * deviceInstanceId, userId, sentDate and type are required: the first missing one throws, and
	 * later fields keep their defaults. userId must be a UUID string. The payload returns partly
	 * filled, or null only if instantiation failed.
	 */
	protected static BasePayload fromJson(JSONObject json, Class<? extends BasePayload> payloadClass) {
		BasePayload payload = null;
		try {
			payload = payloadClass.newInstance();

			payload.client = json.getString("client");
			payload.transactionId = json.getString("transactionId");
			payload.application = json.getString("application");
			payload.deviceInstanceId = json.getString("deviceInstanceId");
			payload.userId = UUID.fromString(json.getString("userId"));
			payload.sentDate = json.getString("sentDate");
			payload.engageSDKPayload = json.optBoolean("engageSDKPayload");
			payload.taggedUser = json.optBoolean("taggedUser");
			payload.type = EngageConstants.DisplayState.fromLabel(json.getString("type"));
			payload.dndCount = json.optInt("dndCount", 0);
			payload.delayedCount = json.optInt("delayedCount", 0);
			// When the key is absent, the parse time becomes the received time. JSON written by
			// toJson carries the value, so reading it again keeps the original time.
			payload.receivedTimestamp = json.optLong("receivedTimestamp", System.currentTimeMillis());

			// getString accepts either a string holding JSON or a nested object, which it returns
			// as JSON text. That is what lets the nested object written by toJson be read back
			// here.
			if (json.has("campaign")) {
				payload.campaign = CampaignInfo.fromJson(new JSONObject(json.getString("campaign")));
			}
			if (json.has("utm")) {
				payload.utm = UtmParams.fromJson(new JSONObject(json.getString("utm")));
			}
			if (json.has("collapseKey")) {
				payload.collapseKey = json.getString("collapseKey");
			}
			if (json.has("state")) {
				payload.state = AuthLevel.fromLabel(json.getString("state"));
			}
		} catch (Exception e) {
			Log.e("ENGAGE-BasePayload", "Error parsing base payload", e);
		}
		return payload;
	}

	JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("client", client);
			json.put("transactionId", transactionId);
			json.put("application", application);
			json.put("deviceInstanceId", deviceInstanceId);
			// collapseKey, state and userId are optional; when null, put removes the key, so they
			// are absent rather than null in the output.
			json.put("collapseKey", collapseKey);
			// Enum values such as state and type are serialized through their toString form.
			json.put("state", state);
			json.put("userId", userId != null ? userId.toString() : null);
			json.put("sentDate", sentDate);
			json.put("engageSDKPayload", engageSDKPayload);
			json.put("taggedUser", taggedUser);
			json.put("type", type);
			json.put("dndCount", dndCount);
			json.put("delayedCount", delayedCount);
			json.put("receivedTimestamp", receivedTimestamp);

			if (campaign != null) {
				json.put("campaign", campaign.toJson());
			}

			if (utm != null) {
				json.put("utm", utm.toJson());
			}
		} catch (Exception e) {
			Log.e("ENGAGE-BasePayload", "Error populating base payload", e);
		}
		return json;
	}

	/**
	 * Returns null here; the base payload carries no content of its own.
	 */
	protected ContentPayload getContent() {
		return null;
	}

	/**
	 * Parses sentDate with the SDK date format on every call rather than caching a Date.
	 */
	final Date getSentDate() {
		return EngageUtil.parseDate(EngageConstants.DATE_FORMAT, this.sentDate);
	}

	/**
	 * Campaign metadata copied between JSON and fields, with keys matching the field names.
	 */
	static final class CampaignInfo {
		private String id;
		private String name;
		private String trackingId;
		private String group;
		private String source;
		private String expectedTransaction;
		private String instanceId;

		/**
		 * A null object yields an instance with every field null. Otherwise each absent key
		 * becomes an empty string, so the fields are non-null after a parse.
		 */
		static CampaignInfo fromJson(JSONObject json) {
			CampaignInfo info = new CampaignInfo();
			if (json == null) return info;
			info.id = json.optString("id");
			info.name = json.optString("name");
			info.trackingId = json.optString("trackingId");
			info.group = json.optString("group");
			info.source = json.optString("source");
			info.expectedTransaction = json.optString("expectedTransaction");
			info.instanceId = json.optString("instanceId");
			return info;
		}

		final JSONObject toJson() {
			JSONObject json = new JSONObject();
			try {
				json.put("id", this.id);
				json.put("name", this.name);
				json.put("trackingId", this.trackingId);
				json.put("group", this.group);
				json.put("source", this.source);
				json.put("expectedTransaction", this.expectedTransaction);
				json.put("instanceId", this.instanceId);
			} catch (Exception e) {
				Log.e("ENGAGE-BasePayload", "Error parsing campaign object", e);
			}

			return json;
		}
	}

	/**
	 * UTM tracking values, stored in JSON under keys with a utm_ prefix while the fields drop it.
	 */
	static final class UtmParams {
		private String source;
		private String medium;
		private String campaign;
		private String content;
		private String term;

		/**
		 * Handles a null object and absent keys the same way as CampaignInfo.fromJson.
		 */
		static UtmParams fromJson(JSONObject json) {
			UtmParams params = new UtmParams();
			if (json == null) return params;
			params.source = json.optString("utm_source");
			params.medium = json.optString("utm_medium");
			params.campaign = json.optString("utm_campaign");
			params.content = json.optString("utm_content");
			params.term = json.optString("utm_term");
			return params;
		}

		final JSONObject toJson() {
			JSONObject json = new JSONObject();
			try {
				json.put("utm_source", this.source);
				json.put("utm_medium", this.medium);
				json.put("utm_campaign", this.campaign);
				json.put("utm_content", this.content);
				json.put("utm_term", this.term);
			} catch (Exception e) {
				Log.e("ENGAGE-BasePayload", "Error parsing utm object", e);
			}

			return json;
		}
	}
}
