/*
 * Checks event upload against the ApiStandIn API: after sign-in the login event must arrive as a
 * new batch at the events API and leave the Event table empty, and when the upload fails the
 * logged row must stay. Each test starts from AppHost.reset(). The second test first waits for the
 * sign-in upload to finish, so after it breaks the token the only row left is the one it logs
 * itself.
 */
package com.dorrator.video.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.dorrator.video.AppHost;
import com.dorrator.video.database.IVDBContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

import standin.ApiStandIn;

/** Logged events go to the events API and are deleted once it took them. */
@RunWith(RobolectricTestRunner.class)
public class EventUploadTest {

    @Before
    public void setUp() {
        AppHost.reset();
    }

    @Test
    public void theLoginEventReachesTheApiAndTheRowIsDeleted() {
        // The batch count before sign-in is the index this test's batch will get, since batches
        // from earlier tests may still be recorded.
        final int batches = ApiStandIn.ensureRunning().events().size();
        AppHost.signIn("pat@hoops.example", "1234");

        // The main screen uploads the events on start
        AppHost.idleUntil(() -> ApiStandIn.ensureRunning().events().size() > batches
                && AppHost.column(IVDBContract.Event.CONTENT_URI, "_id", null).isEmpty());
        String batch = ApiStandIn.ensureRunning().events().get(batches).toString();
        assertTrue(batch, batch.contains("type=login") && batch.contains("user_id=7") && batch.contains("account_id=10"));
    }

    @Test
    public void aFailedUploadKeepsTheEvents() {
        AppHost.signIn("pat@hoops.example", "1234");
        // Once the table is empty the login event is gone, so the final assertion sees only the
        // favorite event.
        AppHost.idleUntil(() -> AppHost.column(IVDBContract.Event.CONTENT_URI, "_id", null).isEmpty());

        AccountManager accountManager = AccountManager.get(AppHost.context());
        Account account = accountManager.getAccountsByType(AppHost.ACCOUNT_TYPE)[0];
        // The stored token is swapped for one the API does not know, so the upload that syncEvents
        // makes fails.
        accountManager.setAuthToken(account, "Default", "expired-token");
        IVSync sync = IVSync.getInstance(AppHost.context());
        sync.logEventWithType(IVSync.EventType.EventTypeFavorite);

        final AtomicBoolean sent = new AtomicBoolean();
        IVHttpClient.getInstance(AppHost.context()).getRequestQueue().addRequestFinishedListener(
                new RequestQueue.RequestFinishedListener<Object>() {
                    @Override
                    public void onRequestFinished(Request<Object> request) {
                        // The flag never goes back to false: once a request to SEND_EVENTS_PATH
                        // has finished, later requests to other URLs leave it set.
                        sent.set(sent.get() || request.getUrl().equals(IVHttpClient.SEND_EVENTS_PATH));
                    }
                });
        sync.syncEvents();
        AppHost.idleUntil(sent::get);
        // The extra 200 ms give the failure handling time to run after the request has finished,
        // so a delete, if there were one, would show before the assertion.
        AppHost.idleFor(200);

        assertEquals("[favorite]", AppHost.column(IVDBContract.Event.CONTENT_URI, "type", null).toString());
    }
}
