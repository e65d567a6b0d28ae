/*
 * Binds a cursor of mixed rows into a RecyclerView list that starts with a blank header whose
 * height is set by setHeaderMargin. Column 0 of each row picks its kind: 0 shows a product card
 * and 1 a resource card. Every row view carries both cards, so binding only toggles which one is
 * visible. Product cards load their item count with a background content query per product, keep
 * that cursor on the holder until it is recycled, and redraw when the result arrives. Resource
 * cards read named columns for title, duration, watch progress, expiry, download and favourite
 * state, and clicks from either card go to the OnItemClickListener.
 */
package com.dorrator.video.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrator.video.R;
import com.dorrator.video.common.view.HeaderCursorAdapter;
import com.dorrator.video.database.IVDBContract;
import com.dorrator.video.util.IVUtil;
import com.squareup.picasso.Picasso;

/**
 * Theme colours and row width are set at construction or by setTheme and read on each bind; they
 * are not pushed to rows already on screen.
 */
public class HomeProductAdapter extends HeaderCursorAdapter<RecyclerView.ViewHolder> {
    private static final String TAG = "ProductListAdapter";

    String mFilter;
    private OnItemClickListener mListener;

    /**
     * Width used for layout row height calculations
     */
    private int width;
    /**
     * Fixed height, used to keep space for the list header
     */
    private int mHeaderMargin;
    /**
     * Written only by setTheme: mTheme picks the resource row background, mAccentColor fills the
     * expiry badge background and mPrimaryColor tints the download progress circle.
     */
    private int mTheme;
    private int mTextColor;
    private int mAccentColor;
    private int mPrimaryColor;

    public static final int THEME_DARK = 0;
    public static final int THEME_LIGHT = 1;

    /**
     * Type of row view
     */
    public static final int TYPE_PRODUCT    = 0;
    public static final int TYPE_CATEGORY   = 1;

    /**
     * Starts with a zero-height header and the light theme in the app's primary and accent
     * colours. Row width is the two-pane navigation width on tablets and the screen width
     * otherwise, less 4dp on each side; for example a 1080px screen at density 3 gives 1080 - 2 *
     * 12 = 1056px.
     */
    public HomeProductAdapter(Context context, Cursor cursor, String filter) {
        super(context, cursor, 0);
        mFilter = filter;

        mHeaderMargin = 0;

        setTheme(THEME_LIGHT,
                mContext.getResources().getColor(R.color.dorrator_primary),
                mContext.getResources().getColor(R.color.dorrator_accent));

        if (context.getResources().getBoolean(R.bool.isTablet)) {
            width = (int) context.getResources().getDimension(R.dimen.two_pane_nav)
                - (2 * dipToPixels(context, 4));
        }
        else {
            final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            width = metrics.widthPixels - (2 * dipToPixels(context, 4));
        }
    }

    /**
     * Converts dp to pixels with the display density and truncates toward zero, so 4dp at density
     * 2.625 (10.5px) becomes 10px.
     */
    private int dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    /**
     * Stored for holders created afterwards: onCreateRowViewHolder hands mListener to each new
     * holder, so a listener set later does not reach holders that already exist.
     */
    public void setOnClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    /**
     * Any value other than THEME_DARK selects the light theme with dark grey text; dark uses light
     * grey text. Nothing is redrawn here, so the new colours apply from the next bind of each row.
     */
    public void setTheme(int theme, int primaryColor, int accentColor) {
        if (theme == THEME_DARK) {
            mTheme = THEME_DARK;
            mTextColor = mContext.getResources().getColor(R.color.iv_light_grey);
        }
        else {
            mTheme = THEME_LIGHT;
            mTextColor = mContext.getResources().getColor(R.color.iv_dark_grey);
        }

        mPrimaryColor = primaryColor;
        mAccentColor  = accentColor;
    }

    /**
     * Set the height of the empty space that appears at the beginning of
     * the list. Can be used to make space for other views, like header views.
     */
    public void setHeaderMargin(int height) {
        mHeaderMargin = height;
        // Position 0 is notified so the header is rebound and onBindHeaderViewHolder copies the
        // new height onto its layout params.
        notifyItemChanged(0);
    }

