/*
 * Holds the transaction id, status code and status message shared by server responses, and fills
 * them from JSON.
 */
package com.cybemex.engage;

import android.util.Log;

import java.util.Locale;

import org.json.JSONObject;

public class BaseResponse {

    private String transactionId;
    private int statusCode;
    private String statusMessage;

    /**
     * Creates an instance of the given subclass through its no-argument constructor and copies the
     * three fields; missing keys give an empty string or 0. If creation or parsing throws, a
     * warning is logged and null is returned, so callers must check for null.
     */
    protected static BaseResponse parseResponse(JSONObject json, Class<? extends BaseResponse> responseClass) {
        BaseResponse response = null;

        try
        {
            response = responseClass.newInstance();
            response.transactionId = json.optString("transactionId");
            response.statusCode = json.optInt("statusCode");
            response.statusMessage = json.optString("statusMessage");
            String.format(Locale.US, "%s, Type=%s", response, responseClass.getName());
        }
        catch (Exception e) {
            String.format(Locale.US, "Error parsing BaseResponse JSON=%s", json);
            Log.w("ENGAGE-BaseResponse", "Error parsing BaseResponse");
        }

        return response;
    }
    @Override
    public String toString() {
        return String.format(Locale.US, "TransactionId=%s, StatusCode=%d, StatusMessage=%s", transactionId, statusCode, statusMessage);
    }
}
