/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, rewind, stream,
 * download, cancel, delete or share it. onCreate inflates the controls and takes the track index
 * from saved state or the launching intent. onStart binds to the audio playback service and the
 * audio cache service and registers three local broadcast receivers, and onStop undoes all of it.
 * User actions go out as service intents or as direct calls on the bound services, and the
 * services' broadcasts come back through the receivers into the seek bar, play/pause buttons,
 * status text and menu visibility. Most decisions compare this screen's playlist and
 * currentTrackIndex with the playlist and track index held by the bound audio service.
 */
package net.norvatec.islamsobhianashid;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Detail screen for a single episode. Its state is split between this activity (playlist,
 * currentTrackIndex and cached views) and the two bound services. Nearly every playback check
 * first asks whether the audio service holds the same playlist and sits on currentTrackIndex. When
 * another playlist or track is playing in the service, this screen shows it only as not playing.
 */
public class Podcast37433_Episode extends AndromoActivity {

    /**
     * View references are looked up lazily with findViewById and then kept. A null field means the
     * view has not been looked up yet or is missing from the layout, so every use checks for null
     * again.
     */
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private TextView statusText;

    /**
     * Visible only while a download of the displayed track reports progress. It is hidden again on
     * completion, cancel or error, and when a track is loaded whose cache state is not
     * DOWNLOADING.
     */
    private ProgressBar downloadProgressBar;

    /**
     * While false, onCreateOptionsMenu removes the share item. When true, the item is pinned to
     * the toolbar with the share icon.
     */
    private boolean shareEnabled = false;

    /**
     * Filled in onCreateOptionsMenu and null before the menu exists. updateMenuItems,
     * updateGotoItem and onPrepareOptionsMenu change their visibility, and each checks for null
     * first.
     */
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Preferred play mode for the play button and context entry 15. onStart overwrites it from
     * PodcastPreferences, so STREAM only holds until the first onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Index into playlist of the episode on screen, or -1 while none is shown. Only loadTrack
     * assigns it from a lookup, and only after the playlist has returned an item for that index.
     * onCreate restores it from the saved bundle key Track.
     */
    private int currentTrackIndex = -1;
    /**
     * Flipped on each blink tick, so the current-time text alternates between visible and
     * invisible.
     */
    private boolean statusVisible;
    private int accentColor;
    /**
     * Tint for the play and pause icons and for the time, status, track and date texts.
     * applyToolbarColor replaces it with the toolbar content color or with the theme's primary
     * color.
     */
    private int textColor = -536870913;
    private LocalBroadcastManager localBroadcastManager;

    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * serviceBinding marks a bindService call whose onServiceConnected has not arrived yet, so
     * onStart does not bind a second time. serviceBound becomes true only once the connection
     * delivers a live service. onStop clears both flags after unbinding, and the cache pair below
     * works the same way.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private AudioService audioService;
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService cacheService;

    private Playlist playlist;