    public int getHeaderMargin() {
        return mHeaderMargin;
    }

    @Override
    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        // A plain empty View is the header; its height starts at the current mHeaderMargin.
        final View view = new View(mContext);
        // The list attaches the header itself; the view only gets the params that it lays out with.
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeaderMargin));
        return new HeaderViewHolder(view);
    }

    @Override
    public RowViewHolder onCreateRowViewHolder(ViewGroup parent, HeaderCursorAdapter.OnItemClickListener listener) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_product_list_item, parent, false);
        // The listener parameter is not used; the holder gets the adapter's mListener from
        // setOnClickListener. Each inflated row contains both the product and the resource card.
        return new RowViewHolder(itemView, mListener);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        final HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
        // The cast holds for the view made in onCreateHeaderViewHolder, since
        // RecyclerView.LayoutParams extends MarginLayoutParams. Setting the params again makes the
        // view lay out with the new height.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) viewHolder.itemView.getLayoutParams();
        params.height = mHeaderMargin;
        viewHolder.itemView.setLayoutParams(params);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Closes and clears the product holder's resource cursor so it is not held while the view
        // is off screen; the next bind then finds mCursor null and queries again.
        if (holder.getItemViewType() == TYPE_PRODUCT) {
            final RowViewHolder rowViewHolder = (RowViewHolder) holder;
            if (rowViewHolder.productViewHolder.mCursor != null) {
                rowViewHolder.productViewHolder.mCursor.close();
                rowViewHolder.productViewHolder.mCursor = null;
            }
        }
    }

    @Override
    public void onBindRowViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        final RowViewHolder rowViewHolder = (RowViewHolder) holder;
        // Column 0 holds the row kind and column 1 the id; product rows also read title, cover
        // path and banner path from columns 2 to 4. A kind other than 0 or 1 leaves both cards as
        // they were from the last bind.
        if(cursor.getInt(0) == 0) {
            // Product
            rowViewHolder.productCard.setVisibility(View.VISIBLE);
            rowViewHolder.resourceCard.setVisibility(View.GONE);
            updateProduct(rowViewHolder.productViewHolder, cursor);
        }
        else if(cursor.getInt(0) == 1) {
            // Resource
            rowViewHolder.productCard.setVisibility(View.GONE);
            rowViewHolder.resourceCard.setVisibility(View.VISIBLE);
            updateResource(rowViewHolder.resourceViewHolder, cursor);
        }
    }

    private void updateProduct(ProductViewHolder productViewHolder, Cursor cursor){
        // A holder bound to another product lets go of the earlier product's rows and count.
        if (productViewHolder.mId != cursor.getInt(1)) {
            if (productViewHolder.mCursor != null) {
                productViewHolder.mCursor.close();
                productViewHolder.mCursor = null;
            }
            productViewHolder.mCount = 0;
        }
        // Columns 1 to 4 are read by position, so the cursor's column order must match this
        // layout.
        productViewHolder.mId = cursor.getInt(1);
        productViewHolder.mPosition = cursor.getPosition();
        productViewHolder.mTitle = cursor.getString(2);
        productViewHolder.mCoverPath = cursor.getString(3);
        productViewHolder.mBannerPath = cursor.getString(4);

        // The row cursor is closed and cleared in onViewRecycled, so a recycled holder queries
        // again on its next bind. A holder bound again to the same product without being recycled
        // keeps its existing cursor and count.
        if (productViewHolder.mCursor == null) {
            productViewHolder.getRowData();
        }

        // Draws at once with the current mCount, which is 0 for a newly bound product until
        // getRowData's result redraws the row.
        updateRowLayout(productViewHolder);
    }

    /**
     * Fills a product card from its holder fields alone, so getRowData can call it again after the
     * count arrives, with no cursor row at hand.
     */
    final void updateRowLayout(ProductViewHolder holder) {
        holder.vTitle.setText(holder.mTitle);
        // The count is formatted into the items string resource; a count of 7 fills that string's
        // placeholder with 7.
        holder.vCount.setText(mContext.getResources().getString(R.string.items, holder.mCount));

        // Cover Img
        if (holder.mCoverPath != null) {
            holder.vCover.setVisibility(View.VISIBLE);
            // The stored path is prefixed with "http:", which forms a full URL when the path
            // begins with "//".
            Picasso
                    .with(mContext)
                    .load("http:" + holder.mCoverPath)
                    .into(holder.vCover);
        } else {
            holder.vCover.setVisibility(View.GONE);
        }

        // Banner Img
        if (holder.mBannerPath != null) {
            // A banner shows together with its gradient overlay, and the title and count turn
            // white over it; without a banner they are black.
            holder.vBanner.setVisibility(View.VISIBLE);
            holder.imgGrad.setVisibility(View.VISIBLE);
            holder.vTitle.setTextColor(mContext.getResources().getColor(R.color.iv_white));
            holder.vCount.setTextColor(mContext.getResources().getColor(R.color.iv_white));

            Picasso
                .with(mContext)
                    .load("http:"+holder.mBannerPath)
                    .into(holder.vBanner);

            // Banner and cover cards are two to one: with width 1056 the layout becomes 1056 by
            // 528. The existing params object is changed in place.
            holder.mRlProduct.getLayoutParams().height = width / 2;
            holder.mRlProduct.getLayoutParams().width = width;
        } else {
            holder.vBanner.setVisibility(View.GONE);
            holder.imgGrad.setVisibility(View.GONE);
            holder.vTitle.setTextColor(mContext.getResources().getColor(R.color.iv_black));
            holder.vCount.setTextColor(mContext.getResources().getColor(R.color.iv_black));
            if (holder.mCoverPath != null) {
                holder.mRlProduct.getLayoutParams().height = width / 2;
                holder.mRlProduct.getLayoutParams().width = width;
            }else {
                // With neither image the layout params are replaced by new wrap-content
                // FrameLayout params; a later bind with an image then sets fixed sizes on this new
                // object.
                holder.mRlProduct.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    private void updateResource(ResourceViewHolder rowViewHolder, Cursor cursor){
        // Column indexes are looked up by name on every bind; getColumnIndex returns -1 for a name
        // the cursor lacks.
        final int COLUMN_ID = cursor.getColumnIndex("_id");
        final int COLUMN_TITLE = cursor.getColumnIndex("title");
        final int COLUMN_DURATION = cursor.getColumnIndex("duration");
        final int COLUMN_PROGRESS = cursor.getColumnIndex("progress");
        final int COLUMN_END_DATE = cursor.getColumnIndex("end_date");
        final int COLUMN_DOWNLOAD_PROGRESS = cursor.getColumnIndex("download_progress");
        final int COLUMN_IS_DOWNLOADING = cursor.getColumnIndex("is_downloading");
        final int COLUMN_IS_DOWNLOADED = cursor.getColumnIndex("is_downloaded");
        final int COLUMN_IS_FAVORITED = cursor.getColumnIndex("is_favorited");
        final int COLUMN_COVER_THUMBNAIL = cursor.getColumnIndex("cover_thumbnail");
        final int COLUMN_TYPE = cursor.getColumnIndex("type");
        final int COLUMN_DOWNLOAD_URL = cursor.getColumnIndex("download_url");
        final int COLUMN_EXTENSION = cursor.getColumnIndex("extension");


        final int duration = cursor.getInt(COLUMN_DURATION);
        final int progress = cursor.getInt(COLUMN_PROGRESS);
        // The end date becomes a day count through IVUtil; only 0 to 3 days show a badge, in the
        // switch below.
        final int daysUntilExpiration = IVUtil.daysUntilExpiration(cursor.getLong(COLUMN_END_DATE));

        rowViewHolder.mId = cursor.getInt(COLUMN_ID);
        rowViewHolder.mType = cursor.getString(COLUMN_TYPE);
        rowViewHolder.mExtension = cursor.getString(COLUMN_EXTENSION);
        rowViewHolder.mUrl = cursor.getString(COLUMN_DOWNLOAD_URL);
        // The resource card's view id is replaced by the resource id on each bind.
        rowViewHolder.vItem.setId(rowViewHolder.mId);
        rowViewHolder.mPosition = cursor.getPosition();
        rowViewHolder.vTitle.setText(cursor.getString(COLUMN_TITLE));
        rowViewHolder.vDuration.setText(IVUtil.formatSeconds(duration));
        rowViewHolder.vExpiration.setBackgroundColor(mAccentColor);

        // Only video and audio rows show the duration text and the watch progress icon; any other
        // type hides both.
        if(!rowViewHolder.mType.equals("video") && !rowViewHolder.mType.equals("audio")){
            rowViewHolder.vDuration.setVisibility(View.GONE);
            rowViewHolder.vProgress.setVisibility(View.GONE);
        } else {
            rowViewHolder.vDuration.setVisibility(View.VISIBLE);
            rowViewHolder.vProgress.setVisibility(View.VISIBLE);
        }

        // Set expiration icon
        switch (daysUntilExpiration) {
            // At 0 days the clock badge shows and the card is drawn at half opacity.
            case 0:
                rowViewHolder.vExpiration.setVisibility(View.VISIBLE);
                rowViewHolder.vExpiration.setImageResource(R.drawable.ic_clock);
                rowViewHolder.itemView.setAlpha(0.5f);
                break;
            case 1:
                rowViewHolder.vExpiration.setVisibility(View.VISIBLE);
                rowViewHolder.vExpiration.setImageResource(R.drawable.ic_1_day);
                break;
            case 2:
                rowViewHolder.vExpiration.setVisibility(View.VISIBLE);
                rowViewHolder.vExpiration.setImageResource(R.drawable.ic_2_days);
                break;
            case 3:
                rowViewHolder.vExpiration.setVisibility(View.VISIBLE);
                rowViewHolder.vExpiration.setImageResource(R.drawable.ic_3_days);
                break;
            // Any count outside 0 to 3, negatives included, hides the badge.
            default:
                rowViewHolder.vExpiration.setVisibility(View.GONE);
                break;
        }

        // Set progress icon
        if (progress == 0) {
            // Progress 0 counts as not watched even when duration is also 0, since it is tested
            // first; otherwise progress equal to duration is complete, e.g. 120 of 120, and
            // anything else, such as 60 of 120, is in progress.
            rowViewHolder.vProgress.setImageResource(R.drawable.ic_not_watched);
        } else if (progress == duration) {
            rowViewHolder.vProgress.setImageResource(R.drawable.ic_complete);
        } else {
            rowViewHolder.vProgress.setImageResource(R.drawable.ic_in_process);
        }

        rowViewHolder.mDownloadProgress = cursor.getInt(COLUMN_DOWNLOAD_PROGRESS);
        // Any value above 0 in these integer flag columns counts as true.
        rowViewHolder.mIsDownloading = cursor.getInt(COLUMN_IS_DOWNLOADING) > 0;
        rowViewHolder.mIsDownloaded  = cursor.getInt(COLUMN_IS_DOWNLOADED)  > 0;
        rowViewHolder.mIsFavorited = cursor.getInt(COLUMN_IS_FAVORITED) > 0;

        // The circle shows only while downloading and not yet downloaded; if both flags are set,
        // downloaded wins and the circle is hidden.
        if (rowViewHolder.mIsDownloaded || !rowViewHolder.mIsDownloading) {
            //hide progress circle if resource is downloaded or is not downloading
            rowViewHolder.vDownloadProgress.setVisibility(View.GONE);
        } else {
            // update download progress
            rowViewHolder.vDownloadProgress.setVisibility(View.VISIBLE);
            // mutate() gives this bar its own drawable state, so the primary-colour tint does not
            // spread to other bars built from the same drawable resource.
            rowViewHolder.vDownloadProgress.getProgressDrawable().mutate()
                    .setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_ATOP);
            rowViewHolder.vDownloadProgress.setProgress(rowViewHolder.mDownloadProgress);
        }

        // The thumbnail URL is built with the same "http:" prefix as the product images and is
        // loaded again on every bind.
        Picasso
            .with(mContext)
            .load("http:" + cursor.getString(COLUMN_COVER_THUMBNAIL))
            .into(rowViewHolder.vThumbnail);

        rowViewHolder.vDownload.setVisibility(View.VISIBLE);
        // The button icon follows the same precedence: downloaded shows trash, then downloading
        // shows close, else download; all three are tinted medium grey.
        if (rowViewHolder.mIsDownloaded) {
            rowViewHolder.vDownload.setImageResource(R.drawable.btn_trash);
        } else if (rowViewHolder.mIsDownloading) {
            rowViewHolder.vDownload.setImageResource(R.drawable.ic_close_white_24dp);
        } else {
            rowViewHolder.vDownload.setImageResource(R.drawable.btn_download);
        }
        rowViewHolder.vDownload.setColorFilter(mContext.getResources().getColor(R.color.iv_med_grey_2), PorterDuff.Mode.SRC_ATOP);

        if(rowViewHolder.mIsFavorited) {
            rowViewHolder.vFavorite.setImageResource(R.drawable.btn_favorite_alt);
        }else{
            rowViewHolder.vFavorite.setImageResource(R.drawable.btn_favorite);
        }

        // The background resource follows mTheme as it stands at this bind.
        final int background = mTheme == THEME_DARK ? R.color.iv_background_dark : R.color.iv_background_light;
        rowViewHolder.vItem.setBackgroundResource(background);
    }

    /**
     * Each list row holds both cards and one sub-holder per card; onBindRowViewHolder shows one
     * card and binds its sub-holder. The sub-holders are built on the card views, not on the row
     * view.
     */
    public class RowViewHolder extends RecyclerView.ViewHolder {
        protected CardView productCard;
        protected FrameLayout resourceCard;

        protected ProductViewHolder productViewHolder;
        protected ResourceViewHolder resourceViewHolder;

        public RowViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);

            productCard = (CardView) itemView.findViewById(R.id.product_card);
            resourceCard = (FrameLayout) itemView.findViewById(R.id.resource_card);

            productViewHolder = new ProductViewHolder(productCard, listener);
            resourceViewHolder = new ResourceViewHolder(resourceCard, listener);
        }
    }

    /**
     * Holds a product card's views plus the state needed to query and draw it: mId selects the
     * product, mCursor owns the loaded resource rows and mCount is their number.
     */
    class ProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private static final String TAG = "ProductListViewHolder";

        protected TextView vTitle;
        protected TextView vCount;
        protected ImageView vBanner;
        protected ImageView vCover;
        protected RelativeLayout mRlProduct;
        protected View imgGrad;
        protected int mCount;

        protected int mId;
        private OnItemClickListener mListener;
        protected int mPosition;
        protected Cursor mCursor;
        protected String mTitle;
        protected String mCoverPath;
        protected String mBannerPath;

        protected Uri mUri;
        protected String[] mProjection;

        public ProductViewHolder(View itemView, OnItemClickListener listener){
            super(itemView);
            mListener = listener;
            vTitle = (TextView) itemView.findViewById(R.id.product_item_title);
            vCount = (TextView) itemView.findViewById(R.id.product_item_count);
            vBanner = (ImageView) itemView.findViewById(R.id.product_banner_img);
            vCover = (ImageView) itemView.findViewById(R.id.product_cover_img);
            imgGrad = itemView.findViewById(R.id.product_banner_img_grad);
            mRlProduct = (RelativeLayout) itemView.findViewById(R.id.rl_product);
            itemView.setOnClickListener(this);

            mCount = 0;
            // The resource query targets this content URI with the product id appended in
            // getRowData.
            mUri = IVDBContract.ProductResource.CONTENT_URI;
            mProjection  = new String[]{
                    "resource._id",
                    "resource.title",
                    "resource.end_date",
                    "resource.duration",
                    "resource.progress",
                    "resource.download_progress",
                    "resource.is_downloading",
                    "resource.is_downloaded",
                    "resource.is_favorited",
                    "resource.cover_thumbnail"
            };
        }

        /**
         * Starts one background query per call. onPostExecute runs on the main thread, so mCursor,
         * mCount and the views change only there. The uri captured here is compared with the
         * holder's current id when the result arrives.
         */
        public void getRowData() {
            final Uri uri = ContentUris.withAppendedId(mUri, mId);
            new AsyncTask<Void, Void, Cursor>() {
                @Override
                protected Cursor doInBackground(Void... params) {
                    return mContext.getContentResolver().query(uri, mProjection,
                            null, null, null);
                }
                @Override
                protected void onPostExecute(Cursor data) {
                    // A result for a product that the holder no longer shows, a second result, and
                    // an empty one are closed, not stored; after an empty one mCursor stays null,
                    // so the next bind queries again.
                    if (mCursor == null && uri.equals(ContentUris.withAppendedId(mUri, mId))
                            && data.moveToFirst()) {
                        // The holder owns this cursor until onViewRecycled or a rebind to another
                        // product closes it.
                        mCursor = data;
                        mCount = mCursor.getCount();
                        updateRowLayout(ProductViewHolder.this);
                    } else {
                        data.close();
                    }
                }
            } .execute();
        }

        @Override
        public void onClick(View v) {
            // The listener sits on the product card, whose id is product_card, so this case
            // matches card clicks and reports them with isProduct true.
            switch (v.getId()) {
                case R.id.product_card:
                    mListener.onItemClick(v, mId, true);     // click is to product item
                    break;
            }
        }
    }

    /**
     * Holds a resource card's views and the state copied from its last bind, which onClick passes
     * to the listener.
     */
    private class ResourceViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        protected View vItem;
        protected TextView vTitle;
        protected TextView vDuration;
        protected ImageView vProgress;
        protected ImageView vThumbnail;
        protected ImageView vExpiration;
        protected ImageButton vDownload;
        protected ImageButton vFavorite;
        protected ProgressBar vDownloadProgress;

        protected int mId;
        protected String mType;
        protected int mPosition;
        protected int mDownloadProgress;
        protected String mExtension;
        protected boolean mIsFavorited;
        protected boolean mIsDownloading;
        protected boolean mIsDownloaded;
        protected String mUrl;

        private OnItemClickListener mListener;

        public ResourceViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            vItem = itemView;
            vTitle = (TextView) itemView.findViewById(R.id.resource_card_title);
            vDuration = (TextView) itemView.findViewById(R.id.resource_card_duration);
            vProgress = (ImageView) itemView.findViewById(R.id.resource_card_progress);
            vThumbnail = (ImageView) itemView.findViewById(R.id.resource_card_thumbnail);
            vExpiration = (ImageView) itemView.findViewById(R.id.resource_expiration);
            vDownload = (ImageButton) itemView.findViewById(R.id.resource_card_download_btn);
            vFavorite = (ImageButton) itemView.findViewById(R.id.resource_card_favorite_btn);
            vDownloadProgress = (ProgressBar) itemView.findViewById(R.id.progress_circle);

            mDownloadProgress = 0;
            mListener = listener;

            // The card and three of its children share this listener; onClick tells them apart by
            // identity.
            itemView.setOnClickListener(this);
            vThumbnail.setOnClickListener(this);
            vDownload.setOnClickListener(this);
            vFavorite.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v == vThumbnail) {
                // Thumbnail clicks always report row index 0.
                mListener.onThumbnailClick(v, mId, 0);
            } else if (v == vDownload) {
                boolean isPdf = false;
                // A doc counts as a PDF only when its extension is exactly ".pdf", dot included.
                if(mType.equals("doc") && !TextUtils.isEmpty(mExtension) && mExtension.equals(".pdf")){
                    isPdf = true;
                }
                // The flags and URL are those stored at the last bind, not reread from the
                // database.
                mListener.onDownloadBtnClick(v, mId, mIsDownloaded, mIsDownloading, isPdf, mUrl);
            } else if (v == vFavorite) {
                mListener.onFavoriteBtnClick(v, mId, mIsFavorited);
            } else {
                // Only the card itself reaches this branch, and it is reported with isProduct
                // false.
                mListener.onItemClick(v, mId, false); //click is to resource item
            }
        }
    }

    /**
     * Receives clicks from both card kinds; ids are product ids for product cards and resource ids
     * for resource cards.
     */
    public interface OnItemClickListener {
        void onThumbnailClick(View view, int id, int rowIndex);
        void onDownloadBtnClick(View view, int movieId, boolean isDownloaded, boolean isDownloading, boolean isPdf, String url);
        void onItemClick(View view, int id, boolean isProduct);
        void onFavoriteBtnClick(View view, int movieId, boolean isSelected);
    }

    /**
     * Wraps the blank header view; its height lives in its layout params, not in holder fields.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

}
