/*
 * Binds a cursor of resource rows to either list-style rows or cards, depending on the type given
 * at construction. Each bind reads its columns by name, fills in title, duration, watch progress,
 * expiration badge, download state and thumbnail, and stores the ids and flags the holder needs
 * for clicks. Clicks are routed through VideoListCardListener with the holder's stored state,
 * leaving the actual download and favorite work to the listener. Content-change notifications from
 * the superclass are passed on through ContentChangedListener so an owner can reload.
 */
package com.dorrator.video.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorrator.video.R;
import com.dorrator.video.common.view.HeaderCursorAdapter;
import com.dorrator.video.util.IVUtil;
import com.squareup.picasso.Picasso;

public class VideoListCardAdapter extends HeaderCursorAdapter<VideoListCardAdapter.VideoListCardViewHolder> {

    private static final String TAG = "VideoListCardAdapter";

    public static final int TYPE_LIST = 0;
    public static final int TYPE_CARD = 1;

    public static final int THEME_DARK = 0;
    public static final int THEME_LIGHT = 1;

    /**
     * Read when holders are created and bound; decides the item layout and whether download and
     * favorite buttons are wired up.
     */
    private int mType;
    private int mTheme;
    private int mItemColor;
    private int mPrimaryColor;
    private int mAccentColor;

    private VideoListCardListener mListener;
    /**
     * Optional; onContentChanged skips it when null.
     */
    private ContentChangedListener mChangeListener;

    public class VideoListCardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private VideoListCardListener mListener;

        /**
         * The item type, extension and URL are stored at bind time so onClick can decide the PDF
         * case without the cursor.
         */
        protected String mItemType;
        protected String mExtension;
        protected String mUrl;

        protected int mId;
        protected int mProductId;
        protected int mPosition;
        protected int mDownloadProgress;

        /**
         * Flags copied from the cursor as values greater than 0; passed unchanged to the listener,
         * which decides the action.
         */
        protected boolean mIsDownloaded;
        protected boolean mIsDownloading;
        protected boolean mIsFavorited;

        protected TextView vTitle;
        protected TextView vDuration;
        protected ImageButton vDownload;
        protected ImageButton vFavorite;

        protected ImageView vProgress;
        protected ImageView vThumbnail;
        protected ImageView vExpiration;

        protected ProgressBar vDownloadProgress;

        public VideoListCardViewHolder(View itemView, VideoListCardListener listener) {
            super(itemView);

            mListener = listener;

            vTitle = (TextView) itemView.findViewById(R.id.resource_card_title);
            vDuration = (TextView) itemView.findViewById(R.id.resource_card_duration);

            vProgress = (ImageView) itemView.findViewById(R.id.resource_card_progress);
            vThumbnail = (ImageView) itemView.findViewById(R.id.resource_card_thumbnail);
            vExpiration = (ImageView) itemView.findViewById(R.id.resource_expiration);

            vDownload = (ImageButton) itemView.findViewById(R.id.resource_card_download_btn);
            vFavorite = (ImageButton) itemView.findViewById(R.id.resource_card_favorite_btn);

            vDownloadProgress = (ProgressBar) itemView.findViewById(R.id.progress_circle);
            mDownloadProgress = 0;

            itemView.setOnClickListener(this);
            vThumbnail.setOnClickListener(this);

            // Download and favorite buttons only get click handling in list mode; in card mode
            // taps on the card and thumbnail are the only routed clicks.
            if (mType == TYPE_LIST) {
                vDownload.setOnClickListener(this);
                vFavorite.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            if (v == vThumbnail) {
                mListener.onThumbnailClick(v, mId, mProductId);
            } else if (v == vDownload) {

                boolean isPdf = false;

                // A resource counts as PDF only when its type is "doc" and its extension is
                // exactly ".pdf"; any other combination passes false.
                if (mItemType.equals("doc")) {

                    if (!TextUtils.isEmpty(mExtension) && mExtension.equals(".pdf")) {
                        isPdf = true;
                    }
                }
                mListener.onDownloadBtnClick(v, mId, mIsDownloaded, mIsDownloading, isPdf, mUrl);
            } else if (v == vFavorite) {
                mListener.onFavoriteBtnClick(v, mId, mIsFavorited);
            } else {
                mListener.onItemClick(v, mId, mProductId);
            }
        }
    }

