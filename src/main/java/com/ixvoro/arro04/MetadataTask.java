/*
 * Stream status fetcher: doInBackground builds the status page URL, downloads it, strips tags and
 * parses the fields, recording any failure in errorCode. onPostExecute then reports that code
 * through onError before calling onResult. url and errorCode are written in the background and
 * read only afterwards on the main thread, an order AsyncTask guarantees.
 */
package com.ixvoro.arro04;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Fetches a live stream's status from its Shoutcast server's 7.html page off the UI thread. The
 * page body holds seven comma-separated fields: current listeners, status, peak listeners, max
 * listeners, unique listeners, bitrate and song title. On failure the listener gets onError and
 * then onResult with PlaybackResult.empty(), so a waiting screen always hears back.
 */
final class MetadataTask extends AsyncTask<String, Void, PlaybackResult> implements InfoTask {

    /** The status page could not be fetched (no server, no Shoutcast page, bad URL). */
    static final int ERROR_UNREACHABLE = -1;
    /** The server did not answer in time; a later try may work. */
    static final int ERROR_TIMEOUT = -2;
    /** The page does not hold the seven fields. */
    static final int ERROR_MALFORMED = -3;

    /**
     * Applies both to connecting and to each read.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    private PlaybackListener listener;
    /**
     * Kept so that onError can name the stream that failed.
     */
    private String url;
    /**
     * Zero means success; only the three negative codes are ever set.
     */
    private int errorCode;

    MetadataTask(PlaybackListener listener) {
        this.listener = listener;
    }

    @Override
    protected PlaybackResult doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            page = fetch(statusPageUrl(url));
        } catch (SocketTimeoutException e) {
            errorCode = ERROR_TIMEOUT;
            return PlaybackResult.empty();
        } catch (IOException e) {
            errorCode = ERROR_UNREACHABLE;
            return PlaybackResult.empty();
        }
        // The fields are the text between the tags; the song title may itself hold commas.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            // Example: the text 3,1,10,100,2,128,A - B, Live splits into six numbers and the title
            // A - B, Live, which is passed without trimming.
            return new PlaybackResult(Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            // Fewer than seven fields raises the index exception, and a non-number raises the
            // format one.
            errorCode = ERROR_MALFORMED;
            return PlaybackResult.empty();
        }
    }

    /** The stream's server with the path /7.html, e.g. http://host:8000/;stream gives http://host:8000/7.html. */
    private static URL statusPageUrl(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        // The query and path are dropped; a missing port stays -1, so the protocol's default port
        // is used.
        return new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
    }

    private static String fetch(URL pageUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // A Shoutcast server sends the stream itself instead of the page to a non-browser agent.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
        try {
            // Any status but 200 becomes an IOException, reported as ERROR_UNREACHABLE.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + pageUrl);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                page.write(buffer, 0, n);
            }
            in.close();
            // Decoded as UTF-8, whatever charset the server names.
            return page.toString("UTF-8");
        } finally {
            // Disconnects on success and on failure alike.
            connection.disconnect();
        }
    }

    @Override
    protected void onCancelled() {
        // Dropped so that a result arriving late cannot reach the listener.
        listener = null;
    }

    @Override
    protected void onPostExecute(PlaybackResult result) {
        PlaybackListener callback = listener;
        // A cancelled task delivers nothing, not even onError.
        if (isCancelled() || callback == null) {
            return;
        }
        // onError comes first, then onResult with the empty result, so a failure produces both
        // calls.
        if (errorCode != 0) {
            callback.onError(url, errorCode);
        }
        callback.onResult(result);
    }
}
