/*
 * Manages downloaded media for the app. It keeps an encrypted IOCipher container in a folder on
 * external storage, mounts it with an AES key and runs a local StreamProxy, so stored files can be
 * reached by URL. Video downloads stream over HTTP into the container under "/<resourceId>", while
 * PDFs go to plain files in the app's internal PdfFiles folder. Every download state change goes
 * through sendMessage, which writes the resource row's progress and flags through the content
 * resolver and then sends a local broadcast. A volatile stop flag and the current resource id are
 * shared between the blocking download loops and the stop requests made from dialogs.
 */
package com.dorrator.video.sync;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dorrator.video.R;
import com.dorrator.video.database.IVDBContract;

import info.guardianproject.iocipher.FileOutputStream;
import info.guardianproject.iocipher.VirtualFileSystem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpStatus;

/**
 * getInstance keeps one shared instance. The constructor does blocking setup of the container, the
 * mount and the server.
 */
public class IVFileManager {
    private static final String TAG = "FileManager";
    private static IVFileManager instance;
    Context mContext;
    private IVHttpClient mIVHttpClient;
    private VirtualFileSystem mVFS;
    private StreamProxy mServer;
    private SecretKeySpec mSpec;
    /**
     * Set by stopDownload on the thread that handles the dialog click, and read after each chunk
     * in the download loops, hence volatile. Each download start resets it to false.
     */
    private volatile boolean stopDownload = false;
    /**
     * Id of the download started last. stopDownload compares against it to choose between stopping
     * the running loop and dropping a queued id, and it resets the value to 0 after a stop.
     */
    private int mCurResourceId;
    /**
     * Ids added by addDownloadResourceId with no duplicates. isResourceIdPresent and stopDownload
     * remove entries from it.
     */
    private List<Integer> mListDownloadResourceIds = new ArrayList<>();

    /**
     * Used as is, 32 bytes, for the migration copy buffer, and as 32 * 1024 = 32768 bytes for the
     * network read buffer.
     */
    public static final int BUFFER_SIZE = 32;

    /**
     * Sent as EXTRA_EVENT_TYPE. sendMessage also maps each code to the download flags it writes to
     * the resource row.
     */
    public static final int EVENT_DOWNLOAD_START = 0;
    public static final int EVENT_DOWNLOAD_PROGRESS = 1;
    public static final int EVENT_DOWNLOAD_COMPLETE = 2;
    public static final int EVENT_DOWNLOAD_ERROR = 3;
    public static final int EVENT_FILE_DELETED = 4;

    public static final String EVENT_NAME = "com.dorrator.event.download";
    public static final String EXTRA_EVENT_TYPE = "eventType";
    public static final String EXTRA_RESOURCE_ID = "resourceId";
    /**
     * Carries a percentage only for EVENT_DOWNLOAD_PROGRESS; every other event sends 0.
     */
    public static final String EXTRA_PROGRESS = "progress";

    /**
     * Old folder that reconcileDownloadDirectory migrates from or deletes. Both paths sit directly
     * under the external storage root.
     */
    public static final String LEGACY_DOWNLOAD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "dorrator";
    public static final String DOWNLOAD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "smartBasketball";

    /**
     * Container file name inside DOWNLOAD_PATH, so the container lives on external storage next to
     * the migrated files.
     */
    public static final String VFS_DB_NAME = "data.db";

