/*
 * State RequestService reads from the dispatcher: its pending map, its database, and whether
 * bootstrap is done.
 */
package com.valsalor.dvsdk.termor.managers;

import android.database.sqlite.SQLiteDatabase;

import com.valsalor.dvsdk.termor.request.TrackingEvent;

import java.util.LinkedHashMap;

/**
 * The queued requests as RequestService keeps them.
 */
public interface RequestStore {
    LinkedHashMap<Integer, TrackingEvent> getPendingRequests();

    SQLiteDatabase getDatabase();

    boolean isBootstrapped();
}
