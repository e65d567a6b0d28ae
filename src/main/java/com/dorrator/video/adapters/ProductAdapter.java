/*
 * Turns a cursor of product resources into a RecyclerView list with one description header
 * followed by one card per resource. The HeaderCursorAdapter base calls the onCreate and onBind
 * hooks here: the header reads column 1 of its cursor, and each row reads its columns by name.
 * Theme colours, the header margin and the disabled flags are adapter state that the setters
 * change and the next bind reads. Each holder takes the click listener when it is created, so
 * setOnClickListener must come before views are created, and clicks report ids cached on the
 * holder during bind.
 */
package com.dorrator.video.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorrator.video.R;
import com.dorrator.video.common.view.HeaderCursorAdapter;
import com.dorrator.video.util.IVUtil;
import com.squareup.picasso.Picasso;

public class ProductAdapter extends HeaderCursorAdapter<RecyclerView.ViewHolder> {

    private static final String TAG = ProductAdapter.class.getSimpleName();

    /**
     * setTheme treats any value other than THEME_DARK as light, so these two are the only themes
     * that take effect.
     */
    public static final int THEME_DARK = 0;
    public static final int THEME_LIGHT = 1;

    private boolean mIsStreamingDisabled = false;
    /**
     * When true, every row bound afterwards hides its download button; the setter does not notify,
     * so rows already on screen keep their button until they are rebound.
     */
    private boolean mIsDownloadDisabled = false;

    /**
     * Callbacks for taps on rows and the header; row taps carry the ids and download state cached
     * on the RowViewHolder at bind time.
     */
    public interface OnItemClickListener {
        public void onItemClick(View view, int videoId, int productId);
        public void onMoreBtnClick(View view, boolean descExpanded);
        public void onThumbnailClick(View view, int videoId, int productId);
        public void onDownloadBtnClick(View view, int videoId, boolean isDownloaded, boolean isDownloading, boolean isPdf, String url);
        public void onFavoriteBtnClick(View view, int videoId, boolean isFavorited);
    }

    /**
     * Copied into each holder when it is created, so replacing it later does not reach holders
     * that already exist.
     */
    private OnItemClickListener mListener;

    private int mTheme;
    private int mPrimaryColor;
    private int mAccentColor;
    private int mTextColor;

    /**
     * Applied as the header container's top margin on every header bind.
     */
    private int mHeaderMargin = 0;

