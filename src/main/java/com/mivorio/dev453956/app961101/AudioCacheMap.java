package com.mivorio.dev453956.app961101;

import android.support.v4.util.AtomicFile;
import android.webkit.URLUtil;

import com.mivorio.dev453956.app961101.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * The cache index of one index file: a CacheItem per episode address. Read and written from the
 * main thread and from worker threads (saver, loader, updater, list sync), so every access holds
 * the map's lock; the listeners are called outside it.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String fromUri, String toPath, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Downloads go to the app's external files directory, set by AudioCacheService. */
    private static volatile String directory = "";

    volatile StatusListener statusListener;
    volatile DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    static void setDirectory(File dir) {
        if (dir != null)
            directory = dir.getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    /** Full path of a file name in the cache directory; "" for an empty name or no directory. */
    String getFilePath(String fileName) {
        if (fileName == null || fileName.length() == 0 || directory.length() == 0)
            return "";
        return new File(directory, fileName).getAbsolutePath();
    }

    /** The path a download of the address is written to: its hash keeps equal names apart. */
    public String createPath(String uri) {
        String name = String.format(Locale.US, "%08x_%s", uri.hashCode(), URLUtil.guessFileName(uri, null, null));
        return getFilePath(name);
    }

    /** Full path of the address's file, "" when it has none. */
    public String getPath(String uri) {
        String fileName;
        synchronized (this) {
            CacheItem item = items.get(uri);
            fileName = (item != null) ? item.fileName : null;
        }
        return getFilePath(fileName);
    }

    public synchronized void setPath(String uri, String path) {
        item(uri).fileName = new File(path).getName();
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    public synchronized CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.state : CacheState.NONE;
    }

    public void setStatus(String uri, CacheState state) {
        synchronized (this) {
            item(uri).state = state;
        }
        notifyStatus(uri, state);
    }

    public synchronized int getProgress(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.progress : -1;
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public void setProgressAndStatus(String uri, int progress, CacheState state) {
        synchronized (this) {
            CacheItem item = item(uri);
            item.progress = progress;
            item.state = state;
        }
        notifyStatus(uri, state);
    }

    /** The entry of the address; an empty one when the address is not held. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * Takes in the other map's entries, which are the newer ones: their state and position
     * replace these; a file they name replaces the file held here, which is then deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> newer;
        synchronized (other) {
            newer = new HashMap<String, CacheItem>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : newer.entrySet()) {
            CacheItem from = entry.getValue();
            String replacedPath = null;
            synchronized (this) {
                CacheItem to = item(entry.getKey());
                if (from.fileName != null && from.fileName.length() > 0) {
                    if (to.fileName != null && to.fileName.length() > 0 && !to.fileName.equals(from.fileName))
                        replacedPath = getFilePath(to.fileName);
                    to.fileName = from.fileName;
                    to.downloaded = from.downloaded;
                }
                to.state = from.state;
                to.progress = from.progress;
            }
            if (replacedPath != null && new File(replacedPath).exists()) {
                boolean deleted = new File(replacedPath).delete();
                DeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onDeleteResult(entry.getKey(), replacedPath, deleted);
            }
        }
    }

    /** Writes the entries to the index file (written whole or not at all). */
    void save(File file) throws IOException {
        byte[] data;
        try {
            JSONObject json = new JSONObject();
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    JSONObject value = new JSONObject();
                    value.put("fileName", item.fileName != null ? item.fileName : "");
                    value.put("downloaded", item.downloaded);
                    value.put("state", item.state.name());
                    value.put("progress", item.progress);
                    json.put(entry.getKey(), value);
                }
            }
            data = json.toString().getBytes("UTF-8");
        } catch (JSONException e) {
            throw new IOException(e);
        }
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream out = atomicFile.startWrite();
        try {
            out.write(data);
            atomicFile.finishWrite(out);
        } catch (IOException e) {
            atomicFile.failWrite(out);
            throw e;
        }
    }

    /** Reads the entries of the index file; FileNotFoundException when there is none. */
    void load(File file) throws IOException {
        byte[] data = new AtomicFile(file).readFully();
        try {
            JSONObject json = new JSONObject(new String(data, "UTF-8"));
            synchronized (this) {
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String uri = keys.next();
                    JSONObject value = json.getJSONObject(uri);
                    CacheItem item = item(uri);
                    item.fileName = value.optString("fileName", "");
                    item.downloaded = value.optBoolean("downloaded", false);
                    item.state = CacheState.valueOf(value.optString("state", CacheState.NONE.name()));
                    item.progress = value.optInt("progress", -1);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void notifyStatus(String uri, CacheState state) {
        StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(uri, state);
    }
}
