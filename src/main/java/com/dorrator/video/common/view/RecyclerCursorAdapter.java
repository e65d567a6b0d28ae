package com.dorrator.video.common.view;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView adapter over the rows of a cursor, one item per row. With
 * FLAG_REGISTER_CONTENT_OBSERVER, a change to the cursor's data calls onContentChanged().
 */
public abstract class RecyclerCursorAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private static final String TAG = "RecyclerCursorAdapter";

    /**
     * Same bit value as the CursorAdapter flag of that name.
     */
    public static final int FLAG_REGISTER_CONTENT_OBSERVER = 2;

    protected Context mContext;

    private Cursor mCursor;
    private final ChangeObserver mChangeObserver;

    public RecyclerCursorAdapter(Context context, Cursor cursor, int flags) {
        mContext = context;
        // Without the flag no observer exists, and swapCursor registers nothing.
        mChangeObserver = (flags & FLAG_REGISTER_CONTENT_OBSERVER) != 0 ? new ChangeObserver() : null;
        // mCursor starts as null, so this swap registers the observer on the given cursor and
        // returns null.
        swapCursor(cursor);
    }

    public Cursor getCursor() {
        return mCursor;
    }

    @Override
    public int getItemCount() {
        return mCursor != null ? mCursor.getCount() : 0;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // Positions come from getItemCount, so a failed move means the rows changed after the
        // count was read.
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("Cannot move the cursor to position " + position);
        }
        onBindViewHolder(holder, mCursor);
    }

    public abstract void onBindViewHolder(VH holder, Cursor cursor);

    /**
     * Replaces the cursor and closes the old one.
     */
    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    /**
     * Replaces the cursor and returns the old one, unclosed, or null when the cursor is unchanged.
     */
    public Cursor swapCursor(Cursor cursor) {
        // The same cursor needs no unregistering or notification. Returning null keeps
        // changeCursor from closing the cursor still in use.
        if (cursor == mCursor) {
            return null;
        }
        Cursor old = mCursor;
        if (old != null && mChangeObserver != null) {
            old.unregisterContentObserver(mChangeObserver);
        }
        mCursor = cursor;
        if (cursor != null && mChangeObserver != null) {
            cursor.registerContentObserver(mChangeObserver);
        }
        // The whole list refreshes on every swap, including a swap to null.
        notifyDataSetChanged();
        return old;
    }

    /**
     * Called on the main thread when the cursor's data changes, if the observer is registered.
     */
    protected void onContentChanged() {
    }

    private class ChangeObserver extends ContentObserver {

        ChangeObserver() {
            // The main looper makes onContentChanged run on the main thread, whatever thread
            // changed the data.
            super(new Handler(Looper.getMainLooper()));
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Changes made through this same cursor also notify.
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    }
}
