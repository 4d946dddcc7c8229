/*
 * Holds the tracks of one list in memory together with a cursor (currentIndex, -1 for none),
 * repeat and shuffle modes and a player state. moveToNext and moveToPrevious walk playOrder, which
 * is the plain index order or, while shuffling, shuffleOrder. Builder assembles a playlist from
 * string arrays and expands RSS feed entries into their episodes, fetching each feed on a thread
 * of its own. PlaylistFileHandler saves and restores a playlist, cursor and shuffle order
 * included, as JSON in the app's private files.
 */
package net.norvatec.islamsobhianashid;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * A list of tracks with a cursor, repeat and shuffle modes, and the player state the audio
 * service keeps for it. Equal ids mean the same logical list, also across reloads.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum LoadMode { AUTOMATIC, MANUAL }

    /** Why the cursor moves: the user asked for it, or the track came to its end. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public String id;
    public String title;
    public String description;
    public String author;
    public String artwork;
    public String category;
    /** Asset sub-folder, or null for the assets root */
    public String folder;
    /** Class name of the activity that shows this playlist */
    public String activityClassName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** Play order of the track indexes while shuffling */
    public List<Integer> shuffleOrder;
    /**
     * Read by index; playOrder redraws shuffleOrder whenever its size no longer matches this list.
     */
    public List<AudioItem> tracks = new ArrayList<>();
    /**
     * Not saved by PlaylistFileHandler, so a restored playlist starts as Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * -1 before any track is chosen; setCurrentIndex does not check the range, so getCurrentItem
     * returns null for an out-of-range value.
     */
    private int currentIndex = -1;

    /**
     * Package-private; in this file, playlists are created by Builder.build and fromJson.
     */
    Playlist() {
    }

    public int size() {
        return tracks.size();
    }

    /**
     * Null for any index outside 0..size()-1, including the -1 cursor.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /**
     * Requires equal non-null ids, so a playlist without an id is not the same even as itself.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same playlist object. */
    public boolean matches(Object other) {
        return this == other;
    }

    /**
     * Compares with AudioItem.isSameAs and returns the first match, or -1.
     */
    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * An exact, case-sensitive uri match that returns the first index, or -1.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the cursor to the next track in play order. At the end of a track, ONE_TRACK stays on
     * it. Past the last track only ALL_TRACKS wraps to the first.
     *
     * @return false when the cursor did not move on (the end of the list was reached)
     */
    public boolean moveToNext(AdvanceReason reason) {
        if (tracks.isEmpty()) {
            return false;
        }
        // ONE_TRACK holds only while the cursor is on a valid track; with -1 the code falls
        // through to a normal step.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        // indexOf gives -1 for a cursor that is not in the order (such as -1), so position becomes
        // 0 and the first track in play order is chosen. E.g. with order [2,0,1] and cursor 0,
        // position is 2 and the next index is 1.
        int position = order.indexOf(currentIndex) + 1;
        // E.g. cursor 1 in [2,0,1] gives position 3, past the end, so only ALL_TRACKS wraps, to
        // index 2.
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Moves the cursor back in play order; before the first track only ALL_TRACKS wraps to the last. */
    public boolean moveToPrevious() {
        if (tracks.isEmpty()) {
            return false;
        }
        List<Integer> order = playOrder();
        // A cursor that is not in the order gives -2 here and counts as being before the first
        // track. E.g. cursor 2 in [2,0,1] gives -1: without ALL_TRACKS the result is false, and
        // with it the cursor wraps to index 1.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Draws a fresh play order. */
    public void shuffle() {
        // A new permutation of 0..size()-1; the cursor keeps the same track index, and only the
        // order around it changes.
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Redrawn only when it is missing or has a different length, for example after tracks
            // were added; otherwise the same order is reused, so next and previous stay
            // consistent.
            if (shuffleOrder == null || shuffleOrder.size() != tracks.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // The sequential order is rebuilt as 0..size()-1 on every call.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /** True when a track entry of the resource arrays is a feed, which the manager must EXPAND. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        String[] types = context.getResources().getStringArray(typesArrayRes);
        String[] files = context.getResources().getStringArray(filesArrayRes);
        // Stops at the shorter array; the files array is read only to bound the loop.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.of(types[i]) == AudioItem.Type.FEED) {
                return true;
            }
        }
        return false;
    }

    /** Playlists are held whole in memory, so there is nothing to wait for. */
    public static void ensureLoaded() {
    }

    /**
     * Builds a playlist from the track arrays. addTracks with string arrays expands each feed entry
     * into its episodes, fetching the feed; it runs on a worker thread and cancel() stops it.
     */
    public static class Builder {
        public String id;
        public String title;
        public String description;
        public String author;
        public String artwork;
        public String category;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String detailActivityClassName;
        /**
         * Collected across addTracks calls in call order; build copies them into the playlist.
         */
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile because the building thread and the thread that calls cancel() or the getters
         * both use them.
         */
        private volatile boolean cancelled, running, failed;
        /**
         * The feed fetch in flight, or null; cancel() cancels it, and isPaused reports whether it
         * is set.
         */
        private volatile Future<byte[]> fetch;

        /**
         * Ignores the context; id and title stay null unless the public fields are set.
         */
        public Builder(Context context) {
        }

        public Builder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the entries of the string-array resources as they are. */
        public Builder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            // Indexed by the files array, so the title, description and type arrays need at least
            // as many entries. Nothing is fetched here: a FEED entry is kept as a single item.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.of(types[i])));
            }
            return this;
        }

        /** Adds the entries, each feed entry as the episodes of its feed. */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // running is reset in the finally, also when a feed fails.
            running = true;
            try {
                // Checking cancelled between entries stops the loop before the next entry is
                // added.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Type type = AudioItem.Type.of(types[i]);
                    if (type == AudioItem.Type.FEED) {
                        addFeed(files[i]);
                    } else {
                        tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // An error that comes from a cancel is not counted as a failure; in both cases
                // build then returns null.
                if (!cancelled) {
                    e.printStackTrace();
                    failed = true;
                }
            } finally {
                running = false;
            }
            return this;
        }

        /** Fetches the feed on a thread of its own, so that cancel() stops the wait at once. */
        private void addFeed(final String url) throws IOException, XmlPullParserException {
            // Connect and read each time out after 15 s, so the fetch thread ends even when nobody
            // waits for it any more.
            FutureTask<byte[]> task = new FutureTask<>(new Callable<byte[]>() {
                @Override
                public byte[] call() throws IOException {
                    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                    c.setConnectTimeout(15000);
                    c.setReadTimeout(15000);
                    try (InputStream in = c.getInputStream()) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            bytes.write(buffer, 0, n);
                        }
                        return bytes.toByteArray();
                    } finally {
                        c.disconnect();
                    }
                }
            });
            fetch = task;
            // Published before this check: a cancel() after the assignment sees the task and
            // cancels it, and one before it is caught here, so no cancel is missed.
            if (cancelled) {
                fetch = null;
                return;
            }
            new Thread(task, "feed").start();
            byte[] feed;
            try {
                feed = task.get();
            } catch (CancellationException | InterruptedException e) {
                return;
            } catch (ExecutionException e) {
                // Unwraps the fetch's IOException so that addTracks handles it like any other I/O
                // failure.
                throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
            } finally {
                // Cleared on every outcome, so isPaused turns false once the wait ends.
                fetch = null;
            }
            parseFeed(new ByteArrayInputStream(feed));
        }

        /** RSS: each item with an enclosure becomes an episode; the channel fills unset metadata. */
        private void parseFeed(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            // The first title outside any item names the channel, and a later title, such as an
            // image's, does not replace it. channelAuthor starts as "" because it is copied into
            // items.
            String channelTitle = null, channelAuthor = "";
            AudioItem item = null;
            // The cancelled check lets cancel() stop the parse between events.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                String name = parser.getName();
                // Handled before the START_TAG filter below, since that filter skips closing tags.
                if (event == XmlPullParser.END_TAG && "item".equals(name) && item != null) {
                    item.album = channelTitle != null ? channelTitle : "";
                    if (item.author.isEmpty()) {
                        item.author = channelAuthor;
                    }
                    // An item that had no enclosure keeps its empty uri and is dropped.
                    if (!item.uri.isEmpty()) {
                        tracks.add(item);
                    }
                    item = null;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("item".equals(name)) {
                    // Empty strings, so that the isEmpty checks on author and uri work when the
                    // feed leaves a field out.
                    item = new AudioItem("", "", "", AudioItem.Type.AUDIO);
                } else if ("enclosure".equals(name) && item != null) {
                    // Only an enclosure inside an item counts; a later enclosure in the same item
                    // replaces the earlier url.
                    item.uri = parser.getAttributeValue(null, "url");
                } else if ("image".equals(name) && artwork == null) {
                    artwork = parser.getAttributeValue(null, "href");
                } else if ("category".equals(name) && item == null && category == null) {
                    category = parser.getAttributeValue(null, "text");
                } else if ("title".equals(name) || "description".equals(name) || "pubDate".equals(name)
                        || "duration".equals(name) || "author".equals(name)) {
                    // nextText leaves the parser on the element's end tag, so the loop never sees
                    // that end event; this matters only for item, which is not among these names.
                    // An element with child elements makes nextText throw, which fails the whole
                    // build.
                    String text = parser.nextText().trim();
                    if (item != null) {
                        switch (name) {
                            case "title": item.title = text; break;
                            case "description": item.description = text; break;
                            case "pubDate": item.date = text; break;
                            case "duration": item.duration = seconds(text); break;
                            default: item.author = text; break;
                        }
                    } else if ("title".equals(name) && channelTitle == null) {
                        channelTitle = text;
                    } else if ("description".equals(name) && description == null) {
                        description = text;
                    } else if ("author".equals(name)) {
                        channelAuthor = text;
                    }
                }
            }
            // Values set on the Builder beforehand take precedence over the channel's.
            if (title == null) {
                title = channelTitle;
            }
            if (author == null) {
                author = channelAuthor;
            }
        }

        /** "hh:mm:ss", "mm:ss" or "ss" as seconds; 0 when unreadable. */
        private static int seconds(String text) {
            // E.g. "1:02:03" gives (1·60+2)·60+3 = 3723 and "90" gives 90; an empty or non-numeric
            // part such as "1:x" gives 0.
            int seconds = 0;
            try {
                for (String part : text.split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        /** @return the playlist, or null when the expansion failed or was cancelled */
        public Playlist build() {
            // A failed or cancelled expansion yields null rather than a partial list.
            if (failed || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.activityClassName = detailActivityClassName;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // Copies the collected tracks, so later addTracks calls on this Builder do not change
            // the built playlist.
            playlist.tracks.addAll(tracks);
            // A shuffled playlist gets its play order drawn here, and its cursor stays -1.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /** Stops the expansion, also while it waits for a feed. */
        public void cancel() {
            cancelled = true;
            // Read once into a local because addFeed clears fetch on another thread.
            Future<byte[]> f = fetch;
            if (f != null) {
                f.cancel(true);
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Adding tracks */
        public boolean isRunning() {
            return running;
        }

        /** Waiting for a feed's server to answer */
        public boolean isPaused() {
            return fetch != null;
        }
    }

    /** Reads and writes a playlist as a JSON file in the app's files folder, with its saved time. */
    public static class PlaylistFileHandler {

        /**
         * IDLE until a read or write begins, then DONE or FAILED, unless CANCELLED was set, which
         * finish keeps.
         */
        public enum StoreFlag { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from the main thread to stop a read. */
        public volatile StoreFlag flag = StoreFlag.IDLE;
        /** When the file was saved, in ms */
        public long timestamp;
        /**
         * The playlist to write; read does not use it.
         */
        private Playlist playlist;
        /**
         * The parsed file, kept by read for readPlaylist.
         */
        private JSONObject json;

        public PlaylistFileHandler() {
        }

        public PlaylistFileHandler(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its saved time; readPlaylist then builds the playlist.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void read(Context context, String file) throws IOException {
            flag = StoreFlag.READING;
            // openFileInput reads from the app's private files folder; a missing file goes through
            // the IOException branch and sets FAILED.
            try (InputStream in = context.openFileInput(file)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The flag is checked before each read, so a cancel ends the copy early and only
                // what was read so far gets parsed.
                for (int n; flag != StoreFlag.CANCELLED && (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                // The file holds {"timestamp": ms, "playlist": {...}} as written by write.
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                // finish keeps CANCELLED, so a cancelled read whose text still parsed stays
                // CANCELLED.
                finish(StoreFlag.DONE);
            } catch (JSONException e) {
                finish(StoreFlag.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(StoreFlag.FAILED);
                throw e;
            }
        }

        public Playlist readPlaylist(Context context) throws IOException {
            try {
                // Needs a successful read first, since json is set only there.
                return fromJson(json.getJSONObject("playlist"));
            } catch (JSONException e) {
                flag = StoreFlag.FAILED;
                throw new IOException(e);
            }
        }

        public void write(Context context, String file) throws IOException {
            flag = StoreFlag.WRITING;
            // MODE_PRIVATE replaces any existing file of that name.
            try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                // The saved time is the moment of writing, and read gives it back unchanged.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("playlist", toJson(playlist));
                out.write(json.toString().getBytes("UTF-8"));
                finish(StoreFlag.DONE);
            } catch (JSONException e) {
                finish(StoreFlag.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(StoreFlag.FAILED);
                throw e;
            }
        }

        private void finish(StoreFlag result) {
            if (flag != StoreFlag.CANCELLED) {
                flag = result;
            }
        }

        public boolean isCancelled() {
            return flag == StoreFlag.CANCELLED;
        }

        public boolean isFailed() {
            return flag == StoreFlag.FAILED;
        }

        public boolean isReading() {
            return flag == StoreFlag.READING;
        }

        public boolean isWriting() {
            return flag == StoreFlag.WRITING;
        }

        /**
         * currentIndex and shuffleOrder are saved, so a restored playlist resumes at the same
         * track in the same order; playerState is not saved.
         */
        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            // JSONObject.put with a null value removes the key, so unset fields are absent from
            // the file.
            json.put("id", p.id).put("title", p.title).put("description", p.description)
                .put("author", p.author).put("artwork", p.artwork).put("category", p.category)
                .put("folder", p.folder).put("activityClassName", p.activityClassName)
                .put("repeatMode", p.repeatMode.name()).put("shuffleMode", p.shuffleMode.name())
                .put("currentIndex", p.currentIndex);
            if (p.shuffleOrder != null) {
                json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
            }
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.tracks) {
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("album", item.album)
                    .put("artist", item.artist).put("year", item.year).put("author", item.author)
                    .put("date", item.date).put("duration", item.duration).put("type", item.type.name()));
            }
            return json.put("tracks", tracks);
        }

        /**
         * Required keys (repeatMode, shuffleMode, currentIndex, tracks, and each track's uri, type
         * and duration) throw JSONException when missing; other track texts default to "".
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = text(json, "id");
            p.title = text(json, "title");
            p.description = text(json, "description");
            p.author = text(json, "author");
            p.artwork = text(json, "artwork");
            p.category = text(json, "category");
            p.folder = text(json, "folder");
            p.activityClassName = text(json, "activityClassName");
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.currentIndex = json.getInt("currentIndex");
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                p.shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    p.shuffleOrder.add(order.getInt(i));
                }
            }
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(t.getString("uri"), t.optString("title"),
                    t.optString("description"), AudioItem.Type.valueOf(t.getString("type")));
                item.album = t.optString("album");
                item.artist = t.optString("artist");
                item.year = t.optString("year");
                item.author = t.optString("author");
                item.date = t.optString("date");
                item.duration = t.getInt("duration");
                p.tracks.add(item);
            }
            return p;
        }

        private static String text(JSONObject json, String name) {
            // A missing key and a JSON null both give null, matching the nulls that toJson left
            // out; optString alone would turn them into "".
            return json.isNull(name) ? null : json.optString(name);
        }
    }
}
