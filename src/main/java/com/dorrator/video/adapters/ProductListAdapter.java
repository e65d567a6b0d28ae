/*
 * Shows a vertical list of products, each row holding a nested horizontal or vertical list of that
 * product's resources fed by a VideoListCardAdapter. Binding a row reads the product's kind, id
 * and title from the outer cursor, then starts an AsyncTask that queries the resource content URI
 * for rows with that product_id and hands the result to the nested adapter. The nested adapter's
 * click callbacks come back through ProductListViewHolder, which handles download and favorite
 * actions itself and forwards clicks to the adapter's ProductListListener with the row's product
 * id. A leading spacer header takes its height from setHeaderMargin.
 */
package com.dorrator.video.adapters;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrator.video.R;
import com.dorrator.video.common.view.HeaderCursorAdapter;
import com.dorrator.video.database.IVDBContract;
import com.dorrator.video.sync.IVFileManager;
import com.dorrator.video.sync.IVSync;
import com.dorrator.video.util.IVUtil;

public class ProductListAdapter extends HeaderCursorAdapter<RecyclerView.ViewHolder> {

    private static final String TAG = "ProductListAdapter";

    public static final int TYPE_LIST = 0;
    public static final int TYPE_CARD = 1;

    public static final int THEME_DARK = 0;
    public static final int THEME_LIGHT = 1;

    /**
     * Field initializers run right after super(...) returns, so this reads whatever mContext the
     * superclass constructor left behind.
     */
    private Resources mResources = mContext.getResources();

    private ProductListListener mListener;

    /**
     * Shared by every row's download callback; taken once in the constructor.
     */
    private final IVFileManager mIVFileManager;

    private int mType;
    private int mTheme;
    private int mPrimaryColor;
    private int mAccentColor;

    private int mHeaderMargin;

    String mFilter;

    /* VIEW HOLDER
     * ******************************************************************************************************
     * *****************************************************************************************************/

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * One product row: holds the product's identity from the outer cursor plus the nested resource
     * list and the cursor that feeds it.
     */
    public class ProductListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private static final String TAG = "ProductListViewHolder";

        /**
         * Captured when the holder is built, so a listener set later through setOnClickListener
         * does not reach holders that already exist.
         */
        private ProductListListener mListener;

        /**
         * mId is the product id from column 1 of the outer cursor and is used as the product_id
         * filter in getRowData.
         */
        protected int mId;
        protected int mItemType;
        protected int mPosition;
        /**
         * Number of resources in mCursor; drives both the "/ N items" caption and the nested list
         * height.
         */
        protected int mCount;

        protected String mTitle;
        protected String[] mProjection;

        /**
         * Null means this row's resources have not been loaded yet; onBindRowViewHolder uses that
         * to decide whether to query.
         */
        protected Cursor mCursor;
        protected TextView vTitle;
        protected RelativeLayout vHeader;
        protected RecyclerView vResourceList;
        protected ImageView vChevron;
        protected ImageView vDivider;

        protected VideoListCardAdapter mAdapter;

        public ProductListViewHolder(View itemView, ProductListListener listener) {
            super(itemView);

            mListener = listener;

            vTitle = (TextView) itemView.findViewById(R.id.product_list_item_title);
            vHeader = (RelativeLayout) itemView.findViewById(R.id.product_list_item_header);

            vResourceList = (RecyclerView) itemView.findViewById(R.id.product_list_item_resource_list);
            vChevron = (ImageView) itemView.findViewById(R.id.product_list_more);
            vDivider = (ImageView) itemView.findViewById(R.id.product_divider);

            mCount = 0;

            int orientation;

            // The adapter type picks both the nested list direction and, in VideoListCardAdapter,
            // the item layout.
            if (mType == TYPE_LIST) {
                orientation = LinearLayoutManager.VERTICAL;
            } else {
                orientation = LinearLayoutManager.HORIZONTAL;
            }

            LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext, orientation, false);
            vResourceList.setLayoutManager(mLayoutManager);

