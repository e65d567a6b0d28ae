/*
 * Audio variant of IAMediaPlayer that shows a poster image in an ImageView added as its child.
 * Unlike the video player, which waits for its surface, setMedia starts preparation straight away.
 */
package com.dorrator.video.ui.resource.IAMediaPlayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A wrapper class around our audio player
 */

public class IAAudioPlayer extends IAMediaPlayer {

    public IAAudioPlayer(Context context) {
        super(context);
        // Both constructors run this init, and setPoster relies on the ImageView it creates.
        initAudioPlayer(context);
    }

    public IAAudioPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAudioPlayer(context);
    }

    public void initAudioPlayer(Context context) {
        mImageView = new ImageView(context);

        addView(mImageView);
    }

    public void setPoster(Drawable poster) {
        mImageView.setImageDrawable(poster);
    }

    public void setPoster(Bitmap poster) {
        // Wrapping with the resources lets the drawable scale the bitmap for the screen density.
        Drawable drawable = new BitmapDrawable(getResources(), poster);

        setPoster(drawable);
    }

    public void setMedia(String url) {
        // The base setMedia runs first, then prepareMedia, then prepareAsync, which returns at
        // once; readiness arrives later through the player's prepared callback.
        super.setMedia(url);
        prepareMedia();
        mMediaPlayer.prepareAsync();
    }

    //region Private

    private static final String TAG = "IAAudioPlayer";

    private ImageView mImageView;

    //endregion
}