    /* ADAPTER INTERFACE
     * ******************************************************************************************************
     * *****************************************************************************************************/

    public interface VideoListCardListener {
        void onThumbnailClick(View caller, int id, int productId);

        void onFavoriteBtnClick(View caller, int id, boolean isFavorited);

        void onDownloadBtnClick(View caller, int id, boolean isDownloaded, boolean isDownloading, boolean isPdf, String url);

        void onItemClick(View caller, int id, int productId);
    }

    public interface ContentChangedListener {
        void onContentChanged();
    }

    /* CONSTRUCTOR
     * *****************************************************************************************************
     * ****************************************************************************************************/

    public VideoListCardAdapter(Context context, Cursor c, int type, int flags) {
        super(context, c, flags);

        mType = type;
        mItemColor = mContext.getResources().getColor(R.color.iv_med_grey_2);

        setTheme(THEME_LIGHT, mContext.getResources().getColor(R.color.dorrator_primary), mContext.getResources().getColor(R.color.dorrator_accent));
    }

    /* EXTERNAL METHODS
     * *****************************************************************************************************
     * ****************************************************************************************************/

    public void setTheme(int theme, int primaryColor, int accentColor) {

        if (theme == THEME_DARK) {
            mTheme = THEME_DARK;
        } else {
            mTheme = THEME_LIGHT;
        }

        mPrimaryColor = primaryColor;
        mAccentColor = accentColor;
    }

    /**
     * Captured by holders at creation, so it should be set before the list creates rows.
     */
    public void setOnClickListener(VideoListCardListener listener) {
        mListener = listener;
    }

    /**
     * ProductListAdapter uses this to re-query a row when its data changes.
     */
    public void setChangeListener(ContentChangedListener listener) {
        mChangeListener = listener;
    }

    /* METHODS TO EXTEND HEADERCURSORADAPTER
     * *****************************************************************************************************
     * ****************************************************************************************************/

