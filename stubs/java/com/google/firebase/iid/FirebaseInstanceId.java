// Stand-in for Firebase's FirebaseInstanceId: one push token per install, per sender and scope, kept in preferences.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    /** Needs the default app (FirebaseApp.initializeApp). */
    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId(FirebaseApp.getInstance().getApplicationContext());
    }

    public String getToken(String senderId, String scope) {
        synchronized (FirebaseInstanceId.class) {
            SharedPreferences prefs = context.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
            String key = "token|" + senderId + "|" + scope;
            String token = prefs.getString(key, null);
            if (token == null) {
                // The token is a local random UUID with no network call; Firebase fetches it from
                // its servers.
                token = UUID.randomUUID().toString();
                prefs.edit().putString(key, token).commit();
            }
            return token;
        }
    }
}