    /**
     * The key must exist before the container is created or mounted, and the download folder must
     * exist before a new container file can be made in it.
     */
    public IVFileManager(Context context){
        mContext = context;
        mIVHttpClient = IVHttpClient.getInstance(mContext);

        this.generateKeys();
        createDownloadDirectory();

        mVFS = VirtualFileSystem.get();
        File dbFile = new File(DOWNLOAD_PATH + File.separator + VFS_DB_NAME);
        // An existing container is only pointed to, so its contents survive restarts. A missing
        // one is created and keyed with mSpec.
        if(dbFile.exists()){
            mVFS.setContainerPath(dbFile.getAbsolutePath());
            Log.w(TAG, "Set container path: " + dbFile.getAbsolutePath());

        } else {
            mVFS.createNewContainer(dbFile.getAbsolutePath(), mSpec);
            Log.w(TAG, "Created new container: " + dbFile.getAbsolutePath());
        }

        if(mServer == null){
            mServer = new StreamProxy();
        }

        // The container is mounted and the server is running as soon as the manager exists.
        this.startLocalFilePlayback();
    }

    /**
     * Builds the AES key from exactly 32 bytes of the string in the platform default charset.
     * Extra bytes are dropped, and fewer than 32 would make arraycopy throw
     * IndexOutOfBoundsException.
     */
    private void generateKeys() {

        final String secretKey = "REPLACE_WITH_32_BYTE_SECRET_KEY!";
        byte[] sksBytes = secretKey.getBytes();
        final byte[] keybytes = new byte[32];
        System.arraycopy(
                sksBytes, 0,
                keybytes, 0,
                32);
        mSpec = new SecretKeySpec(keybytes, "AES");
    }

