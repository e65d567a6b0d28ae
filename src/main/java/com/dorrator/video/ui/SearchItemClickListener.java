/*
 * Forwards clicks on search result items from the product adapter to the search activity and
 * handles their download and favorite buttons. Item and thumbnail clicks both select the item with
 * false as the third argument, and the more button is ignored. Download and favorite actions work
 * directly through the activity's file manager, its context and the content resolver.
 */
package com.dorrator.video.ui;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.view.View;

import com.dorrator.video.adapters.ProductAdapter;
import com.dorrator.video.database.IVDBContract;
import com.dorrator.video.sync.IVSync;

class SearchItemClickListener implements ProductAdapter.OnItemClickListener {

    final SearchActivity activity;

    SearchItemClickListener(SearchActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onItemClick(View view, int resourceId, int productId) {
        activity.onItemSelected(resourceId, productId, false);
    }

    @Override
    public void onThumbnailClick(View view, int resourceId, int productId) {
        activity.onItemSelected(resourceId, productId, false);
    }

    @Override
    public void onMoreBtnClick(View view, boolean isViewMoreClicked) {
        //ignore
    }

    @Override
    public void onDownloadBtnClick(View view, int resourceId,
                                   boolean isItemDownloaded, boolean isItemDownloading,
                                   boolean isPdf, String pdfUrl) {
        // The download button toggles by state: a finished download is deleted, a running one is
        // cancelled, and otherwise a new one is queued. PDFs are queued with their URL, and other
        // items by resource id alone.
        if (isItemDownloaded) {
            activity.mIVFileManager.deleteDownload(activity.mContext, resourceId);
        }
        else if (isItemDownloading) {
            activity.mIVFileManager.cancelDownload(activity.mContext, resourceId);
        }
        else {
            if (isPdf) {
                activity.mIVFileManager.enqueueDownload(resourceId, pdfUrl);
            }
            else {
                activity.mIVFileManager.enqueueDownload(resourceId);
            }
        }
    }

    @Override
    public void onFavoriteBtnClick(View view, int resourceId,
                                   boolean isResourceFavorited) {
        Uri resource = ContentUris.withAppendedId(IVDBContract.Resource.CONTENT_URI, resourceId);
        ContentValues values = new ContentValues();
        // Writes the inverse of the current state; for example, a favorited item (true) is stored
        // as 0.
        values.put("is_favorited", isResourceFavorited ? 0 : 1);
        activity.mContext.getContentResolver().update(resource, values, null, null);

        // The flag is the previous state, so a favorited item, now unfavorited, logs
        // EventTypeUnfavorite.
        if (isResourceFavorited) {
            IVSync.getInstance(activity.mContext).logEventWithType(IVSync.EventType.EventTypeUnfavorite);
        }
        else {
            IVSync.getInstance(activity.mContext).logEventWithType(IVSync.EventType.EventTypeFavorite);
        }
    }
}
