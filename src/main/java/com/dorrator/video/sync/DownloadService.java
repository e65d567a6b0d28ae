package com.dorrator.video.sync;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.util.Log;

import com.dorrator.video.database.IVDBContract;

/**
 * Each intent is handled on the single worker thread, one after another.
 */
public class DownloadService extends IntentService {
	/** Log Tag */
	private static final String TAG = "DownloadService";
	/** Local File Manager */
	private IVFileManager mFileManager;
	/** Media Resource Id */
	private int mResourceId;
	
	/**
	 * Constructor 
	 */
	public DownloadService() {
		super(DownloadService.class.getName());
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Init File Manager
		mFileManager = IVFileManager.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so the id is registered with the
		// file manager before onHandleIntent checks for it.
		int id = intent.getIntExtra("id", 0);
		if(id > 0)
			mFileManager.addDownloadResourceId(id);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		mResourceId = intent.getIntExtra("id", 0);
		// Only download resources that are still queued in the file manager
		if(!mFileManager.isResourceIdPresent(mResourceId)){
			return;
		}
		String url;
		boolean pdf = false;
		if(intent.hasExtra("Url")){
			url = intent.getStringExtra("Url");
			// The presence of the "Url" extra alone marks the download as a PDF and skips the
			// media lookup.
			pdf = true;
		}
		else{
			url = getDownloadUrl();
		}
		Log.w(TAG,"Starting Download Service: resourceId = "+ mResourceId);
		if(mResourceId != 0 && url != null){
			if(pdf)
				mFileManager.startPdfDownload(mResourceId, url);
			else
				mFileManager.startDownload(mResourceId, url);
		}
		Log.w(TAG,"Stopping Download Service: resourceId = "+ mResourceId);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private String getDownloadUrl(){
		final String[] columns = new String[]{
				"url",
				"resolution",
				"format"
		};
		int maxRsln = 0;
		String url = null;
		String where = "resource_id = " + mResourceId;
		Cursor result = getContentResolver().query(IVDBContract.Media.CONTENT_URI, columns, where, null, null);
		if(result != null){
			while(result.moveToNext()){
				// Rows whose format is "hls" are skipped, so only single-file formats are
				// considered. A null format would throw here.
				if(result.getString(2).equals("hls"))
					continue;
				// Resolution is stored with a trailing unit character, e.g. "720p"
				String rsln = result.getString(1);
				// Drops the last character, e.g. "1080p" becomes "1080". An empty resolution
				// string would throw here.
				rsln = rsln.substring(0,rsln.length()-1);
				try{
					int res = Integer.parseInt(rsln);
					if(res > maxRsln){
						maxRsln = res;
						url = result.getString(0);
					}
				}catch(NumberFormatException e){
					// An unparsable resolution is taken only while no other URL was found, so any
					// later numeric row larger than the current maximum replaces it.
					if(url == null)
						url = result.getString(0);
				}
			}
			result.close();
		}
		return url;
	}

}
