/*
 * Turns org.json values and SDK notification objects into React Native bridge maps and arrays.
 * toWritableMap and toWritableArray call each other, so nested objects and arrays are copied to
 * any depth. notificationToMap and registrationEventToMap build the maps that
 * EngageBroadcastReceiver and the in-app listener send to JavaScript. Either recursive converter
 * returns null for null input, and notificationToMap then stores that null as a map value.
 */
package com.reactlibrary.vzw.engage;

import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.cybemex.engage.EngageNotificationAction;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EngageConverter {

    /**
     * Keeps element order. Types are tested in this order: object, array, Boolean, Integer,
     * Double. Anything else, such as a Long or JSONObject.NULL, becomes its toString() text, so a
     * Long 5000000000 is pushed as the string "5000000000" and NULL as "null".
     */
    public static WritableArray toWritableArray(JSONArray input) {
        if (input == null) return null;
        WritableArray arr = Arguments.createArray();
        for (int i = 0; i < input.length(); ++i) {
            try {
                Object obj = input.get(i);
                if (obj instanceof JSONObject) {
                    arr.pushMap(EngageConverter.toWritableMap((JSONObject) obj));
                } else
                if (obj instanceof JSONArray) {
                    arr.pushArray(EngageConverter.toWritableArray((JSONArray) obj));
                } else
                if (obj instanceof Boolean) {
                    arr.pushBoolean((Boolean) obj);
                } else
                if (obj instanceof Integer) {
                    arr.pushInt((Integer) obj);
                } else
                if (obj instanceof Double) {
                    arr.pushDouble((Double) obj);
                } else {
                    arr.pushString(obj instanceof String ? (String) obj : obj.toString());
                }
            } catch (JSONException e) {
                // A failing element is logged and skipped, so the result can be shorter than the
                // input instead of the whole conversion failing.
                Log.e("RN_ENGAGE", "Error converting JSON Array: " + e.getMessage());
            }
        }
        return arr;
    }

    /**
     * Walks the keys in the JSONObject's own iteration order and uses the same type rules as
     * toWritableArray. An Integer 7 becomes an int, a Double 7.5 becomes a double, and a Long
     * becomes a string.
     */
    public static WritableMap toWritableMap(JSONObject input) {

        if (input == null) return null;
        WritableMap map = Arguments.createMap();
        Iterator<String> iter = input.keys();

        while (iter.hasNext()) {
            try {
                // The key is read inside the try, so a failure logs and drops only that entry, and
                // the loop goes on with the next key.
                String key = iter.next();
                Object obj = input.get(key);
                if (obj instanceof JSONObject) {
                    map.putMap(key, EngageConverter.toWritableMap((JSONObject) obj));
                } else
                if (obj instanceof JSONArray) {
                    map.putArray(key, EngageConverter.toWritableArray((JSONArray) obj));
                } else
                if (obj instanceof Boolean) {
                    map.putBoolean(key, (Boolean) obj);
                } else
                if (obj instanceof Integer) {
                    map.putInt(key, (Integer) obj);
                } else
                if (obj instanceof Double) {
                    map.putDouble(key, (Double) obj);
                } else {
                    map.putString(key, obj instanceof String ? (String) obj : obj.toString());
                }
            } catch (JSONException e) {
                Log.e("RN_ENGAGE", "Error converting JSON Object: " + e.getMessage());
            }
        }

        return map;
    }

    /**
     * Copies the action's string getters, its dismissible flag, its type name, two times and four
     * JSON blocks into one flat map. Each JSON block goes through toWritableMap, so a missing
     * block appears as null. An exception here reaches the caller; in the in-app listener it makes
     * shouldShow return false.
     */
    public static WritableMap notificationToMap(EngageNotificationAction action) {
        WritableMap map = Arguments.createMap();
        map.putString("client", action.getId());
        map.putString("transactionId", action.getTitle());
        map.putString("templateId", action.getDestinationUrl());
        map.putString("title", action.getMessage());
        map.putString("subtitle", action.getDeferredLink());
        map.putString("text", action.getCallToAction());
        map.putString("buttonLabel", action.getUrl());
        map.putString("deeplink", action.getLabel());
        map.putString("launchUrl", action.getButtonText());
        map.putString("type", action.getActionUrl());
        map.putString("userId", action.getNotificationUrl());
        map.putBoolean("delayed", action.isDismissible());

        map.putString("actionType", action.getType().toString());
        map.putMap("actionData", EngageConverter.toWritableMap(action.getActionData()));
        map.putMap("notificationData", EngageConverter.toWritableMap(action.getNotificationData()));
        map.putMap("campaign", EngageConverter.toWritableMap(action.getCampaignData()));
        map.putMap("utm", EngageConverter.toWritableMap(action.getUtmData()));
        map.putString("deliveredDate", action.getReceivedTime().toString());
        map.putString("sentDate", action.getDisplayTime().toString());
        map.putString("channelId", action.getTrackingId());
        return map;
    }

    /**
     * The event, message and status extras are put even when they are absent, as null values.
     * userId and userState are serializable extras turned into text. When either one is missing,
     * toString throws and the empty catch leaves that key out of the map.
     */
    public static WritableMap registrationEventToMap(Intent intent) {
        WritableMap map = Arguments.createMap();
        map.putString("event", intent.getStringExtra("event"));
        map.putString("message", intent.getStringExtra("message"));
        map.putString("status", intent.getStringExtra("status"));
        try {
            map.putString("userId", (intent.getSerializableExtra("userId")).toString());
        } catch (Exception e) {}
        try {
            map.putString("state", (intent.getSerializableExtra("userState")).toString());
        } catch (Exception e) {}
        return map;
    }
}
