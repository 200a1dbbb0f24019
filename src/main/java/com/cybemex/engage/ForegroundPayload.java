/*
 * Parses and writes the JSON of a foreground notification: fromJson lets BasePayload fill the
 * shared fields, then reads the "content" value into a ForegroundContent, which builds its body,
 * icon, do-not-disturb window and button list from nested objects. toJson mirrors this by
 * extending the parent's JSON. The methods here log their own errors instead of throwing them, so
 * a result may have some fields unset. The device language, read once when the class loads,
 * chooses localized expiration texts.
 */
package com.cybemex.engage;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

class ForegroundPayload extends BasePayload {
    /**
     * Read once at class load, so a locale change while the process runs is not picked up.
     * Example: a French default locale gives "fr".
     */
    private static String language = Locale.getDefault().getLanguage();

    ForegroundContent content;

    /**
     * Creates a ForegroundPayload object from foreground notification's JSONObject
     *
     * @param jsonObject foreground notification payload
     * @return the parsed payload
     */
    static ForegroundPayload fromJson(JSONObject jsonObject) {
        ForegroundPayload payload = (ForegroundPayload) fromJson(jsonObject, ForegroundPayload.class);

        try {
            // getString returns the value as text whether "content" holds a nested object or a
            // string of JSON, and both are reparsed here; if it is missing or not JSON, the error
            // is logged and the payload is still returned.
            JSONObject contentObject = new JSONObject(jsonObject.getString("content"));
            payload.content = ForegroundContent.fromJson(contentObject);
        } catch (Exception e) {
            Log.e("ENGAGE-ForegroundPay", "Error parsing foreground payload", e);
        }

        return payload;
    }

    @Override
    final JSONObject toJson() {
        // A failure adding content, for example when content is null, is logged and the parent's
        // fields are still returned.
        JSONObject jsonObject = super.toJson();

        try {
            jsonObject.put("content", content.toJson());

        } catch (Exception e) {
            Log.e("ENGAGE-ForegroundPay", "Error populating foreground payload", e);
        }

        return jsonObject;
    }

    /**
     * Lets shared code such as NotificationHelper reach the content through the BasePayload type.
     */
    @Override
    final public ContentPayload getContent() {
        return content;
    }

    static class ForegroundContent extends ContentPayload {
        private String uti;
        String channelId;
        IconInfo icon;
        DndTime dndTime;
        boolean sticky;
        private boolean showForegroundAlert;
        ContentText body;
        boolean delayed;
        List<ContentText> buttons;

        /**
         * Fields are set in order, and an exception stops the rest: those after it keep Java
         * defaults, so buttons may stay null.
         */
        static ForegroundContent fromJson(JSONObject jsonObject) {
            ForegroundContent payload = (ForegroundContent) fromJson(jsonObject, ForegroundContent.class);
            try {
                payload.uti = jsonObject.optString("uti");
                // Absent keys give channel "Default" and false for the three flags.
                payload.channelId = jsonObject.optString("channelId", "Default");
                payload.delayed = jsonObject.optBoolean("delayed", false);
                payload.sticky = jsonObject.optBoolean("sticky", false);
                payload.showForegroundAlert = jsonObject.optBoolean("showForegroundAlert");
                payload.body = jsonObject.has("body") ? ContentText.fromJson(jsonObject.optJSONObject("body")) : null;

                IconInfo iconInfo = null;
                // An icon key that is present but not an object leaves iconObj null, which throws
                // and ends parsing at this point.
                if (jsonObject.has("icon")) {
                    JSONObject iconObj = jsonObject.optJSONObject("icon");
                    iconInfo = new IconInfo();
                    iconInfo.image = iconObj.optString("image");
                    iconInfo.color = iconObj.optString("color");
                }
                payload.icon = iconInfo;

                payload.dndTime = jsonObject.has("dndTime") ? DndTime.fromJson(jsonObject.optJSONObject("dndTime")) : null;
                List<ContentText> buttonList = new ArrayList<>();
                if (jsonObject.has("buttons")) {
                    // Each array element goes through ContentText.fromJson; without the key the
                    // list is empty rather than null.
                    for (int j = 0; j < jsonObject.optJSONArray("buttons").length(); j++) {
                        buttonList.add(ContentText.fromJson(jsonObject.optJSONArray("buttons").optJSONObject(j)));
                    }
                }
                payload.buttons = buttonList;
            } catch (Exception e) {
                Log.e("ENGAGE-ForegroundPay", "Error creating content from JSON", e);
            }

            return payload;
        }

