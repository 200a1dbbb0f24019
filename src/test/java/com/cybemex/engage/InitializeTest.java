package com.cybemex.engage;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InitializeTest {
    @Test
    public void initializeKeepsOneDeviceInstanceId() {
        Application app = RuntimeEnvironment.getApplication();
        TestServer.SERVER.url();
        Engage.initialize(app, TestServer.API_KEY);
        String id = Engage.getDeviceInstanceId(app);
        assertEquals(id, UUID.fromString(id).toString());
        Engage.initialize(app, TestServer.API_KEY);
        assertEquals(id, Engage.getDeviceInstanceId(app));
    }
}