            // Starts with no cursor; the observer flag lets the nested adapter report data changes
            // through onContentChanged.
            mAdapter = new VideoListCardAdapter(mContext, null, mType, FLAG_REGISTER_CONTENT_OBSERVER);
            mAdapter.setOnClickListener(new VideoListCardAdapter.VideoListCardListener() {
                @Override
                public void onThumbnailClick(View caller, int id, int productId) {
                    // The nested adapter's productId is replaced by this row's mId, so listeners
                    // always get the product of the row that was tapped.
                    mListener.onThumbnailClick(caller, id, mId);
                }

                @Override
                public void onDownloadBtnClick(View caller, int id, boolean isDownloaded, boolean isDownloading, boolean isPdf, String mUrl) {
                    // Order matters: a finished download is deleted, one in progress is cancelled,
                    // and only otherwise is a new download queued, with the URL passed along for
                    // PDFs only.
                    if (isDownloaded) {
                        mIVFileManager.deleteDownload(mContext, id);
                    } else if (isDownloading) {
                        mIVFileManager.cancelDownload(mContext, id);
                    } else if (isPdf) {
                        mIVFileManager.enqueueDownload(id, mUrl);
                    } else {
                        mIVFileManager.enqueueDownload(id);
                    }
                }

                @Override
                public void onFavoriteBtnClick(View caller, int id, boolean isFavorited) {
                    Uri uri = ContentUris.withAppendedId(IVDBContract.Resource.CONTENT_URI, id);

                    ContentValues values = new ContentValues();

                    // Writes the opposite of the old state, e.g. isFavorited true stores 0 and
                    // false stores 1.
                    values.put("is_favorited", isFavorited ? 0 : 1);

                    mContext.getContentResolver().update(uri, values, null, null);

                    // The listener gets the pre-toggle state, the same value the update above
                    // inverted.
                    mListener.onFavoriteBtnClick(caller, id, isFavorited);

                    // isFavorited is the old state, so true means the user just unfavorited.
                    if (isFavorited) {
                        IVSync.getInstance(mContext).logEventWithType(IVSync.EventType.EventTypeUnfavorite);
                    } else {
                        IVSync.getInstance(mContext).logEventWithType(IVSync.EventType.EventTypeFavorite);
                    }
                }

                @Override
                public void onItemClick(View caller, int id, int productId) {
                    mListener.onItemClick(caller, id, mId);
                }
            });
            // When the nested cursor's content changes, the row is re-queried so mCount, the
            // caption and the height follow the new data.
            mAdapter.setChangeListener(new VideoListCardAdapter.ContentChangedListener() {
                @Override
                public void onContentChanged() {
                    getRowData();
                }
            });
            // Theme values are copied at holder creation; a later setTheme call does not reach
            // nested adapters of existing holders.
            mAdapter.setTheme(mTheme, mPrimaryColor, mAccentColor);
            vResourceList.setAdapter(mAdapter);

