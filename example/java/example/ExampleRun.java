package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.cybemex.engage.Engage;
import com.cybemex.engage.UserData;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.EngageServer;

/** Starts the server stand-in, runs the example app under Robolectric and prints what came back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleRun {
    static final String API_KEY = "example-key";
    static final EngageServer SERVER = new EngageServer(API_KEY);

    static {
        try {
            SERVER.start();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        Context app = activity.getApplicationContext();
        final Intent[] status = new Intent[1];
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                status[0] = intent;
            }
        }, new IntentFilter("com.cybemex.engage.action.registration.status"));

        UUID userId = UUID.randomUUID();
        Engage.register(app, userId);
        await(() -> status[0] != null && userId.equals(status[0].getSerializableExtra("userId")));
        System.out.println("registration: " + status[0].getExtras());
        for (UserData user : Engage.getRegisteredUsers(app)) {
            System.out.println("stored user: " + user.getUserId() + " " + user.getRegistrationState());
        }
    }

    static void await(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
