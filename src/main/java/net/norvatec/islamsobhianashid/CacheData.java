package net.norvatec.islamsobhianashid;

/** What the lists read from the audio cache for each item, by its uri. */
public interface CacheData {

    int getProgress(String key);

    CacheItem.Status getStatus(String key);
}
