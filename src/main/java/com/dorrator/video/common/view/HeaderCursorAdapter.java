/*
 * Adds an optional header row at position 0 to a cursor-backed RecyclerView adapter, with the
 * header filled from its own cursor. Header changes go through swapHeaderCursor or addHeader,
 * which compare the item count before and after to tell the RecyclerView whether row 0 was
 * inserted, removed or changed. Binding moves positions past the header, then hands the holder by
 * view type to the abstract header or row methods that subclasses implement.
 */
package com.dorrator.video.common.view;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public abstract class HeaderCursorAdapter<VH extends RecyclerView.ViewHolder> extends
        RecyclerCursorAdapter<VH> {

    private static final String TAG = "HeaderCursorAdapter";

    public static final int VIEW_TYPE_HEADER = 1;
    public static final int VIEW_TYPE_NORMAL = 0;

    /**
     * This is also true after addHeader(null), which shows a header with no cursor; the header is
     * then bound with null data.
     */
    private boolean mIsHeaderPresent = false;
    private Cursor mHeaderCursor;
    private OnItemClickListener mListener;

    public HeaderCursorAdapter(Context ctx, Cursor cursor, int flags) {
        super(ctx, cursor, flags);
    }

    // Replaces the header cursor and returns the previous one, or null if unchanged.
    public Cursor swapHeaderCursor(Cursor newCursor) {
        if (newCursor == mHeaderCursor) {
            return null;
        }
        Cursor oldCursor = mHeaderCursor;
        // The count is taken before the change so notifyHeaderChanged can compare; the returned
        // old cursor is not closed here.
        int oldCount = getItemCount();
        mHeaderCursor = newCursor;
        if (newCursor != null) {
            mIsHeaderPresent = true;
            mHeaderCursor = newCursor;
            notifyHeaderChanged(oldCount);
        } else {
            mIsHeaderPresent = false;
            mHeaderCursor = null;
            notifyHeaderChanged(oldCount);
        }
        return oldCursor;
    }

    public void addHeader(Cursor headerCursor) {
        if (headerCursor != null) {
            swapHeaderCursor(headerCursor);
        } else {
            int oldCount = getItemCount();
            mIsHeaderPresent = true;
            mHeaderCursor = null;
            notifyHeaderChanged(oldCount);
        }
    }

    // Adding or removing the header row above shown rows changes the item count by one.
    private void notifyHeaderChanged(int oldCount) {
        // The counts differ only when the list has rows, because getItemCount leaves out the
        // header while the main cursor is empty.
        if (getItemCount() > oldCount) {
            notifyItemInserted(0);
        } else if (getItemCount() < oldCount) {
            notifyItemRemoved(0);
        } else {
            notifyItemChanged(0);
        }
    }

    public void removeHeader() {
        swapHeaderCursor(null);
    }

    @Override
    public int getItemCount() {
        int count = super.getItemCount();
        // An empty list shows no header: 0 rows give 0 items, while 3 rows with a header give 4.
        if (count > 0 && mIsHeaderPresent) {
            // Add space for the header.
            count++;
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return (position == 0 && mIsHeaderPresent) ? VIEW_TYPE_HEADER : VIEW_TYPE_NORMAL;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // Shift past the header row before delegating to the cursor-backed binding.
        if (mIsHeaderPresent) {
            // Example: adapter position 3 becomes cursor row 2; the header's own position becomes
            // -1, but the header branch does not use it.
            --position;
        }
        if (holder.getItemViewType() == VIEW_TYPE_HEADER) {
            onBindViewHolder(holder, null);
        } else {
            super.onBindViewHolder(holder, position);
        }
    }

    @Override
    public void onBindViewHolder(VH holder, Cursor data) {
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_HEADER:
                // Only the first row of the header cursor is read; a missing or empty header
                // cursor is bound as null.
                if (mHeaderCursor == null || !mHeaderCursor.moveToPosition(0)) {
                    onBindHeaderViewHolder(holder, null);
                } else {
                    onBindHeaderViewHolder(holder, mHeaderCursor);
                }
                break;
            default:
                onBindRowViewHolder(holder, data);
        }
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_HEADER:
                return onCreateHeaderViewHolder(parent);
            default:
                // The listener is passed in only when a row holder is created, so
                // setOnClickListener reaches only holders created after it is called.
                return onCreateRowViewHolder(parent, mListener);
        }
    }

    @Override
    protected void onContentChanged() {
        // Intentionally does nothing.
    }

    public abstract void onBindHeaderViewHolder(VH holder, Cursor data);
    public abstract VH onCreateHeaderViewHolder(ViewGroup parent);
    public abstract void onBindRowViewHolder(VH holder, Cursor data);

    public abstract VH onCreateRowViewHolder(ViewGroup parent, OnItemClickListener listener);

    public void setOnClickListener(OnItemClickListener onItemClickListener) {
        mListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
