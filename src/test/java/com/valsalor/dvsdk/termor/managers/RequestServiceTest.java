/*
 * Tests how RequestDispatcher stores, holds, sends and resends a visit request through
 * RequestService against the local AdServer. Each test sets a session so EventUrlBuilder can form
 * URLs. addVisit queues one visit, bootstrapAndRefresh releases pending requests, and stored()
 * counts rows in the dispatcher's database, while Driver runs the services that get started.
 */
package com.valsalor.dvsdk.termor.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.support.v4.content.LocalBroadcastManager;

import com.valsalor.dvsdk.termor.Driver;
import com.valsalor.dvsdk.termor.model.AdResponse;
import com.valsalor.dvsdk.termor.request.TrackingEvent;
import com.valsalor.dvsdk.termor.request.VisitRequestBuilder;
import com.valsalor.dvsdk.termor.tracking2.EventUrlBuilder;
import com.valsalor.dvsdk.termor.tracking2.LocalBroadcastReporter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;

import standin.AdServer;

@RunWith(RobolectricTestRunner.class)
public class RequestServiceTest {
    private AdServer server;
    private Application app;
    private RequestDispatcher dispatcher;
    private EventUrlBuilder urls;

    @Before
    public void setUp() throws Exception {
        server = AdServer.start();
        app = RuntimeEnvironment.getApplication();
        urls = new EventUrlBuilder(app);
        urls.setSession(new AdResponse(new JSONObject("{\"js\":\"j\",\"a\":\"127.0.0.1:443\",\"sessid\":\"s-1\","
                + "\"vi\":200,\"hi\":500,\"hir\":5,\"fb\":[],\"err\":0,\"mod\":\"PublisherMode\"}")));
        dispatcher = new RequestDispatcher(app, new LocalBroadcastReporter(app), urls, "agent");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void addVisit() throws Exception {
        // The last argument, "cmp=7", is what the sent visit URL ends with, and runFor gives the
        // dispatcher time to store the request.
        VisitRequestBuilder visit = new VisitRequestBuilder(app, 0, null, "tag-1", null, null, urls, 300, "cmp=7");
        visit.setViewId(0);
        dispatcher.addRequest(visit);
        Driver.runFor(200);
    }

    private void bootstrapAndRefresh() {
        // The bootstrap broadcast is sent synchronously and a refresh is then started; the next
        // Driver pass runs that service.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("bootstrap_received"));
        app.startService(new Intent(app, RequestService.class).setAction("refresh_pending_requests"));
    }

    private long stored() {
        return DatabaseUtils.queryNumEntries(dispatcher.getDatabase(), DbHelper.TABLE);
    }

    private List<String> visitsAfter(final int count) throws Exception {
        Driver.runUntil(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for enough visits and an empty pending map, but returns the list even on
                // timeout, so callers assert the count.
                return server.requests("/mobVisit.json").size() >= count && dispatcher.getPendingRequests().size() == 0;
            }
        });
        return server.requests("/mobVisit.json");
    }

    /**
     * Sends one visit that the server answers as given, and checks that it ends as a failed send:
     * back to NotSent, sent once and still stored.
     */
    private void sendVisitThatFails(int status, String body) throws Exception {
        bootstrapAndRefresh();
        // The bootstrap comes first so the visit is sent at once and meets the queued failure.
        server.failNext(status, body);
        addVisit();
        assertTrue(Driver.runUntil(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The single pending event flips back to NotSent once the failed answer is
                // handled.
                TrackingEvent event = dispatcher.getPendingRequests().values().iterator().next();
                return event.getSendStatus() == TrackingEvent.SendStatus.NotSent;
            }
        }));
        assertEquals(1, server.requests().size());
        assertEquals(1, stored());
    }

    @Test
    public void eventWaitsForBootstrapThenIsSentAndForgotten() throws Exception {
        // Before any bootstrap the visit is stored and pending, but nothing reaches the server.
        addVisit();
        assertEquals(1, dispatcher.getPendingRequests().size());
        assertEquals(1, stored());
        assertEquals(0, server.requests().size());

        bootstrapAndRefresh();
        assertEquals(1, visitsAfter(1).size());
        assertEquals(0, dispatcher.getPendingRequests().size());
        assertEquals(0, stored());
    }

    @Test
    public void failedSendStaysStoredAndIsResentWithItsUrl() throws Exception {
        sendVisitThatFails(500, "down");

        bootstrapAndRefresh();
        // Two identical URLs show that the stored URL is resent as it was, not rebuilt.
        List<String> visits = visitsAfter(2);
        assertEquals(2, visits.size());
        assertEquals(visits.get(0), visits.get(1));
        assertTrue(visits.get(1), visits.get(1).endsWith("&origin=2&cmp=7"));
        // Once the resend succeeds, the row is gone.
        assertEquals(0, stored());
    }

    @Test
    public void visitAnsweredWithInvalidJsonIsAFailedSend() throws Exception {
        // A 200 whose body is not JSON counts as a failed send, like a 500.
        sendVisitThatFails(200, "{not json");
    }
}
