/*
 * Tests DownloadService and IVFileManager on two points. The first is which Media row's url
 * getDownloadUrl picks for the resource set in mResourceId; that test reaches the private field
 * and method by reflection on a service built through Robolectric. The second is what a download
 * that fails on writing leaves behind. That test signs in so the resource rows are filled, starts
 * a download with the store stopped, and reads the file manager events and the row's download
 * columns.
 */
package com.dorrator.video.sync;

import static com.dorrator.video.AppHost.column;
import static com.dorrator.video.AppHost.insert;
import static org.junit.Assert.assertEquals;


import com.dorrator.video.AppHost;
import com.dorrator.video.database.IVDBContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The rules a download rests on: which media is fetched, and the state messages. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    @Before
    public void setUp() {
        AppHost.reset();
    }

    @Test
    public void theHighestResolutionThatIsNotHlsIsDownloaded() {
        // Resource 5 has four media rows. The 2160p row is hls and the 4320p row belongs to
        // resource 6, so neither may win, and 1080p at /c is expected.
        insert(IVDBContract.Media.CONTENT_URI, "resource_id", 5, "url", "/a", "resolution", "720p", "format", "mp4");
        insert(IVDBContract.Media.CONTENT_URI, "resource_id", 5, "url", "/b", "resolution", "2160p", "format", "hls");
        insert(IVDBContract.Media.CONTENT_URI, "resource_id", 5, "url", "/c", "resolution", "1080p", "format", "mp4");
        insert(IVDBContract.Media.CONTENT_URI, "resource_id", 5, "url", "/d", "resolution", "360p", "format", "mp4");
        insert(IVDBContract.Media.CONTENT_URI, "resource_id", 6, "url", "/e", "resolution", "4320p", "format", "mp4");

        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        // The resource to look up is set on the field getDownloadUrl reads, without sending the
        // service an intent.
        ReflectionHelpers.setField(service, "mResourceId", 5);
        assertEquals("/c", ReflectionHelpers.callInstanceMethod(service, "getDownloadUrl"));
    }

    @Test
    public void aFailedWriteReportsAnErrorAndResetsTheRow() {
        IVAccounts accounts = IVAccounts.getInstance(AppHost.context());
        accounts.addAccount("pat@hoops.example", "1234");
        accounts.setActiveAccount(7);
        // The test waits until resource 1003 is present in the provider, since the download
        // updates that row.
        AppHost.idleUntil(() -> column(IVDBContract.Resource.CONTENT_URI, "_id", "_id = 1003").size() == 1);
        final List<Integer> events = AppHost.downloadEvents();

        // With the store unmounted the file cannot be written
        IVFileManager fileManager = IVFileManager.getInstance(AppHost.context());
        fileManager.stopLocalFilePlayback();
        fileManager.startDownload(1003, "/v2/media/1003/720.mp4");
        // Exactly two events are awaited: start then error, with no progress between them.
        AppHost.idleUntil(() -> events.size() == 2);

        assertEquals("[" + IVFileManager.EVENT_DOWNLOAD_START + ", " + IVFileManager.EVENT_DOWNLOAD_ERROR + "]", events.toString());
        // The three download columns are joined with spaces in one SQL expression; all three back
        // at 0 means the row shows no download.
        assertEquals("[0 0 0]", column(IVDBContract.Resource.CONTENT_URI,
                "download_progress || ' ' || is_downloading || ' ' || is_downloaded", "_id = 1003").toString());
    }
}
