/*
 * Runs up to two content-provider queries in the background, one for category resources and one
 * for product resources. Each result is copied into an in-memory cursor with a leading item_type
 * column (1 for category rows, 0 for product rows), and the two are handed back as one merged
 * cursor, category rows first. The two setters must run before the loader starts; a source whose
 * URI or projection is null is skipped. The first load registers one ContentObserver per source, a
 * change starts a one-second timer that calls ChangeListener.onChange while changes keep arriving,
 * and onReset removes the observers.
 */
package com.dorrator.video.database;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.CursorLoader;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ResourceCursorLoader extends CursorLoader {

    private Context mContext;
    private Uri mCatUri;
    private String[] mCatProjection;

    private String mCatSelection;
    private String mCatSortOrder;
    private Uri mPrUri;
    private String[] mPrProjection;
    private String mPrSelection;
    private String mPrSortOrder;
    /**
     * Set by the observers and read by the timer's thread; it marks that a change arrived since
     * the last listener call.
     */
    private volatile boolean isChange;
    private ChangeListener mChangeListener;
    // One observer a source, registered on the first load and let go when the loader is reset
    private DataChangeObserver mCatObserver, mPrObserver;

    /**
     * Non-null while the change timer runs; the observer starts a new timer only when this is
     * null, and the timer clears it when it stops.
     */
    private Timer mTimerResource;

    public ResourceCursorLoader(Context context, ChangeListener changeListener) {
        super(context);
        this.mContext = context;
        this.mChangeListener = changeListener;
    }

    public void setCategoryResourceCursor(Uri uri, String[] projection, String selection, String sortOrder) {
        this.mCatUri = uri;
        this.mCatProjection = projection;
        this.mCatSelection = selection;
        this.mCatSortOrder = sortOrder;
    }

    public void setProductResourceCursor(Uri uri, String[] projection, String selection, String sortOrder) {
        this.mPrUri = uri;
        this.mPrProjection = projection;
        this.mPrSelection = selection;
        this.mPrSortOrder = sortOrder;
    }

    @Override
    public Cursor loadInBackground() {
        // Category is queried before product, so category rows come first in the merged cursor.
        MatrixCursor catResCursor = loadCategoryResource(), productResCursor = loadProductResource();

        List<MatrixCursor> matrixCursors = new ArrayList<>();
        // A source that is unset or returns no rows is left out; if both are, null is returned
        // rather than an empty cursor.
        if (catResCursor != null && catResCursor.getCount() > 0) {
            matrixCursors.add(catResCursor);
        }

        if (productResCursor != null && productResCursor.getCount() > 0) {
            matrixCursors.add(productResCursor);
        }

        MergeCursor mergeCursor = null;
        if (!matrixCursors.isEmpty()) {
            Cursor[] cursors = new Cursor[matrixCursors.size()];
            Cursor[] arrCursor = matrixCursors.toArray(cursors);
            // The merged cursor wraps these cursors and closes them when it is closed.
            mergeCursor = new MergeCursor(arrCursor);
        }

        return mergeCursor;
    }

    private MatrixCursor loadCategoryResource() {
        // Query the content resolver
        if (mCatUri != null && mCatProjection != null) {
            Cursor catRes = mContext.getContentResolver().query(mCatUri, mCatProjection, mCatSelection, null, mCatSortOrder);

            // Register a special observer for this data
            if (mCatObserver == null) {
                // Registered once, on the URI set at the first load, so changing mCatUri later
                // does not move the observer until onReset clears it; with notifyForDescendants
                // true, changes to URIs below mCatUri fire it too.
                mCatObserver = new DataChangeObserver(null);
                mContext.getContentResolver().registerContentObserver(mCatUri, true, mCatObserver);
            }

            if (catRes != null) {
                try {
                    String[] arrProjection = getCursorWithType(catRes.getColumnNames());

                    // Example: source columns {_id, title} become {item_type, _id, title}, and a
                    // source row (7, Intro) is added as (1, "7", "Intro").
                    MatrixCursor retMatCursor = new MatrixCursor(arrProjection);
                    // Loop and copy values from the old cursor to the new blank one
                    Object[] values = new Object[arrProjection.length];
                    while (catRes.moveToNext()) {
                        values[0] = 1;
                        for (int i = 1; i < values.length; i++) {
                            // Every value is read with getString, so numeric columns reach the
                            // merged cursor as text.
                            values[i] = catRes.getString(i - 1);
                        }
                        retMatCursor.addRow(values);
                    }

                    return retMatCursor;
                } finally {
                    // Closed in finally because only the copy leaves this method; the query cursor
                    // would otherwise stay open if copying throws.
                    catRes.close();
                }
            }
        }
        return null;
    }

    private MatrixCursor loadProductResource() {
        // Query the content resolver
        if (mPrUri != null && mPrProjection != null) {
            Cursor productRes = mContext.getContentResolver().query(mPrUri, mPrProjection, mPrSelection, null, mPrSortOrder);

            // Register a special observer for this data
            if (mPrObserver == null) {
                mPrObserver = new DataChangeObserver(null);
                mContext.getContentResolver().registerContentObserver(mPrUri, true, mPrObserver);
            }

            if (productRes != null) {
                productRes.setNotificationUri(mContext.getContentResolver(), mPrUri);

                try {
                    String[] arrProjection = getCursorWithType(productRes.getColumnNames());

                    MatrixCursor retMatCursor = new MatrixCursor(arrProjection);
                    // Loop and copy values from the old cursor to the new blank one
                    Object[] values = new Object[arrProjection.length];
                    while (productRes.moveToNext()) {
                        // Product rows are tagged 0 so readers of the merged cursor can tell them
                        // from category rows, tagged 1.
                        values[0] = 0;
                        for (int i = 1; i < values.length; i++) {
                            values[i] = productRes.getString(i - 1);
                        }
                        retMatCursor.addRow(values);
                    }
                    return retMatCursor;
                } finally {
                    productRes.close();
                }
            }
        }

        return null;
    }

    @Override
    protected void onReset() {
        super.onReset();
        // A reset loader's list is gone; a load after a restart registers the observers again
        for (DataChangeObserver observer : new DataChangeObserver[]{mCatObserver, mPrObserver}) {
            if (observer != null) {
                mContext.getContentResolver().unregisterContentObserver(observer);
            }
        }
        mCatObserver = null;
        mPrObserver = null;
    }

    private String[] getCursorWithType(String[] projection) {
        String[] arrProjection = new String[projection.length + 1];

        // Kept at index 0 so the copy loops can move source column i to position i+1.
        arrProjection[0] = "item_type";
        System.arraycopy(projection, 0, arrProjection, 1, projection.length);

        return arrProjection;
    }

    private class DataChangeObserver extends ContentObserver {

        public DataChangeObserver(Handler handler) {
            // With a null handler, onChange runs on the thread that delivers the notification
            // instead of being posted to a looper.
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            isChange = true;
            // Each loader has its own timer, and a second change while it runs only sets
            // isChange.
            if (mChangeListener != null && mTimerResource == null) {
                // No timer is started for an Activity that is finishing, so the listener is not
                // called during teardown; isChange stays set.
                if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
                    if (mTimerResource != null) {
                        Log.d("DataChangeObserver", "mTimerResource.cancel() isFinishing");
                        try {
                            mTimerResource.cancel();
                        } catch (NullPointerException e) {
                        }
                        mTimerResource = null;
                    }
                } else {
                    mTimerResource = new Timer();
                    // The first tick runs at once. Example: a change at 0 s calls the listener
                    // immediately; another change at 0.4 s sets isChange, so the listener runs
                    // again at 1 s; with no change by 2 s, that tick cancels the timer and clears
                    // mTimerResource, so the next change starts a new one.
                    mTimerResource.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            if (mTimerResource == null) {
                                this.cancel();
                            } else {
                                if (isChange) {
                                    // Cleared first, so a change that arrives while the listener
                                    // runs is delivered on the next tick.
                                    isChange = false;
                                    // Runs on the Timer's own background thread, not the main
                                    // thread.
                                    mChangeListener.onChange();
                                    Log.d("DataChangeObserver", "mTimerResource mChangeListener.onChange()");
                                } else if (mTimerResource != null) {
                                    Log.d("DataChangeObserver", "mTimerResource.cancel()");
                                    try {
                                        this.cancel();
                                        mTimerResource.cancel();
                                    } catch (NullPointerException e) {
                                    }
                                    mTimerResource = null;
                                }
                            }
                        }

                    }, 0, 1000L);
                }
            }
        }
    }

    /**
     * Called from the timer thread, at most once a second, after content under either observed URI
     * changes.
     */
    public interface ChangeListener {

        void onChange();
    }
}
