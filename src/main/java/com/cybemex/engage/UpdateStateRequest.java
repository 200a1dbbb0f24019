package com.cybemex.engage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * State-update request that sends the same Authorization header as the registration request, to
 * the per-device URL.
 */
final class UpdateStateRequest extends com.android.volley.toolbox.m {
    final UpdateStateTask task;

    UpdateStateRequest(UpdateStateTask task, String url, JSONObject jsonObject, c.a.b.p.b_2 response, c.a.b.p.a_2 errorListener) {
        super(7, url, jsonObject, response, errorListener);
        this.task = task;
    }

    @Override
    public final Map<String, String> t() {
        HashMap<String, String> headerMap = new HashMap<String, String>();

        headerMap.put("Authorization",
                String.format("%s %s", PreferencesCache.getInstance(task.context).getAuthToken().tokenType,
                        PreferencesCache.getInstance(task.context).getAuthToken().accessToken));
        return headerMap;
    }
}
