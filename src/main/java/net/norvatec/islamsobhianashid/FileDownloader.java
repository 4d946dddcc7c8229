/*
 * onStartCommand routes each start intent by its action: a cancel goes to the job held under its
 * FROM_URI in the downloads map, and anything else becomes a new job on the single worker thread.
 * Each job leaves the map when it finishes, and the service stops itself once the map is empty.
 * Broadcasts go through the app-local broadcast manager, so only this process receives them.
 */
package net.norvatec.islamsobhianashid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one file at a time on a worker thread: the data goes to
 * a temporary file next to TO_PATH, which is moved into place when complete. A response that is
 * not 200 OK or whose type is in UNACCEPTABLE_MIME_TYPES ends in ERROR. CANCEL stops the queued or
 * running download of FROM_URI. Every broadcast carries the request's extras, and each request
 * ends in exactly one of DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends Service {

    public static final String ACTION_CANCEL = "net.norvatec.islamsobhianashid.FileDownloader.action.CANCEL";
    public static final String BROADCAST_DOWNLOADING = "net.norvatec.islamsobhianashid.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "net.norvatec.islamsobhianashid.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "net.norvatec.islamsobhianashid.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "net.norvatec.islamsobhianashid.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "net.norvatec.islamsobhianashid.FileDownloader.broadcast.ERROR";

    /**
     * A single thread runs jobs in the order they were queued, so a later request waits for the
     * earlier ones.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Holds jobs by uri from queueing until finish(), and both the main thread and the worker use
     * it. A second request for the same uri replaces the entry, and the older job's finish leaves
     * the newer one in place because remove(uri, this) matches only itself.
     */
    private final Map<String, Download> downloads = new ConcurrentHashMap<>();
    private volatile int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            Download download = downloads.get(uri);
            if (download != null) {
                download.cancel();
            } else {
                // No job for this key (a QUEUED status restored from disk has none): the cancel
                // is reported all the same, so that the status does not stay QUEUED.
                broadcast(BROADCAST_CANCELLED, intent, null);
                stopIfIdle();
            }
        } else {
            Download download = new Download(uri, intent);
            downloads.put(uri, download);
            executor.execute(download);
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // redeliver pending downloads.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    private void stopIfIdle() {
        if (downloads.isEmpty()) {
            // stopSelf(startId) is ignored if a newer start command has arrived since that id,
            // which keeps the service alive for that command.
            stopSelf(lastStartId);
        }
    }

    private void broadcast(String action, Intent request, String errorMessage) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        if (errorMessage != null) {
            intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private class Download implements Runnable {
        final String uri;
        final Intent request;
        /**
         * Guarded by this object's lock together with cancelled, so that cancel() and run() agree
         * on whether the job has begun.
         */
        private boolean started;
        volatile boolean cancelled;
        volatile HttpURLConnection connection;

        Download(String uri, Intent request) {
            this.uri = uri;
            this.request = request;
        }

        /**
         * A queued job is reported cancelled and never runs. A running one stops at its next read;
         * its connection is also cut off, away from the main thread, which ends a stalled read.
         */
        void cancel() {
            synchronized (this) {
                cancelled = true;
                // If run() has not begun, the job is finished here: it leaves the map and
                // CANCELLED is sent. When run() comes later it sees cancelled and returns without
                // a second broadcast.
                if (!started) {
                    finish(BROADCAST_CANCELLED, null);
                    return;
                }
            }
            // Read once; if run() has not opened the connection yet, this is null and the
            // cancelled check in the read loop stops the job instead.
            final HttpURLConnection running = connection;
            if (running != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        running.disconnect();
                    }
                }).start();
            }
        }

        @Override
        public void run() {
            synchronized (this) {
                // Checked under the same lock as cancel(), so a job is either cancelled before it
                // starts, and cancel reports it, or marked started, and run reports it, but not
                // both.
                if (cancelled) {
                    return;
                }
                started = true;
            }
            String toPath = request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
            // The data is written under the .part name, so a partial download never appears under
            // TO_PATH itself.
            File temp = new File(toPath + ".part");
            // Stays ERROR unless the file is moved into place; a cancel turns it into CANCELLED
            // below.
            String result = BROADCAST_ERROR;
            String message = null;
            try {
                broadcast(BROADCAST_DOWNLOADING, request, null);
                connection = (HttpURLConnection) new URL(uri).openConnection();
                String accept = request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                // The media type without parameters, lower-cased to compare with the refused list:
                // "Audio/MPEG; charset=x" becomes "audio/mpeg", and a missing Content-Type gives
                // "".
                String type = connection.getContentType() != null ? connection.getContentType().split(";")[0].trim().toLowerCase(Locale.US) : "";
                ArrayList<String> refused = request.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (code != HttpURLConnection.HTTP_OK) {
                    message = getString(R.string.download_error_http, code, connection.getResponseMessage());
                } else if (refused != null && refused.contains(type)) {
                    message = getString(R.string.download_error_type, type);
                } else {
                    long total = connection.getContentLength();
                    long done = 0;
                    long reported = 0;
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(temp);
                    try {
                        byte[] buffer = new byte[8192];
                        int n;
                        // cancelled is checked before each read, so a cancel takes effect once the
                        // current read returns.
                        while (!cancelled && (n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            done += n;
                            // reported starts at 0, so the first chunk is always reported; after
                            // that, at most one PROGRESS broadcast is sent per 250 ms.
                            if (System.currentTimeMillis() - reported >= 250) {
                                reported = System.currentTimeMillis();
                                Intent progress = new Intent(request);
                                progress.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, done);
                                progress.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);
                                broadcast(BROADCAST_PROGRESS, progress, null);
                            }
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                    if (!cancelled && temp.renameTo(new File(toPath))) {
                        result = BROADCAST_DOWNLOADED;
                    } else {
                        message = getString(R.string.download_error_write, toPath);
                    }
                }
            } catch (IOException e) {
                message = e.toString();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // A cancelled job reports CANCELLED whatever else happened, for instance the
            // IOException that cancel()'s disconnect causes; only a completed move keeps
            // DOWNLOADED.
            if (cancelled && !BROADCAST_DOWNLOADED.equals(result)) {
                result = BROADCAST_CANCELLED;
            }
            // Removes any leftover partial file; after a successful move the .part name no longer
            // exists and this does nothing.
            temp.delete();
            finish(result, BROADCAST_ERROR.equals(result) ? message : null);
        }

        private void finish(String result, String message) {
            downloads.remove(uri, this);
            broadcast(result, request, message);
            stopIfIdle();
        }
    }
}
