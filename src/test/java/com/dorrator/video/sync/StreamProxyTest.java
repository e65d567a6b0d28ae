/*
 * Writes a 16-byte file named /55 into the iocipher store, then fetches it over HTTP from the URL
 * that IVFileManager.getLocalUrl gives. The tests check a whole response, byte ranges in their
 * three forms, a missing file, and a range that starts past the end. The get helper only prepares
 * the connection; the request is sent when the response code or body is first read.
 */
package com.dorrator.video.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dorrator.video.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** The local proxy serves files of the encrypted store, whole and by Range. */
@RunWith(RobolectricTestRunner.class)
public class StreamProxyTest {

    /**
     * Sixteen one-character bytes, so each offset matches a character: offset 4 is '4' and offset
     * 12 is 'c'.
     */
    private static final byte[] CONTENT = "0123456789abcdef".getBytes();

    private IVFileManager mFileManager;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        mFileManager = IVFileManager.getInstance(AppHost.context());
        // The file is stored under "/55", the name that getLocalUrl("55") addresses.
        OutputStream out = new info.guardianproject.iocipher.FileOutputStream("/55");
        out.write(CONTENT);
        out.close();
    }

    static HttpURLConnection get(String url, String range) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        return connection;
    }

    static byte[] body(HttpURLConnection connection) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = connection.getInputStream();
        byte[] buffer = new byte[1024];
        // read returns -1 at end of stream; each chunk is copied only as far as it was filled.
        for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void servesAStoredFileWhole() throws Exception {
        HttpURLConnection connection = get(mFileManager.getLocalUrl("55"), null);
        assertEquals(200, connection.getResponseCode());
        assertArrayEquals(CONTENT, body(connection));
    }

    @Test
    public void servesTheRequestedRange() throws Exception {
        HttpURLConnection connection = get(mFileManager.getLocalUrl("55"), "bytes=4-7");
        assertEquals(206, connection.getResponseCode());
        // Content-Range gives first-last/total with inclusive ends, so 4 to 7 is four of the 16
        // bytes.
        assertEquals("bytes 4-7/16", connection.getHeaderField("Content-Range"));
        assertEquals("4567", new String(body(connection)));

        // An open-ended "12-" runs to the last byte: offsets 12 to 15, "cdef".
        connection = get(mFileManager.getLocalUrl("55"), "bytes=12-");
        assertEquals("cdef", new String(body(connection)));
        // A suffix range "-2" means the last two bytes: offsets 14 and 15, "ef".
        connection = get(mFileManager.getLocalUrl("55"), "bytes=-2");
        assertEquals("ef", new String(body(connection)));
    }

    @Test
    public void aMissingFileOrAnUnsatisfiableRangeIsRefused() throws Exception {
        assertEquals(404, get(mFileManager.getLocalUrl("56"), null).getResponseCode());
        // A start of 16 equals the length, so no byte can be served. The reply is 416 with "*" in
        // place of a range, followed by the total.
        HttpURLConnection connection = get(mFileManager.getLocalUrl("55"), "bytes=16-");
        assertEquals(416, connection.getResponseCode());
        assertEquals("bytes */16", connection.getHeaderField("Content-Range"));
    }
}
