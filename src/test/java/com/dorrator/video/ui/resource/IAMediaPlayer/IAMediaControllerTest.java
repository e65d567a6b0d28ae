/*
 * Inflates the resource layout in a bare activity and attaches an IAMediaController to its control
 * bar and audio player. It registers a clip length with ShadowMediaPlayer, sets that clip on the
 * player and idles until the player is prepared. Tests then advance the main looper's clock to
 * play, seek and wait. They read back the time labels, the seek bar's progress and the visibility
 * of the controls.
 */
package com.dorrator.video.ui.resource.IAMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorrator.video.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** The controller's time labels, seek bar, play/pause and auto-hide rules, on an audio player. */
@RunWith(RobolectricTestRunner.class)
public class IAMediaControllerTest {

    private static final String URL = "http://files.streamhost.example/files/long.mp4";

    /**
     * Views from the inflated layout that every test reads; setUp assigns them afresh for each
     * test.
     */
    private View mControls;
    private IAAudioPlayer mPlayer;
    private SeekBar mBar;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View screen = LayoutInflater.from(activity).inflate(R.layout.fragment_resource, null);
        mControls = screen.findViewById(R.id.media_controls);
        mPlayer = (IAAudioPlayer) screen.findViewById(R.id.resource_audio_player);
        mBar = (SeekBar) mControls.findViewById(R.id.progress_bar);
        // The controller is not stored; tests reach its behaviour only through these views.
        new IAMediaController(activity, mControls, mPlayer);

        // One hour, two minutes and five seconds long
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(3725000, 0));
        mPlayer.setMedia(URL);
        // Idling the main looper lets preparation finish, so each test starts with a prepared
        // player.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) mControls.findViewById(id)).getText().toString();
    }

    @Test
    public void timesShowHoursOnlyWhenThereAreAny() {
        assertTrue(mPlayer.isPrepared());
        // 3725000 ms is 3725 s, which is 1 h 2 min 5 s, so the total shows hours as 1:02:05. The
        // current time has no hours and stays in mm:ss form.
        assertEquals("1:02:05", text(R.id.time_total));
        assertEquals("00:00", text(R.id.time_current));

        // The first click starts playback and the second, 65 s of looper time later, stops it.
        mControls.findViewById(R.id.pause_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        mControls.findViewById(R.id.pause_btn).performClick();
        assertFalse(mPlayer.isPlaying());
        assertEquals("01:05", text(R.id.time_current));
        // Progress is position over duration in thousandths, truncated: 65000 × 1000 / 3725000 ≈
        // 17.45, giving 17.
        assertEquals(17, mBar.getProgress());
    }

    @Test
    public void draggingTheBarSeeksInThousandthsOfTheDuration() {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(mBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(mBar);
        // A user change made between start and stop tracking seeks to 250 thousandths of the
        // duration. 250 × 3725000 / 1000 = 931250 ms, which is 15 min 31.25 s and shows as 15:31.
        listener.onProgressChanged(mBar, 250, true);
        listener.onStopTrackingTouch(mBar);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(931250, mPlayer.getCurrentPosition());
        assertEquals("15:31", text(R.id.time_current));

        // A change that the user did not make does not seek
        listener.onProgressChanged(mBar, 500, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(931250, mPlayer.getCurrentPosition());
    }

    @Test
    public void theControlsShowWhenPreparedAndHideAfterThreeSeconds() {
        // The controls show once the clip is prepared and hide 3 s later. They are still visible
        // at 2.9 s and gone by 3.1 s.
        assertEquals(View.VISIBLE, mControls.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(View.VISIBLE, mControls.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.GONE, mControls.getVisibility());
    }
}
