// Stand-in for Volley's JsonObjectRequest (real-named family).
package com.android.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import org.json.JSONObject;

public class JsonObjectRequest extends Request<JSONObject> {
    public JsonObjectRequest(int method, String url, JSONObject body, Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        super(method, url, m.json(body), m.JSON_TYPE, listener, errorListener);
    }

    @Override
    protected JSONObject parse(NetworkResponse response) throws Exception {
        return new JSONObject(bodyString(response));
    }
}