        @Override
        final JSONObject toJson() {
            // put with null removes the key, so a missing body, icon or dndTime is left out, while
            // buttons is written as an array, empty when there are none.
            JSONObject jsonObject = super.toJson();

            try {
                jsonObject.put("uti", uti);
                jsonObject.put("channelId", channelId);
                jsonObject.put("body", this.body != null ? this.body.toJson() : null);
                jsonObject.put("icon", this.icon != null ? this.icon.toJson() : null);
                jsonObject.put("dndTime", this.dndTime != null ? this.dndTime.toJson() : null);
                jsonObject.put("sticky", sticky);
                jsonObject.put("showForegroundAlert", showForegroundAlert);
                jsonObject.put("delayed", delayed);

                JSONArray buttonsArr = new JSONArray();
                for (int j = 0; j < this.buttons.size(); j++) {
                    buttonsArr.put(this.buttons.get(j).toJson());
                }

                jsonObject.put("buttons", buttonsArr);
            } catch (Exception e) {
                Log.e("ENGAGE-ForegroundPay", "Error populating content", e);
            }

            return jsonObject;
        }

        /**
         * Uses BaseButton's JSON handling unchanged; fromJson only narrows the generic result to
         * this type.
         */
        static class ContentText extends BaseButton {

            @Override
            final public JSONObject toJson() {
                return super.toJson();
            }

            public static ContentText fromJson(JSONObject jsonObj) {
                return (ContentText) fromJson(jsonObj, ContentText.class);
            }
        }

        static final class DndTime{
            Date start;
            Date end;
            /**
             * start and end are both required; if either is missing or fails to parse, the error
             * is logged and any field not yet set stays null.
             */
            static DndTime fromJson(JSONObject jsonObject) {
                DndTime dndTime = new DndTime();

                try {
                    dndTime.start = EngageUtil.parseDate(EngageConstants.DATE_FORMAT, jsonObject.getString("start"));
                    dndTime.end = EngageUtil.parseDate(EngageConstants.DATE_FORMAT, jsonObject.getString("end"));
                } catch (Exception e) {
                    Log.e("ENGAGE-ForegroundPay", "Error in parsing dnd date", e);
                }
                return dndTime;
            }

            final JSONObject toJson() {
                JSONObject jsonObject = new JSONObject();

                try {
                    // Written with DATE_FORMAT so that fromJson can read them back.
                    jsonObject.put("start", EngageUtil.formatDate(EngageConstants.DATE_FORMAT, this.start));
                    jsonObject.put("end", EngageUtil.formatDate(EngageConstants.DATE_FORMAT, this.end));
                } catch (Exception e) {
                    Log.e("ENGAGE-ForegroundPay", "Error populating dnd time from JSON", e);
                }

                return jsonObject;
            }
        }

        static final class ExpirationInfo {
            String title;
            String text;
            Date date;
            int seconds;

            /**
             * A key suffixed with the device language wins over the plain key. Example: with
             * language "de", {"text_de": "x", "text": "y"} gives text "x"; with neither key the
             * field stays null.
             */
            static ExpirationInfo fromJson(JSONObject jsonObject) {
                ExpirationInfo expiration = new ExpirationInfo();

                String tempText = null;
                String tempTitle = null;
                if (jsonObject.has(String.format("text_%s", language))) {
                    tempText = jsonObject.optString(String.format("text_%s", language));
                } else if (jsonObject.has("text")) {
                    tempText = jsonObject.optString("text", "");
                }

                if (jsonObject.has(String.format("title_%s", language))) {
                    tempTitle = jsonObject.optString(String.format("title_%s", language));
                } else if (jsonObject.has("title")) {
                    tempTitle = jsonObject.optString("title", "");
                }

                expiration.text = tempText;
                expiration.title = tempTitle;

                // A date that fails to parse is logged and left null, which sends
                // NotificationHelper to the seconds fallback.
                if (jsonObject.has("date")) {
                    try {
                        expiration.date = EngageUtil.parseDate(EngageConstants.DATE_FORMAT, jsonObject.getString("date"));
                    } catch (Exception e) {
                        Log.e("ENGAGE-ForegroundPay", String.format(Locale.US, "Error in parsing expired Date=%s", expiration.date), e);
                    }
                }

                // Absent seconds read as 0, which NotificationHelper treats as no relative expiry.
                expiration.seconds = jsonObject.optInt("seconds");

                return expiration;
            }

            /**
             * Only the resolved title and text are written, under the plain keys, so a later
             * fromJson reads them whatever the language; date is left out when null.
             */
            final JSONObject toJson() {
                JSONObject jsonObject = new JSONObject();

                try {
                    jsonObject.put("title", title);
                    jsonObject.put("text", text);
                    if (this.date != null) jsonObject.put("date", EngageConstants.DATE_FORMAT.format(this.date));
                    jsonObject.put("seconds", seconds);
                } catch (Exception e) {
                    Log.e("ENGAGE-ForegroundPay", "Error populating expiration from JSON", e);
                }
                return jsonObject;
            }
        }

        /**
         * Built directly by ForegroundContent.fromJson; an absent image or color reads as an empty
         * string.
         */
        static final class IconInfo {
            String image;
            String color;

            final JSONObject toJson() {
                JSONObject jsonObject = new JSONObject();

                try {
                    jsonObject.put("image", image);
                    jsonObject.put("color", color);
                } catch (
                        Exception e) {
                    Log.e("ENGAGE-ForegroundPay", "Error populating icon from JSON", e);
                }

                return jsonObject;
            }
        }
    }
}
