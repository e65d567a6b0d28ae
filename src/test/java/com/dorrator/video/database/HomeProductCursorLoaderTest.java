/*
 * Checks that HomeProductCursorLoader and ResourceCursorLoader tell their ChangeListener when the
 * content provider changes under their source URI. It also checks that a loader's observer on the
 * product URI counts once however often the loader loads, and is removed on reset. load builds a
 * product loader whose listener increments a counter, sets its product source, starts it and runs
 * one load. observers counts the observers the resolver holds for the product URI. Changes are
 * made through AppHost.insert and awaited with idleUntil.
 */
package com.dorrator.video.database;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;

import com.dorrator.video.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

/** The list loaders: a change reaches each list that is shown, through one observer a source. */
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
        // Only _id and title are asked for; selection, arguments and sort order are null.
        loader.setProductCursor(IVDBContract.Product.CONTENT_URI, new String[]{"_id", "title"}, null, null, null);
        loader.startLoading();
        // Called directly, so the query runs now on the test thread instead of through a loader
        // manager.
        loader.loadInBackground();
        return loader;
    }

    private static int observers() {
        return shadowOf(AppHost.context().getContentResolver()).getContentObservers(IVDBContract.Product.CONTENT_URI).size();
    }

    /** A replaced home list's loader lets go of the products, and the new one hears the change. */
    @Test
    public void aChangeReachesTheListInUseAfterAnEarlierListIsGone() {
        HomeProductCursorLoader earlier = load(new AtomicInteger());
        // More loads on the same loader must not add observers: three loads still give 1.
        earlier.loadInBackground();
        earlier.loadInBackground();
        assertEquals(1, observers());
        // reset lets go of the observer, so a loader that is gone holds none on the product URI.
        earlier.reset();
        assertEquals(0, observers());
        final AtomicInteger changes = new AtomicInteger();
        // The new loader is never reset; its counter is the one that has to move after the insert.
        load(changes);

        AppHost.insert(IVDBContract.Product.CONTENT_URI, "_id", 100, "account_id", 10, "title", "Shooting Drills");
        AppHost.idleUntil(() -> changes.get() > 0);
    }

    /** Two lists in use, such as a category's contents and the one opened from it, each hear it. */
    @Test
    public void aChangeReachesEveryListInUse() {
        final AtomicInteger first = new AtomicInteger();
        final AtomicInteger second = new AtomicInteger();
        // Both loaders watch the same product URI; each must get the change, not only the first or
        // the last one registered.
        load(first);
        load(second);

        AppHost.insert(IVDBContract.Product.CONTENT_URI, "_id", 100, "account_id", 10, "title", "Shooting Drills");
        AppHost.idleUntil(() -> first.get() > 0 && second.get() > 0);
    }

    @Test
    public void aResourceLoaderWithOnlyACategorySourceLoadsAndHearsIt() {
        final AtomicInteger changes = new AtomicInteger();
        ResourceCursorLoader loader = new ResourceCursorLoader(AppHost.context(), new ResourceCursorLoader.ChangeListener() {
            @Override
            public void onChange() {
                changes.incrementAndGet();
            }
        });
        // Only the category source is set: item_id from the Item URI, with no selection.
        loader.setCategoryResourceCursor(IVDBContract.Item.CONTENT_URI, new String[]{"item_id"}, null, null);
        loader.startLoading();
        loader.loadInBackground();

        AppHost.insert(IVDBContract.Item.CONTENT_URI, "category_id", 301, "item_type", "resource", "item_id", 2010);
        AppHost.idleUntil(() -> changes.get() > 0);
        // A second load after the change picks up the inserted row; column 1 of its first row
        // reads as the text 2010.
        Cursor rows = loader.loadInBackground();
        rows.moveToFirst();
        assertEquals("2010", rows.getString(1));
    }
}
