package net.norvatec.islamsobhianashid;

import android.os.AsyncTask;

/**
 * The common supertype of the track-info tasks (TrackInfoFetcher, StreamInfoFetcher,
 * AssetMetadataTask): a screen keeps the running one to cancel it. Their callbacks arrive on the
 * main thread, and none after cancel.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
