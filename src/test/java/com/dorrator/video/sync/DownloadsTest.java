/*
 * Runs downloads end to end from the signed-in home screen. Each test clicks a row's download
 * button, lets AppHost run the started services, and waits on the resource row's is_downloading
 * and is_downloaded flags and on the button's drawable. Downloaded files are compared byte for
 * byte with those under stubs/api/files, read back through the local url or handed to
 * PdfViewerActivity. One test holds the service's worker looper with a latch so a second download
 * stays queued and can be cancelled. Another puts a file in LEGACY_DOWNLOAD_PATH and checks that
 * it ends up in the IOCipher store at DOWNLOAD_PATH.
 */
package com.dorrator.video.sync;

import static com.dorrator.video.AppHost.column;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;

import com.dorrator.video.AppHost;
import com.dorrator.video.R;
import com.dorrator.video.database.IVDBContract;
import com.dorrator.video.ui.MainActivity;
import com.dorrator.video.ui.PdfViewerActivity;
import com.dorrator.video.ui.resource.IAMediaPlayer.IAAudioPlayer;
import com.dorrator.video.ui.resource.ResourceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Downloads from the lists, offline playback, the legacy downloads folder. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    /**
     * Folder holding the files the API serves; downloaded bytes are checked against them.
     */
    private static final String FILES = "stubs/api/files/";

    private MainActivity mMain;

    @Before
    public void setUp() {
        AppHost.reset();
        // Signs in, then waits until the three resource titles the tests click are shown on the
        // main screen.
        mMain = AppHost.signIn("pat@hoops.example", "1234");
        AppHost.idleUntil(() -> AppHost.visibleTexts(mMain).containsAll(Arrays.asList(
                "Free Throw Basics", "The Shooter's Mind", "Shooting Playbook")));
    }

    /** The download button of the home list's row with the title. */
    private ImageButton downloadButton(String title) {
        // Walks up from the title's view until an ancestor holds a download button, which is that
        // row's button.
        View row = AppHost.find(mMain.getWindow().getDecorView(), title);
        while (row.findViewById(R.id.resource_card_download_btn) == null) {
            row = (View) row.getParent();
        }
        return (ImageButton) row.findViewById(R.id.resource_card_download_btn);
    }

    /**
     * Both flags are joined into one string, so [10] means downloading, [01] downloaded and [00]
     * neither.
     */
    private static String flags(int id) {
        return column(IVDBContract.Resource.CONTENT_URI, "is_downloading || is_downloaded", "_id = " + id).toString();
    }

    /**
     * Presses the positive button of the last alert shown; the tests call it right after a trash
     * or cancel click.
     */
    private static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aDownloadedAudioPlaysFromTheLocalProxyWholeAndByRange() throws Exception {
        List<Integer> events = AppHost.downloadEvents();

        downloadButton("The Shooter's Mind").performClick();
        AppHost.runStartedServices();
        // Waits first for the row to read downloaded, then for the button to show the trash
        // drawable.
        AppHost.idleUntil(() -> flags(1001).equals("[01]"));
        AppHost.idleUntil(() -> shadowOf(downloadButton("The Shooter's Mind").getDrawable()).getCreatedFromResId() == R.drawable.btn_trash);
        // Events must open with start, include at least one progress and end with complete.
        assertEquals(Integer.valueOf(IVFileManager.EVENT_DOWNLOAD_START), events.get(0));
        assertTrue(events.toString(), events.contains(IVFileManager.EVENT_DOWNLOAD_PROGRESS));
        assertEquals(Integer.valueOf(IVFileManager.EVENT_DOWNLOAD_COMPLETE), events.get(events.size() - 1));

        // The local url for resource 1001 is read twice through StreamProxyTest: once whole and
        // once by range.
        String local = IVFileManager.getInstance(AppHost.context()).getLocalUrl("1001");
        byte[] file = Files.readAllBytes(Paths.get(FILES + "clip.mp4"));
        assertArrayEquals(file, StreamProxyTest.body(StreamProxyTest.get(local, null)));
        // The range bytes=100-199 is inclusive at both ends, so it must give the 100 bytes from
        // offset 100 through 199.
        assertArrayEquals(Arrays.copyOfRange(file, 100, 200), StreamProxyTest.body(StreamProxyTest.get(local, "bytes=100-199")));

        // Offline, the resource screen plays it from there
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local), new ShadowMediaPlayer.MediaInfo(240000, 0));
        // auto_play makes the screen start playback by itself; the media info above gives
        // ShadowMediaPlayer a 240000 ms duration and no preparation delay for the local source.
        Intent intent = new Intent(AppHost.context(), ResourceActivity.class).putExtra("item_id", 1001).putExtra("auto_play", true);
        final IAAudioPlayer player = (IAAudioPlayer) Robolectric.buildActivity(ResourceActivity.class, intent).setup()
                .get().findViewById(R.id.resource_audio_player);
        AppHost.idleUntil(player::isPlaying);
        // The player's MediaPlayer is read by reflection to check that it was given the local url.
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "mMediaPlayer");
        assertEquals(DataSource.toDataSource(local), shadowOf(mediaPlayer).getDataSource());
    }

    @Test
    public void aDownloadedPdfOpensInTheViewerAndDeletingItResetsTheRow() throws Exception {
        downloadButton("Shooting Playbook").performClick();
        AppHost.runStartedServices();
        AppHost.idleUntil(() -> flags(1002).equals("[01]"));

        Intent intent = new Intent(AppHost.context(), ResourceActivity.class).putExtra("item_id", 1002).putExtra("product_id", 100);
        ResourceActivity resource = Robolectric.buildActivity(ResourceActivity.class, intent).setup().get();
        final View open = resource.findViewById(R.id.resource_open_btn);
        // The open button becomes visible only after setup returns, so it is awaited before
        // clicking.
        AppHost.idleUntil(() -> open.getVisibility() == View.VISIBLE);
        open.performClick();
        PdfViewerActivity viewer = AppHost.startNext(resource);
        File pdf = (File) viewer.getIntent().getSerializableExtra("media_path");
        assertArrayEquals(Files.readAllBytes(Paths.get(FILES + "playbook.pdf")), Files.readAllBytes(pdf.toPath()));

        AppHost.idleUntil(() -> shadowOf(downloadButton("Shooting Playbook").getDrawable()).getCreatedFromResId() == R.drawable.btn_trash);
        // The trash click asks for confirmation; the row resets to [00] only after confirm.
        downloadButton("Shooting Playbook").performClick();
        confirm();
        AppHost.idleUntil(() -> flags(1002).equals("[00]"));
        assertFalse(pdf.exists());
    }

    @Test
    public void aQueuedDownloadCanBeCancelled() throws Exception {
        // The download service is busy with an earlier download
        downloadButton("Free Throw Basics").performClick();
        // Posted at the front of the worker's queue, the latch wait holds the worker before any
        // queued download runs, so downloads stay queued until countDown.
        final CountDownLatch busy = new CountDownLatch(1);
        Looper worker = ReflectionHelpers.getField(AppHost.runStartedServices().get(), "mServiceLooper");
        new Handler(worker).postAtFrontOfQueue(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });

        downloadButton("The Shooter's Mind").performClick();
        AppHost.runStartedServices();
        // A queued download already marks the row as downloading and turns the button into the
        // close drawable.
        AppHost.idleUntil(() -> flags(1001).equals("[10]"));
        AppHost.idleUntil(() -> shadowOf(downloadButton("The Shooter's Mind").getDrawable()).getCreatedFromResId() == R.drawable.ic_close_white_24dp);
        downloadButton("The Shooter's Mind").performClick();
        confirm();
        AppHost.idleUntil(() -> flags(1001).equals("[00]"));

        // Releasing the latch lets the worker go through its queue; a runnable posted after it
        // runs only once everything before it is done.
        busy.countDown();
        // Once the service went through its queue, only the first download was made
        final CountDownLatch done = new CountDownLatch(1);
        new Handler(worker).post(done::countDown);
        AppHost.idleUntil(() -> done.getCount() == 0);
        AppHost.idleUntil(() -> flags(1000).equals("[01]"));
        // The cancelled download must stay at [00] even though its request was still queued when
        // the worker resumed.
        assertEquals("[00]", flags(1001));
    }

    @Test
    public void theLegacyDownloadsFolderIsMovedIntoTheEncryptedStore() throws Exception {
        // The legacy folder is a plain java.io.File path; the file inside is named by resource id
        // 1004.
        File legacy = new File(IVFileManager.LEGACY_DOWNLOAD_PATH);
        legacy.mkdirs();
        byte[] content = "an old download".getBytes();
        Files.write(new File(legacy, "1004").toPath(), content);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Starting MainActivity brings about the move; the test waits until the legacy folder
        // itself is gone.
        AppHost.idleUntil(() -> !legacy.exists());

        // The moved file is read through IOCipher's own File and FileInputStream, as it lives in
        // that store, not on the plain file system.
        info.guardianproject.iocipher.File moved = new info.guardianproject.iocipher.File(IVFileManager.DOWNLOAD_PATH + "/1004");
        byte[] read = new byte[content.length];
        java.io.InputStream in = new info.guardianproject.iocipher.FileInputStream(moved);
        // A single read must return the whole content at once.
        assertEquals(content.length, in.read(read));
        in.close();
        assertArrayEquals(content, read);
    }
}