    /**
     * Starts in the light theme with the app's primary and accent colours; callers can switch the
     * theme later with setTheme.
     */
    public ProductAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
        setTheme(ProductAdapter.THEME_LIGHT, mContext.getResources().getColor(R.color.dorrator_primary), mContext.getResources().getColor(R.color.dorrator_accent));
    }

    /**
     * Any theme other than THEME_DARK, for example 5, gives the light theme with dark grey text.
     * Nothing is redrawn here, so the new colours appear only on views bound afterwards.
     */
    public void setTheme(int theme, int primaryColor, int accentColor) {
        if(theme == THEME_DARK) {
            mTheme = ProductAdapter.THEME_DARK;
            mTextColor = mContext.getResources().getColor(R.color.iv_light_grey);
        }
        else {
            mTheme = ProductAdapter.THEME_LIGHT;
            mTextColor = mContext.getResources().getColor(R.color.iv_dark_grey);
        }

        mPrimaryColor = primaryColor;
        mAccentColor = accentColor;
    }

    public void setOnClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    public void setIsStreamingDisabled(boolean isStreamingDisabled) {
        mIsStreamingDisabled = isStreamingDisabled;
    }

    public void setIsDownloadDisabled(boolean isDownloadDisabled) {
        mIsDownloadDisabled = isDownloadDisabled;
    }

    public void setHeaderMargin(int height) {
        mHeaderMargin = height;
        // Rebinds adapter position 0, the header, so onBindHeaderViewHolder applies the new margin
        // right away.
        notifyItemChanged(0);
    }

    public int getHeaderMargin() {
        return mHeaderMargin;
    }

    public void updateDownloadStatus(ProductAdapter.RowViewHolder holder) {
        // Rebinds the holder's current position, which reads the download columns from the cursor
        // again and refreshes the progress bar and button icon.
        notifyItemChanged(holder.getPosition());
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.product_header, parent, false);
        // The header holder gets this adapter's listener so the More button can report to it.
        return new ProductAdapter.HeaderViewHolder(itemView, mListener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateRowViewHolder(ViewGroup parent, HeaderCursorAdapter.OnItemClickListener listener) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.video_list_card, parent, false);
        return new ProductAdapter.RowViewHolder(itemView, mListener);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) headerViewHolder.vContainer.getLayoutParams();
        params.topMargin = mHeaderMargin;
        headerViewHolder.vContainer.setLayoutParams(params);

        int bgRes = (mTheme == THEME_DARK) ? R.color.iv_background_dark : R.color.iv_background_light;
        headerViewHolder.vContainer.setBackgroundResource(bgRes);
        headerViewHolder.vMoreBtn.setTextColor(mAccentColor);
        headerViewHolder.vDescText.setTextColor(mTextColor);

        // The description is read from column 1 by index, not by name. A null value and the
        // literal text "null" both become the placeholder, and the result is parsed as HTML.
        String desc = cursor.getString(1);
        if(desc == null || desc.equals("null")) {
            desc = "No description available.";
        }
        headerViewHolder.vDescText.setText(Html.fromHtml(desc));
    }

    @Override
    public void onBindRowViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        // Column indexes are looked up again on every bind; getColumnIndex returns -1 for a column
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

        int duration = cursor.getInt(COLUMN_DURATION);
        int progress = cursor.getInt(COLUMN_PROGRESS);
        long expDate = cursor.getLong(COLUMN_END_DATE);
        int daysUntilExp = IVUtil.daysUntilExpiration(expDate);

        RowViewHolder rowViewHolder = (RowViewHolder) holder;
        // Values cached on the holder let onClick report ids, type and URL without going back to
        // the cursor.
        rowViewHolder.mId = cursor.getInt(COLUMN_ID);
        rowViewHolder.mType = cursor.getString(COLUMN_TYPE);
        rowViewHolder.mExtension = cursor.getString(COLUMN_EXTENSION);
        rowViewHolder.mUrl = cursor.getString(COLUMN_DOWNLOAD_URL);

        // The card view's id is set to the resource id.
        rowViewHolder.vItem.setId(rowViewHolder.mId);
        rowViewHolder.mPosition = cursor.getPosition();
        rowViewHolder.vTitle.setText(cursor.getString(COLUMN_TITLE));
        rowViewHolder.vDuration.setText(IVUtil.formatSeconds(duration));
        rowViewHolder.vExpiration.setBackgroundColor(mAccentColor);

        // The type column must be non-null here. Only video and audio rows show a duration and a
        // watch-progress icon; every other type hides both.
        if(rowViewHolder.mType.equals("video") || rowViewHolder.mType.equals("audio")) {
            rowViewHolder.vDuration.setVisibility(View.VISIBLE);
            rowViewHolder.vProgress.setVisibility(View.VISIBLE);
        } else {
            rowViewHolder.vDuration.setVisibility(View.GONE);
            rowViewHolder.vProgress.setVisibility(View.GONE);
        }

        // Recycled views may still be dimmed from an expired item
        rowViewHolder.itemView.setAlpha(1.0f);
        // 0 days means expired: the card shows a clock and is dimmed to half opacity. 1 to 3 days
        // show a countdown icon, and any other value, such as 4 or -1, hides the badge.
        switch (daysUntilExp) {
            case 0:
                // Expired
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
            default:
                rowViewHolder.vExpiration.setVisibility(View.GONE);
                break;
        }

        // The checks run in order, so 0 of 0 seconds counts as not watched. 120 of 120 counts as
        // completed, and any other value counts as in process, including progress above duration.
        if(progress == 0) {
            // Not watched
            rowViewHolder.vProgress.setImageResource(R.drawable.ic_not_watched);
        } else if (progress == duration) {
            // Completed
            rowViewHolder.vProgress.setImageResource(R.drawable.ic_complete);
        } else {
            // In process
            rowViewHolder.vProgress.setImageResource(R.drawable.ic_in_process);
        }

        rowViewHolder.mDownloadProgress = cursor.getInt(COLUMN_DOWNLOAD_PROGRESS);

        // The flags are stored as integers; any positive value counts as true and 0 or below
        // counts as false.
        rowViewHolder.mIsDownloading = (cursor.getInt(COLUMN_IS_DOWNLOADING) > 0);
        rowViewHolder.mIsDownloaded = (cursor.getInt(COLUMN_IS_DOWNLOADED) > 0);
        rowViewHolder.mIsFavorited = (cursor.getInt(COLUMN_IS_FAVORITED) > 0);

        rowViewHolder.mProductId = 0;
        // The product_id column is optional here; without it the read of column -1 throws (an
        // IllegalStateException from a database cursor), which is logged, and the row binds with
        // product id 0.
        try {
            rowViewHolder.mProductId = cursor.getInt(cursor.getColumnIndex("product_id"));
        } catch (CursorIndexOutOfBoundsException | IllegalStateException e) {
            e.printStackTrace();
        }

        // The progress bar shows only while a download runs and the file is not yet downloaded.
        // mutate() lets the tint change this bar's drawable alone, not a drawable shared with
        // other bars.
        if(!rowViewHolder.mIsDownloaded && rowViewHolder.mIsDownloading) {
            rowViewHolder.vDownloadProgress.setVisibility(View.VISIBLE);
            rowViewHolder.vDownloadProgress.getProgressDrawable().mutate().setColorFilter(
                    mPrimaryColor, PorterDuff.Mode.SRC_ATOP);
            rowViewHolder.vDownloadProgress.setProgress(rowViewHolder.mDownloadProgress);
        } else {
            rowViewHolder.vDownloadProgress.setVisibility(View.GONE);
        }

        Picasso.with(mContext).load("http:"+cursor.getString(COLUMN_COVER_THUMBNAIL)).into(rowViewHolder.vThumbnail);

        // Show/Hide the download button
        if(mIsDownloadDisabled) {
            rowViewHolder.vDownload.setVisibility(View.GONE);
        } else {
            rowViewHolder.vDownload.setVisibility(View.VISIBLE);
        }

        // Downloaded takes priority: a row that is both downloaded and downloading shows the trash
        // icon, not the cancel icon.
        if(rowViewHolder.mIsDownloaded) {
            rowViewHolder.vDownload.setImageResource(R.drawable.btn_trash);
        } else if(rowViewHolder.mIsDownloading) {
            rowViewHolder.vDownload.setImageResource(R.drawable.ic_close_white_24dp);
        } else {
            rowViewHolder.vDownload.setImageResource(R.drawable.btn_download);
        }
        // The same grey tint is applied whichever of the three icons was chosen.
        rowViewHolder.vDownload.setColorFilter(mContext.getResources().getColor(R.color.iv_med_grey_2), PorterDuff.Mode.SRC_ATOP);

        if(rowViewHolder.mIsFavorited) {
            rowViewHolder.vFavorite.setImageResource(R.drawable.btn_favorite_alt);
        } else {
            rowViewHolder.vFavorite.setImageResource(R.drawable.btn_favorite);
        }

        // Set the background color (white/dark grey)
        int bgRes = (mTheme == THEME_DARK) ? R.color.iv_background_dark : R.color.iv_background_light;
        rowViewHolder.vItem.setBackgroundResource(bgRes);
    }

    /**
     * A row card whose fields are filled on each bind and read back when one of its views is
     * tapped.
     */
    public class RowViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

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
        protected int mProductId;
        /**
         * The cursor position at the time of the last bind.
         */
        protected int mPosition;
        protected int mDownloadProgress;
        protected boolean mIsDownloading;
        protected boolean mIsDownloaded;
        protected boolean mIsFavorited;
        protected String mType;
        protected String mExtension;
        protected String mUrl;

        private OnItemClickListener mListener;

        /**
         * Registers this holder as the click handler for the whole card and its three buttons;
         * onClick tells them apart by comparing view identity.
         */
        public RowViewHolder(View itemView, OnItemClickListener listener) {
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

            itemView.setOnClickListener(this);
            vThumbnail.setOnClickListener(this);
            vDownload.setOnClickListener(this);
            vFavorite.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v == vThumbnail) {
                mListener.onThumbnailClick(v, mId, mProductId);
            } else if (v == vDownload) {
                boolean isPdf = false;
                // A row counts as a PDF only when its type is "doc" and its extension is exactly
                // ".pdf", so ".PDF" or "pdf" give false.
                if(mType.equals("doc") && !TextUtils.isEmpty(mExtension) && mExtension.equals(".pdf")) {
                    isPdf = true;
                }

                mListener.onDownloadBtnClick(v, mId, mIsDownloaded, mIsDownloading, isPdf, mUrl);
            } else if (v == vFavorite) {
                mListener.onFavoriteBtnClick(v, mId, mIsFavorited);
            } else {
                mListener.onItemClick(v, mId, mProductId);
            }
        }
    }

    /**
     * The description header. It folds the text to MIN_LINES once its full line count is known and
     * toggles between folded and full text when More is tapped.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected View vContainer;
        protected TextView vDescText;
        protected Button vMoreBtn;

        private OnItemClickListener mListener;
        /**
         * The number of lines shown when collapsed; a description of this many lines or fewer
         * hides the More button for good.
         */
        private static int MIN_LINES = 5;

        /**
         * The description's height as measured on the first layout pass.
         */
        protected int mHeaderHeight;
        private int mTotalLines;
        protected boolean mDescExpanded;

        public HeaderViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);

            vContainer = itemView.findViewById(R.id.product_description_container);
            vDescText = (TextView) itemView.findViewById(R.id.product_description);
            vMoreBtn = (Button) itemView.findViewById(R.id.product_more_btn);

            mHeaderHeight = 0;
            mTotalLines = 0;
            // Starts as expanded so the first call to collapse() takes effect, because collapse
            // acts only while expanded.
            mDescExpanded = true;

            mListener = listener;

            // A one-shot layout listener: the line count is only known after layout, and the
            // listener removes itself, so measuring happens once per holder. For example, 8 lines
            // is more than 5, so the text collapses to 5 lines with the more label; 3 lines hides
            // the button.
            vDescText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    if (vDescText.getViewTreeObserver().isAlive()) {
                        vDescText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    mHeaderHeight = vDescText.getHeight();
                    mTotalLines = vDescText.getLineCount();

                    if(mTotalLines <= MIN_LINES) {
                        vMoreBtn.setVisibility(View.GONE);
                    } else {
                        collapse();
                    }
                }
            });

            vMoreBtn.setOnClickListener(this);
        }

        /**
         * Restores the full line count measured on the first layout; it does nothing if the text
         * is already expanded.
         */
        public void expand() {
            if(!mDescExpanded) {
                vDescText.setMaxLines(mTotalLines);
                vMoreBtn.setText(R.string.less_text);
                mDescExpanded = true;
            }
        }

        public void collapse() {
            if(mDescExpanded) {
                vDescText.setMaxLines(MIN_LINES);
                vMoreBtn.setText(R.string.more_text);
                mDescExpanded = false;
            }
        }

        @Override
        public void onClick(final View view) {
            // The state is toggled first and the listener is called after the next layout pass, so
            // it gets the new state: a collapsed header that is tapped reports true, once the
            // expanded text has been laid out.
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    if (view.getViewTreeObserver().isAlive()) {
                        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    mListener.onMoreBtnClick(view, mDescExpanded);
                }
            });

            if(mDescExpanded) {
                collapse();
            } else {
                expand();
            }
        }
    }
}
