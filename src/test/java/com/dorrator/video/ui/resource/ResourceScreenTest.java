/*
 * Drives ResourceActivity for an account that setUp adds through IVAccounts and makes active.
 * setUp waits until nine resources, and three media urls for resource 1000, are in the provider.
 * open builds the screen from a resource id, a product id and an auto_play flag. The tests cover
 * streaming a video and recording the watched segment as an event that syncEvents uploads, the
 * message for an expired product, opening a downloaded PDF in PdfViewerActivity, and flipping the
 * favourite mark with one event per change.
 */
package com.dorrator.video.ui.resource;

import static com.dorrator.video.AppHost.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.dorrator.video.AppHost;
import com.dorrator.video.R;
import com.dorrator.video.database.IVDBContract;
import com.dorrator.video.sync.IVAccounts;
import com.dorrator.video.sync.IVFileManager;
import com.dorrator.video.sync.IVSync;
import com.dorrator.video.ui.PdfViewerActivity;
import com.dorrator.video.ui.resource.IAMediaPlayer.IAVideoPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import standin.ApiStandIn;

/** The resource screen plays, opens PDFs and marks favourites. */
@RunWith(RobolectricTestRunner.class)
public class ResourceScreenTest {

    @Before
    public void setUp() {
        AppHost.reset();
        IVAccounts accounts = IVAccounts.getInstance(AppHost.context());
        accounts.addAccount("pat@hoops.example", "1234");
        // The account is made active before any screen loads its rows.
        accounts.setActiveAccount(7);
        AppHost.idleUntil(() -> column(IVDBContract.Media.CONTENT_URI, "url", "resource_id = 1000").size() == 3
                && column(IVDBContract.Resource.CONTENT_URI, "_id", null).size() == 9);
    }

    private static ActivityController<ResourceActivity> open(int resourceId, int productId, boolean autoPlay) {
        Intent intent = new Intent(AppHost.context(), ResourceActivity.class)
                .putExtra("item_id", resourceId).putExtra("product_id", productId).putExtra("auto_play", autoPlay);
        return Robolectric.buildActivity(ResourceActivity.class, intent).setup();
    }

    @Test
    public void aVideoStreamsFromTheRedirectAndTheWatchedSegmentIsKept() {
        // The media player of the host knows the stream it will be given
        String stream = "http://files.streamhost.example/files/clip.m3u8";
        // 95000 ms is the length recorded below as media_length 95.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(95000, 0));

        ActivityController<ResourceActivity> controller = open(1000, 100, true);
        final IAVideoPlayer player = (IAVideoPlayer) controller.get().findViewById(R.id.resource_video_player);
        // The player must show before its surface can be created.
        AppHost.idleUntil(() -> player.getVisibility() == View.VISIBLE);
        // The system creates the video's surface once the player shows
        SurfaceView surface = (SurfaceView) player.getChildAt(0);
        // Robolectric creates no surface itself, so each registered callback is fired by hand.
        // Playback is awaited only after surfaceCreated.
        SurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        AppHost.idleUntil(player::isPlaying);
        // mMediaPlayer is read by reflection to check which source the platform player was given:
        // the stream URL registered above.
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "mMediaPlayer");
        assertEquals(DataSource.toDataSource(stream), shadowOf(mediaPlayer).getDataSource());

        // 30 s of looper time is 30 s of playback. Pausing the activity then stores the progress
        // and the segment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        controller.pause();

        assertEquals("[30]", column(IVDBContract.Resource.CONTENT_URI, "progress", "_id = 1000").toString());
        // The event records a segment from 0 to 30 s of a 95 s clip, for resource 1000 of product
        // 100.
        assertEquals("[1000 100 0 30 95]", column(IVDBContract.Event.CONTENT_URI,
                "resource_id || ' ' || product_id || ' ' || segment_start || ' ' || segment_end || ' ' || media_length",
                "type = 'view_segment'").toString());

        // Counting the received batches first lets the test read the batch this sync adds at index
        // batches, after any earlier ones.
        final int batches = ApiStandIn.ensureRunning().events().size();
        IVSync.getInstance(AppHost.context()).syncEvents();
        AppHost.idleUntil(() -> ApiStandIn.ensureRunning().events().size() > batches);
        String batch = ApiStandIn.ensureRunning().events().get(batches).toString();
        assertTrue(batch, batch.contains("type=view_segment") && batch.contains("resource_id=1000") && batch.contains("product_id=100"));
    }

    @Test
    public void anExpiredProductsResourceSaysSoAndDoesNotPlay() {
        // Resource 1006 belongs to product 102, which has expired, so auto_play must not start it.
        ResourceActivity activity = open(1006, 102, true).get();
        final TextView message = (TextView) activity.findViewById(R.id.resource_message);
        AppHost.idleUntil(() -> message.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.resource_expired), message.getText().toString());
        // A short idle gives any late start of playback time to show before the player is asserted
        // GONE.
        AppHost.idleFor(300);
        assertEquals(View.GONE, activity.findViewById(R.id.resource_video_player).getVisibility());
    }

    @Test
    public void aDownloadedPdfOpensInTheViewer() throws Exception {
        // Starting the download before the screen opens lets the screen find a local file and show
        // its open button.
        IVFileManager.getInstance(AppHost.context()).startPdfDownload(1002, "http://files.streamhost.example/files/playbook.pdf");

        ResourceActivity activity = open(1002, 100, false).get();
        final View openButton = activity.findViewById(R.id.resource_open_btn);
        AppHost.idleUntil(() -> openButton.getVisibility() == View.VISIBLE);
        openButton.performClick();

        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(PdfViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("Shooting Playbook", viewer.getStringExtra("title"));
        assertEquals("https://share.streamhost.example/r/1002", viewer.getStringExtra("share_url"));
        File pdf = (File) viewer.getSerializableExtra("media_path");
        // The opened file must match the served file byte for byte. The viewer is then started on
        // it.
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(Paths.get("stubs/api/files/playbook.pdf")), Files.readAllBytes(pdf.toPath())));
        AppHost.start(viewer);
    }

    @Test
    public void theFavouriteButtonFlipsTheMarkAndLogsEachChange() {
        ResourceActivity activity = open(1003, 101, false).get();
        final View favorite = activity.findViewById(R.id.resource_favorite_btn);
        // The idle lets the resource load before the first click.
        AppHost.idleFor(300);

        favorite.performClick();
        AppHost.idleUntil(() -> column(IVDBContract.Resource.CONTENT_URI, "is_favorited", "_id = 1003").toString().equals("[1]"));
        favorite.performClick();
        AppHost.idleUntil(() -> column(IVDBContract.Resource.CONTENT_URI, "is_favorited", "_id = 1003").toString().equals("[0]"));

        // Each click logs one event, in click order.
        assertEquals("[favorite, unfavorite]", column(IVDBContract.Event.CONTENT_URI, "type", "type LIKE '%favorite'").toString());
    }
}
