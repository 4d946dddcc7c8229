package net.norvatec.islamsobhianashid;

/** Told of every change to a cache entry, with the entry's status. */
public interface StatusListener {

    void setStatus(String key, CacheItem.Status status);
}
