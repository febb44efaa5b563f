/*
 * Downloads files from URLs one request at a time on the IntentService worker thread. It reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and CANCELLED as local broadcasts that carry the
 * request's extras. Cancel requests are acted on in onStartCommand, on the main thread, before
 * they join the queue, so they can reach a transfer that is already running. The queued copy is
 * then skipped in onHandleIntent. The two threads share the current uri and timestamp, the cancel
 * flags and the progress listener, hence the volatile fields. Each transfer holds a Wi-Fi lock and
 * reports progress through DownloadProgressListener, whose onProgress hands the cancel flag back
 * to ConnectionHelper.
 */
package com.mivorio.dev662530.app826005;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * URI and request timestamp of the current download, which onStartCommand compares against a
     * cancel request; a timestamp of 0 means the request carried none.
     */
    private volatile String uri;
    private volatile long timestamp;
    /**
     * cancelReported records that onStartCommand already broadcast CANCELLED, so onHandleIntent
     * does not send it a second time.
     */
    private volatile boolean cancelled;
    private volatile boolean cancelReported;
    LocalBroadcastManager broadcastManager;

    /**
     * Listener of the latest transfer, replaced for each download; onStartCommand and onDestroy
     * set its flag from the main thread.
     */
    volatile DownloadProgressListener listener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was dealt with in onStartCommand; it is no download request.
        if ("com.mivorio.dev662530.app826005.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // A cancel ends only the download it was meant for; the next one in the queue starts
        // afresh.
        cancelled = false;
        cancelReported = false;
        uri = intent.getStringExtra("com.mivorio.dev662530.app826005.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev662530.app826005.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev662530.app826005.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev662530.app826005.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev662530.app826005.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so without the extra an existing file is fetched again.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev662530.app826005.extra.OVERWRITE", true);

        if (uri == null || toPath == null) {
            sendError(uri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File file = downloadFile(uri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation takes precedence, so a cancelled run never reports DOWNLOADED, even if
            // a file was returned. A cancel that onStartCommand took has been reported there.
            if (cancelled) {
                if (!cancelReported) {
                    sendCancelled(uri, intent);
                }
            } else if (file != null) {
                sendDownloaded(uri, file.getAbsolutePath(), intent);
            }
        }
    }

    /**
     * Resolves the target file, downloads into it and returns it. It returns null after an
     * IOException, which is broadcast as ERROR unless the run was cancelled. A directory target
     * gets a file name guessed from the URI: toPath /sdcard/Download with a URI ending in /a.pdf
     * gives /sdcard/Download/a.pdf.
     */
    private File downloadFile(String uri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (uri == null || toPath == null) {
            return null;
        }

        File file = new File(toPath);
        if (file.isDirectory()) {
            String fileName = URLUtil.guessFileName(uri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, fileName);
        }

        // With overwrite off, an existing file is returned untouched and without a DOWNLOADING
        // broadcast, yet onHandleIntent still reports it as DOWNLOADED.
        if (!overwrite && file.exists()) {
            return file;
        }

        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it; the isHeld
                // check there skips release when acquire failed.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // acquiring the lock may be unsupported
                    e.printStackTrace();
                }
            }
            try {
                // DOWNLOADING goes out before the connection opens, so receivers learn the
                // resolved path even if connecting then fails.
                sendDownloading(uri, file.getAbsolutePath(), originalIntent);
                // The listener gets its own copy of the request for PROGRESS broadcasts and is
                // stored in the field so that a cancel on the main thread can reach it.
                listener = new DownloadProgressListener(uri, new Intent(originalIntent));
                HttpURLConnection connection = ConnectionHelper.openConnection(uri, acceptHeader, null, 30000, 60000);
                if (connection != null) {
                    if (unacceptableMimeTypes != null && ConnectionHelper.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                        connection.disconnect();
                        // FileNotFoundException is an IOException, so this lands in the catch
                        // below and is broadcast as ERROR with this message.
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    ConnectionHelper.downloadToFile(connection, file, listener);
                }
                return file;
            } catch (IOException e) {
                e.printStackTrace();
                // A transfer broken off after a cancel ends as cancelled, not as an error.
                if (!cancelled) {
                    sendError(uri, e.getMessage(), originalIntent);
                }
            }
        } finally {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    /**
     * Runs on the main thread for every start request, so a cancel can flag the running download
     * at once. A null FROM_URI cancels whatever is running, while an empty one matches nothing.
     * Otherwise the URI must equal the current one, and when both timestamps are nonzero the
     * cancel must not be older: with a download stamped 500, a cancel stamped 400 is ignored and
     * one stamped 600 applies.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev662530.app826005.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev662530.app826005.extra.FROM_URI");
                long cancellationTimestamp = intent.getLongExtra("com.mivorio.dev662530.app826005.extra.TIMESTAMP", 0);
                boolean validCancellationTimestamp =
                        cancellationTimestamp == 0 || timestamp == 0 || cancellationTimestamp >= timestamp;
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(uri) && validCancellationTimestamp)) {
                    cancelReported = true;
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    // This broadcast copies the cancel intent's extras, not the download
                    // request's, but names the URI of the download being stopped.
                    sendCancelled(uri, intent);
                }
            }
        }
        // The cancel intent is still queued, and onHandleIntent later drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Destroying the service marks the transfer cancelled, so the listener's next onProgress
     * returns true.
     */
    @Override
    public void onDestroy() {
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Turns ConnectionHelper's progress calls into PROGRESS broadcasts and answers each call with
     * whether the transfer should stop.
     */
    private final class DownloadProgressListener implements ConnectionHelper.ProgressCallback {
        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                sendProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            // Once cancelled, no more PROGRESS broadcasts are sent, and true is returned to the
            // caller.
            return cancelled;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total, but at least 2 MiB. For example, 100 MiB gives 5 MiB,
            // while 10 MiB gives 512 KiB and so 2 MiB; an unset total of 0 also gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Each send method copies the request's extras first and then sets its own keys, so service
     * keys such as FROM_URI override same-named caller extras while the caller's other extras
     * reach receivers.
     */
    private void sendProgress(String fromUri, long complete, long total, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev662530.app826005.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev662530.app826005.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev662530.app826005.extra.PROGRESS_BYTES", complete);
        intent.putExtra("com.mivorio.dev662530.app826005.extra.TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String fromUri, String message, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev662530.app826005.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null && requestIntent.getExtras() != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev662530.app826005.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev662530.app826005.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloading(String fromUri, String toPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev662530.app826005.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev662530.app826005.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev662530.app826005.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloaded(String fromUri, String toPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev662530.app826005.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev662530.app826005.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev662530.app826005.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendCancelled(String fromUri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev662530.app826005.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null && requestIntent.getExtras() != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev662530.app826005.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }
}
