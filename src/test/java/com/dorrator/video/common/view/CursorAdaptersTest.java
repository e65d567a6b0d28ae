/*
 * Exercises HeaderCursorAdapter, and the RecyclerCursorAdapter beneath it, through a small Adapter
 * subclass that records in order the text each row or header was bound with. Cursors are
 * one-column MatrixCursors built by rows. bind creates a holder for the view type the adapter
 * reports at a position and binds it there, so the position-to-cursor mapping and the view types
 * are checked together. The tests cover swapping and changing cursors, and adding, removing and
 * swapping the header, with the change notices each step sends. They also check that a content
 * observer is put on the cursor only with FLAG_REGISTER_CONTENT_OBSERVER.
 */
package com.dorrator.video.common.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dorrator.video.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/** Position, cursor and header rules of RecyclerCursorAdapter and HeaderCursorAdapter. */
@RunWith(RobolectricTestRunner.class)
public class CursorAdaptersTest {

    /**
     * One name column and one row per argument; rows() with no arguments gives an empty cursor.
     */
    private static MatrixCursor rows(String... names) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"name"});
        for (String name : names) {
            cursor.addRow(new Object[]{name});
        }
        return cursor;
    }

    /**
     * Keeps the view type it was created for; each holder gets a new FrameLayout as its item view.
     */
    private static class Holder extends RecyclerView.ViewHolder {
        Holder(int viewType) {
            super(new FrameLayout(AppHost.context()));
            this.viewType = viewType;
        }

        final int viewType;
    }

    /** Records what each row and the header were bound with. */
    private static class Adapter extends HeaderCursorAdapter<Holder> {
        /**
         * Header entries are prefixed with header:, and a null header cursor is recorded as
         * header:null.
         */
        final List<String> bound = new ArrayList<>();

        Adapter(Cursor cursor, int flags) {
            super(AppHost.context(), cursor, flags);
        }

        @Override
        public void onBindHeaderViewHolder(Holder holder, Cursor data) {
            bound.add("header:" + (data == null ? null : data.getString(0)));
        }

        @Override
        public Holder onCreateHeaderViewHolder(ViewGroup parent) {
            return new Holder(VIEW_TYPE_HEADER);
        }

        @Override
        public void onBindRowViewHolder(Holder holder, Cursor data) {
            bound.add(data.getString(0));
        }

        @Override
        public Holder onCreateRowViewHolder(ViewGroup parent, OnItemClickListener listener) {
            return new Holder(VIEW_TYPE_NORMAL);
        }
    }

    /**
     * Asking the adapter for the view type means a header position gets a header holder and a row
     * position a row holder, as a RecyclerView would arrange.
     */
    private static void bind(Adapter adapter, int position) {
        FrameLayout parent = new FrameLayout(AppHost.context());
        Holder holder = adapter.createViewHolder(parent, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
    }

    @Test
    public void rowsFollowTheCursor() {
        Adapter adapter = new Adapter(rows("a", "b", "c"), 0);
        assertEquals(3, adapter.getItemCount());
        // Binding out of order shows that each position reads its own cursor row: position 2 gives
        // c, and position 0 gives a.
        bind(adapter, 2);
        bind(adapter, 0);
        assertEquals("[c, a]", adapter.bound.toString());

        MatrixCursor old = (MatrixCursor) adapter.getCursor();
        MatrixCursor next = rows("d");
        // Swapping in the cursor already held returns null, as nothing was replaced; swapping in
        // another cursor returns the previous one.
        assertNull(adapter.swapCursor(old));
        assertSame(old, adapter.swapCursor(next));
        assertEquals(1, adapter.getItemCount());
        // changeCursor closes the cursor it replaces, as next.isClosed shows, and a null cursor
        // leaves zero items.
        adapter.changeCursor(null);
        assertTrue(next.isClosed());
        assertEquals(0, adapter.getItemCount());
    }

    @Test
    public void theHeaderTakesTheFirstPositionOnlyAboveRows() {
        Adapter adapter = new Adapter(rows("a", "b"), 0);
        final List<String> notified = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                notified.add("inserted " + start);
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                notified.add("removed " + start);
            }

            @Override
            public void onItemRangeChanged(int start, int count) {
                notified.add("changed " + start);
            }
        });
        // With a header the count is rows plus one: 2 rows give 3 items, and position 1 maps to
        // the first cursor row.
        adapter.addHeader(rows("desc"));
        assertEquals(3, adapter.getItemCount());
        assertEquals(HeaderCursorAdapter.VIEW_TYPE_HEADER, adapter.getItemViewType(0));
        assertEquals(HeaderCursorAdapter.VIEW_TYPE_NORMAL, adapter.getItemViewType(1));
        bind(adapter, 0);
        bind(adapter, 1);
        bind(adapter, 2);
        assertEquals("[header:desc, a, b]", adapter.bound.toString());

        adapter.removeHeader();
        assertEquals(2, adapter.getItemCount());
        assertEquals(HeaderCursorAdapter.VIEW_TYPE_NORMAL, adapter.getItemViewType(0));

        // A header with a null cursor still takes position 0 and binds with null data.
        adapter.addHeader(null);
        bind(adapter, 0);
        assertEquals("header:null", adapter.bound.get(3));
        // Swapping the header cursor while a header is shown reports a change at 0, not an insert;
        // the four notices come from addHeader, removeHeader, addHeader(null) and this swap.
        adapter.swapHeaderCursor(rows("desc"));
        assertEquals("[inserted 0, removed 0, inserted 0, changed 0]", notified.toString());

        // An empty row cursor gives 0 items even though a header is set: the header shows only
        // above rows.
        adapter.swapCursor(rows());
        assertEquals(0, adapter.getItemCount());
    }

    @Test
    public void aContentObserverIsRegisteredOnlyWhenAsked() {
        final List<String> changes = new ArrayList<>();
        MatrixCursor observed = rows("a");
        // Each anonymous Adapter records which cursor it was built with when onContentChanged
        // runs; only the flagged one may be told.
        new Adapter(observed, RecyclerCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {
            @Override
            protected void onContentChanged() {
                changes.add("observed");
            }
        };
        MatrixCursor unobserved = rows("a");
        new Adapter(unobserved, 0) {
            @Override
            protected void onContentChanged() {
                changes.add("unobserved");
            }
        };
        // onChange is called by reflection to fire each cursor's content observers, and the main
        // looper is then idled so any posted notice is delivered before the check.
        notifyContentChanged(observed);
        notifyContentChanged(unobserved);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[observed]", changes.toString());
    }

    private static void notifyContentChanged(MatrixCursor cursor) {
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(cursor, "onChange",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, false));
    }
}
