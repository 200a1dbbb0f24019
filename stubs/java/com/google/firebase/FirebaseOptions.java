// Stand-in for Firebase's FirebaseOptions: the app's sender id.
package com.google.firebase;

public class FirebaseOptions {
    private final String senderId;

    FirebaseOptions(String senderId) {
        this.senderId = senderId;
    }

    public String getGcmSenderId() {
        return senderId;
    }
}
