// Stand-in for Firebase's FirebaseOptions: the app's sender id.
package c.e.c;

public class FirebaseOptions {
    private final String senderId;

    FirebaseOptions(String senderId) {
        this.senderId = senderId;
    }

    /** getGcmSenderId */
    public String c() {
        return senderId;
    }
}