    @Override
    public VideoListCardViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        return null;
    }

    @Override
    public VideoListCardViewHolder onCreateRowViewHolder(ViewGroup parent, OnItemClickListener listener) {

        int layout;

        if (mType == TYPE_LIST) {
            layout = R.layout.video_list_card;
        } else {
            layout = R.layout.resource_card;
        }

        View itemView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);

        return new VideoListCardViewHolder(itemView, mListener);
    }

    @Override
    public void onBindHeaderViewHolder(VideoListCardViewHolder holder, Cursor cursor) {

    }

    /**
     * The superclass handling runs first, then the owner is told so it can reload.
     */
    @Override
    protected void onContentChanged() {
        super.onContentChanged();

        if(mChangeListener != null) {
            mChangeListener.onContentChanged();
        }
    }

    @Override
    public void onBindRowViewHolder(VideoListCardViewHolder holder, Cursor cursor) {

        // Indices are looked up by name on every bind, so column order in the projection does not
        // matter.
        int columnId = cursor.getColumnIndex("_id");
        int columnProductId = cursor.getColumnIndex("product_id");
        int columnTitle = cursor.getColumnIndex("title");
        int columnDuration = cursor.getColumnIndex("duration");
        int columnProgress = cursor.getColumnIndex("progress");
        int columnEndDate = cursor.getColumnIndex("end_date");
        int columnDownloadProgress = cursor.getColumnIndex("download_progress");
        int columnIsDownloading = cursor.getColumnIndex("is_downloading");
        int columnIsDownloaded = cursor.getColumnIndex("is_downloaded");
        int columnIsFavorited = cursor.getColumnIndex("is_favorited");
        int columnCoverThumbnail = cursor.getColumnIndex("cover_thumbnail");
        int columnType = cursor.getColumnIndex("type");
        int columnDownloadUrl = cursor.getColumnIndex("download_url");
        int columnExtension = cursor.getColumnIndex("extension");

        int duration = cursor.getInt(columnDuration);
        int progress = cursor.getInt(columnProgress);

        // The day count picks the expiration badge below.
        int days = IVUtil.daysUntilExpiration(cursor.getLong(columnEndDate));

        holder.mId = cursor.getInt(columnId);
        holder.mProductId = cursor.getInt(columnProductId);
        holder.mItemType = cursor.getString(columnType);
        holder.mExtension = cursor.getString(columnExtension);
        holder.mUrl = cursor.getString(columnDownloadUrl);
        holder.mPosition = cursor.getPosition();

        holder.vTitle.setText(cursor.getString(columnTitle));
        holder.vDuration.setText(IVUtil.formatSeconds(duration));

        holder.vExpiration.setBackgroundColor(mAccentColor);

        // Duration and watch-progress icons are shown only for "video" and "audio" resources and
        // hidden for all other types.
        if (!cursor.getString(columnType).equals("video") && !cursor.getString(columnType).equals("audio")) {
            holder.vDuration.setVisibility(View.GONE);
            holder.vProgress.setVisibility(View.GONE);
        } else {
            holder.vDuration.setVisibility(View.VISIBLE);
            holder.vProgress.setVisibility(View.VISIBLE);
        }

        // Reset before the switch because reused holders may still be dimmed from an expired item.
        holder.itemView.setAlpha(1.0f);

        // 0 days shows a clock and dims the item to half opacity; 1 to 3 show a day badge; any
        // other value, such as 5 or -1, hides the badge.
        switch (days) {
            case 0:
                holder.vExpiration.setVisibility(View.VISIBLE);
                holder.vExpiration.setImageResource(R.drawable.ic_clock);
                holder.itemView.setAlpha(0.5f);
                break;
            case 1:
                holder.vExpiration.setVisibility(View.VISIBLE);
                holder.vExpiration.setImageResource(R.drawable.ic_1_day);
                break;
            case 2:
                holder.vExpiration.setVisibility(View.VISIBLE);
                holder.vExpiration.setImageResource(R.drawable.ic_2_days);
                break;
            case 3:
                holder.vExpiration.setVisibility(View.VISIBLE);
                holder.vExpiration.setImageResource(R.drawable.ic_3_days);
                break;
            default:
                holder.vExpiration.setVisibility(View.GONE);
        }

        // Checked in order: progress 0 is not watched, progress equal to duration is complete,
        // anything else is in progress; e.g. duration 300 with progress 120 shows in progress.
        if (progress == 0) {
            holder.vProgress.setImageResource(R.drawable.ic_not_watched);
        } else if (progress == duration) {
            holder.vProgress.setImageResource(R.drawable.ic_complete);
        } else {
            holder.vProgress.setImageResource(R.drawable.ic_in_process);
        }

        holder.mDownloadProgress = cursor.getInt(columnDownloadProgress);

        holder.mIsDownloading = cursor.getInt(columnIsDownloading) > 0;
        holder.mIsDownloaded = cursor.getInt(columnIsDownloaded) > 0;
        holder.mIsFavorited = cursor.getInt(columnIsFavorited) > 0;


        // The progress bar appears only while downloading and not yet downloaded, so a finished
        // download never shows it.
        if (!holder.mIsDownloaded && holder.mIsDownloading) {
            holder.vDownloadProgress.setVisibility(View.VISIBLE);
            holder.vDownloadProgress.setProgress(holder.mDownloadProgress);
            // mutate() gives this drawable its own state, so the tint does not spread to other
            // progress bars sharing the same drawable.
            holder.vDownloadProgress.getProgressDrawable()
                .mutate()
                .setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_ATOP);
        } else {
            holder.vDownloadProgress.setVisibility(View.GONE);
        }

        // Only the "http:" scheme is added here; the stored cover_thumbnail value supplies the
        // rest of the address.
        Picasso.with(mContext)
                .load("http:" + cursor.getString(columnCoverThumbnail))
                .into(holder.vThumbnail);


        if (mType == TYPE_LIST) {

            // Icons follow the same order ProductListAdapter uses on tap: trash when downloaded,
            // close while downloading, download otherwise.
            if (holder.mIsDownloaded) {
                holder.vDownload.setImageResource(R.drawable.btn_trash);
            } else if (holder.mIsDownloading) {
                holder.vDownload.setImageResource(R.drawable.ic_close_white_24dp);
            } else {
                holder.vDownload.setImageResource(R.drawable.btn_download);
            }

            // The download icon is always tinted the medium grey, whatever the theme colors are.
            holder.vDownload.setColorFilter(mContext.getResources().getColor(R.color.iv_med_grey_2), PorterDuff.Mode.SRC_ATOP);

            if (holder.mIsFavorited) {
                holder.vFavorite.setImageResource(R.drawable.btn_favorite_alt);
            } else {
                holder.vFavorite.setImageResource(R.drawable.btn_favorite);
            }
        }

    }

}
