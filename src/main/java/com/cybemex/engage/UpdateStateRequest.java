/*
 * Sends the logout or deregistration JSON as a PATCH through Volley. The Authorization header
 * holds the stored token type and access token and is built whenever Volley asks for headers.
 */
package com.cybemex.engage;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class UpdateStateRequest extends JsonObjectRequest {
    final UpdateStateTask task;

    UpdateStateRequest(UpdateStateTask task, String url, JSONObject jsonObject, Response.Listener response, Response.ErrorListener errorListener) {
        super(Request.Method.PATCH, url, jsonObject, response, errorListener);
        this.task = task;
    }

    @Override
    public final Map<String, String> getHeaders() {
        HashMap<String, String> headerMap = new HashMap<String, String>();

        // Read at send time, so a rerun after the 401 handler removed the token builds the header
        // from whatever token is stored at that moment.
        headerMap.put("Authorization",
                String.format("%s %s", PreferencesCache.getInstance(task.context).getAuthToken().tokenType,
                        PreferencesCache.getInstance(task.context).getAuthToken().accessToken));
        return headerMap;
    }
}
