/*
 * Message content parsed from and written to JSON. Title, subtitle and text are picked by device
 * language, and the remaining fields are copied as they are. toJson writes the chosen texts under
 * their plain keys only, so content that is saved and read back keeps the language picked at the
 * first parse.
 */
package com.cybemex.engage;

import android.util.Log;

import java.util.Locale;

import org.json.JSONObject;
import com.cybemex.engage.ForegroundPayload.ForegroundContent;

class ContentPayload {
	String title;
	String subtitle;
	String text;
	String imageUrl;
	private String videoUrl;
	String sound;
	String templateId;
	String minimumApplicationVersion;
	String minimumSdkVersion;
	ForegroundContent.ExpirationInfo expiration;
	JSONObject data;

	/**
	 * contentClass needs an accessible no-arg constructor. Any exception is logged and the payload
	 * is returned as far as it was filled, or null if instantiation failed. With device language
	 * "en", "title_en" is read before "title".
	 */
	static ContentPayload fromJson(JSONObject json, Class<? extends ContentPayload> contentClass) {
		// The language is read on each call, so a locale change affects only later parses.
		// Example: with language "de" and both "title_de" and "title" present, the title is the
		// "title_de" value; with neither key, the title stays null.
		String lang = Locale.getDefault().getLanguage();

		ContentPayload payload = null;
		try {
			payload = contentClass.newInstance();

			// Localized keys (e.g. "title_en") take precedence over the plain key
			String title;
			if (json.has(String.format("title_%s", lang))) {
				title = json.optString(String.format("title_%s", lang));
			} else if (json.has("title")) {
				title = json.optString("title");
			} else {
				title = null;
			}

			String subtitle;
			if (json.has(String.format("subtitle_%s", lang))) {
				subtitle = json.optString(String.format("subtitle_%s", lang));
			} else if (json.has("subtitle")) {
				subtitle = json.optString("subtitle");
			} else {
				subtitle = null;
			}

			String text;
			if (json.has(String.format("text_%s", lang))) {
				text = json.optString(String.format("text_%s", lang));
			} else if (json.has("text")) {
				text = json.optString("text");
			} else {
				text = null;
			}

			payload.title = title;
			payload.subtitle = subtitle;
			payload.text = text;

			// Unlike the texts, these strings become empty rather than null when their key is
			// absent.
			payload.imageUrl = json.optString("imageUrl");
			payload.videoUrl = json.optString("videoUrl");
			payload.sound = json.optString("sound");
			payload.templateId = json.optString("templateId");
			payload.minimumApplicationVersion = json.optString("minimumApplicationVersion");
			payload.minimumSdkVersion = json.optString("minimumSdkVersion");
			// optJSONObject returns null for a value that is not an object, so an expiration or
			// data given as a plain string ends up null.
			payload.expiration = json.has("expiration") ? ForegroundContent.ExpirationInfo.fromJson(json.optJSONObject("expiration")) : null;
			payload.data = json.has("data") ? json.optJSONObject("data") : null;
		} catch (Exception e) {
			Log.e("ENGAGE-BasePayload", "Error parsing content from JSON", e);
		}

		return payload;
	}

	/**
	 * Null fields, including a null expiration or data, are left out of the output because put
	 * removes a key given null.
	 */
	JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("title", this.title);
			json.put("subtitle", this.subtitle);
			json.put("text", this.text);
			json.put("imageUrl", this.imageUrl);
			json.put("videoUrl", this.videoUrl);
			json.put("sound", this.sound);
			json.put("templateId", this.templateId);
			json.put("minimumApplicationVersion", this.minimumApplicationVersion);
			json.put("minimumSdkVersion", this.minimumSdkVersion);
			json.put("expiration", this.expiration != null ? this.expiration.toJson() : null);
			json.put("data", this.data != null ? this.data : null);
		} catch (Exception e) {
			Log.e("ENGAGE-BasePayload", "Error populating JSON content", e);
		}

		return json;
	}
}
