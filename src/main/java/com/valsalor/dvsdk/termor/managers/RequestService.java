/*
 * Background service that keeps tracking events in a pending map and an SQLite table, both owned
 * by the dispatcher given to setDispatcher. Adding stores an event and sends it at once if
 * bootstrapped; success deletes it from both; failure marks it unsent and rewrites its row;
 * refresh, started after bootstrap, reloads rows missing from the map and sends every event not
 * already sending. The dispatcher must be set before any intent arrives, as earlier intents are
 * dropped.
 */
package com.valsalor.dvsdk.termor.managers;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;

import com.valsalor.dvsdk.termor.request.TrackingEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;

/**
 * Keeps the tracking events that RequestDispatcher hands it, in its pending map and in the
 * database, and has the dispatcher send them once it is bootstrapped. An event's row id is its
 * request id, kept as its position.
 */
public class RequestService extends Service {
    /**
     * Static so the service instance Android creates reaches the dispatcher; null until
     * setDispatcher runs.
     */
    private static RequestDispatcher dispatcher;

    public static void setDispatcher(RequestDispatcher requestDispatcher) {
        dispatcher = requestDispatcher;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && dispatcher != null) {
            handle(intent.getAction(), intent);
        }
        // Not sticky: a killed service is not restarted with a null intent, and stored rows wait
        // for the next refresh.
        return START_NOT_STICKY;
    }

    private void handle(String action, Intent intent) {
        LinkedHashMap<Integer, TrackingEvent> pending = dispatcher.getPendingRequests();
        SQLiteDatabase database = dispatcher.getDatabase();
        if ("add_requests_to_que".equals(action)) {
            TrackingEvent event = (TrackingEvent) intent.getSerializableExtra("get_saved_requests_count");
            ContentValues values = new ContentValues();
            values.put(DbHelper.COLUMN_EVENT, serialize(event));
            // The new row id becomes the request id; insert returns -1 when the row cannot be
            // written, and the event is then kept under -1.
            int requestId = (int) database.insert(DbHelper.TABLE, null, values);
            event.setPosition(requestId);
            pending.put(requestId, event);
            if (dispatcher.isBootstrapped()) {
                send(event);
            }
        } else if ("request_sent_successfully".equals(action)) {
            TrackingEvent event = (TrackingEvent) intent.getSerializableExtra("get_saved_requests_count");
            // The position set on add is the row id, so it finds both the map entry and the row.
            pending.remove(event.getPosition());
            database.delete(DbHelper.TABLE, DbHelper.COLUMN_ID + " = ?", new String[]{String.valueOf(event.getPosition())});
        } else if ("request_sent_failed".equals(action)) {
            int requestId = intent.getIntExtra("extra_request_id", -1);
            TrackingEvent event = pending.get(requestId);
            if (event != null) {
                // stored as it now stands, with the URL the dispatcher built for it
                event.setSendStatus(TrackingEvent.SendStatus.NotSent);
                ContentValues values = new ContentValues();
                values.put(DbHelper.COLUMN_EVENT, serialize(event));
                database.update(DbHelper.TABLE, values, DbHelper.COLUMN_ID + " = ?", new String[]{String.valueOf(requestId)});
            }
        } else if ("refresh_pending_requests".equals(action) && dispatcher.isBootstrapped()) {
            Cursor cursor = database.query(DbHelper.TABLE, new String[]{DbHelper.COLUMN_ID, DbHelper.COLUMN_EVENT},
                    null, null, null, null, DbHelper.COLUMN_ID);
            try {
                while (cursor.moveToNext()) {
                    int requestId = cursor.getInt(0);
                    // Events already in the map are reused so their current status counts; only
                    // rows missing from it are deserialized.
                    TrackingEvent event = pending.get(requestId);
                    if (event == null) {
                        event = deserialize(cursor.getBlob(1));
                        event.setPosition(requestId);
                        pending.put(requestId, event);
                    }
                    // Skips events already in flight, so a refresh while a send is pending does
                    // not send it twice.
                    if (event.getSendStatus() != TrackingEvent.SendStatus.Sending) {
                        send(event);
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

    private void send(TrackingEvent event) {
        // Marked Sending first so a later refresh leaves it alone until success or failure is
        // reported.
        event.setSendStatus(TrackingEvent.SendStatus.Sending);
        dispatcher.sendRequest(event);
    }

    private static byte[] serialize(TrackingEvent event) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(event);
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            // A serialization failure becomes an unchecked exception, which stops the handling of
            // that intent.
            throw new IllegalStateException(e);
        }
    }

    private static TrackingEvent deserialize(byte[] data) {
        try {
            return (TrackingEvent) new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
