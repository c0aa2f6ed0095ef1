/*
 * Downloads one uri to one file path per request on the IntentService worker thread, and reports
 * each request as local broadcasts: DOWNLOADING, then PROGRESS as bytes arrive, then one of
 * CANCELLED, ERROR or DOWNLOADED. A cancel never waits in the queue: onStartCommand records its
 * time per uri on the main thread, and onHandleIntent checks that record against the request's
 * TIMESTAMP, once before connecting and again after every buffer read. Every broadcast repeats the
 * request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME so receivers can tell which request it is
 * about.
 */
package com.velterex.songspop;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports each step as a local
 * broadcast. A CANCEL request stops the downloads of its uri that were requested before it.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.example.songspop.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.example.songspop.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.example.songspop.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.example.songspop.extra.TO_PATH";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.songspop.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "com.example.songspop.extra.TIMESTAMP";
    /**
     * Used for both connecting and each read, so a server that stalls for 15 s ends the request
     * with an IOException and an ERROR broadcast.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    /**
     * A PROGRESS broadcast goes out each time at least 65536 bytes have been written since the
     * last one; with full 8192-byte reads that is every 8 reads.
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    /**
     * The time of the latest cancel per uri. Written on the main thread, read on the worker thread.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel stamped at or after the request's time stops it, so equal times count as cancelled:
     * a request at 1000 is stopped by a cancel at 1000 but not by one at 999. A request without a
     * TIMESTAMP gets 0, so any recorded cancel for its uri stops it.
     */
    private boolean isCancelled(String fromUri, long requestTime) {
        Long cancelTime = cancelTimes.get(fromUri);
        return (cancelTime != null && requestTime <= cancelTime);
    }

    /**
     * A broadcast with the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
     */
    private Intent newBroadcast(String name, Intent request) {
        // The action is the prefix plus the name, such as "PROGRESS"; because a category is added,
        // a receiver's filter must list CATEGORY_DEFAULT to match.
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendProgress(Intent request, long bytes, long totalBytes) {
        Intent intent = newBroadcast("PROGRESS", request);
        intent.putExtra("com.example.songspop.extra.PROGRESS_BYTES", bytes);
        // totalBytes stays -1 when the server sent no length, so receivers cannot turn these into
        // a share of the whole then.
        intent.putExtra("com.example.songspop.extra.TOTAL_BYTES", totalBytes);
        send(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // cancellation is handled in onStartCommand()
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        long requestTime = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // Checked before any network work, so a request cancelled while still queued sends only
        // CANCELLED and never DOWNLOADING.
        if (isCancelled(fromUri, requestTime)) {
            send(newBroadcast("CANCELLED", intent));
            return;
        }
        send(newBroadcast("DOWNLOADING", intent));

        String errorMessage = null;
        boolean cancelled = false;
        boolean written = false; // the file was opened, so a failure leaves a partial file
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            String acceptHeader = intent.getStringExtra("com.example.songspop.extra.ACCEPT_HEADER");
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            // This call sends the request; a failed or timed-out connection throws here and
            // becomes an ERROR.
            int responseCode = connection.getResponseCode();
            String contentType = connection.getContentType();
            if (contentType != null) {
                // Parameters are dropped and the type lowercased, so "Audio/MPEG; charset=x"
                // becomes "audio/mpeg"; UNACCEPTABLE_MIME_TYPES entries match only in that form.
                int semicolon = contentType.indexOf(';');
                if (semicolon >= 0) contentType = contentType.substring(0, semicolon);
                contentType = contentType.trim().toLowerCase(Locale.US);
            }
            ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                "com.example.songspop.extra.UNACCEPTABLE_MIME_TYPES");
            // Any status outside 200 to 299 is an error, for example a 404 gives "HTTP 404 "
            // followed by the server's reason phrase; no file is opened then.
            if (responseCode < 200 || responseCode >= 300) {
                errorMessage = "HTTP " + responseCode + " " + connection.getResponseMessage();
            } else if (contentType != null && unacceptableMimeTypes != null
            &&  unacceptableMimeTypes.contains(contentType)) {
                errorMessage = "Unacceptable content type " + contentType;
            } else {
                long totalBytes = connection.getContentLength(); // -1 if unknown
                File parent = file.getParentFile();
                // The result of mkdirs is not checked; if the folder is still missing,
                // FileOutputStream throws FileNotFoundException and the request ends as an ERROR
                // with written still false.
                if (parent != null) parent.mkdirs();
                InputStream input = connection.getInputStream();
                OutputStream output = null;
                try {
                    output = new FileOutputStream(file);
                    written = true;
                    byte[] buffer = new byte[8192];
                    long bytes = 0;
                    long reportedBytes = 0;
                    int count;
                    // The cancel check sits after each read and before the write, so the chunk
                    // read when the cancel is seen is dropped and the partial file is deleted
                    // below.
                    while ((count = input.read(buffer)) != -1) {
                        if (isCancelled(fromUri, requestTime)) {
                            cancelled = true;
                            break;
                        }
                        output.write(buffer, 0, count);
                        bytes += count;
                        if (bytes - reportedBytes >= PROGRESS_STEP) {
                            sendProgress(intent, bytes, totalBytes);
                            reportedBytes = bytes;
                        }
                    }
                    // A last report carries the final count, even for a body under 64 KiB; a
                    // cancelled download gets none.
                    if (!cancelled) sendProgress(intent, bytes, totalBytes);
                } finally {
                    // Nested so the output stream is still closed when closing the input throws.
                    try {
                        input.close();
                    } finally {
                        if (output != null) output.close();
                    }
                }
            }
        } catch (IOException e) {
            // Some IOExceptions have no message, so the exception's toString is used instead.
            errorMessage = (e.getMessage() != null) ? e.getMessage() : e.toString();
        } finally {
            if (connection != null) connection.disconnect();
        }

        // A partial file is removed only when this run opened, and so truncated, it; a failure
        // before opening leaves the path as it was.
        if (cancelled || errorMessage != null) {
            if (written) file.delete();
        }
        // Exactly one final broadcast is sent; a cancel takes precedence over an error raised
        // while closing streams after it.
        if (cancelled) {
            send(newBroadcast("CANCELLED", intent));
        } else if (errorMessage != null) {
            Intent error = newBroadcast("ERROR", intent);
            error.putExtra("com.example.songspop.extra.ERROR_MESSAGE", errorMessage);
            send(error);
        } else {
            // Carries all the request's extras, AUTOPLAY and AUTOPLAY_INTENT among them.
            Intent downloaded = newBroadcast("DOWNLOADED", intent);
            // putExtras adds every request extra, TIMESTAMP included, on top of the three set by
            // newBroadcast.
            downloaded.putExtras(intent);
            send(downloaded);
        }
    }

    /**
     * Takes a cancel as soon as it arrives, on the main thread, so it reaches the running
     * download. The cancel intent is still queued, but onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The null check keeps a restart without an intent from reaching getAction.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null) {
                // A cancel without TIMESTAMP uses the current time, so it covers every request of
                // that uri stamped up to now; put replaces the earlier time, and entries are never
                // removed, so a cancel at 5000 stops a queued request stamped 4000 but not a new
                // one stamped 6000.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // super still queues the cancel intent for the worker thread, which is why onHandleIntent
        // must skip it.
        return super.onStartCommand(intent, flags, startId);
    }
}
