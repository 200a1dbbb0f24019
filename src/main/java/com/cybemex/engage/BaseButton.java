/*
 * Parses an in-app notification button from JSON, preferring a label in the device's language, and
 * writes the button back out as JSON.
 */
package com.cybemex.engage;

import android.util.Log;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Button definition for in-app notifications.
 */
class BaseButton {
    NotificationActionType action;
    String label;
    String launchUrl;
    String deeplink;
    JSONObject data;
    boolean dismiss;

    /**
     * Creates the given subclass by reflection, so the subclass needs an accessible no-argument
     * constructor. Any failure is logged and null is returned.
     */
    protected static BaseButton fromJson(final JSONObject json, final Class<? extends BaseButton> buttonClass) {
        String language = Locale.getDefault().getLanguage();
        try {
            BaseButton button = buttonClass.newInstance();
            String localeLabel;
            // With a device language of "fr", a "label_fr" key wins over "label". If neither key
            // exists, label is null.
            if (json.has(String.format("label_%s", language))) {
                localeLabel = String.format("label_%s", language);
                button.label = json.optString(localeLabel);
            } else if (json.has("label")) {
                button.label = json.optString("label");
            } else {
                button.label = null;
            }

            button.launchUrl = json.optString("launchUrl", null);
            button.deeplink = json.optString("deeplink", null);
            // When the keys are absent, dismiss defaults to true and action to the "dismiss"
            // label.
            button.dismiss = json.optBoolean("dismiss", true);
            button.action = NotificationActionType.fromLabel(json.optString("action", "dismiss"));
            button.data = json.optJSONObject("data");

            return button;
        } catch (Exception e) {
            Log.e("ENGAGE-BaseButton", "Error creating button from JSON", e);
        }
        return null;
    }

    /**
     * The label is always written under plain "label", so a localized label is saved back as the
     * default one.
     */
    protected JSONObject toJson() {
        JSONObject buttonJson = new JSONObject();

        try {
            buttonJson.put("label", label);
            buttonJson.put("action", action.toString());
            buttonJson.put("launchUrl", launchUrl);
            buttonJson.put("deeplink", deeplink);
            buttonJson.put("dismiss", dismiss);
            buttonJson.put("data", data);
        } catch (Exception e) {
            Log.e("ENGAGE-BaseButton", "Error populating button from JSON", e);
        }

        return buttonJson;
    }
}
