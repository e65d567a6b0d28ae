/*
 * Shows one resource row, read by id through a CursorLoader, after onActivityCreated reads the
 * product's download and streaming switches once. Each load rebinds the buttons, but title,
 * description and cover are bound only on the first load, and the media is looked up only once.
 * play then wires the chosen player to a new IAMediaController, with this fragment between them,
 * so player events reach the controller through onPrepared, onCompletion and onError. Progress
 * ticks from the controller open a watched segment. A seek, a pause or completion closes it
 * through endSegment, which writes the progress and logs the segment. The buttons report their
 * changes to the host activity.
 */
package com.dorrator.video.ui.resource;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrator.video.R;
import com.dorrator.video.common.view.ToolbarActivity;
import com.dorrator.video.database.IVDBContract;
import com.dorrator.video.sync.IVAccounts;
import com.dorrator.video.sync.IVFileManager;
import com.dorrator.video.sync.IVHttpClient;
import com.dorrator.video.sync.IVSync;
import com.dorrator.video.ui.MainFragment;
import com.dorrator.video.ui.PdfViewerActivity;
import com.dorrator.video.ui.resource.IAMediaPlayer.IAAudioPlayer;
import com.dorrator.video.ui.resource.IAMediaPlayer.IAMediaController;
import com.dorrator.video.ui.resource.IAMediaPlayer.IAMediaPlayer;
import com.dorrator.video.ui.resource.IAMediaPlayer.IAVideoPlayer;
import com.dorrator.video.util.IVUtil;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * One resource: title, description and cover; a video or audio plays here, from the local proxy
 * when it is downloaded, else streamed; a PDF opens in the viewer once downloaded. Watched
 * segments are logged and the position kept as the resource's progress.
 */
