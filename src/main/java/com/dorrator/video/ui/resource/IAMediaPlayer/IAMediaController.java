package com.dorrator.video.ui.resource.IAMediaPlayer;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorrator.video.R;

import java.util.Formatter;
import java.util.Locale;

/**
 * Drives the on-screen controls for a player: play/pause, a 0 to 1000 seek bar, time labels, and
 * auto-hide after a timeout.
 */
public class IAMediaController
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener, IAMediaPlayer.ControlEventListener {

    public interface OnProgressListener {
        void onProgress(int currentPosition, int duration);
    }

    public interface OnSeekListener {
        void onDragStart();
        void onDragEnd();
    }

    public IAMediaController(Context context, View view, IAMediaPlayer player) {
        mContext = context;
        mControlsContainer = view;
        mPlayer = player;
        // With a null controls view, the pause button and seek bar stay null, so setTheme, show
        // and hide would throw.
        if (mControlsContainer != null) {
            mPauseButton = (ImageButton) mControlsContainer.findViewById(R.id.pause_btn);

            mProgress = (SeekBar) mControlsContainer.findViewById(R.id.progress_bar);
            mCurrentTime = (TextView) mControlsContainer.findViewById(R.id.time_current);
            mEndTime = (TextView) mControlsContainer.findViewById(R.id.time_total);

            mPauseButton.setOnClickListener(mPauseListener);
            mProgress.setOnSeekBarChangeListener(mSeekListener);
            mProgress.setMax(1000);

            mProgress.setThumb(mContext.getResources().getDrawable(R.drawable.seek_thumb));
            mProgress.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.seek_progress));
        }
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

        // Set true first so the hide() call at the end actually sets the container GONE and leaves
        // the state consistent.
        mShowing = true;

        // Tell the player we want to handle touch events and we are valid controller
        mPlayer.setOnTouchListener(mTouchListener);
        mPlayer.setControlEventListener(this);

        hide();
    }

    public void setTheme(int color) {
        LayerDrawable layerDrawable = (LayerDrawable)mProgress.getProgressDrawable();
        // Layer index 2 is assumed to be the played-progress layer of seek_progress; mutate keeps
        // the tint from leaking into other users of the same drawable.
        Drawable progressDrawable = layerDrawable.getDrawable(2);
        progressDrawable.mutate().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    public void setOnProgressListener(OnProgressListener listener) {
        mProgressListener = listener;
    }

    public void setOnSeekListener(OnSeekListener listener) {
        mDragListener = listener;
    }

    public void show() {
        show(sDefaultTimeout);
    }

    /**
     * A timeout of 0 keeps the controls visible, but a FADE_OUT already queued by an earlier call
     * is not removed and will still hide them.
     */
    public void show(int timeout) {
        if (!mShowing)
        {
            setProgress();
            mPauseButton.requestFocus();

            mControlsContainer.setVisibility(View.VISIBLE);
            mShowing = true;
        }

        updatePausePlay();

        // cause the progress bar to be updated even if mDragging
        // so that progress is jumped to
        mHandler.sendEmptyMessage(SHOW_PROGRESS);

        Message msg = mHandler.obtainMessage(FADE_OUT);
        if (timeout != 0) {
            mHandler.removeMessages(FADE_OUT);
            mHandler.sendMessageDelayed(msg, timeout);
        }
    }

    public boolean isShowing() {
        return mShowing;
    }

    public void hide() {
        if (mShowing) {
            mControlsContainer.setVisibility(View.GONE);
            mShowing = false;
        }
    }


    private Context mContext;
    private IAMediaPlayer mPlayer;
    private View mControlsContainer;
    private SeekBar mProgress;
    private TextView mEndTime;
    private TextView mCurrentTime;
    private ImageButton mPauseButton;
    private boolean mDragging;
    private boolean mShowing;
    private StringBuilder mFormatBuilder;
    private Formatter mFormatter;

    private static final int sDefaultTimeout = 3000;
    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        show();
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        hide();
    }

    @Override
    public boolean onError(MediaPlayer mp, int framework_err, int impl_err)
    {
        hide();
        return true;
    }

    private int setProgress()
    {
        int position = 0;
        // While the user drags, the bar and labels are left alone so the thumb is not pulled back
        // to the playback position.
        if (mPlayer != null && !mDragging) {
            position = mPlayer.getCurrentPosition();
            int duration = mPlayer.getDuration();
            if (mProgress != null) {
                if (duration > 0) {
                    // The bar runs 0 to 1000; 1000L forces long math so long positions cannot
                    // overflow int, e.g. 90000 of 360000 ms gives 250.
                    long pos = 1000L * position / duration;
                    mProgress.setProgress((int) pos);
                }
                int percent = mPlayer.getBufferPercentage();
                // Buffer percentage 0 to 100 is scaled by 10 to the 0 to 1000 range.
                mProgress.setSecondaryProgress(percent * 10);
            }

            if (mEndTime != null) {
                mEndTime.setText(stringForTime(duration));
            }

            if (mCurrentTime != null) {
                mCurrentTime.setText(stringForTime(position));
            }

            if (mProgressListener != null)
                mProgressListener.onProgress(position, duration);
        }
        return position;
    }

    private void updatePausePlay() {
        if (mPauseButton == null)
            return;

        if (mPlayer.isPlaying())
            mPauseButton.setImageResource(R.drawable.pause_shadow);
        else
            mPauseButton.setImageResource(R.drawable.play_shadow);
    }

    private void doPauseResume() {
        if (mPlayer.isPlaying())
            mPlayer.pause();
        else
            mPlayer.start();
        updatePausePlay();
    }

    //region Listeners

    // There are two scenarios that can trigger the seekbar listener to trigger:
    //
    // The first is the user using the touchpad to adjust the posititon of the
    //  seekbar's thumb. In this case onStartTrackingTouch is called followed by
    //  a number of onProgressChanged notifications, concluded by onStopTrackingTouch.
    // We're setting the field "mDragging" to true "onStartTrackingTouch" will stop
    // the seekbar to update based on the VideoView to update the position of the
    // SeekBar's thumb.
    //
    // The second scenario is about the VideoView currently playing a video. In this
    // case you don't expect the user to touch the SeekBar's thumb, but program the
    // thumb to update based on what is playing in the VideoView.
    // In this case "onStartTrackingTouch" is not called, the flag "mDragging" is false
    // so on each position update a onProgressChanged notification is triggered.

    private OnProgressListener mProgressListener;
    private View.OnClickListener mPauseListener = new View.OnClickListener() {
        public void onClick(View v) {
            doPauseResume();
            show();
        }
    };
    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar bar) {
            // Shown for an hour, so no fade-out hides the controls during the drag;
            // onStopTrackingTouch sets the usual timeout again.
            show(3600000);
            mDragging = true;
            // Stops periodic refreshes for the drag; onStopTrackingTouch restarts them.
            mHandler.removeMessages(SHOW_PROGRESS);
            if (mDragListener != null)
                mDragListener.onDragStart();

        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (!fromuser) {
                // We're not interested in programmatically generated changes to
                // the progress bar's position.
                return;
            }

            long duration = mPlayer.getDuration();
            // Maps bar progress back to milliseconds, e.g. progress 250 on a 360000 ms track seeks
            // to 90000.
            long newposition = (duration * progress) / 1000L;
            mPlayer.seekTo( (int) newposition);
            if (mCurrentTime != null)
                mCurrentTime.setText(stringForTime( (int) newposition));
        }

        public void onStopTrackingTouch(SeekBar bar) {
            mDragging = false;
            setProgress();
            updatePausePlay();
            show();

            // Ensure that progress is properly updated in the future
            mHandler.sendEmptyMessage(SHOW_PROGRESS);

            if (mDragListener != null)
                mDragListener.onDragEnd();
        }
    };
    private OnSeekListener mDragListener;

    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Touch before preparation only hides; returning false lets the touch go on to other
            // handlers.
            if (!mPlayer.isPrepared())  { hide(); return false; }
            if (isShowing()) hide();
            else show();
            return false;
        }
    };

    //endregion

    //region Handler

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FADE_OUT:
                    hide();
                    break;
                case SHOW_PROGRESS:
                    int pos = setProgress();
                    if (!mDragging && mPlayer.isPlaying()) {
                        msg = obtainMessage(SHOW_PROGRESS);
                        // Schedules the next refresh at the next whole-second boundary so the
                        // clock ticks on the second, e.g. pos 3400 waits 600 ms. Refreshing stops
                        // when paused or dragging until show() restarts it.
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
            }
        }
    };

    //endregion

    private String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        // The Formatter appends to the shared builder, so it must be cleared before each use.
        mFormatBuilder.setLength(0);
        // The hours field appears only at one hour or more, e.g. 3725000 ms gives "1:02:05", 65000
        // gives "01:05".
        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        }
        else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }
}
