/*
 * Runs a small HTTP/1.1 server on a system-chosen loopback port. start opens the server socket and
 * a daemon thread that accepts connections. Each client gets its own thread, which reads the
 * request line and headers, takes the request path as a File path and streams the bytes back. stop
 * closes the socket, which ends the accept loop. Every response carries Connection: close, and the
 * client socket is closed after one request.
 */
package com.dorrator.video.sync;

import android.util.Log;

import info.guardianproject.iocipher.File;
import info.guardianproject.iocipher.FileInputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Local HTTP server on the loopback interface that serves files of the encrypted virtual file
 * system, whole or by a single "Range: bytes=" request, so that a media player can stream a
 * downloaded resource from getUrl("/<id>").
 */
public class StreamProxy implements Runnable {

    private static final String TAG = "StreamProxy";

    /**
     * Matches one range such as bytes=100-199, bytes=100- or bytes=-500; a list with a comma does
     * not match, so that request gets the whole file with 200.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private static final int BUFFER_SIZE = 32 * 1024;

    private ServerSocket mSocket;
    private Thread mThread;

    public synchronized void start() {
        try {
            // Port 0 lets the system pick a free port, which getUrl reads back; the backlog allows
            // 8 pending connections.
            mSocket = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            Log.e(TAG, "Cannot open the local socket", e);
            return;
        }
        mThread = new Thread(this, TAG);
        // A daemon thread, so a server that was never stopped does not keep the process alive.
        mThread.setDaemon(true);
        mThread.start();
    }

    public synchronized void stop() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                Log.w(TAG, "Closing the local socket", e);
            }
            mSocket = null;
        }
        mThread = null;
    }

    public synchronized boolean isRunning() {
        return mSocket != null && !mSocket.isClosed();
    }

    public synchronized String getUrl(String path) {
        return "http://" + mSocket.getInetAddress().getHostAddress() + ":" + mSocket.getLocalPort() + path;
    }

    @Override
    public void run() {
        // The accept loop runs on the socket captured here. Once stop closes it, accept throws and
        // isClosed ends the loop.
        ServerSocket socket = mSocket;
        while (socket != null && !socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                }, TAG + " client").start();
            } catch (IOException e) {
                // The socket was closed by stop()
            }
        }
    }

    private void serve(Socket client) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = reader.readLine();
            String range = null;
            // Headers are read up to the blank line. Only the Range header is kept, matched
            // without regard to case, and a later one replaces an earlier one.
            for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
                if (line.toLowerCase().startsWith("range:")) {
                    range = line.substring(6).trim();
                }
            }
            OutputStream out = client.getOutputStream();
            String[] parts = requestLine != null ? requestLine.split(" ") : new String[0];
            // The second token of the request line is the file path, e.g. /12 in "GET /12
            // HTTP/1.1". It is used as is, without decoding escapes or cutting off a query.
            File file = parts.length > 1 ? new File(parts[1]) : null;
            if (file == null || !file.exists() || file.isDirectory()) {
                writeHead(out, "404 Not Found", 0, null);
                return;
            }

            long length = file.length();
            long start = 0;
            long end = length - 1;
            Matcher matcher = range != null ? RANGE.matcher(range) : null;
            // A range applies only when the whole value matches and at least one bound is given,
            // so "bytes=-" is served as a full 200 response.
            boolean partial = matcher != null && matcher.matches()
                    && (!matcher.group(1).isEmpty() || !matcher.group(2).isEmpty());
            if (partial) {
                // For a 1000-byte file, bytes=-300 gives start 700 and end 999. A suffix longer
                // than the file starts at 0.
                if (matcher.group(1).isEmpty()) {
                    // A suffix range: the last n bytes
                    start = Math.max(0, length - Long.parseLong(matcher.group(2)));
                } else {
                    start = Long.parseLong(matcher.group(1));
                    if (!matcher.group(2).isEmpty()) {
                        // An end past the file is clamped, so bytes=900-5000 on a 1000-byte file
                        // serves 900-999.
                        end = Math.min(end, Long.parseLong(matcher.group(2)));
                    }
                }
                // bytes=1200- on a 1000-byte file fails here. So does any range on an empty file,
                // where end is -1 and start >= length always holds.
                if (start >= length || start > end) {
                    writeHead(out, "416 Range Not Satisfiable", 0, "Content-Range: bytes */" + length);
                    return;
                }
            }

            // Inclusive span: a full 1000-byte file gives 1000, bytes=100-199 gives 100.
            long count = end - start + 1;
            writeHead(out, partial ? "206 Partial Content" : "200 OK", count,
                    partial ? "Content-Range: bytes " + start + "-" + end + "/" + length : null);
            InputStream in = new FileInputStream(file);
            try {
                long skipped = 0;
                // skip may move fewer bytes than asked, so it is repeated until start is reached.
                while (skipped < start) {
                    skipped += in.skip(start - skipped);
                }
                byte[] buffer = new byte[BUFFER_SIZE];
                while (count > 0) {
                    // Each read is capped at 32 KiB and at the bytes still owed, so no byte past
                    // end is sent. An early end of file stops the loop short of the announced
                    // Content-Length.
                    int read = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                    if (read == -1) {
                        break;
                    }
                    out.write(buffer, 0, read);
                    count -= read;
                }
                out.flush();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // The player closed the connection
            Log.d(TAG, "Client connection ended: " + e.getMessage());
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                Log.w(TAG, "Closing a client connection", e);
            }
        }
    }

    /**
     * The head is encoded in ISO-8859-1 and ends with an empty line. The 404 and 416 answers pass
     * length 0 and write no body after it.
     */
    private static void writeHead(OutputStream out, String status, long length, String extraHeader) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n")
                .append("Content-Type: application/octet-stream\r\n")
                .append("Accept-Ranges: bytes\r\n")
                .append("Content-Length: ").append(length).append("\r\n")
                .append("Connection: close\r\n");
        if (extraHeader != null) {
            head.append(extraHeader).append("\r\n");
        }
        head.append("\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }
}
