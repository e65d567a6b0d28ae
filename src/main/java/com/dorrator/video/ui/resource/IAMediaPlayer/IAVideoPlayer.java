/*
 * Video variant of IAMediaPlayer that renders into a SurfaceView it adds as a child. Preparation
 * waits for the surface: surfaceCreated runs prepareMedia, binds the display and starts
 * prepareAsync. Video size reports are stored, fix the surface buffer size and drive onLayout,
 * which gives the surface the container's full height, derives the width from the aspect ratio and
 * centers it horizontally. Destroying the surface clears the holder, so later size reports are
 * ignored.
 */
package com.dorrator.video.ui.resource.IAMediaPlayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class IAVideoPlayer extends IAMediaPlayer implements SurfaceHolder.Callback,
        MediaPlayer.OnVideoSizeChangedListener {

    public IAVideoPlayer(Context context) {
        super(context);
        initVideoPlayer(context);
    }

    public IAVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initVideoPlayer(context);
    }

    public void initVideoPlayer(Context context) {
        mSurfaceView = new SurfaceView(context);
        mSurfaceHolder = mSurfaceView.getHolder();

        // Without this callback surfaceCreated never runs and the media is never prepared.
        mSurfaceHolder.addCallback(this);
        addView(mSurfaceView);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Both sizes stay 0 until the first size report, so until then the layout from super is
        // kept.
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            // Get the size of the parent
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();

            int surfaceHeight = height;
            // Get the width that should be based on the height of the video
            float aspectRatio = ((float) mVideoWidth / mVideoHeight);
            // Example: a 1080x600 container with 1280x720 video gives a ratio of about 1.778, so
            // surfaceWidth = 1066 and widthPadding = (1080 - 1066) / 2 = 7. A wider result than
            // the container makes the padding negative, and the surface overflows both sides.
            int surfaceWidth = (int) (surfaceHeight * aspectRatio);

            int widthPadding = (width - surfaceWidth) / 2;
            // Always 0, because surfaceHeight equals height.
            int heightPadding = (height - surfaceHeight) / 2;

            mSurfaceView.layout(widthPadding, heightPadding,
                    widthPadding + surfaceWidth, heightPadding + surfaceHeight);
        }
    }

    //region SurfaceHolder.Callback

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        mSurfaceHolder = surfaceHolder;
        prepareMedia();
        // Each new surface prepares the player again and binds it to this holder.
        mMediaPlayer.setDisplay(mSurfaceHolder);
        mMediaPlayer.setOnVideoSizeChangedListener(this);
        mMediaPlayer.setScreenOnWhilePlaying(true);
        try {
            // MediaPlayer throws IllegalStateException when called in the wrong state; here it is
            // only printed, so preparation simply does not start.
            mMediaPlayer.prepareAsync();
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // Uses the last reported video size, which is 0 by 0 until onVideoSizeChanged has run.
        surfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        mSurfaceHolder = null;
    }

    //endregion

    //region OnVideoSizeChangedListener

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        // Reports that arrive after surfaceDestroyed are dropped, since the holder is null then.
        if (mSurfaceHolder != null) {
            mVideoWidth = mediaPlayer.getVideoWidth();
            mVideoHeight = mediaPlayer.getVideoHeight();
            // A 0 dimension leaves the buffer size alone, but the stored 0 also makes onLayout
            // skip its custom sizing.
            if (mVideoWidth != 0 && mVideoHeight != 0) {
                mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
            }
        }
    }

    //endregion

    //region Private

    private static final String TAG = "IAVideoPlayer";

    private SurfaceView mSurfaceView;
    private int mVideoWidth, mVideoHeight;
    private SurfaceHolder mSurfaceHolder = null;

    //endregion
}
