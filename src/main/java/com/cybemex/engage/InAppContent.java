/*
 * Holds the parsed content of an in-app notification and converts it to and from JSON. parse()
 * runs the base parse, then reads timing, display limit, type, style and up to two buttons,
 * normalising duration, delay and button text size as it goes. toJson() writes the same fields
 * back, with the buttons under button1 and button2 and the style as a nested object. The nested
 * style and button classes read their style from a "style" object inside the JSON they are given.
 * As a result, the content style and each button's style come from different objects.
 */
package com.cybemex.engage;

import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class InAppContent extends ContentPayload {

    String footer;
    String destination;
    /**
     * parse() caps this at 60 and keeps negative values.
     */
    int delay;
    /**
     * -1 means no auto dismiss; parse() maps 0 and small positive values.
     */
    int duration;
    /**
     * Integer.MAX_VALUE when the key is absent.
     */
    int maxDisplayCount;
    boolean displayArrows;
    InAppButton primaryButton;
    InAppButton secondaryButton;
    InAppContentStyle style;
    EngageConstants.InAppType notificationType;

    /**
     * Fills the fields after the base parse. Any exception is logged, and the partly filled
     * content is still returned. A missing inAppNotificationType gives NONE, like an unknown one.
     */
    static InAppContent parse(JSONObject json) {
        // Base fields come from fromJson, and the result is cast, so it must build an
        // InAppContent.
        InAppContent content = (InAppContent) fromJson(json, InAppContent.class);

        try {
            content.footer = json.optString("footer");
            content.destination = json.optString("destination");
            // optInt and optString give 0 and an empty string for missing keys; duration and
            // maxDisplayCount use explicit defaults instead.
            content.delay = json.optInt("delay");
            content.duration = json.optInt("duration", -1);
            content.maxDisplayCount = json.optInt("maxDisplayCount", Integer.MAX_VALUE);
            content.displayArrows = json.optBoolean("displayArrows", false);
            content.notificationType = EngageConstants.InAppType.fromLabel(json.optString("inAppNotificationType"));
            content.style = InAppContentStyle.fromJson(json);

            // On tablets, a non-empty tabletImageUrl replaces the base imageUrl.
            if (EngageUtil.isTablet()) {
                String imageUrl = json.optString("tabletImageUrl");

                if (!TextUtils.isEmpty(imageUrl)) {
                    String.format(Locale.US, "Setting tablet ImageUrl=%s", imageUrl);
                    content.imageUrl = imageUrl;
                }
            }

            // a zero duration means no auto dismiss, positive durations are at least 5
            if (content.duration == 0) {
                // For example, 3 becomes 5 and 0 becomes -1, while negative values, including the
                // -1 default, pass through.
                content.duration = -1;
            } else if (content.duration > 0 && content.duration < 5) {
                content.duration = 5;
            }

            // For example, 90 becomes 60; there is no lower bound.
            if (content.delay > 60) {
                content.delay = 60;
            }

            // Buttons take the content style's font, overwriting any font in their own style, and
            // get null when the content has no style.
            String font = content.style != null ? content.style.font : null;

            if (json.has("button1")) {
                // getJSONObject throws if button1 is not an object, and the catch below then
                // leaves the secondary button unset.
                content.primaryButton = InAppButton.parseButton(json.getJSONObject("button1"));
                if (content.primaryButton.style != null) {
                    content.primaryButton.style.font = font;
                    // Button text size is capped at 14, so 18 becomes 14.
                    if (content.primaryButton.style.textSize > 14) {
                        content.primaryButton.style.textSize = 14;
                    }
                }
            }

            if (json.has("button2")) {
                content.secondaryButton = InAppButton.parseButton(json.getJSONObject("button2"));
                if (content.secondaryButton.style != null) {
                    content.secondaryButton.style.font = font;
                    if (content.secondaryButton.style.textSize > 14) {
                        content.secondaryButton.style.textSize = 14;
                    }
                }
            }
        } catch (Exception e) {
            String.format(Locale.US, "Error parsing InAppContent JSON=%s", json);
            Log.e("ENGAGE-InAppContent", "Error parsing InAppContent from JSON", e);
        }

        return content;
    }

    @Override
    JSONObject toJson() {
        // Adds the in-app fields to the base ones. duration and delay are written after
        // normalisation, so parsing the output again gives the same values.
        JSONObject json = super.toJson();

        try {
            json.put("footer", footer);
            json.put("destination", destination);
            json.put("delay", delay);
            json.put("duration", duration);
            json.put("maxDisplayCount", maxDisplayCount);
            json.put("displayArrows", displayArrows);
            // parse() reads this key back through InAppType.fromLabel.
            json.put("inAppNotificationType", notificationType.toString());

            // Buttons are omitted when null, so a later parse leaves them null.
            if (primaryButton != null) {
                json.put("button1", primaryButton.toJson());
            }

            if (secondaryButton != null) {
                json.put("button2", secondaryButton.toJson());
            }

            if (style != null) {
                json.put("style", style.toJson());
            }
        } catch (JSONException e) {
            Log.e("ENGAGE-InAppContent", "Error populating InAppContent into JSON", e);
        }

        return json;
    }

    /**
     * A button with an optional style, read from a "style" object inside the button's own JSON.
     */
    static class InAppButton extends BaseButton {

        BaseStyle style;

        public static InAppButton parseButton(JSONObject json) {
            InAppButton parsed = (InAppButton) BaseButton.fromJson(json, InAppButton.class);

            try {
                // parseStyle returns null when the button JSON has no "style" key.
                parsed.style = BaseStyle.parseStyle(json, BaseStyle.class);
            } catch (Exception e) {
                Log.e("ENGAGE-InAppContent", "Error parsing style from JSON");
            }

            return parsed;
        }

        @Override
        public JSONObject toJson() {
            JSONObject json = super.toJson();

            if (style != null) {
                try {
                    json.put("style", style.toJson());
                } catch (JSONException e) {
                    Log.e("ENGAGE-InAppContent", "Error populating Button into JSON", e);
                }
            }

            return json;
        }
    }

    /**
     * Adds title, subtitle, footer and centering settings to the base style, all read from the
     * same "style" object.
     */
    static class InAppContentStyle extends BaseStyle {

        String titleColor;
        String subtitleColor;
        String footerColor;
        int titleSize;
        int subtitleSize;
        int footerSize;
        boolean centerText;
        boolean centerTitle;
        boolean centerSubtitle;

        public static InAppContentStyle fromJson(JSONObject json) {
            InAppContentStyle parsed = (InAppContentStyle) BaseStyle.parseStyle(json, InAppContentStyle.class);

            // parsed is null when the JSON has no "style" key, and null is then returned.
            if (parsed != null) {
                try {
                    JSONObject styleJson = json.getJSONObject("style");

                    parsed.titleColor = styleJson.optString("titleColor");
                    parsed.subtitleColor = styleJson.optString("subtitleColor");
                    parsed.footerColor = styleJson.optString("footerColor");
                    parsed.titleSize = styleJson.optInt("titleSize");
                    parsed.subtitleSize = styleJson.optInt("subtitleSize");
                    parsed.footerSize = styleJson.optInt("footerSize");
                    parsed.centerText = styleJson.optBoolean("centerText", false);
                    // centerTitle and centerSubtitle copy centerText here, so the keys toJson()
                    // writes for them are not read back.
                    parsed.centerTitle = parsed.centerText;
                    parsed.centerSubtitle = parsed.centerText;
                } catch (JSONException e) {
                    String.format(Locale.US, "Error parsing InAppContentStyle JSON=%s", json);
                    Log.e("ENGAGE-InAppContent", "Error parsing InAppContentStyle", e);
                }
            }

            return parsed;
        }

        @Override
        public JSONObject toJson() {
            JSONObject json = super.toJson();

            try {
                json.put("titleColor", titleColor);
                json.put("subtitleColor", subtitleColor);
                json.put("footerColor", footerColor);
                json.put("titleSize", titleSize);
                json.put("subtitleSize", subtitleSize);
                json.put("footerSize", footerSize);
                json.put("centerTitle", centerTitle);
                json.put("centerSubtitle", centerSubtitle);
                json.put("centerText", centerText);
            } catch (Exception ex) {
                Log.e("ENGAGE-InAppContent", "Error converting InAppContentStyle to JSON", ex);
            }

            return json;
        }
    }

    /**
     * Missing string keys read as empty strings and a missing textSize reads as 0.
     */
    static class BaseStyle {

        String backgroundColor;
        String textColor;
        String font;
        int textSize;

        public static BaseStyle parseStyle(JSONObject json, Class<? extends BaseStyle> clazz) {
            BaseStyle parsed = null;

            try {
                if (json.has("style")) {
                    // The instance is built by reflection, so each subclass needs a no-argument
                    // constructor reachable from here. If "style" is not an object, getJSONObject
                    // throws after creation and the empty instance is returned.
                    parsed = clazz.newInstance();

                    parsed.backgroundColor = json.getJSONObject("style").optString("backgroundColor");
                    parsed.textColor = json.getJSONObject("style").optString("textColor");
                    parsed.font = json.getJSONObject("style").optString("font");
                    parsed.textSize = json.getJSONObject("style").optInt("textSize");
                }
            } catch (Exception e) {
                Log.e("ENGAGE-InAppContent", "Error parsing style from json", e);
            }

            return parsed;
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();

            try {
                json.put("backgroundColor", backgroundColor);
                json.put("textColor", textColor);
                json.put("font", font);
                json.put("textSize", textSize);
            } catch (JSONException e) {
                Log.e("ENGAGE-InAppContent", "Error converting Style to JSON", e);
            }

            return json;
        }
    }
}