public class ResourceFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        IAMediaPlayer.ControlEventListener, IAMediaController.OnProgressListener,
        IAMediaController.OnSeekListener, View.OnClickListener {

    /**
     * The change that the host hears of through MainFragment.ItemCallbacks.onUpdateResource.
     */
    public enum ActionType {
        FAVORITE,
        DOWNLOAD
    }

    private static final String TAG = "ResourceFragment";

    private static final String ARG_RESOURCE_ID = "resource_id";
    private static final String ARG_PRODUCT_ID = "product_id";
    private static final String ARG_AUTO_PLAY = "auto_play";

    private static final int LOADER_RESOURCE = 0;

    /**
     * The trailing numbers are the indices onLoadFinished reads, so moving a column means changing
     * those reads too; _id at 0 is not read there.
     */
    private static final String[] COLUMNS = {
            "_id",
            "type",             // 1
            "title",            // 2
            "description",      // 3
            "duration",         // 4
            "cover_original",   // 5
            "is_downloaded",    // 6
            "is_downloading",   // 7
            "is_favorited",     // 8
            "share_url",        // 9
            "download_url",     // 10
            "extension",        // 11
            "end_date"          // 12
    };

    private int mResourceId;
    private int mProductId;
    private boolean mAutoPlay;

    private String mType;
    private String mTitle;
    private String mShareUrl;
    private String mDownloadUrl;
    private int mDuration;
    private boolean mIsPdf;
    private boolean mIsDownloaded;
    private boolean mIsDownloading;
    private boolean mIsFavorited;
    private boolean mIsDownloadDisabled;
    private boolean mIsStreamingDisabled;
    /**
     * Set on the first video or audio load so that later loads of the same row do not look the
     * media up again; it stays set even when the lookup ends in a message.
     */
    private boolean mIsMediaRequested;

    /** Start of the segment being watched, in ms, or -1. */
    private int mSegmentStart = -1;
    /**
     * Position of the last progress tick, in ms; endSegment falls back to it once the player is no
     * longer prepared, for instance after an error.
     */
    private int mLastPosition;

    private ImageView mCover;
    private IAVideoPlayer mVideoPlayer;
    private IAAudioPlayer mAudioPlayer;
    private View mControls;
    private TextView mMessage;
    private TextView mTitleText;
    private TextView mDescription;
    private Button mOpenBtn;
    private ImageButton mDownloadBtn;
    private ImageButton mFavoriteBtn;

    /**
     * Either mAudioPlayer or mVideoPlayer once play has run; null until then, which endSegment
     * checks.
     */
    private IAMediaPlayer mPlayer;
    private IAMediaController mController;

    public static ResourceFragment newInstance(int resourceId, int productId, boolean autoPlay) {
        ResourceFragment fragment = new ResourceFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_RESOURCE_ID, resourceId);
        args.putInt(ARG_PRODUCT_ID, productId);
        args.putBoolean(ARG_AUTO_PLAY, autoPlay);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments come from newInstance; a fragment built without them fails here.
        mResourceId = getArguments().getInt(ARG_RESOURCE_ID);
        mProductId = getArguments().getInt(ARG_PRODUCT_ID);
        mAutoPlay = getArguments().getBoolean(ARG_AUTO_PLAY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_resource, container, false);
        mCover = (ImageView) view.findViewById(R.id.resource_cover);
        mVideoPlayer = (IAVideoPlayer) view.findViewById(R.id.resource_video_player);
        mAudioPlayer = (IAAudioPlayer) view.findViewById(R.id.resource_audio_player);
        mControls = view.findViewById(R.id.media_controls);
        mMessage = (TextView) view.findViewById(R.id.resource_message);
        mTitleText = (TextView) view.findViewById(R.id.resource_title);
        mDescription = (TextView) view.findViewById(R.id.resource_description);
        mOpenBtn = (Button) view.findViewById(R.id.resource_open_btn);
        mDownloadBtn = (ImageButton) view.findViewById(R.id.resource_download_btn);
        mFavoriteBtn = (ImageButton) view.findViewById(R.id.resource_favorite_btn);

        mControls.setVisibility(View.GONE);
        mOpenBtn.setOnClickListener(this);
        mDownloadBtn.setOnClickListener(this);
        mFavoriteBtn.setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() instanceof ToolbarActivity) {
            Toolbar toolbar = ((ToolbarActivity) getActivity()).getToolbar();
            toolbar.inflateMenu(R.menu.menu_product);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                // Returns false when the share URL is not known yet, so the click is left to other
                // handlers.
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.action_share && mShareUrl != null) {
                        IVUtil.share(mShareUrl, getActivity());
                        return true;
                    }
                    return false;
                }
            });
        }

        // 0 stands for no product, and both switches then stay false.
        if (mProductId != 0) {
            Cursor product = getActivity().getContentResolver().query(
                    ContentUris.withAppendedId(IVDBContract.Product.CONTENT_URI, mProductId),
                    new String[]{"disable_downloads", "disable_streaming"}, null, null, null);
            if (product != null) {
                if (product.moveToFirst()) {
                    mIsDownloadDisabled = product.getInt(0) > 0;
                    mIsStreamingDisabled = product.getInt(1) > 0;
                }
                product.close();
            }
        }

        // The loader starts only after the switches are read, so the first onLoadFinished already
        // hides the download button or refuses streaming as needed.
        getLoaderManager().initLoader(LOADER_RESOURCE, null, this);
    }

    @Override
    public void onPause() {
        // The segment is closed at the position where playback stops; after the pause isPlaying is
        // false, so onProgress opens no new segment until playback goes on.
        endSegment(false);
        if (mPlayer != null) {
            mPlayer.pause();
        }
        super.onPause();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(),
                ContentUris.withAppendedId(IVDBContract.Resource.CONTENT_URI, mResourceId),
                COLUMNS, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // An empty result keeps the fields and views of the last load.
        if (!data.moveToFirst()) {
            return;
        }
        // mType stays null until a load brings a type; a row with a null type is therefore bound
        // as a first load again next time.
        boolean isFirstBind = mType == null;
        mType = data.getString(1);
        mTitle = data.getString(2);
        mDuration = data.getInt(4);
        mIsDownloaded = data.getInt(6) > 0;
        mIsDownloading = data.getInt(7) > 0;
        mIsFavorited = data.getInt(8) > 0;
        mShareUrl = data.getString(9);
        mDownloadUrl = data.getString(10);
        // Only a "doc" row with the ".pdf" extension counts as a PDF and can get the open button.
        mIsPdf = "doc".equals(mType) && ".pdf".equals(data.getString(11));

        if (isFirstBind) {
            mTitleText.setText(mTitle);
            String description = data.getString(3);
            mDescription.setText(description != null ? Html.fromHtml(description) : null);
            // The stored cover value is prefixed with "http:"; once it loads, the same drawable
            // becomes the audio player's poster.
            Picasso.with(getActivity()).load("http:" + data.getString(5)).into(mCover, new Callback() {
                @Override
                public void onSuccess() {
                    mAudioPlayer.setPoster(mCover.getDrawable());
                }

                @Override
                public void onError() {
                }
            });
        }

        // A downloaded row shows the trash icon even if it is also marked as downloading.
        if (mIsDownloaded) {
            mDownloadBtn.setImageResource(R.drawable.btn_trash);
        } else if (mIsDownloading) {
            mDownloadBtn.setImageResource(R.drawable.ic_close_white_24dp);
        } else {
            mDownloadBtn.setImageResource(R.drawable.btn_download);
        }
        mDownloadBtn.setVisibility(mIsDownloadDisabled ? View.GONE : View.VISIBLE);
        mFavoriteBtn.setImageResource(mIsFavorited ? R.drawable.btn_favorite_alt : R.drawable.btn_favorite);
        mOpenBtn.setVisibility(mIsPdf && mIsDownloaded ? View.VISIBLE : View.GONE);

        // Any other type, such as a PDF document, never asks for media.
        if (!mIsMediaRequested && ("video".equals(mType) || "audio".equals(mType))) {
            mIsMediaRequested = true;
            requestMedia(data.getLong(12));
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Finds where the media plays from: the local proxy for a downloaded resource, else the
     * streaming URL of its media (HLS first), which the API gives as a redirect.
     */
    private void requestMedia(long endDate) {
        // endDate is compared in seconds since the epoch, so an end date of 0, or any moment
        // already past, shows the expired message and plays nothing.
        if (endDate <= System.currentTimeMillis() / 1000) {
            showMessage(R.string.resource_expired);
            return;
        }

        // A downloaded resource whose local URL is null falls through to streaming.
        if (mIsDownloaded) {
            String localUrl = IVFileManager.getInstance(getActivity()).getLocalUrl(String.valueOf(mResourceId));
            if (localUrl != null) {
                play(localUrl);
                return;
            }
        }

        if (mIsStreamingDisabled) {
            showMessage(R.string.streaming_disabled);
            return;
        }

        String mediaUrl = null;
        Cursor media = getActivity().getContentResolver().query(IVDBContract.Media.CONTENT_URI,
                new String[]{"url", "format"}, "resource_id = ?", new String[]{String.valueOf(mResourceId)}, null);
        if (media != null) {
            // The first row's URL is kept unless an hls row follows. For rows mp4 then hls the hls
            // URL wins, for hls then mp4 the hls URL stays, and for two hls rows the last one
            // wins.
            while (media.moveToNext()) {
                if (mediaUrl == null || "hls".equals(media.getString(1))) {
                    mediaUrl = media.getString(0);
                }
            }
            media.close();
        }
        if (mediaUrl == null) {
            // Without a media row nothing plays and no message shows.
            return;
        }

        IVHttpClient.getInstance(getActivity()).getStreamingUrl(mediaUrl, new IVHttpClient.NetworkRequestListener() {
            @Override
            public void onSuccess(JSONObject result) throws JSONException {
                // The answer comes later; once the fragment is detached, play would have no
                // activity, so it is dropped.
                if (isAdded() && result.has("location")) {
                    play(result.getString("location"));
                }
            }
        });
    }

    private void play(String url) {
        // Every type other than "audio" plays in the video player.
        mPlayer = "audio".equals(mType) ? mAudioPlayer : mVideoPlayer;
        mController = new IAMediaController(getActivity(), mControls, mPlayer);
        mController.setOnProgressListener(this);
        mController.setOnSeekListener(this);
        IVAccounts.IVAccount account = IVAccounts.getInstance(getActivity()).getActiveAccount();
        if (account != null) {
            mController.setTheme(account.primaryColor);
        }
        // The player's events come here first and are passed on to the controller
        mPlayer.setControlEventListener(this);

        // An audio prepares at once; a video once its surface exists, when it shows
        mPlayer.setMedia(url);
        mPlayer.setVisibility(View.VISIBLE);
    }

    private void showMessage(int message) {
        mMessage.setText(message);
        mMessage.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The controller hears of readiness before auto play starts, so it can set itself up for
        // the media first.
        mController.onPrepared(mp);
        if (mAutoPlay) {
            mPlayer.start();
            mController.show();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mController.onCompletion(mp);
        // Completion logs the segment up to the whole duration, not to the player's last position.
        endSegment(true);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return mController.onError(mp, what, extra);
    }

    @Override
    public void onProgress(int currentPosition, int duration) {
        mLastPosition = currentPosition;
        // A segment opens at the first tick seen while playing; later ticks only move
        // mLastPosition.
        if (mSegmentStart < 0 && mPlayer.isPlaying()) {
            mSegmentStart = currentPosition;
        }
    }

    @Override
    public void onDragStart() {
        // A seek ends the segment being watched; the next one starts when playback goes on
        endSegment(false);
    }

    @Override
    public void onDragEnd() {
    }

    /**
     * Logs the segment watched since mSegmentStart and keeps the position, in seconds, as the
     * resource's progress (its whole duration once playback completed).
     */
    private void endSegment(boolean completed) {
        // With no open segment there is nothing to log, so a second call, for instance onPause
        // after completion, returns at once.
        if (mSegmentStart < 0 || mPlayer == null) {
            return;
        }
        // mDuration is in seconds, so a completed 95 s resource ends at 95000 ms; otherwise the
        // live position is used, or mLastPosition when the player is not prepared.
        int end = completed ? mDuration * 1000 : (mPlayer.isPrepared() ? mPlayer.getCurrentPosition() : mLastPosition);
        int start = mSegmentStart;
        // Cleared before the writes, so the next progress tick while playing opens a fresh
        // segment.
        mSegmentStart = -1;

        ContentValues progress = new ContentValues();
        // Progress is stored in whole seconds and written even when no account is active.
        progress.put("progress", end / 1000);
        getActivity().getContentResolver().update(
                ContentUris.withAppendedId(IVDBContract.Resource.CONTENT_URI, mResourceId), progress, null, null);

        IVAccounts.IVAccount account = IVAccounts.getInstance(getActivity()).getActiveAccount();
        // Segments shorter than one whole second are not logged: a start of 3200 ms and an end of
        // 3900 ms both give 3. A start of 12500 ms and an end of 47900 ms log 12 to 47.
        if (account != null && end / 1000 > start / 1000) {
            ContentValues segment = new ContentValues();
            segment.put("resource_id", mResourceId);
            segment.put("product_id", mProductId);
            segment.put("segment_start", start / 1000);
            segment.put("segment_end", end / 1000);
            segment.put("media_length", mDuration);
            IVSync.getInstance(getActivity()).logEventWithType(IVSync.EventType.EventTypeViewSegment, account, segment);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mOpenBtn) {
            Intent intent = new Intent(getActivity(), PdfViewerActivity.class);
            // The viewer gets the downloaded PDF's file path, along with the title and share URL
            // for its own toolbar.
            intent.putExtra("media_path", new File(IVFileManager.getInstance(getActivity())
                    .getPdfFilePath(String.valueOf(mResourceId), true)));
            intent.putExtra("title", mTitle);
            intent.putExtra("share_url", mShareUrl);
            startActivity(intent);
        } else if (v == mDownloadBtn) {
            // The download button's action is decided from the state of the last load: start,
            // cancel or delete.
            MainFragment.onDownloadClick(getActivity(), mResourceId, mIsDownloaded, mIsDownloading, mIsPdf, mDownloadUrl);
            notifyHost(ActionType.DOWNLOAD);
        } else if (v == mFavoriteBtn) {
            MainFragment.toggleFavorite(getActivity(), mResourceId, mIsFavorited);
            // Kept at once, for a second tap before the row is read again
            mIsFavorited = !mIsFavorited;
            notifyHost(ActionType.FAVORITE);
        }
    }

    private void notifyHost(ActionType action) {
        // Hosts that do not implement ItemCallbacks are simply not told.
        if (getActivity() instanceof MainFragment.ItemCallbacks) {
            ((MainFragment.ItemCallbacks) getActivity()).onUpdateResource(mResourceId, action);
        }
    }
}
