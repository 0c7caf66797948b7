/*
 * Background HTTP downloader: download intents are queued and handled one at a time on the worker
 * thread, each writing the response body to a file and reporting through broadcasts keyed by the
 * source URI. Cancellation is state shared between threads: onStartCommand marks a URI on the main
 * thread, the worker polls that mark before connecting and between reads, and the queued CANCEL
 * intent later clears it. The file is written only after the status and content-type checks pass,
 * and it is deleted again on cancel or on an I/O failure once writing has begun.
 */
package com.ixvoro.arro04;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP to TO_PATH on its worker thread, one request after the other. It
 * broadcasts DOWNLOADING when the transfer starts, then DOWNLOADED, CANCELLED or ERROR (with
 * ERROR_MESSAGE). CANCEL requests are handled in {@link #onStartCommand(Intent, int, int)}.
 */
public class FileDownloader extends IntentService {

    /**
     * Intents with this action carry only FROM_URI, the download to stop.
     */
    static final String ACTION_CANCEL = "com.ixvoro.arro04.FileDownloader.action.CANCEL";
    static final String ACCEPT_HEADER = "com.ixvoro.arro04.extra.ACCEPT_HEADER";
    /**
     * A string-list extra of media types, compared case-insensitively with the response's
     * Content-Type.
     */
    static final String UNACCEPTABLE_MIME_TYPES = "com.ixvoro.arro04.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Both timeouts end in a SocketTimeoutException, which is reported as ERROR; the read limit
     * applies to each read, not to the whole file.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;

    /**
     * URIs a CANCEL asked to stop. They are added on the main thread, so a CANCEL takes effect
     * while the worker is busy, and the worker checks them between reads. The CANCEL intent is
     * also queued behind the downloads before it; when the worker reaches it, it removes the
     * mark, so a CANCEL that came after its download ended cannot stop a later one.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(AudioCacheService.FROM_URI);
            if (uri != null) { cancelled.add(uri); }
        }
        // The CANCEL is still queued, so the worker clears its mark later.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) { return; }

        String uri = intent.getStringExtra(AudioCacheService.FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Removes the mark only; by the time this runs, the download it targeted has already
            // finished or stopped.
            cancelled.remove(uri);
            return;
        }

        String path = intent.getStringExtra(AudioCacheService.TO_PATH);
        // Missing boolean extras default to no overwrite and no autoplay.
        download(uri, path, intent.getStringExtra(ACCEPT_HEADER),
            intent.getStringArrayListExtra(UNACCEPTABLE_MIME_TYPES),
            intent.getBooleanExtra(AudioCacheService.OVERWRITE, false),
            intent.getBooleanExtra(AudioCacheService.AUTOPLAY, false));
    }

    private void download(String uri, String path, String accept, List<String> unacceptableTypes,
            boolean overWrite, boolean autoPlay) {
        File file = new File(path);
        // An existing file counts as downloaded without any request, even if its URI is marked
        // cancelled, because this check comes first.
        if (file.exists() && !overWrite) {
            broadcastDownloaded(uri, path, autoPlay);
            return;
        }
        // Stopped before connecting, so nothing is written or deleted.
        if (cancelled.contains(uri)) {
            broadcastCancelled(uri);
            return;
        }

        HttpURLConnection connection = null;
        // Set just before the output file is opened, so an earlier failure (say an HTTP 404 with
        // overwrite set) leaves an older file intact.
        boolean writing = false;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            if (accept != null) { connection.setRequestProperty("Accept", accept); }

            int responseCode = connection.getResponseCode();
            // Any status but 200 fails, partial content included, with a message such as HTTP 404
            // Not Found.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                broadcastError(uri, "HTTP " + responseCode + " " + connection.getResponseMessage());
                return;
            }
            // A server or captive portal answering with a web page instead of the file.
            String contentType = connection.getContentType();
            if (isUnacceptable(contentType, unacceptableTypes)) {
                broadcastError(uri, "Unacceptable content type " + contentType);
                return;
            }

            // Sent only after the response has passed both checks, and before the body is read.
            broadcastDownloading(uri, path);
            InputStream in = connection.getInputStream();
            boolean complete = true;
            try {
                writing = true;
                // Opening the stream truncates any existing file at this path.
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // Checked after each read but before the write, so a cancelled chunk is
                        // dropped; a stalled read delays the stop by up to the read timeout.
                        if (cancelled.contains(uri)) {
                            complete = false;
                            break;
                        }
                        out.write(buffer, 0, count);
                    }
                }
                finally {
                    out.close();
                }
            }
            finally {
                in.close();
            }

            if (complete) {
                broadcastDownloaded(uri, path, autoPlay);
            }
            else {
                // The partial file is removed before CANCELLED goes out.
                file.delete();
                broadcastCancelled(uri);
            }
        }
        catch (IOException e) {
            // A partly written file is not left behind.
            if (writing) { file.delete(); }
            // The message is the exception's class name followed by its detail text.
            broadcastError(uri, e.toString());
        }
        finally {
            // Runs on every path, including the early returns after a bad status or content type.
            if (connection != null) { connection.disconnect(); }
        }
    }

    /** Compares the media type of a Content-Type header, without its parameters. */
    private static boolean isUnacceptable(String contentType, List<String> unacceptableTypes) {
        if (contentType == null || unacceptableTypes == null) { return false; }
        // For text/html; charset=utf-8 this compares text/html; a null header or a null list never
        // rejects.
        String mimeType = contentType.split(";")[0].trim();
        for (String type : unacceptableTypes) {
            if (type.equalsIgnoreCase(mimeType)) { return true; }
        }
        return false;
    }

    /**
     * Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category to
     * match.
     */
    private Intent broadcastIntent(String action, String uri) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.FROM_URI, uri);
        return intent;
    }

    private void broadcastDownloading(String uri, String path) {
        Intent intent = broadcastIntent("com.ixvoro.arro04.FileDownloader.broadcast.DOWNLOADING", uri);
        intent.putExtra(AudioCacheService.TO_PATH, path);
        sendBroadcast(intent);
    }

    private void broadcastDownloaded(String uri, String path, boolean autoPlay) {
        Intent intent = broadcastIntent("com.ixvoro.arro04.FileDownloader.broadcast.DOWNLOADED", uri);
        intent.putExtra(AudioCacheService.TO_PATH, path);
        // The autoplay flag is passed through unchanged from the request, so receivers can act on
        // it.
        intent.putExtra(AudioCacheService.AUTOPLAY, autoPlay);
        sendBroadcast(intent);
    }

    private void broadcastCancelled(String uri) {
        sendBroadcast(broadcastIntent("com.ixvoro.arro04.FileDownloader.broadcast.CANCELLED", uri));
    }

    private void broadcastError(String uri, String errorMessage) {
        Intent intent = broadcastIntent("com.ixvoro.arro04.FileDownloader.broadcast.ERROR", uri);
        intent.putExtra(AudioCacheService.ERROR_MESSAGE, errorMessage);
        sendBroadcast(intent);
    }
}
