/*
 * Static helpers for tests that drive the SDK on Robolectric's main looper. step is the single
 * pump pass, which runUntil and runFor repeat.
 */
package com.valsalor.dvsdk.termor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.valsalor.dvsdk.termor.managers.RequestService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * Does the host's part under Robolectric: idles the main looper, where Volley delivers, and runs
 * the services that the code starts, until a condition holds or the time is up.
 */
public final class Driver {
    private Driver() {
    }

    /**
     * Pumps before each check, so even a zero timeout runs one pass and one check. It returns
     * false once the deadline passes, and the 10 ms sleep gives other threads wall time.
     */
    public static boolean runUntil(long timeoutMs, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            step();
            if (done.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
    }

    public static void runFor(long millis) throws Exception {
        final long end = System.currentTimeMillis() + millis;
        // The condition is the same deadline, so the result is ignored and the call ends after
        // about millis either way.
        runUntil(millis, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() > end;
            }
        });
    }

    private static void step() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Every started service runs as a RequestService, whatever its intent names. The looper is
        // idled after each one, since a command can post work or start more services.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildService(RequestService.class, intent).create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
