// Stand-in for Volley's JsonObjectRequest (obfuscated name com.android.volley.toolbox.m).
package com.android.volley.toolbox;

import com.android.volley.NetworkResponse;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class m extends c.a.b.n<JSONObject> {
    static final String JSON_TYPE = "application/json; charset=utf-8";

    public m(int method, String url, JSONObject body, c.a.b.p.b_2<JSONObject> listener, c.a.b.p.a_2 errorListener) {
        super(method, url, json(body), JSON_TYPE, listener, errorListener);
    }

    static byte[] json(JSONObject body) {
        return body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected JSONObject parse(NetworkResponse response) throws Exception {
        return new JSONObject(bodyString(response));
    }
}
