/*
 * Wraps one Android MediaPlayer in a FrameLayout. setMedia stores a URL, and prepareMedia creates
 * or resets the player, registers this view for its callbacks and sets the data source. The
 * MediaPlayer's onPrepared callback then sets mIsPrepared, which unlocks start, seekTo and the
 * position getters. The prepared, completion and error callbacks go on to one optional
 * ControlEventListener, while buffering progress is only kept for getBufferPercentage. The player
 * is made on first use, shared with subclasses through mMediaPlayer, and released when the view
 * leaves its window.
 */
package com.dorrator.video.ui.resource.IAMediaPlayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * A view around a MediaPlayer: subclasses show the media, a controller drives it through the
 * playback methods and hears its events through ControlEventListener.
 */
public class IAMediaPlayer extends FrameLayout implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener {

    public interface ControlEventListener {
        void onPrepared(MediaPlayer mp);
        void onCompletion(MediaPlayer mp);
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public IAMediaPlayer(Context context) {
        super(context);
    }

    public IAMediaPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMedia(String url) {
        mUrl = url;
    }

    /**
     * Gives the player the media set by setMedia; the caller then prepares it.
     */
    public void prepareMedia() {
        // The first call creates the player; later calls reset it to its idle state so that it can
        // take a new data source.
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        } else {
            mMediaPlayer.reset();
        }
        // A new source is not prepared yet, so start, seekTo and the getters stay inert until
        // onPrepared runs again.
        mIsPrepared = false;
        mBufferPercentage = 0;
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnBufferingUpdateListener(this);
        try {
            mMediaPlayer.setDataSource(mUrl);
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            Log.e(TAG, "Cannot play " + mUrl, e);
        }
    }

    public void setControlEventListener(ControlEventListener listener) {
        mControlEventListener = listener;
    }

    public void start() {
        if (mIsPrepared) {
            mMediaPlayer.start();
        }
    }

    public void pause() {
        if (isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    public void seekTo(int position) {
        if (mIsPrepared) {
            mMediaPlayer.seekTo(position);
        }
    }

    public boolean isPlaying() {
        // mIsPrepared is true only after onPrepared and before a reset, error or release, so the
        // player is known to exist here.
        return mIsPrepared && mMediaPlayer.isPlaying();
    }

    public int getCurrentPosition() {
        return mIsPrepared ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return mIsPrepared ? mMediaPlayer.getDuration() : 0;
    }

    public int getBufferPercentage() {
        return mBufferPercentage;
    }

    public boolean isPrepared() {
        return mIsPrepared;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mIsPrepared = true;
        if (mControlEventListener != null) {
            mControlEventListener.onPrepared(mp);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mControlEventListener != null) {
            mControlEventListener.onCompletion(mp);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mIsPrepared = false;
        // With no listener this returns false, and MediaPlayer then goes on to call onCompletion.
        return mControlEventListener != null && mControlEventListener.onError(mp, what, extra);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        mBufferPercentage = percent;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The player is released with its view, when the screen goes.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            // Nulling it makes a later prepareMedia build a fresh player instead of using the
            // released one.
            mMediaPlayer = null;
            mIsPrepared = false;
        }
    }

    /**
     * Null before the first prepareMedia and again after the view is detached.
     */
    protected MediaPlayer mMediaPlayer;

    private static final String TAG = "IAMediaPlayer";

    private String mUrl;
    private boolean mIsPrepared;
    private int mBufferPercentage;
    private ControlEventListener mControlEventListener;
}
