/*
 * Takes a snapshot of app, SDK, OS, network and device details when the request is built, and
 * toJson turns it into a JSON object. Every value is read once in the constructor. A request
 * therefore reflects the device state at construction time, not at sending time.
 */
package com.cybemex.engage;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.UUID;

import org.json.JSONObject;

class BaseRequest {
	boolean pushEnabled;
	String applicationVersion;
	String sdkVersion;
	String osVersion;
	private String application;
	private String deviceName;
	private String os;
	private String timeZone;
	private String locale;
	private String connectionType;
	private String networkMode;
	private String packageName;
	private UUID deviceInstanceId;
	private static String TAG = "ENGAGE-BaseRequest";
	private String deviceModel;

	BaseRequest(Context context) {
		this.application = EngageUtil.getApplicationId(context);
		// An empty or null app version is stored as an empty string, so this key is always present
		// in the toJson output.
		this.applicationVersion = !TextUtils.isEmpty(EngageUtil.getAppVersion(context)) ? EngageUtil.getAppVersion(context) : "";
		this.sdkVersion = EngageUtil.getSdkVersion();
		this.deviceName = EngageUtil.getDeviceName();
		this.os = "Android";
		this.osVersion = EngageUtil.getOsVersion();
		this.timeZone = EngageUtil.getTimeZoneId();
		this.locale = EngageUtil.getLanguage();
		this.connectionType = EngageUtil.getNetworkTypeName(context);
		this.networkMode = EngageUtil.getNetworkMode(context);
		this.packageName = EngageUtil.getPackageName(context);
		this.deviceModel = EngageUtil.getDeviceModel();
		this.pushEnabled = EngageUtil.areNotificationsEnabled(context);
		// Read from the preference cache. A null id leaves the key out of toJson, and a UUID is
		// written in its string form.
		this.deviceInstanceId = PreferencesCache.getInstance(context).getDeviceInstanceId();
	}

	protected JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("application", this.application);
			json.put("applicationVersion", this.applicationVersion);
			json.put("sdkVersion", this.sdkVersion);
			json.put("deviceName", this.deviceName);
			json.put("os", this.os);
			json.put("osVersion", this.osVersion);
			json.put("timeZone", this.timeZone);
			json.put("locale", this.locale);
			json.put("connectionType", this.connectionType);
			json.put("networkMode", this.networkMode);
			json.put("packageName", this.packageName);
			json.put("deviceModel", this.deviceModel);
			json.put("pushEnabled", this.pushEnabled);
			json.put("deviceInstanceId", this.deviceInstanceId);
		} catch (Exception e) {
			Log.e(TAG, "Error populating JSON base Request", e);
		}
		return json;
	}
}
