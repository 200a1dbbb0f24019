// Stand-in for FirebaseApp: the default app, its context and options.
package c.e.c;

import android.content.Context;

public class b_2 {
    private static b_2 instance;
    private final Context context;
    private final FirebaseOptions options;

    private b_2(Context context) {
        this.context = context;
        this.options = new FirebaseOptions(String.valueOf(context.getPackageName().hashCode() & 0x7fffffffL));
    }

    /** initializeApp */
    public static synchronized b_2 f(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new b_2(app);
        }
        return instance;
    }

    /** getInstance */
    public static synchronized b_2 c() {
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized");
        }
        return instance;
    }

    /** getOptions */
    public FirebaseOptions e() {
        return options;
    }

    public Context getApplicationContext() {
        return context;
    }
}
