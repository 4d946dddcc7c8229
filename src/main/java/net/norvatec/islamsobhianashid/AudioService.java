package net.norvatec.islamsobhianashid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of the playlist it holds: bundled assets (folder/uri), files on the device and
 * http URLs. Screens bind to it (AudioBinder), hand it their playlist and start it with the
 * actions below; it reports through local broadcasts and keeps the held playlist's player state
 * and current index. While playing it runs in the foreground.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "net.norvatec.islamsobhianashid.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 4711;

    /** The running service, to which a reloaded playlist is handed */
    private static volatile AudioService instance;

    /** 0 = the audio screen, 2 = the podcast screens; echoed in STATE_CHANGED */
    public int playerType;
    /** Index, in the held playlist, of the track the service is on */
    public int trackIndex = -1;

    private Playlist playlist;
    private PlayerState state = PlayerState.Stopped;
    private MediaPlayer player;
    private boolean prepared, streaming, savePosition, continuousPlay = true;
    private AudioItem currentItem = AudioItem.empty();
    private String nowPlayingText = "";
    private int seekOnPrepared;
    private String pendingPlaylistId;
    private int pendingIndex, pendingSeek;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
                intent.putExtra(PREFIX + "extra.SEEK_POSITION", getPosition());
                intent.putExtra(PREFIX + "extra.FILE", currentItem.uri);
                broadcastManager.sendBroadcast(intent);
                storePosition();
                handler.postDelayed(this, 1000);
            }
        }
    };

    /** Called on a manager's worker thread after a LOAD. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Called on a manager's worker thread after an EXPAND. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takeUp(playlist);
                }
            });
        }
    }

    /**
     * The awaited playlist of an autoplay request is played; a reloaded copy of the held one
     * replaces it, keeping the track the service is on.
     */
    private void takeUp(Playlist reloaded) {
        if (reloaded.id != null && reloaded.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            playlist = reloaded;
            play(pendingIndex, pendingSeek);
        } else if (reloaded != playlist && reloaded.isSamePlaylist(playlist) && reloaded.size() > 0) {
            int index = reloaded.indexOfItem(currentItem);
            if (index == -1) {
                index = reloaded.indexOfUri(currentItem.uri);
            }
            if (reloaded.isValidIndex(index)) {
                reloaded.setCurrentIndex(index);
                trackIndex = index;
            }
            reloaded.playerState = state;
            playlist = reloaded;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1);
            int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
            String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (id != null && loadIntent != null && (playlist == null || !id.equals(playlist.id))) {
                // Not the held list: have its manager load it; takeUp plays it when it comes.
                pendingPlaylistId = id;
                pendingIndex = index;
                pendingSeek = seekTo;
                String title = intent.getStringExtra(EXTRA_TITLE);
                if (title != null) {
                    setNowPlayingText(title);
                }
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                    sendError(e.toString());
                }
            } else if (prepared && index == trackIndex && playlist != null
                    && AudioItem.same(playlist.getItem(index), currentItem)) {
                // The track the service is on: resume it.
                if (seekTo >= 0) {
                    player.seekTo(seekTo);
                }
                player.start();
                setState(PlayerState.Playing);
            } else {
                play(index, seekTo);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (isPlaying()) {
                player.pause();
                storePosition();
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex(), -1);
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) {
                play(playlist.getCurrentIndex(), -1);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Starts the track at the index of the held playlist from seekTo ms; a negative seekTo starts
     * from the saved position when positions are saved, else from the start.
     */
    private void play(int index, int seekTo) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            sendError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        storePosition();
        releasePlayer();
        playlist.setCurrentIndex(index);
        trackIndex = index;
        currentItem = item;
        String cached = item.isRemote() ? AudioCacheService.findCachedFile(item.uri) : null;
        streaming = item.isRemote() && cached == null;
        seekOnPrepared = seekTo >= 0 ? seekTo : savedPosition(item.uri);

        Intent trackChanged = new Intent(PREFIX + "broadcast.TRACK_CHANGED");
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        broadcastManager.sendBroadcast(trackChanged);
        setNowPlayingText(item.title);
        setState(PlayerState.Preparing);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder == null ? item.uri : playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(cached != null ? cached : item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // The error follows Stopped, which the screens answer by clearing the title.
            stop();
            sendError(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (seekOnPrepared > 0) {
            mp.seekTo(seekOnPrepared);
        }
        mp.start();
        setState(PlayerState.Playing);
    }

    /** Goes on by the playlist's repeat and shuffle modes; stops at the end of the list. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (savePosition) {
            storePosition(currentItem.uri, 0);
        }
        if (continuousPlay && playlist != null && playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex(), -1);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        sendError(getString(R.string.error_message, currentItem.title + " (" + what + ", " + extra + ")"));
        return true;
    }

    private void stop() {
        storePosition();
        releasePlayer();
        setState(PlayerState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        handler.removeCallbacks(positionUpdater);
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem);
        broadcastManager.sendBroadcast(intent);

        if (newState == PlayerState.Playing) {
            handler.removeCallbacks(positionUpdater);
            handler.post(positionUpdater);
        }
        if (newState == PlayerState.Preparing || newState == PlayerState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(newState == PlayerState.Stopped);
        }
    }

    /** An ongoing notification that reopens the playlist's screen. */
    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(nowPlayingText)
            .setOngoing(true);
        if (playlist != null && playlist.activityClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.activityClassName);
            open.putExtra("fromNotification", true);
            open.putExtra("TRACK_INDEX", trackIndex);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private SharedPreferences positions() {
        return getSharedPreferences(PREFIX + "AudioService.positions", MODE_PRIVATE);
    }

    /** Saves the position of the track the service is on, when positions are saved. */
    private void storePosition() {
        if (savePosition && prepared) {
            storePosition(currentItem.uri, player.getCurrentPosition());
        }
    }

    private void storePosition(String uri, int ms) {
        positions().edit().putInt(uri, ms).apply();
    }

    private int savedPosition(String uri) {
        return savePosition ? positions().getInt(uri, 0) : 0;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Holds the playlist itself (no copy); a later PLAY indexes into it. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public int getPlayerType() {
        return playerType;
    }

    /** Save each track's position and start a track from its saved position. */
    public void setSavePosition(boolean savePosition) {
        this.savePosition = savePosition;
    }

    /** Go on to the next track when one ends (on by default). */
    public void setContinuousPlay(boolean continuousPlay) {
        this.continuousPlay = continuousPlay;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** The current track plays from a remote URL. */
    public boolean isStreaming() {
        return player != null && streaming;
    }

    /** The current track plays from a file on the device (an asset, a local or a cached file). */
    public boolean isPlayingFromCache() {
        return player != null && !streaming;
    }

    /** @return position in ms, or -1 when there is none */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** @return duration in ms, or -1 when unknown */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
        } else {
            seekOnPrepared = ms;
        }
    }

    /** The item being played or prepared, or AudioItem.empty() */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }
}
