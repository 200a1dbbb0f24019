/*
 * Holds an access and refresh token parsed from JSON, keeping the expiry as an absolute Date, and
 * writes it back out as JSON.
 */
package com.cybemex.engage;

import android.text.TextUtils;
import android.util.Log;

import java.util.Date;

import org.json.JSONObject;

final class AuthToken {
    String accessToken;
    private String refreshToken;
    Date expirationDate;
    String tokenType;

    /**
     * Keys are read in order, so a missing key stops parsing at that point and leaves the later
     * fields null. The exception is logged, not thrown.
     */
    AuthToken(JSONObject json) {
        try {
            accessToken = json.getString("access_token");
            refreshToken = json.getString("refresh_token");
            tokenType = json.getString("token_type");

            if (json.has("expirationDate")) {
                expirationDate = EngageUtil.parseDate(EngageConstants.DATE_FORMAT, json.getString("expirationDate"));
            } else {
                // expires_in is taken as seconds from now, so 3600 gives a Date one hour ahead.
                // toJson writes this out as expirationDate, so parsing that JSON again keeps the
                // same expiry.
                expirationDate = new Date(System.currentTimeMillis() + json.getLong("expires_in") * 1000);
            }
        } catch (Exception e) {
            Log.e("ENGAGE-AuthToken", "Error parsing JSON Auth Token", e);
        }
    }

    /**
     * Checks only that an access token is present, not whether it has expired.
     */
    final boolean isValid() {
        return !TextUtils.isEmpty(accessToken);
    }

    final String toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("access_token", this.accessToken);
            result.put("refresh_token", this.refreshToken);
            result.put("token_type", this.tokenType);
            result.put("expirationDate", EngageUtil.formatDate(EngageConstants.DATE_FORMAT, this.expirationDate));

        } catch (Exception e) {
            Log.e("ENGAGE-AuthToken", "Error creating JSON Auth Token", e);
        }

        return result.toString();
    }
}
