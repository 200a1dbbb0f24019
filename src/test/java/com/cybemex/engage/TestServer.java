package com.cybemex.engage;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import server.EngageServer;

/** The Engage server stand-in, started once per run; the SDK points at it before EngageConstants loads. */
final class TestServer {
    static final String API_KEY = "test-key";
    static final EngageServer SERVER = start();

    private static EngageServer start() {
        try {
            EngageServer server = new EngageServer(API_KEY);
            Engage.setProxyUrl(server.start());
            return server;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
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
