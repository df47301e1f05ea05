/*
 * Handles each intent on the worker thread. It first broadcasts DOWNLOADING and refuses to replace
 * an existing file unless OVERWRITE is set. It then opens an HTTP connection, rejects non-2xx
 * codes and listed MIME types, and streams the body to TO_PATH, broadcasting PROGRESS now and
 * then. onDestroy sets cancelled, which ends the read loop at the next chunk. Each request ends in
 * one broadcast: CANCELLED, ERROR with ERROR_MESSAGE, or DOWNLOADED.
 */
package com.renlavel.pd;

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

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one intent at a time. Each local broadcast carries the
 * request's own extras, so AudioCacheService and AudioCacheUpdater can read them back.
 */
public class FileDownloader extends IntentService {

    /**
     * An outcome's action is this prefix plus its name, for example
     * "com.renlavel.pd.FileDownloader.broadcast.PROGRESS".
     */
    private static final String BROADCAST_PREFIX = "com.renlavel.pd.FileDownloader.broadcast.";

    /** Progress is broadcast at most this often. */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * Set in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcaster;

    /** Set by onDestroy; the worker thread stops reading at its next chunk. */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Set before the base class quits the worker, so a download still in its read loop stops
        // at the next chunk.
        this.cancelled = true;
        super.onDestroy();
    }

    private Intent result(String name, Intent request) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every broadcast carries all of the request's extras, including FROM_URI and TO_PATH, so
        // receivers can tell downloads apart.
        intent.putExtras(request);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) {
            return;
        }
        String fromUri = request.getStringExtra("com.renlavel.pd.extra.FROM_URI");
        String toPath = request.getStringExtra("com.renlavel.pd.extra.TO_PATH");
        // Sent before the existence check, so a refused request sends DOWNLOADING and then ERROR.
        this.broadcaster.sendBroadcast(result("DOWNLOADING", request));
        File file = new File(toPath);
        if (file.exists() && !request.getBooleanExtra("com.renlavel.pd.extra.OVERWRITE", false)) {
            this.broadcaster.sendBroadcast(result("ERROR", request)
                    .putExtra("com.renlavel.pd.extra.ERROR_MESSAGE", getString(R.string.file_already_exists, toPath)));
            return;
        }
        String error = null;
        boolean written = false;
        try {
            // A malformed URL throws MalformedURLException, an IOException, which ends up as the
            // error message below.
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                String accept = request.getStringExtra("com.renlavel.pd.extra.ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                // Sends the request, so the Accept header must be set before this call.
                int code = connection.getResponseCode();
                String contentType = connection.getContentType();
                // Keeps only the lower-cased media type. For example, "Audio/MPEG; charset=x"
                // becomes "audio/mpeg", and a missing type becomes "".
                String mimeType = (contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.ROOT) : "");
                ArrayList<String> unacceptables = request.getStringArrayListExtra("com.renlavel.pd.extra.UNACCEPTABLE_MIME_TYPES");
                if (code < 200 || code > 299) {
                    // For example, a 404 reply gives "404 Not Found".
                    error = code + " " + connection.getResponseMessage();
                } else if (unacceptables != null && unacceptables.contains(mimeType)) {
                    error = contentType;
                } else {
                    // -1 when the server sends no length, and receivers get that -1 as
                    // TOTAL_BYTES.
                    long totalBytes = connection.getContentLength();
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    // Set once the file is opened, because that opening already replaced or
                    // created it, so any failure from here on deletes it.
                    written = true;
                    try {
                        byte[] buffer = new byte[8192];
                        long progressBytes = 0;
                        long lastProgressTime = 0;
                        // cancelled is checked before each 8 KB read, so a cancel leaves a partial
                        // file, which is deleted below.
                        for (int n; !this.cancelled && (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                            progressBytes += n;
                            long now = System.currentTimeMillis();
                            // lastProgressTime starts at 0, so the first chunk is always reported.
                            // After that, PROGRESS goes out at most once per 250 ms, so the last
                            // bytes may never be reported.
                            if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                                lastProgressTime = now;
                                this.broadcaster.sendBroadcast(result("PROGRESS", request)
                                        .putExtra("com.renlavel.pd.extra.PROGRESS_BYTES", progressBytes)
                                        .putExtra("com.renlavel.pd.extra.TOTAL_BYTES", totalBytes));
                            }
                        }
                    } finally {
                        // Both streams are closed even when a write fails; a failure in close is
                        // caught below like any other IOException.
                        out.close();
                        in.close();
                    }
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Also covers failures in the middle of a transfer, which leave written set.
            error = e.toString();
        }
        // A cancel takes priority, so a download that failed while being cancelled is reported as
        // CANCELLED.
        if (this.cancelled || error != null) {
            // A partial file is removed; a file kept by an early error stays.
            if (written) {
                file.delete();
            }
            if (this.cancelled) {
                this.broadcaster.sendBroadcast(result("CANCELLED", request));
            } else {
                this.broadcaster.sendBroadcast(result("ERROR", request)
                        .putExtra("com.renlavel.pd.extra.ERROR_MESSAGE", getString(R.string.download_failed, error)));
            }
        } else {
            this.broadcaster.sendBroadcast(result("DOWNLOADED", request));
        }
    }
}
