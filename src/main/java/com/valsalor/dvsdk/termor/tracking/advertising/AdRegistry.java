package com.valsalor.dvsdk.termor.tracking.advertising;

import android.content.Context;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Remembers the contexts whose advertising id has been asked for.
 */
public class AdRegistry {

    public interface AdRegistryListener {
        void loadAdvertisingId();
    }

    private static final Set<Context> registered =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Context, Boolean>()));

    public static boolean isRegistered(Context context) {
        return registered.contains(context);
    }

    /**
     * Marks the context registered and loads the advertising id off the main thread, as Google's
     * client requires.
     */
    public static void register(Context context, final AdRegistryListener listener) {
        registered.add(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.loadAdvertisingId();
            }
        }).start();
    }
}
