/*
 * Downloads one address per queued intent to a file or directory path and reports each stage
 * through local broadcasts that carry a copy of the request's extras. Cancels arrive as
 * ACTION_CANCEL intents. onStartCommand runs on the main thread and flags the running download
 * when the address and timestamp match. It also records the cancel in cancelledUris, so a queued
 * request for that address is skipped when it reaches onHandleIntent. On the worker thread,
 * onHandleIntent resets the shared volatile state under the service lock, calls downloadFile, and
 * then sends the cancelled or downloaded broadcast. Progress goes through
 * BroadcastingTransferListener, whose onProgress hands the cancel flag back to
 * ConnectionHelper.download.
 */
package com.mivorio.dev453956.app961101;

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
import java.util.HashMap;
import java.util.Map;

public class FileDownloader extends IntentService {
    // <editor-fold defaultstate="collapsed" desc="Public Constants">
    /**
     * Service Actions
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev453956.app961101.FileDownloader.action.CANCEL";

    /**
     * Broadcast Actions
     */
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev453956.app961101.FileDownloader.broadcast.DOWNLOADING";
    /**
     * Sent on each progress callback that is not cancelled, with EXTRA_PROGRESS_BYTES and
     * EXTRA_TOTAL_BYTES added.
     */
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev453956.app961101.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev453956.app961101.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev453956.app961101.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev453956.app961101.FileDownloader.broadcast.ERROR";

    /**
     * Parameters
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev453956.app961101.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev453956.app961101.extra.TO_PATH";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev453956.app961101.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev453956.app961101.extra.TOTAL_BYTES";
    /**
     * A cancel applies to a request only if either timestamp is zero or the cancel's timestamp is
     * at or after the request's.
     */
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev453956.app961101.extra.TIMESTAMP";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev453956.app961101.extra.ERROR_MESSAGE";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev453956.app961101.extra.ACCEPT_HEADER";
    /**
     * Matched by ConnectionHelper.hasUnacceptableContentType; a match ends the request with an
     * error broadcast.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.mivorio.dev453956.app961101.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Defaults to true. When false and the target exists, the existing file is returned and
     * reported as downloaded without opening a connection.
     */
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev453956.app961101.extra.OVERWRITE";
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Members">
    /* members */
    BroadcastingTransferListener progressListener;

    /**
     * Components
     */
    LocalBroadcastManager broadcastManager;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Private Members">
    private volatile boolean cancelled;
    /**
     * Address and timestamp of the request the worker took up last. The worker writes them under
     * the lock, and onStartCommand reads them to match cancels.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /** Cancels that came for a queued request: address -> time of the cancel. */
    private final Map<String, Long> cancelledUris = new HashMap<String, Long>();
    // </editor-fold>

    public FileDownloader() {
        super("FileDownloader");
    }

