package com.cybemex.engage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Registration request whose Authorization header is "<tokenType> <accessToken>" taken from the
 * stored auth token.
 */
final class RegistrationHttpRequest extends com.android.volley.toolbox.m {
    final RegistrationTask task;

    RegistrationHttpRequest(RegistrationTask task, String url, JSONObject jsonObject, c.a.b.p.b_2 response, c.a.b.p.a_2 errorListener) {
        super(1, url, jsonObject, response, errorListener);
        this.task = task;
    }

    @Override
    public final Map<String, String> t() {
        HashMap<String, String> headerMap = new HashMap<String, String>();

        headerMap.put("Authorization",
                String.format("%s %s", PreferencesCache.getInstance(task.context).getAuthToken().tokenType, PreferencesCache.getInstance(task.context).getAuthToken().accessToken));
        return headerMap;
    }
}