    /**
     * Static, so every instance shares it. While it is false, onPrepareOptionsMenu hides download,
     * cancel and delete, and the context menu leaves out both download entries (ids 11 and 12).
     */
    private static boolean downloadEnabled;
    /**
     * Activity id looked up once in onCreate through AppLabels. loadTrack uses it to fetch the
     * label for its analytics text.
     */
    int podcastId = -1;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast37433_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Receives a vibrant color and a content color, where -1 means no color was found. A missing
     * vibrant color keeps the current backgrounds of the control strip and episode header. The
     * content color is passed to applyToolbarColor unchanged, so a -1 there makes it fall back to
     * the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int contentColor) {
        if (vibrantColor != -1) {
            accentColor = vibrantColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(accentColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(accentColor);
            }
        }
        applyToolbarColor(contentColor);
    }

    /**
     * Adds an entry only if its id is not already in the menu, which keeps a rebuilt context menu
     * free of duplicates. Every entry goes into group 0 with no ordering.
     */
    private static void addMenuItem(ContextMenu menu, int menuItemId, int menuItemLabel) {
        if (menu.findItem(menuItemId) == null)
            menu.add(0, menuItemId, Menu.NONE, menuItemLabel);
    }

    /**
     * Sets textColor and tints the player controls with it. For color -1 it resolves the
     * toolbar_theme attribute and uses that theme's primary color. If the attribute resolves to 0,
     * textColor keeps its previous value and that value is applied again. Any other color is used
     * directly.
     */
    private void applyToolbarColor(int color) {
        int resourceId;
        if (color == -1) {
            resourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainThemeColors(this, resourceId));
                textColor = color;
            }
        } else {
            textColor = color;
        }

        // SRC_IN replaces the icon's own colors with textColor while keeping its shape, so play
        // and pause match the texts below.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrentText = (TextView) findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(textColor);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(textColor);
        }
        TextView timeTotalText = (TextView) findViewById(R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setTextColor(textColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(textColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(textColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Runs on each return to the foreground, after onCreate. It reloads the displayed track, binds
     * both services and registers the receivers. onStop undoes the binding and the registration,
     * so each start sets them up again.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The playlist is kept across stops and fetched from the shared manager only while none is
        // held. The track index comes from currentTrackIndex when a track was already shown, and
        // otherwise from the TRACK_INDEX extra of the launching intent.
        if (playlist == null) {
            playlist = Podcast37433_PlaylistManager.getSharedPlaylist();
        }
        if (playlist != null) {
            if (currentTrackIndex != -1)
                loadTrack(currentTrackIndex);
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                        loadTrack(trackIndex);
                }
            }
        }
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The START intent with player type 2 is bound with BIND_AUTO_CREATE, which creates the
        // service if needed. The result arrives asynchronously in audioConnection, and
        // audioService stays null until then.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("net.norvatec.islamsobhianashid.audio.action.START", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("net.norvatec.islamsobhianashid.extra.PLAYER_TYPE", 2);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it. BIND_IMPORTANT raises its priority while it is bound. Its cache files are set up in
        // cacheConnection once the binding completes.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent startIntent = new Intent("net.norvatec.islamsobhianashid.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            // Taken when the cache service is still bound from an earlier start. It switches the
            // service to the shared cache file and merges this podcast's file, the same steps
            // cacheConnection performs on a fresh binding.
            cacheService.changeCacheFile("audio_cache.dat");
            cacheService.mergeCache("Podcast37433_cache.dat");
        }

        // Each receiver is registered with the local broadcast manager only while its field is
        // null. onStop unregisters the receivers and nulls the fields, which keeps one
        // registration per start.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.norvatec.islamsobhianashid.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.norvatec.islamsobhianashid.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.norvatec.islamsobhianashid.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.norvatec.islamsobhianashid.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.norvatec.islamsobhianashid.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.norvatec.islamsobhianashid.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("net.norvatec.islamsobhianashid.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("net.norvatec.islamsobhianashid.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("net.norvatec.islamsobhianashid.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.norvatec.islamsobhianashid.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("net.norvatec.islamsobhianashid.AudioCache.broadcast.LOADED");
            intentFilter.addAction("net.norvatec.islamsobhianashid.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("net.norvatec.islamsobhianashid.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("net.norvatec.islamsobhianashid.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("net.norvatec.islamsobhianashid.AudioCache.broadcast.DELETED");
            intentFilter.addAction("net.norvatec.islamsobhianashid.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("net.norvatec.islamsobhianashid.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

        // audioService is usually still null here because binding is asynchronous. In that case
        // this call changes nothing, and onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set here because onStart, which runs next, registers the receivers through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast37433_activity_title);

        // The control strip is a ViewStub filled with the episode_controls layout.
        // setInflatedId(NO_ID) lets the inflated root keep the id from its own layout. If
        // inflation yields no view, the stub is hidden.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.episode_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedView = musicControlsStub.inflate();
            if (inflatedView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Registering play, pause and the surrounding buttons area for context menus makes a long
        // press on any of them open the playback context menu.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (podcastId == -1) {
            podcastId = AppLabels.getActivityId(this, "net.norvatec.islamsobhianashid.Podcast37433");
        }

        // Restores the index saved by onSaveInstanceState. loadTrack does nothing while playlist
        // is null, which is the case in a fresh onCreate. onStart then fetches the shared playlist
        // and loads the index.
        if (savedInstanceState != null) {
            currentTrackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && currentTrackIndex != -1)
                loadTrack(currentTrackIndex);
        }

        // Taken only when a playlist is already held and no index was restored. The track then
        // comes from the TRACK_INDEX extra, read again from a freshly fetched shared playlist.
        if (playlist != null && currentTrackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast37433_PlaylistManager.getSharedPlaylist();

                loadTrack(trackIndex);
            }
        }

        final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Tints the controls with the theme color right away. onToolbarSwatchReady may later
        // replace it with a content color.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    /**
     * Only the index is saved, because onStart fetches the playlist again from the shared manager.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", currentTrackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Shows the episode at trackIndex and makes it the current one for every other method. If
     * playlist is null or has no item at that index, nothing changes, not even currentTrackIndex.
     * Afterwards it refreshes cache status, download bar, saved position, duration, menus and play
     * state, in that order. This order lets syncWithService replace the cache status set here with
     * the live player state.
     */
    private void loadTrack(int trackIndex) {
        String title;
        String description;
        String date;
        String dateText;
        String artist;
        TextView titleText;
        TextView trackText;
        TextView dateTextView;
        TextView descriptionText;
        TextView artistHeadingText;
        View artistLine;
        TextView artistText;

        if (playlist != null) {
            AudioItem trackItem = playlist.getItem(trackIndex);
            if (trackItem != null) {
                currentTrackIndex = trackIndex;
                title = trackItem.title;
                description = trackItem.description;
                date = trackItem.date;
                dateText = "";
                // A null or empty date hides the date view. A date that DateParser can read is
                // shown relative to now with minute resolution in abbreviated form, so a date 90
                // seconds old reads as one minute ago. Text it cannot parse is shown as given.
                if (date != null && date.length() > 0) {
                    Date dateObject = DateParser.parse(date);
                    Date currentDate = new Date();
                    if (dateObject != null) {
                        dateText = DateUtils.getRelativeTimeSpanString(dateObject.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateText = date;
                    }
                }
                // artist is set to an empty string, so the artist heading, line and text below are
                // hidden for every track.
                artist = "";

                titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                trackText = (TextView) findViewById(R.id.track_text);
                // The track position is one-based for display: index 2 in a ten-item playlist
                // fills x_of_y with 3 and 10.
                if (currentTrackIndex != -1 && playlist != null) {
                    String trackNumberText = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackNumberText);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                dateTextView = (TextView) findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(dateText);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }

                descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    if (description == null)
                        descriptionText.setText(getString(R.string.no_description));
                    else
                        descriptionText.setText(description);
                }

                artistHeadingText = (TextView) findViewById(R.id.artist_heading);
                artistLine = findViewById(R.id.artist_line);
                artistText = (TextView) findViewById(R.id.artist_text);

                if (artist.length() > 0) {
                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // The status comes from the cache first. The download bar is kept only while this
                // track is downloading, because the progress receiver ignores every other URI.
                updateCacheStatus(trackItem.uri);

                if (getCacheState(trackItem.uri) != CacheItem.Status.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Shows the saved position from the cache, or 0:00. While no cache service is
                // bound this is skipped, and cacheConnection restores the position later.
                restoreProgress(trackItem.uri);

                // The item duration is in seconds, but the seek bar works in milliseconds: a
                // 245-second episode gives a max of 245000. A duration of 0 or less leaves the
                // total time and the max as they were, and updateSeekBar sets them from the player
                // once it is prepared on this track.
                if (trackItem.duration > 0) {
                    setTotalTime(TimeFormat.formatSeconds(trackItem.duration));
                    if (getSeekBar() != null)
                        seekBar.setMax(trackItem.duration * 1000);
                }

                // Menu visibility and the play/pause state depend on currentTrackIndex, so they
                // are refreshed only after it has changed.
                updateGotoItem();
                updateMenuItems();
                syncWithService();

                getActivityTitleForAnalytics();

                String labelName = AppLabels.getLabel(this, podcastId);
                StringBuilder podcastAnalyticsLabelBuilder = new StringBuilder();
                podcastAnalyticsLabelBuilder.append("Podcast");
                podcastAnalyticsLabelBuilder.append(" (");
                podcastAnalyticsLabelBuilder.append(labelName);
                podcastAnalyticsLabelBuilder.append(")");
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * saveCache runs before the unbinding below because cacheService is nulled there. Unbinding
     * releases this screen's hold on both services. The cache service keeps running because
     * onStart also started it.
     */
    @Override
    public void onStop() {
        super.onStop();
        AudioCacheService.saveCache(this, cacheService);

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        // Clearing the cached status and seek bar views makes the next use look them up again. It
        // also ends progressUpdater on its next tick, because that runnable requires seekBar.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void setCurrentTime(String time) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(time);
        }
    }

    /**
     * Starts playback, or a download, of the displayed track. The parameter shadows the field, so
     * entry 14 can force STREAM while the play button passes the preference. Nothing happens
     * unless currentTrackIndex is valid for the playlist. Local files and assets get a PLAY
     * intent. Remote files get one when they are cached or the mode is STREAM, and otherwise a
     * download starts when canDownload allows it.
     */
    private void playEpisode(PlayerType playerType) {
        if (playlist != null && playlist.isValidIndex(currentTrackIndex)) {

            // Gives the service this playlist, player type 2 and continuous play before the PLAY
            // intent is sent. This is skipped while the service is not bound, and the intent alone
            // then starts it.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setContinuousPlay(true);
            }

            AudioItem audioItem = playlist.getItem(currentTrackIndex);
            if (audioItem != null) {
                // Local files and assets always play directly. Live streams and other items that
                // are not remote files are not played from this screen. The remaining items
                // depend on the cache.
                if (audioItem.isLocal() || audioItem.isAsset()) {
                    Intent playIntent = new Intent("net.norvatec.islamsobhianashid.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("net.norvatec.islamsobhianashid.extra.TRACK_INDEX", currentTrackIndex);
                    playIntent.putExtra("net.norvatec.islamsobhianashid.extra.PLAYER_TYPE", 2);
                    // The start position is the seek bar's progress in milliseconds, so a position
                    // dragged while stopped is where playback begins. The same value is written to
                    // the cache as the track's saved progress.
                    int pos = getSeekPosition();
                    playIntent.putExtra("net.norvatec.islamsobhianashid.extra.SEEK_TO", pos);
                    if (cacheService != null) {
                        cacheService.setProgress(audioItem.uri, pos);
                    }
                    setStatusText(CacheItem.Status.PLAYING);
                    startAndBind(playIntent);
                } else if (audioItem.isLiveStream() || !audioItem.isRemoteFile()) {
                    // Do nothing
                } else {
                    if (cacheService != null) {
                        if (cacheService.isCached(audioItem.uri)) {
                            Intent playIntent = new Intent("net.norvatec.islamsobhianashid.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("net.norvatec.islamsobhianashid.extra.TRACK_INDEX", currentTrackIndex);
                            playIntent.putExtra("net.norvatec.islamsobhianashid.extra.PLAYER_TYPE", 2);
                            int pos = getSeekPosition();
                            playIntent.putExtra("net.norvatec.islamsobhianashid.extra.SEEK_TO", pos);
                            cacheService.setProgress(audioItem.uri, pos);
                            // The status reflects how the service is already handling this file:
                            // STREAMING if it is streaming the same URI, otherwise PLAYING.
                            setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                            startAndBind(playIntent);
                        } else if (playerType == PlayerType.STREAM) {
                            Intent playIntent = new Intent("net.norvatec.islamsobhianashid.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("net.norvatec.islamsobhianashid.extra.TRACK_INDEX", currentTrackIndex);
                            playIntent.putExtra("net.norvatec.islamsobhianashid.extra.PLAYER_TYPE", 2);
                            int pos = getSeekPosition();
                            playIntent.putExtra("net.norvatec.islamsobhianashid.extra.SEEK_TO", pos);
                            cacheService.setProgress(audioItem.uri, pos);
                            // The reverse case: PLAYING only when the service already plays this
                            // URI from the cache, otherwise STREAMING.
                            setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ? CacheItem.Status.PLAYING : CacheItem.Status.STREAMING);
                            startAndBind(playIntent);
                        } else if (canDownload(audioItem.uri)) {
                            final String uri = audioItem.uri;

                            if (uri != null && uri.length() > 0) {
                                // The saved position is written before the download starts. A
                                // false return from downloadAudio means the download did not
                                // start, and a toast reports it.
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    cacheService.setProgress(audioItem.uri, getSeekPosition());
                                    if (!cacheService.downloadAudio(uri, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Handler for the play button. It uses the preferred mode held in playerType.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            playEpisode(playerType);
            getActivityTitleForAnalytics();
        }
    }

    private PlayClickListener playListener = new PlayClickListener();

    /**
     * Keeps references to the four items whose visibility changes later; onPrepareOptionsMenu sets
     * their first visibility. The base class finishes building the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Toolbar menu actions. Several mirror context menu entries (stop is 17, rewind 18, download
     * 12 and delete 19), so each pair has to be changed together.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Shows the playlist's current track. A current index of -1 shows a toast and leaves
            // the screen as it is.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1)
                        loadTrack(index);
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.stop:
                // STOP is sent only when the service holds this playlist, even if it is playing a
                // different track of it. Playback of another playlist is never stopped from here.
                if (isPlaylistActive()) {
                    intent = new Intent("net.norvatec.islamsobhianashid.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                // Rewinds the service to 0 and clears the saved progress of the playlist's current
                // item, which may differ from the displayed track. The seek bar is reset only when
                // the service is on the displayed track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentAudioItem = playlist.getCurrentItem();
                        if (currentAudioItem != null) {
                            cacheService.setProgress(currentAudioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.download:
                // A bound cache service takes the call directly. Otherwise a DOWNLOAD intent
                // starts the service with the URI and AUTOPLAY set to false.
                if (cacheService != null) {
                    cacheService.downloadAudio(getCurrentFile(), false);
                } else {
                    intent = new Intent("net.norvatec.islamsobhianashid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.norvatec.islamsobhianashid.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("net.norvatec.islamsobhianashid.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("net.norvatec.islamsobhianashid.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.norvatec.islamsobhianashid.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case R.id.share:
                // The shared text is the title, an optional parenthesised list of author, album
                // and date, a space and the URI. With author A, album S and no date it reads T (A,
                // S) U. The result fills the listening_to string.
                String title = "";
                String shareText = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrackIndex);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        String shareTitle = audioItem.title;
                        String author = audioItem.author;
                        String source = audioItem.album;
                        String date = audioItem.date;

                        int authorLength = author != null ? author.length() : 0;
                        int sourceLength = source != null ? source.length() : 0;
                        int dateLength = date != null ? date.length() : 0;

                        // The parenthesis opens when any of author, album or date is non-empty,
                        // but the date inside it is added only if DateParser reads it. An item
                        // with only an unreadable date therefore ends up with empty parentheses.
                        if (authorLength > 0 || sourceLength > 0 || dateLength > 0)
                            shareTitle += " (";
                        if (authorLength > 0) {
                            shareTitle += author;
                            if (sourceLength > 0) {
                                shareTitle += ", " + source;
                            }
                            if (dateLength > 0) {
                                Date dateObject = DateParser.parse(date);
                                if (dateObject != null)
                                    shareTitle = shareTitle + ", " + DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else if (sourceLength > 0) {
                            shareTitle += source;
                            if (dateLength > 0) {
                                Date dateObject = DateParser.parse(date);
                                if (dateObject != null)
                                    shareTitle = shareTitle + ", " + DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else if (dateLength > 0) {
                            Date dateObject = DateParser.parse(date);
                            if (dateObject != null)
                                shareTitle = shareTitle + DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                        if (authorLength > 0 || sourceLength > 0 || dateLength > 0)
                            shareTitle = shareTitle + ")";

                        shareTitle += " ";

                        shareTitle += uri;

                        title = shareTitle;
                    }
                    // If the playlist has no item at currentTrackIndex, title is still empty and
                    // the shared text carries no episode details. With no playlist at all, the
                    // activity title is used.
                    shareText = title;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(intent);
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Called before the menu is shown. Go to current track appears only when the service holds
     * this same playlist and its current index is set and differs from the track on screen.
     * Download needs a remote, uncached file that canDownload allows. Cancel needs that file
     * queued or downloading, and delete needs a cached remote file.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                goToCurrentTrackItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != currentTrackIndex);
            } else {
                goToCurrentTrackItem.setVisible(false);
            }
        }
        if (downloadEnabled && cacheService != null && playlist != null) {
            String uri = getCurrentFile();

            AudioItem audioItem = playlist.getItem(currentTrackIndex);
            boolean nonLocalNotCached = audioItem != null && audioItem.isRemoteFile() && !cacheService.isCached(uri);

            if (downloadItem != null) {
                downloadItem.setVisible(nonLocalNotCached && canDownload(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(nonLocalNotCached && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioItem != null && audioItem.isRemoteFile() && cacheService.isCached(getCurrentFile()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the long-press menu for the play, pause and buttons views. onContextItemSelected
     * matches the numeric ids 11 to 19. With either service unbound, only the header is shown.
     * addMenuItem skips ids that are already present.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService == null || playlist == null) {
            return;
        }

        AudioItem audioItem = playlist.getItem(currentTrackIndex);

        // For a remote file not in the cache, it offers downloading, cancelling and streaming,
        // plus pause and stop when the service is on this track, but no play entry.
        if (audioItem != null && audioItem.isRemoteFile() && !cacheService.isCached(getCurrentFile())) {
            if (downloadEnabled && canDownload(getCurrentFile())) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentFile())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            // Stream is offered only when the cache status is none of STREAMING, DOWNLOADING,
            // DOWNLOADED, PLAYING or PAUSED, so it stays hidden while the file is already in use.
            String filePath = getCurrentFile();
            CacheItem.Status cacheState = cacheService != null ? cacheService.getStatus(filePath) : CacheItem.Status.NONE;
            if (cacheState != CacheItem.Status.STREAMING &&
                    cacheState != CacheItem.Status.DOWNLOADING &&
                    cacheState != CacheItem.Status.DOWNLOADED &&
                    cacheState != CacheItem.Status.PLAYING &&
                    cacheState != CacheItem.Status.PAUSED) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }

            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        } else if (audioService == null) {
            // With no audio service, isPlayingCurrentTrack is false, so the condition holds and
            // play is the only playback entry.
            if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                addMenuItem(menu, 15, R.string.audio_context_menu_play);
            }
        } else {
            if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                addMenuItem(menu, 15, R.string.audio_context_menu_play);
            }
            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }

        // Rewind is offered whenever the seek bar is past 0, and delete whenever the file is
        // cached, whichever branch ran above.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }

        if (cacheService.isCached(getCurrentFile())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Dispatches the numeric context entries created in onCreateContextMenu. Unknown ids go to the
     * base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrackIndex);
                    if (audioItem != null) {
                        // A fresh request code keeps this PendingIntent from being matched to an
                        // earlier one with the same intent, which Android would otherwise reuse.
                        // The intent is passed along with the download.
                        int requestCode = RequestCodeGenerator.next();
                        PendingIntent pendingIntent = Podcast37433.pendingPlayIntent(this, playlist, currentTrackIndex, audioItem.title, requestCode);
                        if (cacheService != null) {
                            cacheService.downloadFile(getCurrentFile(), false, true, pendingIntent);
                        } else {
                            intent = new Intent("net.norvatec.islamsobhianashid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.norvatec.islamsobhianashid.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("net.norvatec.islamsobhianashid.extra.AUTOPLAY", true);
                            intent.putExtra("net.norvatec.islamsobhianashid.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12:
                if (cacheService != null) {
                    cacheService.downloadAudio(getCurrentFile(), false);
                } else {
                    intent = new Intent("net.norvatec.islamsobhianashid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.norvatec.islamsobhianashid.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("net.norvatec.islamsobhianashid.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            // Entry 14 streams regardless of the preferred mode, while entry 15 uses the
            // preference.
            case 14:
                playEpisode(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case 15:
                playEpisode(playerType);
                getActivityTitleForAnalytics();
                return true;
            case 16:
                if (isPlayingCurrentTrack())
                    pause();
                return true;
            case 17:
                if (isPlaylistActive()) {
                    intent = new Intent("net.norvatec.islamsobhianashid.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentAudioItem = playlist.getCurrentItem();
                        if (currentAudioItem != null) {
                            cacheService.setProgress(currentAudioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("net.norvatec.islamsobhianashid.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.norvatec.islamsobhianashid.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pause();
        }
    }

    private PauseClickListener pauseListener = new PauseClickListener();

    /**
     * Receives the audio service. If the binder's reference yields null, serviceBound stays false
     * and nothing is updated. When this screen holds a playlist, the two are reconciled: the
     * service's copy is adopted if it is the same playlist. This one is handed over if the
     * service's copy is empty, or if it differs and is not preparing, playing or paused.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            AudioBinder audioBinder = (AudioBinder) binder;
            audioService = (AudioService) audioBinder.serviceReference.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;
            updateSeekBar();

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance means later getCurrentIndex checks read the
                    // service's copy.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else {
                        // A different playlist is replaced only when the service is idle with it,
                        // so playback started elsewhere continues.
                        if (servicePlaylist.playerState != AudioService.PlayerState.Preparing &&
                                servicePlaylist.playerState != AudioService.PlayerState.Playing &&
                                servicePlaylist.playerState != AudioService.PlayerState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Menu visibility depends on the service, so the menu is rebuilt now that the
                // service is bound.
                supportInvalidateOptionsMenu();

                // If the service is paused on the shown track, the time text starts blinking right
                // away instead of waiting for the next state broadcast.
                if (audioService != null) {
                    if (playlist.getCurrentIndex() == currentTrackIndex) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            AudioItem playlistItem = playlist.getCurrentItem();
                            if (playlistItem != null && playlistItem.isSameAs(audioService.getCurrentItem())) {
                                startStatusBlink();
                            }
                        }
                    }
                }
            } else {
                // With no playlist of its own, this screen adopts the service's playlist only when
                // it is non-empty, was started with player type 2, and its activityClassName
                // equals this class's name or its id occurs in that name. It then shows the
                // service's current track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String className = Podcast37433_Episode.this.getClass().getName();
                        if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.id)) {
                            playlist = servicePlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Receives the cache service. The shared cache file is selected and this podcast's file merged
     * into it before any status is read. Saved progress is restored only when the audio service is
     * not on this same track, because in that case updateSeekBar shows the live position instead.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            AudioBinder audioBinder = (AudioBinder) binder;
            cacheService = (AudioCacheService) audioBinder.serviceReference.get();
            cacheBound = true;

            if (cacheService != null) {
                cacheService.changeCacheFile("audio_cache.dat");
                cacheService.mergeCache("Podcast37433_cache.dat");

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrackIndex);
                    if (audioItem != null) {
                        updateCacheStatus(audioItem.uri);
                        boolean samePlaylistAndIndex = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrackIndex;
                        if (!samePlaylistAndIndex) {
                            restoreProgress(audioItem.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Both checks return false while the cache service is unbound. isDownloading covers only an
     * active download, while isQueuedOrDownloading also counts one waiting in the queue.
     * onPrepareOptionsMenu and the context menu use the wider check, updateMenuItems the narrower
     * one.
     */
    private boolean isDownloading(String filePath) {
        if (cacheService == null) {
            return false;
        }
        return cacheService.getStatus(filePath) == CacheItem.Status.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String filePath) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.Status status = cacheService.getStatus(filePath);
        return status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
    }

    /**
     * Returns NONE when the cache service is unbound, so callers such as loadTrack treat the track
     * as not downloading.
     */
    private CacheItem.Status getCacheState(String filePath) {
        if (cacheService != null) {
            return cacheService.getStatus(filePath);
        }
        return CacheItem.Status.NONE;
    }

    // Prefers the status known to the cache service; falls back to the given status when there is none.
    private CacheItem.Status resolveCacheState(String filePath, CacheItem.Status fallback) {
        CacheItem.Status cacheState;
        if (cacheService != null) {
            cacheState = cacheService.getStatus(filePath);
        } else {
            cacheState = CacheItem.Status.NONE;
        }
        if (cacheState != CacheItem.Status.NONE) {
            return cacheState;
        }
        return fallback;
    }

    /**
     * A file can be downloaded unless it is queued, downloading, downloaded or playing, so any
     * other status, NONE included, allows it. With no cache service bound the answer is no.
     */
    private boolean canDownload(String filePath) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.Status status = cacheService.getStatus(filePath);
        return status != CacheItem.Status.QUEUED &&
                status != CacheItem.Status.DOWNLOADING &&
                status != CacheItem.Status.DOWNLOADED &&
                status != CacheItem.Status.PLAYING;
    }

    /**
     * Null or empty paths never match, so a broadcast without a file never matches the result of
     * getCurrentFile when no track is shown.
     */
    private boolean isCurrentFile(String filePath) {
        return filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFile());
    }

    /**
     * URI of the displayed track, or an empty string when there is no playlist or no item at
     * currentTrackIndex. Cache calls then receive that empty string as their key.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem trackItem = playlist.getItem(currentTrackIndex);
            if (trackItem != null) {
                return trackItem.uri;
            }
        }
        return "";
    }

    /**
     * Seek bar progress in milliseconds, or 0 when the layout has no seek bar.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Brings download, cancel and delete visibility in line with the cache. It asks for a menu
     * rebuild once, and only if an item changed, so progress broadcasts do not rebuild the menu
     * each time. Without a bound cache service or a playlist, all three items are hidden. Cancel
     * here follows isDownloading, so a queued download shows no cancel item until it starts.
     */
    private void updateMenuItems() {
        boolean refreshMenu = false;
        if (cacheService != null && playlist != null) {
            String uri = getCurrentFile();

            AudioItem audioItem = playlist.getItem(currentTrackIndex);
            boolean nonLocalNotCached = audioItem != null && audioItem.isRemoteFile() && !cacheService.isCached(uri);

            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean shouldBeVisible = nonLocalNotCached && canDownload(uri);
                if (isVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    refreshMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = nonLocalNotCached && isDownloading(uri);
                if (isVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    refreshMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean shouldBeVisible = audioItem != null && audioItem.isRemoteFile() && cacheService.isCached(getCurrentFile());
                if (isVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    refreshMenu = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                refreshMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                refreshMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                refreshMenu = true;
            }
        }
        if (refreshMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    private void updateGotoItem() {
        if (goToCurrentTrackItem != null) {
            boolean isVisible = goToCurrentTrackItem.isVisible();
            // Go to current track shows when the service holds this playlist and the playlist's
            // current index differs from the displayed one. A currentTrackIndex of -1 hides it.
            boolean shouldBeVisible = audioService != null && currentTrackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
            if (isVisible != shouldBeVisible) {
                goToCurrentTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Does nothing while the cache service is unbound, which leaves the previous status text in
     * place.
     */
    private void updateCacheStatus(String filePath) {
        if (cacheService != null) {
            setStatusText(cacheService.getStatus(filePath));
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * A saved progress of 0 or less shows the start, so a track without one does not keep the
     * position of the track shown before.
     */
    private void restoreProgress(String filePath) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(filePath);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormat.formatMillis(progress));
            } else {
                resetProgress();
            }
        }
    }

    /**
     * Pauses only when the service is on the displayed track of this playlist; otherwise the tap
     * is ignored. The cache is marked PAUSED before the PAUSE intent is sent, so status reads from
     * the cache already show it when the state broadcast arrives.
     */
    private void pause() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrackIndex) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentFile(), CacheItem.Status.PAUSED);
            }
            Intent pauseIntent = new Intent("net.norvatec.islamsobhianashid.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * The three checks differ in scope. isPlaylistActive needs only the same playlist in the
     * service, and isPlayingCurrentTrack also needs the service's track index to equal the shown
     * one. isCurrentTrack compares the playlist's own current index and needs no service.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrackIndex;
    }

    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == currentTrackIndex;
    }

    /**
     * Starts the service with the intent so it runs on its own, then binds unless it is already
     * bound. When it is already bound, no new onServiceConnected will come, so the seek bar is
     * refreshed here instead.
     */
    private void startAndBind(Intent intent) {
        startService(intent);

        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Exactly one of play and pause is visible. A tap anywhere on the buttons area does what the
     * visible button does: pause while playing, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(!isPlaying ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Maps the service's current state onto the controls, the same mapping the STATE_CHANGED
     * broadcast uses. Playing refreshes the seek bar and shows the cache status or PLAYING, Paused
     * blinks the time, Stopped resets progress, and Preparing shows buffering only for a remote
     * file not in the cache. Unlike the broadcast, it does not check that the service is on this
     * track.
     */
    private void syncWithService() {
        if (audioService != null) {
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);

            AudioService.PlayerState state = audioService.getState();
            if (state == AudioService.PlayerState.Playing) {
                updateSeekBar();
                stopStatusBlink();
                setStatusText(resolveCacheState(getCurrentFile(), CacheItem.Status.PLAYING));
            } else if (state == AudioService.PlayerState.Paused) {
                startStatusBlink();
                setStatusText(CacheItem.Status.PAUSED);
            } else if (state == AudioService.PlayerState.Stopped) {
                resetProgress();
                stopStatusBlink();
                setStatusText(resolveCacheState(getCurrentFile(), CacheItem.Status.STOPPED));
            } else if (state == AudioService.PlayerState.Preparing) {
                stopStatusBlink();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrackIndex);
                    if (audioItem != null && audioItem.isRemoteFile() &&
                            (cacheService == null || !cacheService.isCached(audioItem.uri))) {
                        showStatus(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    private void startStatusBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stopping also forces the time text visible, because a tick may have left it hidden. Nothing
     * happens until the time view has been looked up.
     */
    private void stopStatusBlink() {
        if (blinkTimer != null && timeCurrentText != null) {
            blinkTimer.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the seek bar again on every call, since onStop clears the field. When the service is
     * prepared on the shown track, the max and position come from the player, and a refresh one
     * second later is scheduled while it plays. Otherwise the bar shows the cache's saved progress
     * for the track. With no bound service, nothing changes.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean samePlaylistAndIndex = samePlaylist && audioService.trackIndex == currentTrackIndex;
            if (audioService.isPrepared() && samePlaylistAndIndex) {
                seekBar.setMax(audioService.getDuration());
                int pos = audioService.getPosition();
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.formatMillis(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                String durationString = duration > 0 ? TimeFormat.formatMillis(duration) : "0:00";
                setTotalTime(durationString);
                // Each call may post another progressUpdater, and the updater posts itself again
                // only while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Without a cache service or an item, the bar goes to 0 but the time text is left
                // as it was.
                AudioItem audioItem = playlist != null ? playlist.getItem(currentTrackIndex) : null;
                if (cacheService != null && audioItem != null) {
                    int progress = cacheService.getProgress(audioItem.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.formatMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // The listener is replaced on each call, and only user drags act. A drag seeks the
            // player when it is on this track and records the position in the cache when bound, so
            // the next play starts there even if nothing is playing.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean samePlaylistAndIndex = samePlaylist && audioService.trackIndex == currentTrackIndex;
                        if (samePlaylistAndIndex) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.formatMillis(progress));
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Pause shows only when the service is playing this very track.
            updatePlayPauseButtons(audioService.isPlaying() && samePlaylistAndIndex);
        }
    }

    private void resetProgress() {
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * STOPPED and READY clear the text, and every other status shows the label from getLabel.
     */
    private void setStatusText(CacheItem.Status cacheState) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (cacheState != CacheItem.Status.STOPPED && cacheState != CacheItem.Status.READY) {
                statusText.setText(cacheState.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }

    private void showStatus(String status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(status);
        }
    }

    // Toggles the current time text on each tick while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
                statusVisible = !statusVisible;
            }
        }
    });

    /**
     * Used only to delay restoring the status after a delete.
     */
    private Handler handler = new Handler();
    /**
     * Refreshes the seek bar and time once a second. It posts itself again only while the service
     * reports playing, so pausing or stopping ends the chain until the next updateSeekBar starts
     * it. A null seekBar after onStop, or an unbound service, also ends it. A paused player still
     * gets one last refresh.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean hasPlaylist = playlist != null;
                    boolean samePlaylist = hasPlaylist && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean samePlaylistAndIndex = samePlaylist && audioService.trackIndex == currentTrackIndex;
                    if (samePlaylistAndIndex) {
                        int pos = audioService.getPosition();
                        if (pos > 0) {
                            seekBar.setProgress(pos);
                            setCurrentTime(TimeFormat.formatMillis(pos));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        finish();

        super.onBackPressed();
    }

    /**
     * Handles broadcasts from the audio service while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.norvatec.islamsobhianashid.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.norvatec.islamsobhianashid.extra.STATE");
                int servicePlayerType = intent.getIntExtra("net.norvatec.islamsobhianashid.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("net.norvatec.islamsobhianashid.extra.CURRENT_ITEM");
                // A state change applies only when the service runs player type 2, the playlist's
                // current index is the shown track, and the broadcast item is the same as the
                // playlist's current item. Any other state change, such as another track or
                // playlist playing, resets this screen to not playing. The state extra must name a
                // PlayerState constant, because valueOf throws otherwise.
                if (servicePlayerType == 2 &&
                        playlist != null && currentItem != null &&
                        playlist.getCurrentIndex() == currentTrackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem())) {
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                    updatePlayPauseButtons(state == AudioService.PlayerState.Playing);
                    if (state == AudioService.PlayerState.Playing) {
                        updateSeekBar();
                        stopStatusBlink();
                        setStatusText(resolveCacheState(getCurrentFile(), CacheItem.Status.PLAYING));
                    } else if (state == AudioService.PlayerState.Paused) {
                        startStatusBlink();
                        setStatusText(CacheItem.Status.PAUSED);
                    } else if (state == AudioService.PlayerState.Stopped) {
                        resetProgress();
                        stopStatusBlink();
                        setStatusText(resolveCacheState(getCurrentFile(), CacheItem.Status.STOPPED));
                    } else if (state == AudioService.PlayerState.Preparing) {
                        stopStatusBlink();
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(currentTrackIndex);
                            if (audioItem != null && audioItem.isRemoteFile() &&
                                    (cacheService == null || !cacheService.isCached(audioItem.uri))) {
                                showStatus(getString(R.string.buffering));
                            }
                        }
                    }
                    // After a Playing state, the go-to-current item is checked again because the
                    // current track may have moved.
                    if (AudioService.PlayerState.valueOf(stateName) == AudioService.PlayerState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopStatusBlink();
                }
            } else if ("net.norvatec.islamsobhianashid.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions for another file are ignored. The position is in milliseconds and is
                // also written to the cache, so it survives leaving the screen.
                String filePath = intent.getStringExtra("net.norvatec.islamsobhianashid.extra.FILE");
                if (isCurrentFile(filePath)) {
                    int pos = intent.getIntExtra("net.norvatec.islamsobhianashid.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.formatMillis(pos));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(filePath, pos);
                    }
                }
            } else if ("net.norvatec.islamsobhianashid.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The episode screen shows no now-playing text.
            } else if ("net.norvatec.islamsobhianashid.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track when it differs from the shown one. A
                // missing extra gives -1.
                int trackIndex = intent.getIntExtra("net.norvatec.islamsobhianashid.extra.TRACK_INDEX", -1);
                if (trackIndex != currentTrackIndex) {
                    loadTrack(trackIndex);
                }
            } else if ("net.norvatec.islamsobhianashid.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the service is bound.
                if (audioService != null) {
                    setStatusText(CacheItem.Status.ERROR);
                }
            }
        }
    }

    /**
     * Handles the file downloader's broadcasts. Each one is ignored unless its FROM_URI equals the
     * displayed track's URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.norvatec.islamsobhianashid.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("net.norvatec.islamsobhianashid.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFile()))
                    return;

                long progress = intent.getLongExtra("net.norvatec.islamsobhianashid.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("net.norvatec.islamsobhianashid.extra.TOTAL_BYTES", 0);

                String status;
                // With a known total, both values go to the progress bar in kilobytes through
                // TimeFormat.toKilobytes, and the bar hides once current reaches total. A total of
                // 0 or less means the size is unknown, so only the bytes received so far are shown
                // as text.
                if (total > 0) {
                    status = TimeFormat.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
                    showStatus(status);
                    final int currentKb = TimeFormat.toKilobytes(progress);
                    final int totalKb = TimeFormat.toKilobytes(total);

                    if (downloadProgressBar == null) {
                        downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgressBar != null) {
                        downloadProgressBar.setMax(totalKb);
                        downloadProgressBar.setProgress(currentKb);
                        downloadProgressBar.setVisibility(currentKb < totalKb ? View.VISIBLE : View.GONE);
                    }
                } else {
                    status = TimeFormat.formatByteSize(context, progress, context.getString(R.string.downloading_x_bytesize));
                    showStatus(status);
                }
                updateMenuItems();
            } else if ("net.norvatec.islamsobhianashid.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from_uri = intent.getStringExtra("net.norvatec.islamsobhianashid.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 && from_uri.equals(getCurrentFile())) {
                    setStatusText(CacheItem.Status.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("net.norvatec.islamsobhianashid.FileDownloader.broadcast.ERROR".equals(action)) {
                String from_uri = intent.getStringExtra("net.norvatec.islamsobhianashid.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 && from_uri.equals(getCurrentFile())) {
                    // An error message from the sender is shown in the error_message format.
                    // Without one, the generic ERROR label is used.
                    String errorMessage = intent.getStringExtra("net.norvatec.islamsobhianashid.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatus(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.Status.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts for the displayed track. LOADED alone is not tied to a URI
     * and reacts only to the two cache file names used here.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.norvatec.islamsobhianashid.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.norvatec.islamsobhianashid.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast37433_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("net.norvatec.islamsobhianashid.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String from_uri = intent.getStringExtra("net.norvatec.islamsobhianashid.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 && from_uri.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else if ("net.norvatec.islamsobhianashid.AudioCache.broadcast.DOWNLOADED".equals(action) || "net.norvatec.islamsobhianashid.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Finished downloads and files already in the cache are treated alike: the bar is
                // hidden, DOWNLOADED is shown and that status is stored. If the service is on this
                // track, its live position is stored along with the status.
                String from_uri = intent.getStringExtra("net.norvatec.islamsobhianashid.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 && from_uri.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheItem.Status.DOWNLOADED);
                    if (cacheService != null && from_uri != null && playlist != null) {
                        // -1 stands for "no bound service on this track". In that case only the
                        // status is stored, and the saved position is kept.
                        int pos = -1;
                        if (isPlayingCurrentTrack()) {
                            pos = audioService.getPosition();
                        }
                        if (pos != -1) {
                            cacheService.setProgressAndStatus(from_uri, pos, CacheItem.Status.DOWNLOADED);
                        } else {
                            cacheService.setStatus(from_uri, CacheItem.Status.DOWNLOADED);
                        }
                    }
                }
            } else if ("net.norvatec.islamsobhianashid.AudioCache.broadcast.DELETED".equals(action)) {
                String from_uri = intent.getStringExtra("net.norvatec.islamsobhianashid.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 && from_uri.equals(getCurrentFile())) {
                    showStatus(context.getString(R.string.status_deleted));
                    // The deleted notice stays for 4500 ms. Then the status returns to the player
                    // state if playing or paused, or to the cache status otherwise, and the menu
                    // is refreshed.
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.Status.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.Status.PAUSED);
                                    } else if (cacheService != null) {
                                        setStatusText(cacheService.getStatus(getCurrentFile()));
                                    }
                                } else if (cacheService != null) {
                                    setStatusText(cacheService.getStatus(getCurrentFile()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast37433_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("net.norvatec.islamsobhianashid.AudioCache.broadcast.CANCELLED".equals(action)) {
                String from_uri = intent.getStringExtra("net.norvatec.islamsobhianashid.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 && from_uri.equals(getCurrentFile())) {
                    setStatusText(CacheItem.Status.CANCELLED);
                    updateMenuItems();
                }
            } else if ("net.norvatec.islamsobhianashid.AudioCache.broadcast.ERROR".equals(action)) {
                String from_uri = intent.getStringExtra("net.norvatec.islamsobhianashid.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 && from_uri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("net.norvatec.islamsobhianashid.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatus(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.Status.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("net.norvatec.islamsobhianashid.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status changes carry the file in the FILE extra, unlike the other cache
                // broadcasts, which use FROM_URI.
                String from_uri = intent.getStringExtra("net.norvatec.islamsobhianashid.extra.FILE");
                if (from_uri != null && from_uri.length() > 0 && from_uri.equals(getCurrentFile())) {
                    String statusString = intent.getStringExtra("net.norvatec.islamsobhianashid.extra.STATUS");
                    if (statusString != null) {
                        // valueOf throws if the status name is not a Status constant.
                        CacheItem.Status status = CacheItem.Status.valueOf(statusString);
                        setStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }
}
