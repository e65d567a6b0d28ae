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

public class HomeProductCursorLoader extends CursorLoader {

	private ChangeListener mChangeListener;

	private Context mContext;
	private Uri mPrUri, mRsUri;
	private String[] mPrProjection, mRsProjection;
	private String mPrSelection, mRsSelection;
	private String[] mPrSelectionArgs, mRsSelectionArgs;
	private String mPrSortOrder, mRsSortOrder;
	// One observer a source, registered on the first load and let go when the loader is reset
	private DataChangeObserver mPrObserver, mRsObserver;

	public HomeProductCursorLoader(Context context, ChangeListener changeListener) {
		super(context);
		mContext = context;
		mChangeListener = changeListener;
	}

	public void setProductCursor(Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		this.mPrUri = uri;
		this.mPrProjection = projection;
		this.mPrSelection = selection;
		this.mPrSelectionArgs = selectionArgs;
		this.mPrSortOrder = sortOrder;
	}

	public void setResourceCursor(Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		this.mRsUri = uri;
		this.mRsProjection = projection;
		this.mRsSelection = selection;
		this.mRsSelectionArgs = selectionArgs;
		this.mRsSortOrder = sortOrder;
	}

	@Override
	public Cursor loadInBackground() {

		MatrixCursor prCursor = loadProduct();
		MatrixCursor rsCursor = loadResource();

		List<MatrixCursor> cursors = new ArrayList<MatrixCursor>();
		if(prCursor != null && prCursor.getCount() > 0) {
			cursors.add(prCursor);
		}
		if(rsCursor != null && rsCursor.getCount() > 0) {
			cursors.add(rsCursor);
		}

		Cursor cursor = null;
		if(!cursors.isEmpty()) {
			Cursor[] cursorArray = new Cursor[cursors.size()];
			cursorArray = cursors.toArray(cursorArray);
			// The merged cursor lists product rows first, then resource rows; an empty or missing
			// source is left out, and null is returned when both are empty. It closes these
			// cursors when it is closed.
			cursor = new MergeCursor(cursorArray);
		}

		return cursor;
	}
	
	private MatrixCursor loadProduct() {
		MatrixCursor prCursor = null;
		
		if(mPrUri != null && mPrProjection != null){
	    	Cursor cursor = mContext.getContentResolver().query(mPrUri, mPrProjection, mPrSelection, mPrSelectionArgs, mPrSortOrder);
	    	if(mPrObserver == null){
	    		mPrObserver = new DataChangeObserver(null);
	    		mContext.getContentResolver().registerContentObserver(IVDBContract.Product.CONTENT_URI, true, mPrObserver);
	    	}
			if(cursor != null){
				try {
					String[] projections = getCursorWithType(cursor.getColumnNames());
					prCursor = new MatrixCursor(projections);
					Object[] rowValue = new Object[projections.length];
					while (cursor.moveToNext()) {
						// item_type 0 marks product rows and 1 marks resource rows, letting
						// consumers tell the two sources apart after merging.
						rowValue[0] = 0;
						for(int i = 1; i < rowValue.length; i++) {
							// Every column is copied as a string, shifted one place right to leave
							// room for item_type; for example, source column 0 lands in row slot
							// 1.
							rowValue[i] = cursor.getString(i - 1);
						}
						prCursor.addRow(rowValue);
					}
				}finally {
					cursor.close();
				}
			}
		}

		return prCursor;
	}
	
	private MatrixCursor loadResource() {
		MatrixCursor rsCursor = null;
		
		if(mRsUri != null && mRsProjection != null){
	    	Cursor cursor = mContext.getContentResolver().query(mRsUri, mRsProjection, mRsSelection, mRsSelectionArgs, mRsSortOrder);
	    	if(mRsObserver == null){
	    		mRsObserver = new DataChangeObserver(null);
	    		mContext.getContentResolver().registerContentObserver(IVDBContract.Resource.CONTENT_URI, true, mRsObserver);
	    	}
			if(cursor != null){
				try {
					String[] projections = getCursorWithType(cursor.getColumnNames());
					rsCursor = new MatrixCursor(projections);
					Object[] rowValue = new Object[projections.length];
					while (cursor.moveToNext()) {
						rowValue[0] = 1;
						for(int i = 1; i < rowValue.length; i++) {
							rowValue[i] = cursor.getString(i - 1);
						}
						rsCursor.addRow(rowValue);
					}
				}finally {
					cursor.close();
				}
			}
		}

		return rsCursor;
	}

	@Override
	protected void onReset() {
		super.onReset();
		// A reset loader's list is gone; a load after a restart registers the observers again
		for(DataChangeObserver observer : new DataChangeObserver[]{mPrObserver, mRsObserver}) {
			if(observer != null) {
				mContext.getContentResolver().unregisterContentObserver(observer);
			}
		}
		mPrObserver = null;
		mRsObserver = null;
	}

	private String[] getCursorWithType(String[] mProjection) {
		// The result is one column longer than the source, e.g. 3 source columns give 4, with
		// item_type first.
		String[] projections = new String[mProjection.length + 1];
		projections[0] = "item_type";
		System.arraycopy(mProjection, 0, projections, 1, mProjection.length);
		return projections;
	}

	public interface ChangeListener {
		public void onChange();
	}

	private volatile boolean isChange;
	/**
	 * Each loader polls with a timer of its own.
	 */
	private Timer mTimerHome = null;
	
	private class DataChangeObserver extends ContentObserver {

		public DataChangeObserver(Handler h) {
			super(h);
		}

		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}

		@Override
		public void onChange(boolean selfChange) {
			// A reset loader (its list is gone) lets go of its observers; a change that reaches one
			// before that is not delivered.
			if(mChangeListener == null || isReset())
				return;
			isChange = true;
			// While a timer is running, further changes only set isChange, and the running timer
			// delivers them.
			if (mTimerHome == null) {
				if(mContext instanceof Activity && ((Activity) mContext).isFinishing()){
					if(mTimerHome != null){
						Log.d("DataChangeObserver", "mTimerHome.cancel() isFinishing");
						try {
							mTimerHome.cancel();	
						} catch (NullPointerException e) {
						}
						mTimerHome = null;
					}
				}else{
					// Polls once a second, notifying the listener while changes keep arriving.
					mTimerHome = new Timer();
					mTimerHome.scheduleAtFixedRate(new TimerTask() {					
						@Override
						public void run() {
							// The timer notifies the listener on each one-second tick where a
							// change arrived, and stops itself after the first tick with no
							// change; the next change starts a new timer.
							if(mTimerHome == null){
								cancel();
							}else{
								if(isChange){
									// Cleared first, so a change that arrives while the listener
									// runs is delivered on the next tick.
									isChange = false;
									mChangeListener.onChange();
									Log.d("DataChangeObserver", "mTimerHome mChangeListener.onChange()");
								}else{
									if(mTimerHome != null){
										Log.d("DataChangeObserver", "mTimerHome.cancel()");
										try {
											cancel();
											mTimerHome.cancel();
										} catch (NullPointerException e) {
										}
										mTimerHome = null;
									}
								}
								
							}
						}
					}, 0, 1000);
				}
			}
		}
	}
}
