/*
 * Sends the registration JSON as a POST through Volley. The Authorization header is built from the
 * stored auth token's type and access token each time Volley asks for headers.
 */
package com.cybemex.engage;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class RegistrationHttpRequest extends JsonObjectRequest {
    final RegistrationTask task;

    RegistrationHttpRequest(RegistrationTask task, String url, JSONObject jsonObject, Response.Listener response, Response.ErrorListener errorListener) {
        super(Request.Method.POST, url, jsonObject, response, errorListener);
        this.task = task;
    }

    @Override
    public final Map<String, String> getHeaders() {
        HashMap<String, String> headerMap = new HashMap<String, String>();

        // The value has the form "<tokenType> <accessToken>". It is read when headers are built
        // rather than at construction, so a rerun after a 401 uses whatever token is stored at
        // that moment.
        headerMap.put("Authorization",
                String.format("%s %s", PreferencesCache.getInstance(task.context).getAuthToken().tokenType, PreferencesCache.getInstance(task.context).getAuthToken().accessToken));
        return headerMap;
    }
}