            vHeader.setOnClickListener(this);

        }

        /**
         * Each call runs a fresh query; the result replaces the nested adapter's cursor and then
         * resizes the row.
         */
        public void getRowData() {
            // Loads this product's resources off the main thread and hands them to the row's list
            new AsyncTask<Void, Void, Cursor>() {
                @Override
                protected Cursor doInBackground(Void... params) {
                    return mContext.getContentResolver().query(IVDBContract.Resource.CONTENT_URI, mProjection,
                            "product_id = ?", new String[]{String.valueOf(mId)}, null);
                }

                @Override
                protected void onPostExecute(Cursor cursor) {
                    mCursor = cursor;
                    // A null cursor counts as zero items, giving a zero-height list in TYPE_LIST
                    // mode.
                    mCount = cursor != null ? cursor.getCount() : 0;
                    mAdapter.changeCursor(cursor);
                    // Runs on the main thread after the query, so the caption and height catch up
                    // with the loaded count.
                    updateRowLayout(ProductListViewHolder.this);
                }
            }.execute();
        }

        /* INTERACTION
         * *****************************************************************************************
         * ****************************************************************************************/

        @Override
        public void onClick(View v) {

            // Title clicks are forwarded only when the row's column-0 value is 0; other rows
            // ignore header taps.
            if (v == vHeader && mItemType == 0) {
                mListener.onTitleClick(v, mId);
            }
        }
    }

    /* ADAPTER INTERFACE
     * ******************************************************************************************************
     * *****************************************************************************************************/

    public interface ProductListListener {
        void onTitleClick(View caller, int id);

        void onThumbnailClick(View caller, int id, int productId);

        void onFavoriteBtnClick(View caller, int id, boolean isFavorited);

        void onItemClick(View caller, int id, int productId);
    }

    /* CONSTRUCTOR
     * *****************************************************************************************************
     * ****************************************************************************************************/

    public ProductListAdapter(Context context, Cursor c, int type, String filter) {
        super(context, c, 0);

        mIVFileManager = IVFileManager.getInstance(mContext);

        mType = type;
        mFilter = filter;

        mHeaderMargin = 0;

        // Every adapter starts light with the app's primary and accent colors until setTheme is
        // called.
        setTheme(THEME_LIGHT, mContext.getResources().getColor(R.color.dorrator_primary), mContext.getResources().getColor(R.color.dorrator_accent));
    }

    /* EXTERNAL METHODS
     * *****************************************************************************************************
     * ****************************************************************************************************/

    public void setOnClickListener(ProductListListener listener) {
        mListener = listener;
    }

    /**
     * Any value other than THEME_DARK falls back to light, e.g. 5 becomes THEME_LIGHT; colors are
     * stored as given.
     */
    public void setTheme(int theme, int primaryColor, int accentColor) {

        if (theme == THEME_DARK) {
            mTheme = THEME_DARK;
        } else {
            mTheme = THEME_LIGHT;
        }

        mPrimaryColor = primaryColor;
        mAccentColor = accentColor;
    }

    public void setHeaderMargin(int height) {
        mHeaderMargin = height;
        // Rebinds position 0 so onBindHeaderViewHolder applies the new height to the existing
        // spacer.
        notifyItemChanged(0);
    }

    /* METHODS TO EXTEND HEADERCURSORADAPTER
     * *************************************************************************************************************************************************
     * ************************************************************************************************************************************************/

    @Override
    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = new View(mContext);
        // The list attaches the header itself; the view only gets the params that it lays out with.
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeaderMargin));

        return new HeaderViewHolder(view);
    }

    @Override
    public ProductListViewHolder onCreateRowViewHolder(ViewGroup parent, OnItemClickListener listener) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_list_item, parent, false);

        // The holder gets this adapter's current mListener rather than the listener argument.
        return new ProductListViewHolder(itemView, mListener);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        HeaderViewHolder holder = (HeaderViewHolder) viewHolder;

        // The spacer got RecyclerView (margin) params when it was created.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
        // Reapplied on each bind so a height changed through setHeaderMargin takes effect on a
        // reused header view.
        layoutParams.height = mHeaderMargin;
        holder.itemView.setLayoutParams(layoutParams);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
        super.onViewRecycled(viewHolder);

        int type = viewHolder.getItemViewType();

        // Only holders whose view type equals TYPE_LIST (0) are cast to a product row here.
        if (type == TYPE_LIST) {
            ProductListViewHolder holder = (ProductListViewHolder) viewHolder;

            if (holder.mCursor != null) {
                // The nested list lets go of the cursor as it is closed, so a rebind before the
                // next getRowData does not read a closed cursor.
                holder.mAdapter.changeCursor(null);
                // Clearing mCursor makes the next onBindRowViewHolder load this row again.
                holder.mCursor = null;
            }
        }
    }

    @Override
    public void onBindRowViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        ProductListViewHolder holder = (ProductListViewHolder) viewHolder;

        // Columns are read by position, so the outer cursor must put the item kind at 0, the
        // product id at 1 and the title at 2.
        holder.mId = cursor.getInt(1);
        holder.mItemType = cursor.getInt(0);
        holder.mPosition = cursor.getPosition();

        holder.mTitle = cursor.getString(2);

        // Colors are reset on every bind because holders are reused across rows.
        holder.vTitle.setTextColor(mAccentColor);
        holder.vChevron.setColorFilter(mResources.getColor(R.color.iv_med_grey_1));
        holder.vDivider.setColorFilter(mResources.getColor(R.color.iv_med_grey_1));
        holder.vDivider.setAlpha(0.5f);
        
        if (mTheme == THEME_DARK) {
            holder.itemView.setBackgroundResource(R.color.iv_background_dark);
        } else {
            holder.itemView.setBackgroundResource(R.color.iv_background_light);
        }

        // A holder that still has a cursor keeps its loaded resources; only fresh or recycled
        // holders query again.
        if (holder.mCursor == null) {
            holder.getRowData();
        }

        // Lays out immediately with the current mCount (0 for a new holder); getRowData lays out
        // again once its query finishes.
        updateRowLayout(holder);
    }

    /* LAYOUT METHODS
     * ******************************************************************************************************
     * *****************************************************************************************************/

    final void updateRowLayout(ProductListViewHolder holder) {
        // E.g. mCount 3 makes " / 3 items", tinted grey and appended after the plain title.
        SpannableString mCaption = new SpannableString(" / " + holder.mCount + " items");

        holder.vTitle.setText(holder.mTitle);
        mCaption.setSpan(new ForegroundColorSpan(mResources.getColor(R.color.iv_med_grey_1)), 0, mCaption.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.vTitle.append(mCaption);

        ViewGroup.LayoutParams layoutParams = holder.vResourceList.getLayoutParams();

        if (mType == TYPE_LIST) {
            // List mode grows with the content, 68 per item passed to IVUtil.getPixels, e.g. 3
            // items gives 204; card mode uses a fixed 150.
            layoutParams.height = IVUtil.getPixels(mContext, holder.mCount * 68);
        } else {
            layoutParams.height = IVUtil.getPixels(mContext, 150);
        }

        holder.vResourceList.setLayoutParams(layoutParams);
    }
}