    /**
     * Synchronized so two threads can't build two managers. Only the application context is kept,
     * so the singleton holds no Activity, and the argument is ignored after the first call.
     */
    public static synchronized IVFileManager getInstance(Context context){
        if(instance == null){
            instance = new IVFileManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Each step checks its own state, so a repeated call only does what is missing. The VFS is
     * mounted before the server starts.
     */
    public void startLocalFilePlayback(){
        if(!mVFS.isMounted()){
            Log.w(TAG, "Mounting VFS");
            mVFS.mount(mSpec);
        }

        if(!mServer.isRunning()){
            Log.w(TAG, "Starting Local HTTP Server");
            mServer.start();
        }
    }

    /**
     * Runs in the reverse order of startLocalFilePlayback: the server stops first, then the
     * container is unmounted.
     */
    public void stopLocalFilePlayback(){

        if(mServer.isRunning()){
            Log.w(TAG, "Stopping Local HTTP Server");
            mServer.stop();
        }
        if(mVFS.isMounted()){
            Log.w(TAG, "Unmounting VFS");
            mVFS.unmount();
        }

    }

    /**
     * Returns null when either the server or the mount is down, or when getUrl throws. The path
     * "/" + id matches the name startDownload writes in the container; for example, id "42" asks
     * for "/42".
     */
    public String getLocalUrl(String id){
        if(mServer.isRunning() && mVFS.isMounted()) {
            String url = null;
            try {
                url = mServer.getUrl("/" + id);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return url;
        }
        return null;
    }

    /**
     * Progress 0 is sent for events that carry no percentage.
     */
    private void sendMessage(int eventType, int resourceId){
        this.sendMessage(eventType, resourceId, 0);
    }

    /**
     * Writes the resource row first and broadcasts second, so a receiver that re-reads the row
     * sees the new flags.
     */
    private void sendMessage(int eventType, int resourceId, int progress){
        Uri dbUri = ContentUris.withAppendedId(IVDBContract.Resource.CONTENT_URI, resourceId);
        ContentValues values = new ContentValues();
        // PROGRESS changes only the percentage. START clears progress and marks the row as
        // downloading, and COMPLETE marks it downloaded. ERROR and FILE_DELETED both reset all
        // three columns, so a stopped or deleted resource looks as if it was never downloaded.
        switch (eventType){
            case EVENT_DOWNLOAD_START:
                values.put("download_progress", 0);
                values.put("is_downloading", 1);
                values.put("is_downloaded", 0);
                break;
            case EVENT_DOWNLOAD_PROGRESS:
                values.put("download_progress", progress);
                break;
            case EVENT_DOWNLOAD_COMPLETE:
                values.put("download_progress", 0);
                values.put("is_downloading", 0);
                values.put("is_downloaded", 1);
                break;
            case EVENT_DOWNLOAD_ERROR:
            case EVENT_FILE_DELETED:
                values.put("download_progress", 0);
                values.put("is_downloading", 0);
                values.put("is_downloaded", 0);
                break;
        }

        // Only an unknown event type leaves values empty; it then skips the update but is still
        // broadcast.
        if(values.size() > 0){
            mContext.getContentResolver().update(dbUri, values, null, null);
            values.clear();
        }

        // The local broadcast stays inside this process. Receivers filter on EVENT_NAME and read
        // the three extras.
        Intent intent = new Intent(EVENT_NAME);
        intent.putExtra(EXTRA_EVENT_TYPE, eventType);
        intent.putExtra(EXTRA_RESOURCE_ID, resourceId);
        intent.putExtra(EXTRA_PROGRESS, progress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * mkdir creates only the last folder, so the storage root must already exist. The result is
     * false when creation fails, and the constructor does not check it.
     */
    private static boolean createDownloadDirectory(){

        boolean result = true;
        File downloadFolder = new File(DOWNLOAD_PATH);

        if(!downloadFolder.exists()){
            Log.w(TAG, "Creating Directory: " + DOWNLOAD_PATH);
            result = downloadFolder.mkdir();
        }

        return result;
    }

    /**
     * White-label builds never migrate. They, and builds without a legacy folder, take the cleanup
     * path instead.
     */
    public void reconcileDownloadDirectory(Context context){
        File oldDownloadDir = new File(LEGACY_DOWNLOAD_PATH);
        boolean isWhiteLabel = context.getResources().getBoolean(R.bool.is_white_label);
        Log.w(TAG, "Reconciling Downloads Directory");
        if(!isWhiteLabel && oldDownloadDir.exists() && oldDownloadDir.isDirectory()){
            migrateDownloads(context);
        } else {
            cleanupVFS();
        }
    }

    /**
     * Shows a non-cancelable dialog from the caller, so the context must be able to host one. The
     * copy runs in the background, and onPostExecute hides the dialog.
     */
    private void migrateDownloads(Context context){

        final ProgressDialog pDialog = new ProgressDialog(context);
        pDialog.setTitle("Updating Application");
        pDialog.setMessage("Please wait.");
        pDialog.setCancelable(false);
        pDialog.setIndeterminate(true);
        pDialog.show();

        new AsyncTask<Void, Void, Void>(){

            @Override
            protected Void doInBackground(Void... params) {
                File oldDownloadDir = new File(LEGACY_DOWNLOAD_PATH);
                Log.w(TAG, "Migrating Legacy Downloads");
                // This is non-null only because reconcileDownloadDirectory checked that the folder
                // exists and is a directory before calling.
                File[] downloadFiles = oldDownloadDir.listFiles();
                String oldFilePath;
                String newFilePath;
                File oldFile;
                File newFile = null;
                FileOutputStream fos;
                for(File fileToCopy : downloadFiles){
                    oldFilePath = fileToCopy.getAbsolutePath();
                    // Keeps only the file name; for example, ".../dorrator/12" becomes
                    // DOWNLOAD_PATH + "/12".
                    newFilePath = DOWNLOAD_PATH + File.separator + oldFilePath.substring(oldFilePath.lastIndexOf(File.separator)+1);
                    oldFile = new File(oldFilePath);
                    newFile = new File(newFilePath);
                    // This checks the plain file system. A file already there counts as migrated,
                    // so the legacy copy is only deleted.
                    if(!newFile.exists()) {
                        Log.w(TAG, "Migrating File: " + newFilePath);
                        try {
                            // An empty plain file at the new path is what the exists check above
                            // finds on a later run. The bytes themselves go through the IOCipher
                            // stream into the container under the same path.
                            newFile.createNewFile();
                            // Copies 32 bytes per read, so a 1 MB file takes 32768 reads.
                            byte[] buffer = new byte[BUFFER_SIZE];
                            fos = new FileOutputStream(newFilePath);
                            InputStream inputStream = new java.io.FileInputStream(oldFile);
                            int readLength = 0;
                            while ((readLength = inputStream.read(buffer)) != -1) {
                                fos.write(buffer, 0, readLength);
                            }
                            inputStream.close();
                            fos.close();
                            // Only a file that was copied whole is deleted
                            if (!oldFile.delete()) {
                                Log.w(TAG, "UNABLE TO DELETE DOWNLOADED FILE!!");
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Else the next start would take the part copied for the whole file
                            newFile.delete();
                        }
                    } else {
                        if(!oldFile.delete()){
                            Log.w(TAG, "UNABLE TO DELETE DUPLICATE DOWNLOADED FILE!!");
                        }
                    }
                }

                Log.w(TAG, "Deleting Old Downloads Directory");
                // delete succeeds only on an empty folder, so any file left behind keeps the
                // folder, and the failure is logged.
                if(!oldDownloadDir.delete()){
                    Log.w(TAG, "UNABLE TO DELETE OLD DOWNLOADS FOLDER!!");
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void o) {
                pDialog.hide();
            }
        }.execute();

    }

    /**
     * Runs entirely in the background with no dialog. Nothing is kept; legacy files are only
     * deleted.
     */
    private void cleanupVFS(){
        new AsyncTask<Void, Void, Void>(){

            @Override
            protected Void doInBackground(Void... params) {

                // check if the legacy folder exists before attempting to clean
                File oldDownloadDir = new File(LEGACY_DOWNLOAD_PATH);
                if(oldDownloadDir.exists()){
                    Log.w(TAG, "Deleting Old Downloads Directory");
                    File[] downloadFiles = oldDownloadDir.listFiles();
                    for(File fileToDelete : downloadFiles){
                        Log.v(TAG, "Deleting mFile: " + fileToDelete.getAbsolutePath());
                        // When a plain delete fails, the same path is tried again inside the
                        // container.
                        if(!fileToDelete.delete()){
                            Log.v(TAG, "Deleting VFS mFile: " + fileToDelete.getAbsolutePath());
                            String oldFilePath = fileToDelete.getAbsolutePath();
                            File oldFile = new info.guardianproject.iocipher.File(oldFilePath);
                            if(!oldFile.delete()){
                                Log.w(TAG, "UNABLE TO DELETE DOWNLOADED FILE!!");
                            }
                        }
                    }
                    if(!oldDownloadDir.delete()){
                        Log.w(TAG, "UNABLE TO DELETE OLD DOWNLOADS FOLDER!!");
                    }
                }

                // Entries stored in the container under the legacy path are removed too. A null or
                // empty listing skips this step.
                File legacyVfsDir = new info.guardianproject.iocipher.File(LEGACY_DOWNLOAD_PATH);
                File[] mListLegacyDownloadFiles = legacyVfsDir.listFiles();

                if(mListLegacyDownloadFiles != null && mListLegacyDownloadFiles.length > 0) {
                    Log.w(TAG, "Deleting Old Downloads Directory");
                    for (File fileToDelete : mListLegacyDownloadFiles) {
                        Log.v(TAG, "Deleting mFile: " + fileToDelete.getAbsolutePath());
                        if (!fileToDelete.delete()) {
                            Log.w(TAG, "UNABLE TO DELETE DOWNLOADED FILE!!");
                        }
                    }
                }

                return null;
            }
        }.execute();

    }
    /**
     * Marks the row as downloading and broadcasts START at once, before the service runs. The id
     * goes in the "id" extra.
     */
    public void enqueueDownload(final int resourceId) {

        sendMessage(EVENT_DOWNLOAD_START, resourceId);
        Intent intent = new Intent(mContext, DownloadService.class);
        intent.putExtra("id", resourceId);
        mContext.startService(intent);
    }

    /**
     * Same as the method above, but it also passes the URL in the "Url" extra.
     */
    public void enqueueDownload(final int resourceId, final String downloadUrl) {

        sendMessage(EVENT_DOWNLOAD_START, resourceId);
        Intent intent = new Intent(mContext, DownloadService.class);
        intent.putExtra("id", resourceId);
        intent.putExtra("Url", downloadUrl);
        mContext.startService(intent);
    }

    /**
     * The context passed here, not the stored application context, builds the dialog. Only the
     * Stop button acts.
     */
    public void cancelDownload(Context context, final int id){
        new AlertDialog.Builder(context)
                .setTitle("Stop Download")
                .setMessage("Are you sure you would like to stop this download?")
                .setPositiveButton("Stop", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        stopDownload(id);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Deletion happens only after the user confirms, and deleteFile then works in the background.
     */
    public void deleteDownload(Context context, final int id){
        new AlertDialog.Builder(context)
                .setTitle("Delete File")
                .setMessage("Are you sure you would like to delete this file?")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteFile(id);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Blocks on network and file I/O, so it must run off the main thread. The body is written into
     * the mounted container at "/<resourceId>"; for example, resource 42 goes to "/42".
     */
    public void startDownload(int resourceId, String url){
        String path = info.guardianproject.iocipher.File.separator+String.valueOf(resourceId);

        // The given URL goes through the HTTP client to get the actual download URL. A null result
        // ends in an error event without any request being made.
        String downloadUrl = mIVHttpClient.getDownloadUrl(url);

        // Always 0, so the Range header asks for "bytes=0-", the whole file, and totalDataRead
        // starts at 0.
        long downloadedBytes = 0;

        stopDownload = false;
        mCurResourceId = resourceId;
        if(downloadUrl != null){
            try {
                URL nUrl = new URL(downloadUrl);
                HttpURLConnection conn = (HttpURLConnection) nUrl
                        .openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Range", "bytes=" + downloadedBytes + "-");
                conn.setDoInput(true);
                conn.setDoOutput(false);
                conn.connect();
                // Codes 200, 201 and 206 count as success. A 416 deletes the stored file and
                // starts over, and any other code sends an error event.
                switch (conn.getResponseCode()) {
                    //Download went fine
                    case HttpURLConnection.HTTP_PARTIAL:
                    case HttpURLConnection.HTTP_CREATED:
                    case HttpURLConnection.HTTP_OK:
                        try {
                            // START is sent again here after the one sent by enqueueDownload,
                            // which resets the row's progress to 0.
                            sendMessage(EVENT_DOWNLOAD_START, resourceId);

                            InputStream inputStream = conn.getInputStream();
                            OutputStream outputStream = new FileOutputStream(path);
                            // getContentLength returns -1 when the length is unknown. In that case
                            // no progress events are sent, but the file still completes.
                            long fileLength = conn.getContentLength();
                            long totalDataRead = downloadedBytes;
                            int pprogress = -1;
                            stopDownload = false;
                            // Each read returns at most 32768 bytes.
                            byte[] buffer = new byte[BUFFER_SIZE * 1024];

                            while(true){
                                int data = inputStream.read(buffer);

                                if(data == -1){
                                    //EOF
                                    outputStream.flush();
                                    inputStream.close();
                                    outputStream.close();
                                    sendMessage(EVENT_DOWNLOAD_COMPLETE, resourceId);
                                    break;
                                }

                                totalDataRead += data;
                                if(fileLength>0){

                                    // This is the percentage of bytes read so far; for example,
                                    // 1,000,000 of 4,000,000 gives 25. Because pprogress starts at
                                    // -1, the first 0 gets through, and only rising values are
                                    // sent, so a download sends at most 101 progress events.
                                    int progress = (int) ((double) totalDataRead / fileLength * 100);
                                    if (progress > pprogress) {
                                        pprogress = progress;
                                        sendMessage(EVENT_DOWNLOAD_PROGRESS, resourceId, progress);
                                    }
                                }
                                // The chunk is written before the stop flag is checked, so a
                                // stopped download keeps its last chunk until stopDownload's
                                // deleteFile removes the file.
                                outputStream.write(buffer, 0, data);

                                // A stop ends the loop with no COMPLETE event. The row is reset by
                                // the FILE_DELETED event that deleteFile sends once the file is
                                // removed.
                                if (stopDownload) {
                                    outputStream.close();
                                    inputStream.close();
                                    break;
                                }
                            }

                        } catch (Exception e) {
                            // Any failure while reading or writing marks the row as not downloaded
                            // and broadcasts an error.
                            sendMessage(EVENT_DOWNLOAD_ERROR, resourceId);
                            e.printStackTrace();
                        }
                        break;
                    case HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE:
                        // The stored file is removed and the same URL is requested again, going
                        // through getDownloadUrl once more.
                        deleteFile(resourceId);
                        startDownload(resourceId, url);
                        break;
                    default:
                        sendMessage(EVENT_DOWNLOAD_ERROR, resourceId);
                }

            } catch (IOException e) {
                // An IOException here comes from parsing the URL, connecting or reading the status
                // code.
                sendMessage(EVENT_DOWNLOAD_ERROR, resourceId);
                e.printStackTrace();
            }
        } else {
            sendMessage(EVENT_DOWNLOAD_ERROR, resourceId);
        }
    }

    /**
     * Called from the cancel dialog. The running download is stopped by the flag and its file
     * deleted. Any other id is only dropped from the pending list and reported as an error, so its
     * row is reset.
     */
    private void stopDownload(int resourceId) {
        if (resourceId == mCurResourceId) {
            mCurResourceId = 0;
            stopDownload = true;
            deleteFile(resourceId);
        } else {
            // The cast selects List.remove(Object); with a plain int, remove(int) would treat the
            // id as an index.
            mListDownloadResourceIds.remove((Integer) resourceId);
            sendMessage(IVFileManager.EVENT_DOWNLOAD_ERROR, resourceId);
        }
    }

    /**
     * Runs on AsyncTask's shared serial executor, so it returns before the file is gone. The
     * container file "/<id>" is tried first, then the PDF. FILE_DELETED is sent only if one of
     * them was deleted, so when neither file exists the row stays unchanged.
     */
    final void deleteFile(final int resourceId){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                boolean deleteFile = false;
                info.guardianproject.iocipher.File mFile;
                //check in the encrypted file system
                String path = info.guardianproject.iocipher.File.separator+String.valueOf(resourceId);
                mFile = new info.guardianproject.iocipher.File(path);

                if (mFile.exists()){
                    deleteFile = mFile.delete();
                }
                if (!deleteFile) {
                    deleteFile = deletePdfFile(resourceId);
                }
                if (deleteFile){
                    sendMessage(IVFileManager.EVENT_FILE_DELETED, resourceId);
                }
            }
        });

    }


    /**
     * Deletes filesDir/PdfFiles/<id>.pdf; for example, id 7 gives ".../PdfFiles/7.pdf". It returns
     * false when the folder or file is missing or the delete fails.
     */
    private boolean deletePdfFile(int resourceId) {
        File mFolder,mFile;
        boolean deleteFile = false;
        mFolder = new File(mContext.getFilesDir() + File.separator + "PdfFiles");
        mFile = new File(mFolder.getAbsolutePath()+File.separator+resourceId+".pdf");
        if (mFolder.exists() && mFile.exists()){
             deleteFile = mFile.delete();
        }

        return deleteFile;
    }




    /**
     * Works like startDownload but without URL rewriting or a Range header, and it writes a plain
     * file in internal storage; it also blocks. A null URL returns with no event at all.
     */
    public void startPdfDownload(int resourceId, String url){
        // With isForRead false, the folder and an empty file are created first, so the stream
        // below opens on an existing file.
        String path = getPdfFilePath(String.valueOf(resourceId),false);

        long downloadedBytes = 0;

        stopDownload = false;
        mCurResourceId = resourceId;
        if(url != null){
            try {
                URL nUrl = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) nUrl
                        .openConnection();
                // No request method is set, so HttpURLConnection uses its default GET.
                conn.connect();
                switch (conn.getResponseCode()) {
                    //Download went fine
                    case HttpURLConnection.HTTP_PARTIAL:
                    case HttpURLConnection.HTTP_CREATED:
                    case HttpURLConnection.HTTP_OK:
                        try {
                            sendMessage(EVENT_DOWNLOAD_START, resourceId);

                            InputStream inputStream = conn.getInputStream();
                            OutputStream outputStream = new java.io.FileOutputStream(path);
                            long fileLength = conn.getContentLength();
                            long totalDataRead = downloadedBytes;
                            int pprogress = -1;
                            stopDownload = false;
                            byte[] buffer = new byte[BUFFER_SIZE * 1024];

                            while(true){
                                int data = inputStream.read(buffer);

                                if(data == -1){
                                    //EOF
                                    outputStream.flush();
                                    inputStream.close();
                                    outputStream.close();
                                    sendMessage(EVENT_DOWNLOAD_COMPLETE, resourceId);
                                    break;
                                }

                                totalDataRead += data;
                                if(fileLength>0){

                                    int progress = (int) ((double) totalDataRead / fileLength * 100);
                                    if (progress > pprogress) {
                                        pprogress = progress;
                                        sendMessage(EVENT_DOWNLOAD_PROGRESS, resourceId, progress);
                                    }
                                }
                                outputStream.write(buffer, 0, data);

                                // As in startDownload, a stop ends the loop after writing the
                                // chunk and sends no COMPLETE event.
                                if (stopDownload) {
                                    outputStream.close();
                                    inputStream.close();
                                    break;
                                }
                            }

                        } catch (Exception e) {
                            sendMessage(EVENT_DOWNLOAD_ERROR, resourceId);
                            e.printStackTrace();
                        }
                        break;
                    case HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE:
                        // deletePdfFile runs synchronously, so the retry starts only after the old
                        // file has been removed.
                        deletePdfFile(resourceId);
                        startPdfDownload(resourceId, url);
                        break;
                    default:
                        sendMessage(EVENT_DOWNLOAD_ERROR, resourceId);
                }

            } catch (IOException e) {
                sendMessage(EVENT_DOWNLOAD_ERROR, resourceId);
                e.printStackTrace();
            }
        }
    }

    /**
     * With isForRead true, it only builds the path, which may point to a missing file. With false,
     * it also creates the folder and an empty file, and failures are only printed.
     */
    public String getPdfFilePath(String resourceId,boolean isForRead) {
        File mFolder,mFile;
        mFolder = new File(mContext.getFilesDir() + File.separator + "PdfFiles");
        mFile = new File(mFolder.getAbsolutePath()+File.separator+resourceId+".pdf");
        if (!isForRead) {
            if (!mFolder.exists()) {
                mFolder.mkdir();
            }

            if (!mFile.exists()) {
                try {
                    mFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return mFile.getPath();
    }

    /**
     * Keeps at most one entry per id; contains autoboxes the int to compare.
     */
    public void addDownloadResourceId(int resourceId) {
        if(!mListDownloadResourceIds.contains(resourceId)){
            mListDownloadResourceIds.add(resourceId);
        }
    }

    /**
     * Removes the id while checking it, so a second call for the same id returns false unless the
     * id was added again.
     */
    public boolean isResourceIdPresent(int id){
        return mListDownloadResourceIds.remove((Integer) id);
    }
}
