package com.dorrator.video.database;

import com.dorrator.video.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

/** The home list's loader: a product change reaches the list that is shown. */
@RunWith(RobolectricTestRunner.class)
public class HomeProductCursorLoaderTest {

    @Before
    public void setUp() {
        AppHost.reset();
    }

    private static HomeProductCursorLoader load(final AtomicInteger changes) {
        HomeProductCursorLoader loader = new HomeProductCursorLoader(AppHost.context(),
                new HomeProductCursorLoader.ChangeListener() {
                    @Override
                    public void onChange() {
                        changes.incrementAndGet();
                    }
                });
        loader.setProductCursor(IVDBContract.Product.CONTENT_URI, new String[]{"_id", "title"}, null, null, null);
        loader.startLoading();
        loader.loadInBackground();
        return loader;
    }

    /** A replaced home list's loader still observes the products, but leaves the timer to the new one. */
    @Test
    public void aChangeReachesTheListInUseAfterAnEarlierListIsGone() {
        load(new AtomicInteger()).reset();
        final AtomicInteger changes = new AtomicInteger();
        load(changes);

        AppHost.insert(IVDBContract.Product.CONTENT_URI, "_id", 100, "account_id", 10, "title", "Shooting Drills");
        AppHost.idleUntil(() -> changes.get() > 0);
    }
}
