package net.norvatec.islamsobhianashid;

/** A cache request the audio screen keeps while it waits; it carries no data yet. */
class CacheRequest {
}