    // <editor-fold defaultstate="collapsed" desc="Service Methods">
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set so a transfer still running sees the stop at its next progress call.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public synchronized int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a cancel can reach a download
        // already running on the worker thread; the worker reports it once the transfer stops.
        // Every cancel is also kept for when a queued request for its address comes up, since the
        // address matched may be that of a request already over.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // Example: if the running request has timestamp 500, a cancel stamped 400
                    // leaves it running, while a cancel stamped 0 or 600 stops it.
                    boolean isLatest = (timestamp == 0 ||
                            this.timestamp == 0 ||
                            timestamp >= this.timestamp);
                    // A cancel with no address stops whatever is running. An empty address never
                    // matches.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && isLatest)) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                    }
                    if (fromUri != null && fromUri.length() > 0) {
                        // A later cancel for the same address replaces the kept time.
                        cancelledUris.put(fromUri, timestamp);
                    }
                }
            }
        }
        // The superclass queues the intent, so the cancel also reaches onHandleIntent after every
        // request queued before it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A cancel is handled in onStartCommand; here it only drops its kept entry, since every
        // request queued before it has already come up.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            synchronized (this) {
                final String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
                final Long kept = cancelledUris.get(cancelUri);
                // The entry is removed only if it still holds this cancel's time. A newer cancel
                // for the same address that replaced it stays kept.
                if (kept != null && kept == intent.getLongExtra(EXTRA_TIMESTAMP, 0))
                    cancelledUris.remove(cancelUri);
            }
            return;
        }
        synchronized (this) {
            cancelled = false;
            fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
            // The kept cancel is consumed whether or not it applies. Example: with request
            // timestamp 500, a kept time of 600 cancels the request, while 400 is dropped and the
            // download proceeds.
            final Long cancelTime = cancelledUris.remove(fromUri);
            if (cancelTime != null && (cancelTime == 0 || timestamp == 0 || cancelTime >= timestamp))
                cancelled = true;
        }
        // A request cancelled while it was queued is reported without touching the network.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE,true);

        // A missing address or path is reported with a string resource as the message.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Returns null after an IOException, once the error broadcast has gone out. The
        // IllegalArgumentException for an unguessable file name is not caught in this method.
        final File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before the success path, so a cancelled transfer is reported as cancelled even
        // when a file was returned; that file is removed.
        if (cancelled) {
            if (toFile != null)
                toFile.delete();
            broadcastCancelled(fromUri, intent);
            return;
        }

        // A null file here means downloadFile has already broadcast the error.
        if (toFile != null) {
            // at this point, download has finished
            broadcastDownloaded(fromUri, toFile.getAbsolutePath(), intent);
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Private Methods">
    private File downloadFile(
            String fromUri, String toPath, String acceptHeader,
            Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        if (fromUri == null || toPath == null)
            return null;

        // For a directory, the file name is guessed from the address alone, with no
        // content-disposition or MIME type.
        File saveTo = new File(toPath);
        if (saveTo.isDirectory()) {
            final String guessedFileName = URLUtil.guessFileName(fromUri, null, null);
            if (guessedFileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            saveTo = new File(saveTo, guessedFileName);
        }

        if (!overwrite && saveTo.exists())
            return saveTo;

        // Holds Wi-Fi in full mode for the transfer.
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in the finally block frees the
                // lock. If acquiring fails, the error is printed and the download goes on without
                // the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            // The downloading broadcast goes out before the connection is opened.
            String finalPath = saveTo.getAbsolutePath();
            broadcastDownloading(fromUri, finalPath, requestIntent);
            // The listener is kept in the field so onStartCommand and onDestroy can flag it. It
            // gets a copy of the request intent.
            progressListener = new BroadcastingTransferListener(fromUri, new Intent(requestIntent));
            BroadcastingTransferListener listener = progressListener;
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = ConnectionHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                if (unacceptableMimeTypes != null
                        && ConnectionHelper.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    connection.disconnect();
                    // FileNotFoundException is an IOException, so the catch below turns it into an
                    // error broadcast with this message.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                ConnectionHelper.download(connection, saveTo, listener);
            }
            // onHandleIntent checks the cancel flag afterwards and deletes this file if the flag
            // is set.
            return saveTo;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), requestIntent);
            return null;
        } finally {
            // Runs on every outcome, including the early throws, and releases the lock only if it
            // is held.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Message Broadcaster">
    private void broadcastDownloading(String fromUri, String toPath, Intent requestIntent) {
        // Each broadcaster copies all request extras first, then overwrites the address and any
        // path or message, so receivers can match replies to their own extras.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The message can be null when the exception carried none.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Progress Broadcaster">
    private final class BroadcastingTransferListener implements ConnectionHelper.TransferListener {
        private String fromUri;
        private Intent intent;
        private long totalBytes;
        /**
         * Set directly by onStartCommand and onDestroy. Once true it stays true, because
         * onProgress only ORs in the service flag.
         */
        boolean cancelled;

        BroadcastingTransferListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total, but at least 2 MiB. For example, 100 MiB gives 5 MiB, 10
            // MiB gives 2 MiB, and a total never set (0) gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            // A cancel that came before this listener existed is on the service's flag only.
            cancelled |= FileDownloader.this.cancelled;
            // After a cancel, no more progress broadcasts go out; the method just returns true.
            if (!cancelled) {
                Intent out = new Intent();
                out.setAction(BROADCAST_PROGRESS);
                out.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    out.putExtras(intent);
                }
                out.putExtra(EXTRA_FROM_URI, fromUri);
                out.putExtra(EXTRA_PROGRESS_BYTES, downloadedBytes);
                // Zero if setTotalBytes was never called.
                out.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(out);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
    // </editor-fold>
}
