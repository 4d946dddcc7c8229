package net.norvatec.islamsobhianashid;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache entries by uri, at most maxSize of them: when full, the least recently used
 * entry goes, and its file with it if it was downloaded. Every change but a new playback progress
 * is reported to the status listener, so the service counts it as unsaved (the service counts
 * progress itself). Safe to use from several threads.
 *
 * The cache file (written by save, read by load) holds the entry count, then for each entry from
 * the least recently used: key, file name, status name, progress (int) and downloaded (boolean).
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String key, String filepath, boolean deleted);
    }

    /** A map that keeps nothing; the service's placeholder before it has a real one. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    DeleteListener deleteListener;
    StatusListener statusListener;
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxSize) {
                    return false;
                }
                if (eldest.getValue().downloaded) {
                    deleteFile(eldest.getKey(), getPath(eldest.getValue().fileName));
                }
                return true;
            }
        };
    }

    private void deleteFile(final String key, final String path) {
        new FileDeleter(new FileDeleter.Callback() {
            @Override
            public void onDeleted(boolean result) {
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(key, path, result);
                }
            }
        }).execute(path);
    }

    /** The audio cache folder, on external storage. */
    String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/net.norvatec.islamsobhianashid/files/audio").getAbsolutePath();
    }

    private String getPath(String fileName) {
        return fileName.length() > 0 ? getCacheDirectory() + "/" + fileName : "";
    }

    synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.Status getStatus(String key) {
        return getCacheItem(key).status;
    }

    synchronized int getProgress(String key) {
        return getCacheItem(key).progress;
    }

    synchronized String getFilePath(String key) {
        return getPath(getCacheItem(key).fileName);
    }

    synchronized String getCacheKey(String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (getPath(entry.getValue().fileName).equals(path)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /** Where a download of key goes: its entry's file, or a new name in the cache folder. */
    synchronized String getTempPath(String key) {
        CacheItem item = items.get(key);
        if (item != null && item.fileName.length() > 0) {
            return getPath(item.fileName);
        }
        String name = Uri.parse(key).getLastPathSegment();
        return getPath(String.format("%08x_%s", key.hashCode(), name != null ? name : "audio"));
    }

    void setTempPath(String key, String path) {
        CacheItem item;
        synchronized (this) {
            item = obtain(key);
            item.fileName = AudioCacheService.getFileName(path);
        }
        changed(key, item);
    }

    void setStatus(String key, CacheItem.Status status) {
        CacheItem item;
        synchronized (this) {
            item = obtain(key);
            item.status = status;
        }
        changed(key, item);
    }

    void setProgress(String key, int progress) {
        CacheItem item;
        synchronized (this) {
            item = obtain(key);
            item.progress = progress;
        }
    }

    void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        CacheItem item;
        synchronized (this) {
            item = obtain(key);
            item.progress = progress;
            item.status = status;
        }
        changed(key, item);
    }

    void setDownloaded(String key, boolean downloaded) {
        CacheItem item;
        synchronized (this) {
            item = obtain(key);
            item.downloaded = downloaded;
        }
        changed(key, item);
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.setStatus(key, item.status);
        }
    }

    /** Copies the other map's entries into this one; where both have a key, the other's wins. */
    void mergeFrom(AudioCacheMap other) {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Writes the map to file through a temporary file, so a reader never sees half of it. */
    void save(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        synchronized (this) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
                out.writeBoolean(item.downloaded);
            }
        }
        File temp = new File(file.getPath() + ".tmp");
        FileOutputStream stream = new FileOutputStream(temp);
        try {
            bytes.writeTo(stream);
        } finally {
            stream.close();
        }
        if (!temp.renameTo(file)) {
            throw new IOException("Unable to write " + file);
        }
    }

    /**
     * Reads a map written by save. No download survives a restart, so DOWNLOADING comes back as
     * QUEUED; an unknown status name as NONE.
     */
    static AudioCacheMap load(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                String status = in.readUTF();
                item.progress = in.readInt();
                item.downloaded = in.readBoolean();
                for (CacheItem.Status s : CacheItem.Status.values()) {
                    if (s.name().equals(status)) {
                        item.status = s == CacheItem.Status.DOWNLOADING ? CacheItem.Status.QUEUED : s;
                    }
                }
                map.items.put(key, item);
            }
        } finally {
            in.close();
        }
        return map;
    }
}
