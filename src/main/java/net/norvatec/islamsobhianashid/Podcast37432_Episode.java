/*
 * Shows one podcast episode from a shared playlist and drives its playback, download and caching
 * through two bound services. onStart takes the playlist from the playlist manager, loads the
 * track into the views, binds the audio service and the cache service, and registers three local
 * broadcast receivers. onStop saves the cache, unbinds and unregisters everything, so each start
 * must be paired with a stop. When a service connects, its callback either adopts or hands over
 * the playlist and restores status and saved position. After that, broadcasts from the audio
 * service, the file downloader and the cache keep the play/pause buttons, seek bar, status text,
 * download bar and menu items in step, while clicks and menu items either call the bound services
 * or send them intents.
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
 * Create this Activity specifying an intent extra (key = "TRACK_INDEX" , value = track number, 0-based)
 * representing the track index of the episode shown by this Activity. The
 * track needs to be defined in the Playlist obtained from Podcast37432_PlaylistManager.
 */
public class Podcast37432_Episode extends AndromoActivity
{
    /** Enables the download options of the menus. **/
    private static boolean canDownload;

    /** Decides whether the parent Activity can be reached. **/
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /** The ID of this Activity used in the AppLabels table **/
    int activityId = -1;

    /** The current index of the displayed track. **/
    private int trackIndex = -1;

    /** The current playlist **/
    private Playlist playlist;

    /** The MenuItem that jumps to the track that is currently playing. **/
    private MenuItem gotoCurrentTrackItem;

    /** The MenuItem to download an audio file. */
    private MenuItem downloadItem;

    /** The MenuItems to cancel a download. */
    private MenuItem cancelDownloadItem;

    /** The MenuItem to delete a downloaded audio file. */
    private MenuItem deleteItem;

    /** Set to true to enable share **/
    private boolean shareEnabled = false;

    /** Seekbar that shows track's progress **/
    private SeekBar seekBar;

    /** Current time **/
    private TextView timeCurrent;

    /** Total time **/
    private TextView timeTotal;

    /** A TextView showing the audio's cache status. **/
    private TextView statusText;

    /** The images used for play and pause **/
    private ImageButton playButton, pauseButton;

    /** The View that includes both the Play and Pause ImageButtons. **/
    private View buttonsView;

    /** The playback mode used by the play button (read from the preferences). **/
    private PlayerType playbackSource = PlayerType.STREAM;

    /** Reference to the AudioService Service. **/
    private AudioService audioService;

    /** Reference to the AudioCacheService. **/
    private AudioCacheService cacheService;

    /** Progress Bar that shows download progress. **/
    private ProgressBar downloadProgress;

    /** Toolbar swatch color. */
    private int swatchColor;

    /** Indicates the AudioService is bound.  **/
    private boolean audioServiceBound;

    /** True once bindService has been called for the AudioService. Avoids rebinding. **/
    private boolean audioServiceBinding;

    /** Indicates the AudioCacheService is bound.  **/
    private boolean cacheServiceBound;

    /** True if a request to bindService has been sent. **/
    private boolean cacheBindRequested;

    /** Receiver used to receive broadcasts from the AudioService. */
    private AudioServiceReceiver audioServiceReceiver;

    /** Receiver used to receive broadcasts from the file downloader. **/
    private FileDownloaderReceiver fileDownloaderReceiver;

    /** Receiver used to receive broadcasts from the AudioCache. **/
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /** Handle used to update UI elements on the UI thread. **/
    private final Handler handler = new Handler();

    /** Flag for the blinking text. A blinking text indicates "paused". **/
    private boolean blinkVisible;

    /** Color used to tint icons **/
    private int iconColor = 0xDFFFFFFF;

    /** Local broadcast Manager **/
    private LocalBroadcastManager localBroadcastManager;

    // Click listeners for the play and pause controls.
    final private PlayClickListener playClickListener      = new PlayClickListener();
    /**
     * These two listener instances are reused by updatePlayPauseButtons, which swaps one of them
     * onto buttonsView. That way a click anywhere on the control area pauses while playing and
     * plays otherwise.
     */
    final private PauseClickListener pauseClickListener     = new PauseClickListener();

    /** Connection to the AudioService. */
    final private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // The binder carries a reference to the service. If that reference is already empty, the
        // method returns before the bound flag is set, so the rest of the Activity keeps treating
        // the service as absent.
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService) ((AudioBinder)service).serviceReference.get();
            if (audioService == null) return;

            audioServiceBound = true;

            // Start updating the seekbar
            updateSeekBar();

            // If the AudioService already holds this playlist, use its instance. Otherwise point the
            // AudioService to this playlist, unless it is busy with another one.
            if (playlist != null)
            {
                // Which playlist wins depends on what the service holds. If it holds the same
                // playlist, this Activity takes the service's instance, so both see one current
                // index and state. If it holds a different one, the service is repointed only when
                // that playlist is not preparing, playing or paused, so other playback is not
                // interrupted. An empty or missing playlist is always replaced.
                Playlist temp = audioService.getPlaylist();
                if (temp != null && temp.size() != 0)
                {
                    if (playlist.isSamePlaylist(temp))
                    {
                        // Same Playlist
                        playlist = temp;
                    }
                    else if (temp.playerState != AudioService.PlayerState.Preparing &&
                             temp.playerState != AudioService.PlayerState.Playing &&
                             temp.playerState != AudioService.PlayerState.Paused)
                    {
                        // Player type 2 is also the value the STATE_CHANGED handler demands, so
                        // setting it here links the service's later broadcasts to this screen.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The Go-to-track item depends on the service's playlist, so the options menu is
                // rebuilt once that playlist is known.
                supportInvalidateOptionsMenu();

                // If the audioService is paused on this track, start blinking the status to show that it's paused.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex)
                {
                    if (audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null)
                        {
                            if (item.isSameAs(audioService.getCurrentItem()))
                                startBlinking();
                        }
                    }
                }
            }
            else
            {
                // No playlist yet: take the AudioService's playlist if it belongs to this Activity.
                Playlist temp = audioService.getPlaylist();
                // With no playlist of its own, the Activity adopts the service's playlist only if
                // it is non-empty and was set with player type 2. It must also belong here: either
                // its recorded class name equals this class's name, or this class name contains
                // the playlist id. The displayed track then becomes the playlist's current index.
                if (temp != null && temp.size() > 0 && audioService.getPlayerType() == 2)
                {
                    String episodeClassName = Podcast37432_Episode.this.getClass().getName();

                    if (episodeClassName.equals(temp.activityClassName) || episodeClassName.contains(temp.id))
                    {
                        playlist = temp;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Clearing the reference makes every audioService null check in this class fall back to
        // its no-service branch until the service connects again.
        public void onServiceDisconnected(ComponentName arg0)
        {
            audioServiceBound = false;
            audioService = null;
        }
    };

    /** Connection to the AudioCacheService. */
    final private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        // Unlike the audio connection, this one sets the bound flag even when the reference is
        // empty. onStop then still unbinds.
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((AudioBinder)service).serviceReference.get();
            cacheServiceBound = true;

            if (cacheService != null)
            {
                // The service is switched to the shared cache file before this podcast's own cache
                // file is merged into it. onStart repeats the same pair when the service is
                // already bound, so both files are applied on every return to the screen.
                cacheService.changeCacheFile("audio_cache.dat");
                cacheService.mergeCache("Podcast37432_cache.dat");

                if (playlist != null)
                {
                    // Status and saved position can only be shown now, because both come from the
                    // cache service. Before this, loadTrack had no cache to read from.
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        // Cache status
                        updateStatusFor(item.uri);

                        // Progress
                        boolean restoreProgress = true;
                        // The saved position is restored only when the service is not on this
                        // exact track, meaning the same playlist and the same trackIndex. On that
                        // track the seek bar already follows the live position, and the stored
                        // value could be older. With no audio service yet, the saved value is
                        // shown.
                        if (audioService != null)
                        {
                            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean sameTrack    = (samePlaylist && audioService.trackIndex == trackIndex);
                            restoreProgress = !sameTrack;
                        }

                        if (restoreProgress) restoreProgress(item.uri);
                    }

                    // MenuItems
                    updateMenuItems();
                }
            }
        }

        // After this, getCacheStatus reports NONE, isDownloadable reports false and the menus hide
        // the cache actions until the service connects again.
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    /** Controls "blinking" text. **/
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        // Each tick flips the current-time text between visible and invisible, so the text blinks
        // while paused. Ticks do nothing until timeCurrent has been found. stopBlinking forces the
        // text back to visible.
        public void run()
        {
            if (timeCurrent != null)
            {
                timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Updates the SeekBar position, called once a second if playing. **/
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // The updater runs on the seek bar's message queue. It writes the position only when
            // the service is playing or paused on this playlist's displayed track. After onStop
            // clears seekBar, the next tick neither updates nor reschedules, which ends the loop.
            if (seekBar != null && audioService != null)
            {
                if (audioService.isPlaying() || audioService.isPaused())
                {
                    boolean timeValid = false;
                    if (playlist != null)
                    {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean sameTrack    = (samePlaylist && audioService.trackIndex == trackIndex);

                        if (samePlaylist && sameTrack)
                        {
                            timeValid = true;
                        }
                    }

                    if (timeValid)
                    {
                        int time = audioService.getPosition();

                        // The service reports positions in milliseconds. A value of 0 or less
                        // means no position yet and shows 0:00. For example, 65000 is formatted by
                        // TimeFormat.formatMillis and also becomes the seek bar progress.
                        if (time > 0)
                        {
                            seekBar.setProgress(time);
                            setCurrentTime(TimeFormat.formatMillis(time));
                        }
                        else
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    // Reschedule the next second if playing
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater,1000);
                }
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The checker is static, so all instances of this screen share it. The "material" argument
        // is passed through unchanged.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Returns the title of the Activity. Used for Analytics screen names.
     * @return the activity's title for reports.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast37432_activity_title);
    }

    /**
     * Returns the "type" of Activity used to form the title for analytics.
     * @return the Activity type for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    /**
     * This method should return true for items to display their own custom window color
     * @return true or false
     */
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the current track so it can be restored with the same track in place.
     * @param savedInstanceState The bundle with the saved values
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // The track is stored under "Track" and read back in onCreate. If no track was loaded yet,
        // -1 is stored, and onStart then falls back to the intent extra.
        savedInstanceState.putInt("Track",trackIndex);
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        // Set up the local broadcasts
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Toolbar title
        setToolbarTitle(R.string.Podcast37432_activity_title);

        // The controls are inflated into the stub from episode_controls. The lookups below, such
        // as play, pause and buttons, only find their views once this inflation has happened.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID); // Keep the inflated layout's own id
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }

        // The Play button
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            // Registering the buttons for context menus makes a long press open
            // onCreateContextMenu, which offers the fuller action list.
            registerForContextMenu(playButton);
        }

        // The Pause button
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        // The View that holds both the play and pause button.
        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        // ID of this Activity, used when writing to AppLabels.
        if (activityId == -1)
        {
            // The id is looked up once per instance and later passed to AppLabels.getLabel.
            activityId = AppLabels.getActivityId(this, "net.norvatec.islamsobhianashid.Podcast37432");
        }

        // Restore values
        if (bundle != null)
        {
            // playlist is only assigned in onStart, onNewIntent and the service connection, so on
            // a new instance it is still null here. The restored trackIndex is what onStart then
            // uses to reload the track.
            trackIndex = bundle.getInt("Track");
            if (playlist != null && trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
        }

        // If no values set, load from extras
        if (playlist != null && trackIndex == -1)
        {
            // Get info about which track index is being viewed
            Intent theIntent = getIntent();
            if (theIntent != null)
            {
                int tempIndex = theIntent.getIntExtra("TRACK_INDEX",-1);
                playlist = Podcast37432_PlaylistManager.getCurrentPlaylist();
                loadTrack(tempIndex);
            }
        }

        // Handle the ad.
        AdHelper.loadAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));

        // Make sure the volume controls the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing -1 makes applyToolbarColor derive the icon color from the toolbar theme instead
        // of using a given color.
        applyToolbarColor(-1);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Receive new intent (ie. from notification)
     * @param intent The new intent (or null)
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        // This runs when a notification or another launch reuses this instance. The manager's
        // playlist replaces the held one only if it exists, and the track changes only if the
        // extra names one. An intent without TRACK_INDEX keeps the displayed track.
        if (intent != null)
        {
            setIntent(intent);

            // Get info about which track index is being viewed
            Playlist temp = Podcast37432_PlaylistManager.getCurrentPlaylist();
            if (temp != null)
            {
                playlist = temp;
            }

            int tempIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (tempIndex != -1)
            {
                loadTrack(tempIndex);
            }
        }
    }

    /**
     * When a user long-clicks the Pause, Play or Stop buttons, this method handles the
     * creation of the corresponding context menu
     * @param menu
     * @param v
     * @param menuInfo
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Nothing besides the header is added until both the cache service and a playlist exist.
        // The items use fixed ids 11 to 19, which onContextItemSelected dispatches on.
        // addMenuItemIfAbsent keeps an id from appearing twice.
        if (cacheService != null && playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);

            // This branch covers remote files that are not cached yet. It offers download, cancel,
            // stream, pause and stop, but never the plain Play item 15.
            if (item != null && item.isRemoteFile() && !cacheService.isCached(getCurrentFile()))
            {
                // Download and download-play items (only if downloads are enabled)
                if (canDownload && isDownloadable(getCurrentFile()))
                {
                    addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                }

                // Cancel download item (queued or actively being downloaded)
                if (isQueuedOrDownloading(getCurrentFile()))
                {
                    addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                String filename = getCurrentFile();
                boolean streamAllowed = false;
                if (cacheService != null)
                {
                    // Stream (14) is offered only when the status is none of streaming,
                    // downloading, downloaded, playing or paused. For example, NONE or QUEUED
                    // still allows it.
                    CacheItem.Status status = cacheService.getStatus(filename);
                    streamAllowed = (status != CacheItem.Status.STREAMING    &&
                            status != CacheItem.Status.DOWNLOADING  &&
                            status != CacheItem.Status.DOWNLOADED   &&
                            status != CacheItem.Status.PLAYING      &&
                            status != CacheItem.Status.PAUSED);
                }

                if (streamAllowed)
                {
                    addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
                }
                // isCurrentTrackPlaying is checked first, and it is true only with a bound
                // service, so the isPlaying and isPaused calls here always have a service.
                if (isCurrentTrackPlaying() && audioService.isPlaying())
                {
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // If audioService is null, startup isn't complete so basically allow 'Play'
            else if (audioService == null)
            {
                // With no audio service, isCurrentTrackPlaying is false. The condition
                // short-circuits before audioService is used, so Play is always added in this
                // branch.
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                {
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                }
            }
            else
            {
                // Local or cached items get Play unless this track is already playing, Pause while
                // it plays, and Stop while it plays or is paused.
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                {
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying())
                {
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind
            if (seekBar != null && seekBar.getProgress() > 0)
            {
                // Rewind appears whenever the seek bar is past zero. That includes a position
                // restored from the cache while nothing is playing.
                addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete - only show for cached items
            if (cacheService.isCached(getCurrentFile()))
            {
                // Delete is offered only for files the cache reports as stored.
                addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Create Option Menu
     * @param menu    the Options Menu
     * @return        true/false
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // These references are kept so that updateMenuItems and updateGotoTrackVisibility can
        // toggle the items later without inflating the menu again.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem         = menu.findItem(R.id.download);
        cancelDownloadItem   = menu.findItem(R.id.cancel_download);
        deleteItem           = menu.findItem(R.id.delete);

        // If Share is enabled
        if (shareEnabled)
        {
            MenuItem shareItem   = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // With sharing off, the item is removed entirely, so the share branch of
            // onOptionsItemSelected cannot be chosen.
            menu.removeItem(R.id.share);
        }

        // The base class receives the inflater and the flag and returns the value used as this
        // method's result.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Prepare Options Menu
     * @param menu    the Options Menu
     * @return        true/false
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Only make 'Go to current track' available if a current track exists and
        // it isn't currently being displayed.
        if (gotoCurrentTrackItem != null)
        {
            // The item is visible only when the service holds this playlist, the playlist has a
            // current track, and that track is not the one shown. For example, current index 5
            // while track 2 is shown makes it visible, while 5 shown or index -1 hides it.
            if (playlist != null && audioService != null)
            {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currTrack = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(isPlaying && currTrack != -1 && currTrack != trackIndex);
            }
            else
            {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Download items: only if downloads are enabled
        if (canDownload && cacheService != null && playlist != null)
        {
            // Download and Cancel are based on the displayed track's URI and whether the item is a
            // remote file not yet in the cache; Delete on whether that file is in the cache.
            String filename = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);

            boolean fileExists = false;
            if (item != null && item.isRemoteFile())
            {
                fileExists = cacheService.isCached(filename);
            }

            boolean shouldShow = (item != null && item.isRemoteFile() && !fileExists);

            if (downloadItem != null)
            {
                downloadItem.setVisible(shouldShow && isDownloadable(filename));
            }

            // Cancel download item (only show when download active)
            if (cancelDownloadItem != null)
            {
                // Cancel shows while the file is queued or actively downloading.
                cancelDownloadItem.setVisible(shouldShow && isQueuedOrDownloading(filename));
            }

            // Delete - only show for cached items
            if (deleteItem != null)
            {
                deleteItem.setVisible(cacheService.isCached(getCurrentFile()));
            }
        }
        else
        {
            // If downloads are off, the cache service is unbound or there is no playlist, all
            // cache actions are hidden.
            if (downloadItem != null)         downloadItem.setVisible(false);
            if (cancelDownloadItem != null)   cancelDownloadItem.setVisible(false);
            if (deleteItem != null)          deleteItem.setVisible(false);
        }

        // Always call this
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle Options Menu buttons
     * @param item The MenuItem clicked.
     * @return true if the item's click was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Branches that return handle the item themselves. Preferences and share instead break out
        // of the switch with intent set, and the shared startActivity at the end launches that
        // intent.
        Intent intent;
        int errorMsgResource;

        switch(item.getItemId())
        {
            case R.id.cancel_download:
                // Cancelling needs the bound cache service. There is no intent fallback here, so
                // before binding the click does nothing.
                if (cacheService != null) cacheService.cancelDownload(getCurrentFile());
                return true;

            case R.id.delete:
                // When the cache service is not bound yet, the same request goes out as a DELETE
                // action intent carrying the file URI, so it works even before the service has
                // connected.
                if (cacheService != null)
                {
                    cacheService.deleteCachedFile(getCurrentFile());
                }
                else
                {
                    intent = new Intent("net.norvatec.islamsobhianashid.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.norvatec.islamsobhianashid.extra.FROM_URI",           getCurrentFile());
                    startService(intent);
                }
                return true;

            case R.id.download:
                // The false argument means download only; playback is not started when the
                // download finishes.
                if (cacheService != null)
                {
                    cacheService.downloadAudio(getCurrentFile(), false);
                }
                else
                {
                    intent = new Intent("net.norvatec.islamsobhianashid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.norvatec.islamsobhianashid.extra.FROM_URI",           getCurrentFile());
                    intent.putExtra("net.norvatec.islamsobhianashid.extra.AUTOPLAY",           false);
                    startService(intent);
                }
                return true;

            case R.id.goto_current_track:
                // This jumps to the playlist's current track. A toast then distinguishes two
                // failures: there is no current track (index -1), or there is no playlist at all.
                if (playlist != null)
                {
                    int currTrack = playlist.getCurrentIndex();
                    if (currTrack != -1)
                    {
                        loadTrack(currTrack);
                        return true;
                    }
                    errorMsgResource = R.string.no_current_track;
                }
                else
                {
                    errorMsgResource = R.string.error_no_playlist;
                }
                Toast toast = Toast.makeText(this,errorMsgResource, Toast.LENGTH_LONG);
                toast.show();
                return true;

            case R.id.preferences:
                intent = new Intent(this,PodcastPreferences.class);
                break;

            case R.id.rewind:
                // Start at the beginning of the current track.
                if (isPlaylistPlaying())
                {
                    // The service seeks its own current track, which may not be the displayed one.
                    // The saved position of the playlist's current item is also reset to 0. The
                    // seek bar is reset only when the displayed track is the one playing.
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) cacheService.setProgress(currentItem.uri, 0);
                    }

                    // If the seek bar is visible, reset it.
                    if (getSeekBar() != null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.share:
            {
                // The share text is built as "title (album, artist) uri" from the displayed item.
                // For example, title Ep1, album Show, artist Host and no date give "Ep1 (Show,
                // Host) " followed by the URI. Without any playlist, the Activity title is used
                // instead.
                String shareText = "";
                String title = getTitle().toString();
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        String itemTitle = audioItem.title;
                        String album = audioItem.album;
                        String artist = audioItem.artist;
                        String date = audioItem.date;
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasDate = (date != null && date.length() > 0);
                        if (hasAlbum || hasArtist || hasDate)
                        {
                            String text = itemTitle + " (";
                            if (hasAlbum)
                            {
                                text = text + album;
                                if (hasArtist)
                                {
                                    text = text + ", " + artist;
                                }
                                if (hasDate)
                                {
                                    Date when = DateParser.parse(date);
                                    if (when != null)
                                        text = text + ", " + DateUtils.formatDateTime(this, when.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            else if (hasArtist)
                            {
                                text = text + artist;
                                if (hasDate)
                                {
                                    Date when = DateParser.parse(date);
                                    if (when != null)
                                        text = text + ", " + DateUtils.formatDateTime(this, when.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            else if (hasDate)
                            {
                                Date when = DateParser.parse(date);
                                if (when != null) text = text + DateUtils.formatDateTime(this, when.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                            itemTitle = text + ")";
                        }

                        shareText = itemTitle + " ";
                        shareText = shareText + audioItem.uri;
                    }
                    title = shareText;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The assembled title fills the listening_to string resource, which becomes the
                // plain-text body of the send intent.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to,title));
                break;
            }

            case R.id.stop:
                // The STOP intent is sent only when the service holds this playlist, so stopping
                // from here never ends another screen's playback.
                if (isPlaylistPlaying())
                {
                    intent = new Intent("net.norvatec.islamsobhianashid.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(intent);
        return true;
    }

    /**
     * Handle context menu items.
     * @param item the item selected
     * @return true
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The ids are the ones onCreateContextMenu adds. Stream and Play break out of the switch,
        // and Download-and-play breaks out when it has an item. Every other handled id returns
        // true directly.
        Intent intent;

        switch (item.getItemId())
        {
            case 11: // Download and play
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        // Each call takes a new request code, so autoplay PendingIntents created
                        // for separate downloads are not merged into one. The intent is then
                        // handed to the download with the autoplay flag set.
                        int id = RequestCodeGenerator.next();

                        PendingIntent pendingIntent = Podcast37432.createAutoplayIntent(this, playlist, trackIndex, audioItem.title, id);
                        if (cacheService != null)
                        {
                            cacheService.downloadFile(getCurrentFile(), false, true, pendingIntent);
                        }
                        else
                        {
                            intent = new Intent("net.norvatec.islamsobhianashid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.norvatec.islamsobhianashid.extra.FROM_URI",           getCurrentFile());
                            intent.putExtra("net.norvatec.islamsobhianashid.extra.AUTOPLAY",           true);
                            intent.putExtra("net.norvatec.islamsobhianashid.extra.AUTOPLAY_INTENT",    pendingIntent);

                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            }

            case 12: // Download
                if (cacheService != null)
                {
                    cacheService.downloadAudio(getCurrentFile(), false);
                }
                else
                {
                    intent = new Intent("net.norvatec.islamsobhianashid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.norvatec.islamsobhianashid.extra.FROM_URI",           getCurrentFile());
                    intent.putExtra("net.norvatec.islamsobhianashid.extra.AUTOPLAY",           false);
                    startService(intent);
                }
                return true;

            case 13: // Cancel download
                if (cacheService != null)
                {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case 14: // Stream
                // Stream ignores the preference and always streams. Play (15) uses the preference
                // read in onStart.
                playEpisode(PlayerType.STREAM);
                break;

            case 15: // Play
                playEpisode(playbackSource);
                break;

            case 16: // Pause
                // Pause is sent only when the displayed track is the service's current track of
                // this playlist.
                if (isCurrentTrackPlaying())
                {
                    pausePlayback();
                }
                return true;

            case 17: // Stop
                if (isPlaylistPlaying())
                {
                    intent = new Intent("net.norvatec.islamsobhianashid.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case 18: // Rewind
                // Start at the beginning of the current track.
                if (isPlaylistPlaying())
                {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) cacheService.setProgress(currentItem.uri, 0);
                    }

                    // If the seek bar is visible, reset it.
                    if (getSeekBar() != null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case 19: // Delete
                if (cacheService != null)
                {
                    cacheService.deleteCachedFile(getCurrentFile());
                }
                else
                {
                    intent = new Intent("net.norvatec.islamsobhianashid.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.norvatec.islamsobhianashid.extra.FROM_URI",           getCurrentFile());

                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Start
     */
    @Override
    public void onStart()
    {
        // The playlist and track are loaded before the services are bound. The connection
        // callbacks, which arrive later, can then compare the service's playlist against a known
        // playlist and trackIndex.
        super.onStart();

        // Get info about which track index is being viewed
        if (playlist == null)
        {
            // The manager is asked only when no playlist is held. An instance adopted from the
            // service on an earlier start is kept.
            playlist = Podcast37432_PlaylistManager.getCurrentPlaylist();
        }

        // If the trackIndex is not -1, then reload using the current track. Otherwise, use the
        // track from the Intent.
        if (playlist != null)
        {
            // A trackIndex kept from a previous start or restored from saved state takes priority
            // over the intent extra. The extra is read only while no track is loaded yet.
            if (trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
            else
            {
                Intent theIntent = getIntent();
                if (theIntent != null)
                {
                    int tempIndex = theIntent.getIntExtra("TRACK_INDEX", -1);
                    if (tempIndex != -1)
                    {
                        loadTrack(tempIndex);
                    }
                }
            }
        }

        // Determine how to handle a click on the play button (download or stream)
        playbackSource = PodcastPreferences.getDefaultPlayMode(this);

        // Bind the Audio Service if not already bound.
        if (!audioServiceBound && !audioServiceBinding)
        {
            // The flag is set before bindService, so a second onStart before the connection
            // arrives does not bind again. The START intent carries player type 2 like the PLAY
            // intents do.
            audioServiceBinding = true;
            Intent intent = new Intent("net.norvatec.islamsobhianashid.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("net.norvatec.islamsobhianashid.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheBindRequested)
        {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds from it. BIND_IMPORTANT raises the priority of the bound service while this
            // screen holds it.
            cacheBindRequested = true;
            // Start AudioCacheService
            Intent cacheStartIntent = new Intent("net.norvatec.islamsobhianashid.AudioCache.action.START", null, getApplicationContext(),   AudioCacheService.class);
            startService(cacheStartIntent);

            // Bind to AudioCacheService
            bindService(cacheStartIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && cacheService != null)
        {
            // When still bound from an earlier start, the two cache files are selected and merged
            // again, just as the connection does on first bind.
            cacheService.changeCacheFile("audio_cache.dat");
            cacheService.mergeCache("Podcast37432_cache.dat");
        }

        // Broadcasts
        if (audioServiceReceiver == null)
        {
            // Each receiver is registered at most once per start and set back to null in onStop.
            // The null checks therefore keep a repeated onStart from registering it twice. All
            // traffic goes through the in-process LocalBroadcastManager.
            IntentFilter filter = new IntentFilter("net.norvatec.islamsobhianashid.broadcast.STATE_CHANGED");
            filter.addAction("net.norvatec.islamsobhianashid.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.norvatec.islamsobhianashid.broadcast.POSITION_CHANGED");
            filter.addAction("net.norvatec.islamsobhianashid.broadcast.TRACK_CHANGED");
            filter.addAction("net.norvatec.islamsobhianashid.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver,filter);
        }

        if (fileDownloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.norvatec.islamsobhianashid.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.norvatec.islamsobhianashid.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.norvatec.islamsobhianashid.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.norvatec.islamsobhianashid.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) localBroadcastManager.registerReceiver(fileDownloaderReceiver,filter);
        }

        if (cacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.norvatec.islamsobhianashid.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.norvatec.islamsobhianashid.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.norvatec.islamsobhianashid.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.norvatec.islamsobhianashid.AudioCache.broadcast.DELETED");
            filter.addAction("net.norvatec.islamsobhianashid.AudioCache.broadcast.LOADED");
            filter.addAction("net.norvatec.islamsobhianashid.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("net.norvatec.islamsobhianashid.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.norvatec.islamsobhianashid.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) localBroadcastManager.registerReceiver(cacheServiceReceiver,filter);
        }

        // If the audioService is active, make sure the seekbar's values are active.
        updateSeekBar();
    }

    /**
     * Stops the activity (this is where everything must be cleaned up).
     */
    @Override
    public void onStop()
    {
        // The cache is saved first, while cacheService still refers to the bound service. It is
        // set to null a few lines below.
        super.onStop();

        // Save the cache
        AudioCacheService.saveCache(this, cacheService);

        if (audioServiceBound || audioServiceBinding)
        {
            // Both binding flags are cleared so the next onStart binds again. A bind still pending
            // is released too, so its connection doesn't arrive after the stop.
            unbindService(audioServiceConnection);
            audioServiceBound   = false;
            audioServiceBinding = false;
            audioService = null;
        }

        // Clearing cacheBindRequested lets onStart start and bind the cache service afresh.
        if (cacheServiceBound || cacheBindRequested)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null)   { localBroadcastManager.unregisterReceiver(audioServiceReceiver);    audioServiceReceiver = null; }
        if (fileDownloaderReceiver != null) { localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);  fileDownloaderReceiver = null; }
        if (cacheServiceReceiver != null)   { localBroadcastManager.unregisterReceiver(cacheServiceReceiver);  cacheServiceReceiver = null; }

        // With seekBar null, the running progressUpdater stops at its next tick. The lazy lookups
        // find the views again on the next start.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        // finish() is called before the base class handles the back press.
        finish();
        super.onBackPressed();
    }

    /**
     * Loads the ad once the delayed ad load is triggered.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Handle the ad.
        AdHelper.loadAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Sets the layout of this Activity.
     */
    @Override
    protected void setContentView()
    {
        // This layout must contain the music_controls stub and the views that onCreate and the
        // helper methods look up by id.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Plays the selected episode for the 'play' buttons.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // The click uses the play mode read from preferences in onStart, so a preference
            // change applies the next time the screen starts.
            playEpisode(playbackSource);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses the selected episode for the 'pause' buttons.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            pausePlayback();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.norvatec.islamsobhianashid.broadcast.STATE_CHANGED".equals(action))
            {
                // A state change is applied only if all of these hold: player type 2, a playlist,
                // a current item, the playlist's current index equal to the displayed track, and
                // the broadcast item matching that index's item. Any mismatch, such as the service
                // playing track 4 while track 2 is shown, resets the controls to idle.
                String    stateName        = intent.getStringExtra("net.norvatec.islamsobhianashid.extra.STATE");
                int       type             = intent.getIntExtra("net.norvatec.islamsobhianashid.extra.PLAYER_TYPE", 0);
                AudioItem currentAudioItem = intent.getParcelableExtra("net.norvatec.islamsobhianashid.extra.CURRENT_ITEM");

                // Make sure the broadcast is for the displayed track.
                if (type != 2 || playlist == null || currentAudioItem == null || playlist.getCurrentIndex() != trackIndex || !currentAudioItem.isSameAs(playlist.getCurrentItem()))
                {
                    // Reset the play/pause buttons, seekbar and timer
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    return;
                }


                // valueOf needs the STATE extra to be an exact PlayerState name. A missing or
                // unknown name throws here.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                updatePlayPauseButtons(state == AudioService.PlayerState.Playing);

                if (state == AudioService.PlayerState.Playing)
                {
                    updateSeekBar();
                    stopBlinking();
                    // While playing, the cache's own status, such as DOWNLOADED, is shown if the
                    // cache has one. PLAYING is shown only when the cache reports NONE.
                    setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.Status.PLAYING));
                }
                else if (state == AudioService.PlayerState.Paused)
                {
                    startBlinking();
                    setStatusText(CacheItem.Status.PAUSED);
                }
                else if (state == AudioService.PlayerState.Stopped)
                {
                    resetProgress();
                    stopBlinking();
                    setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.Status.STOPPED));
                }
                else
                {
                    // Preparing shows "buffering" only for remote items that are not cached. Any
                    // other state changes nothing, and the early return also skips the Go-to-track
                    // update below.
                    if (state == AudioService.PlayerState.Preparing)
                    {
                        stopBlinking();

                        // Show buffering for remote items that aren't cached
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemoteFile() && (cacheService == null || !cacheService.isCached(item.uri)))
                            {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    return;
                }


                if (AudioService.PlayerState.valueOf(stateName) == AudioService.PlayerState.Playing)
                {
                    // Once playback is running on this track, the Go-to-track item is rechecked,
                    // since the playing track and the shown track now agree.
                    updateGotoTrackVisibility();
                }
            }
            else if ("net.norvatec.islamsobhianashid.broadcast.POSITION_CHANGED".equals(action))
            {
                String file = intent.getStringExtra("net.norvatec.islamsobhianashid.extra.FILE");
                // Positions are applied only for the displayed file. The position is also saved
                // through setProgress, so returning to this episode later resumes from it.
                if (isCurrentFile(file))
                {
                    int     seekPosition = intent.getIntExtra("net.norvatec.islamsobhianashid.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.formatMillis(seekPosition));
                    }

                    // Save the seek position internally
                    if (cacheService != null) cacheService.setProgress(file, seekPosition);
                }
            }
            else if ("net.norvatec.islamsobhianashid.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Nothing to do.
            }
            else if ("net.norvatec.islamsobhianashid.broadcast.TRACK_CHANGED".equals(action))
            {
                // Reload playlist track
                int newIndex = intent.getIntExtra("net.norvatec.islamsobhianashid.extra.TRACK_INDEX", -1);
                // The screen follows the service to its new track, but only when the index differs
                // from the one already shown, which avoids reloading the same views.
                if (newIndex != trackIndex) loadTrack(newIndex);
            }
            else if ("net.norvatec.islamsobhianashid.broadcast.ERROR".equals(action) && audioService != null)
            {
                // Errors from the audio service are shown only while bound. Without a service
                // there is nothing on screen tied to that playback.
                setStatusText(CacheItem.Status.ERROR);
            }
        }
    }

    /**
     * Receive download status from the currently-downloading file **/
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.norvatec.islamsobhianashid.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // Update the download status if the files are identical
                String    fromUri = intent.getStringExtra("net.norvatec.islamsobhianashid.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    long progressBytes = intent.getLongExtra("net.norvatec.islamsobhianashid.extra.PROGRESS_BYTES", 0);
                    long totalBytes    = intent.getLongExtra("net.norvatec.islamsobhianashid.extra.TOTAL_BYTES", 0);
                    // With a known total, the bar's maximum and progress are both set in kilobytes
                    // from TimeFormat.toKilobytes. The bar hides once progressKB reaches totalKB.
                    // With an unknown total (0), only the downloaded size is written as text.
                    if (totalBytes > 0)
                    {
                        setStatusMessage(TimeFormat.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progressKB  = TimeFormat.toKilobytes(progressBytes);
                        int totalKB     = TimeFormat.toKilobytes(totalBytes);

                        // The progress bar is found lazily on the first progress broadcast and
                        // reused after that.
                        if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(totalKB);
                            downloadProgress.setProgress(progressKB);

                            // Visibility
                            downloadProgress.setVisibility(progressKB < totalKB ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        setStatusMessage(TimeFormat.formatByteSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }

                    // MenuItems
                    updateMenuItems();
                }
            }
            else if ("net.norvatec.islamsobhianashid.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // Update the download status if the files are identical
                String    fromUri = intent.getStringExtra("net.norvatec.islamsobhianashid.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    setStatusText(CacheItem.Status.CANCELLED);
                    hideDownloadProgress();

                    // MenuItems
                    updateMenuItems();
                }
            }
            else if ("net.norvatec.islamsobhianashid.FileDownloader.broadcast.ERROR".equals(action))
            {
                String    fromUri = intent.getStringExtra("net.norvatec.islamsobhianashid.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    // Show the message if we have it
                    String serviceError = intent.getStringExtra("net.norvatec.islamsobhianashid.extra.ERROR_MESSAGE");
                    // A message sent by the service takes priority over the generic ERROR status
                    // label.
                    if (serviceError != null && serviceError.length() > 0)
                    {
                        setStatusMessage(context.getString(R.string.error_message, serviceError));
                    }
                    else
                    {
                        setStatusText(CacheItem.Status.ERROR);
                    }

                    // Hide progress
                    hideDownloadProgress();

                    // MenuItems
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Receive information from the AudioCache
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.norvatec.islamsobhianashid.AudioCache.broadcast.LOADED".equals(action))
            {
                String    filename = intent.getStringExtra("net.norvatec.islamsobhianashid.extra.FILENAME");
                // The LOADED broadcast is acted on only for the two cache files this screen
                // selects in onStart and the connection.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast37432_cache.dat")))
                {
                    // MenuItems
                    updateMenuItems();
                }
            }
            else if ("net.norvatec.islamsobhianashid.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("net.norvatec.islamsobhianashid.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    // MenuItems
                    updateMenuItems();
                }
            }
            else if ("net.norvatec.islamsobhianashid.AudioCache.broadcast.DOWNLOADED".equals(action) || "net.norvatec.islamsobhianashid.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("net.norvatec.islamsobhianashid.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    // Hide the progress bar and mark the file as downloaded.
                    hideDownloadProgress();
                    // The menus are refreshed before the status is written, so the Download and
                    // Cancel items disappear together with the progress bar.
                    updateMenuItems();
                    setStatusText(CacheItem.Status.DOWNLOADED);

                    // Store the status, with the playback position if the AudioService has one
                    if (fromUri != null && cacheService != null && playlist != null)
                    {
                        // Without an audio service the position stays -1 and only the DOWNLOADED
                        // status is stored. Otherwise the service's current position is stored
                        // along with the status.
                        int currentPosition = -1;
                        if (audioService != null) currentPosition = audioService.getPosition();

                        if (currentPosition != -1)  cacheService.setProgressAndStatus(fromUri, currentPosition, CacheItem.Status.DOWNLOADED);
                        else                        cacheService.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    }
                }
            }
            else if ("net.norvatec.islamsobhianashid.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("net.norvatec.islamsobhianashid.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    // Show 'deleted' for a few seconds.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    // "Deleted" stays visible for 4500 ms. After that the status shows PLAYING or
                    // PAUSED from the audio service, or else whatever the cache now reports for
                    // the displayed file.
                    if (handler != null)
                    {
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (audioService != null)
                                {
                                    if (audioService.isPlaying())             setStatusText(CacheItem.Status.PLAYING);
                                    else if (audioService.isPaused())   setStatusText(CacheItem.Status.PAUSED);
                                    else
                                    {
                                        if (cacheService != null) setStatusText(cacheService.getStatus(getCurrentFile()));
                                    }
                                }
                                else
                                {
                                    if (cacheService != null) setStatusText(cacheService.getStatus(getCurrentFile()));
                                }

                                // MenuItems
                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    // Show a toast saying that the file was deleted
                    Toast toast = Toast.makeText(Podcast37432_Episode.this,context.getString(R.string.downloaded_file_deleted),Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if ("net.norvatec.islamsobhianashid.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("net.norvatec.islamsobhianashid.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    setStatusText(CacheItem.Status.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("net.norvatec.islamsobhianashid.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("net.norvatec.islamsobhianashid.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    // Show the message if we have it
                    String serviceError = intent.getStringExtra("net.norvatec.islamsobhianashid.extra.ERROR_MESSAGE");
                    if (serviceError != null && serviceError.length() > 0)
                            setStatusMessage(context.getString(R.string.error_message,serviceError));
                    else    setStatusText(CacheItem.Status.ERROR);

                    updateMenuItems();
                }
            }
            else if ("net.norvatec.islamsobhianashid.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String fromUri = intent.getStringExtra("net.norvatec.islamsobhianashid.extra.FILE");
                // STATUS_CHANGE carries the file in the FILE extra rather than FROM_URI. The
                // STATUS extra must be an exact Status name for valueOf to accept it.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    String       statusString = intent.getStringExtra("net.norvatec.islamsobhianashid.extra.STATUS");
                    if (statusString != null)
                    {
                        CacheItem.Status status = CacheItem.Status.valueOf(statusString);
                        setStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Plays the displayed episode based on the requested mode.
     * @param source
     */
    private void playEpisode(PlayerType source)
    {
        // Playback needs a valid index. When the audio service is bound, it first receives this
        // playlist with continuous play on. After that there are three paths: local or bundled
        // items play at once, remote non-live files play from the cache, stream, or queue a
        // download, and live streams do nothing here.
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setContinuousPlay(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                if (item.isLocal() || item.isAsset())
                {
                    // Start playing immediately
                    Intent intent = new Intent("net.norvatec.islamsobhianashid.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("net.norvatec.islamsobhianashid.extra.TRACK_INDEX",  trackIndex);
                    intent.putExtra("net.norvatec.islamsobhianashid.extra.PLAYER_TYPE", 2);

                    // The seek bar may hold a position restored from the cache, so playback
                    // resumes there. The same value is saved back to the cache as the resume
                    // point.
                    int seekPos = getSeekPosition();
                    intent.putExtra("net.norvatec.islamsobhianashid.extra.SEEK_TO",seekPos);

                    if (cacheService != null) cacheService.setProgress(item.uri, seekPos);

                    setStatusText(CacheItem.Status.PLAYING);

                    startAndBindAudioService(intent);
                }
                else if (!item.isLiveStream() && item.isRemoteFile())
                {
                    // Remote file: play it from the cache, stream it, or queue it for download.
                    if (cacheService != null)
                    {
                        if (cacheService.isCached(item.uri)) // In the cache
                        {
                            Intent intent = new Intent("net.norvatec.islamsobhianashid.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("net.norvatec.islamsobhianashid.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("net.norvatec.islamsobhianashid.extra.PLAYER_TYPE", 2);

                            int seekPos = getSeekPosition();
                            intent.putExtra("net.norvatec.islamsobhianashid.extra.SEEK_TO",seekPos);

                            cacheService.setProgress(item.uri, seekPos);

                            // A cached file still shows STREAMING when the service is already
                            // streaming that very file. Otherwise it shows PLAYING.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
                                setStatusText(CacheItem.Status.STREAMING);
                            else
                                setStatusText(CacheItem.Status.PLAYING);

                            startAndBindAudioService(intent);
                        }
                        else if (source == PlayerType.STREAM)
                        {
                            // Start streaming now
                            Intent intent = new Intent("net.norvatec.islamsobhianashid.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("net.norvatec.islamsobhianashid.extra.TRACK_INDEX",  trackIndex);
                            intent.putExtra("net.norvatec.islamsobhianashid.extra.PLAYER_TYPE", 2);

                            int seekPos = getSeekPosition();
                            intent.putExtra("net.norvatec.islamsobhianashid.extra.SEEK_TO",seekPos);

                            cacheService.setProgress(item.uri, seekPos);

                            // Update the status
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache())
                                setStatusText(CacheItem.Status.PLAYING);
                            else
                                setStatusText(CacheItem.Status.STREAMING);

                            startAndBindAudioService(intent);
                        }
                        else if (isDownloadable(item.uri))
                        {
                            // Not cached: download it, playing it when done.
                            String fileName  = item.uri;

                            // In download mode, an uncached file is queued with its start position
                            // saved, and the true argument asks for playback when it arrives. A
                            // toast appears if the download can't start or external storage is
                            // missing. A file already queued or downloading fails isDownloadable,
                            // so the click does nothing.
                            if (fileName != null && fileName.length() > 0)
                            {
                                if (StorageUtils.isExternalStorageAvailable())
                                {
                                    int seekPos = getSeekPosition();
                                    cacheService.setProgress(item.uri, seekPos);

                                    if (!cacheService.downloadAudio(fileName, true))
                                    {
                                        Toast toast = Toast.makeText(Podcast37432_Episode.this,R.string.error_unable_to_start_download, Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                }
                                else
                                {
                                    Toast toast = Toast.makeText(Podcast37432_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            }
                        }
                    }
                    else
                    {
                        // A remote file can only be handled through the cache service. Until that
                        // service binds, the click ends in this toast.
                        Toast toast = Toast.makeText(Podcast37432_Episode.this,R.string.error_unable_to_access_cache, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
        }
    }

    /** Starts and possibly binds the AudioService.
     * @param intent     The intent to call.  **/
    private void startAndBindAudioService(Intent intent)
    {
        // The intent is always sent with startService. The bind happens only if not yet bound;
        // when already bound, updateSeekBar starts the live position sync.
        startService(intent);
        if (!audioServiceBound)
        {
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updateSeekBar();
        }
    }

    /** Updates the play/pause buttons
     * @param playing     True to display the pause button.  **/
    private void updatePlayPauseButtons(boolean playing)
    {
        // The views are found lazily because this can run from a broadcast before onCreate's
        // lookups have found them.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null)
        {
            // Exactly one of play and pause is visible. The surrounding view gets the listener
            // that matches the visible button.
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null)
        {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /** Returns the SeekBar and gets it by findViewById if it hasn't been obtained.
     * @return The SeekBar View.  **/
    private SeekBar getSeekBar()
    {
        // The seek bar is found again after onStop clears it, so callers should use this getter
        // rather than the field directly.
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /** Controls the blinking "paused" text. Starts blinking.  **/
    private void startBlinking()
    {
        if (blinkTimer != null) blinkTimer.start();
    }

    /** Controls the blinking "paused" text. Stops blinking.  **/
    private void stopBlinking()
    {
        // Blinking stops only once timeCurrent exists. Forcing the text visible keeps it from
        // staying hidden when the timer stops during an invisible phase.
        if (blinkTimer != null && timeCurrent != null)
        {
            blinkTimer.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /** Loads up the specified track index.
     * @param trackIndex The track to load.  **/
    private void loadTrack(int trackIndex)
    {
        // Show the selected track
        if (playlist != null)
        {
            // If no item comes back for the index, neither trackIndex nor any view changes. The
            // order of the steps below matters: saved status and position are shown first, and
            // syncWithAudioService then overrides them with the service's live state.
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                // Track number
                this.trackIndex = trackIndex;

                // Update the track info.
                String title = item.title;
                String description = item.description;

                // Relative date, or the raw text if it can't be parsed.
                String dateStr = "";
                // A date that parses is shown relative to now, with abbreviated relative units and
                // months. A date that can't be parsed is shown as its raw text, and an absent date
                // hides the date view.
                if (item.date != null && item.date.length() > 0)
                {
                    java.util.Date date = DateParser.parse(item.date);
                    java.util.Date now = new java.util.Date();
                    if (date != null)
                    {
                        dateStr = DateUtils.getRelativeTimeSpanString(date.getTime(),now.getTime(),DateUtils.MINUTE_IN_MILLIS,DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else
                    {
                        dateStr = item.date;
                    }
                }

                TextView title_text = (TextView)findViewById(R.id.title_text);
                if (title_text != null) title_text.setText(title);

                // Track #
                TextView track_text  = (TextView)findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null)
                {
                    // The track number is shown 1-based. For example, index 0 in a 12-item
                    // playlist fills x_of_y with 1 and 12.
                    String trackNumberText = getString(R.string.x_of_y,this.trackIndex + 1,playlist.size());
                    if (track_text != null)
                    {
                        track_text.setText(trackNumberText);
                        track_text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (track_text != null)  track_text.setVisibility(View.GONE);
                }

                // Date column
                TextView date_text  = (TextView)findViewById(R.id.date_text);
                if (dateStr != null && dateStr.length() > 0)
                {
                    if (date_text != null)
                    {
                        date_text.setText(dateStr);
                        date_text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (date_text != null)  date_text.setVisibility(View.GONE);
                }

                // Description
                TextView description_text = (TextView)findViewById(R.id.description_text);
                if (description_text != null)
                {
                    // A null description shows the no_description string instead of leaving the
                    // view empty.
                    description_text.setText(description == null ? getString(R.string.no_description) : description);
                }

                // Artist(s)
                TextView  artist_heading = (TextView)findViewById(R.id.artist_heading);
                View      artist_line    = findViewById(R.id.artist_line);
                TextView  artist_text    = (TextView)findViewById(R.id.artist_text);

                String artistStr = "";

                if (artistStr.length() > 0)
                {
                    if (artist_heading != null) artist_heading.setVisibility(View.VISIBLE);
                    if (artist_line != null)    artist_line.setVisibility(View.VISIBLE);

                    if (artist_text != null)
                    {
                        artist_text.setText("");
                        artist_text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artist_heading != null) artist_heading.setVisibility(View.GONE);
                    if (artist_line != null)    artist_line.setVisibility(View.GONE);

                    if (artist_text != null)     artist_text.setVisibility(View.GONE);
                }

                // Cache status
                updateStatusFor(item.uri);
                // The download bar stays visible only while the cache reports DOWNLOADING for this
                // file.
                if (getCacheStatus(item.uri) != CacheItem.Status.DOWNLOADING)
                {
                    hideDownloadProgress();
                }

                // Saved progress
                restoreProgress(item.uri);

                // Duration in seconds
                if (item.duration > 0)
                {
                    // Durations are stored in seconds, but seek positions are in milliseconds. For
                    // example, 95 seconds gives a maximum of 95000. updateSeekBar later replaces
                    // this maximum with the service's own duration when it plays this track.
                    setTotalTime(TimeFormat.formatSeconds(item.duration));
                    if (getSeekBar() != null)
                    {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // MenuItems, goto track is special
                updateGotoTrackVisibility();
                updateMenuItems();

                // Sync all other components
                syncWithAudioService();

                // Track this track in analytics.
                String trackActivityName = getActivityTitleForAnalytics();
                String activityName      = "Podcast ("+AppLabels.getLabel(this,activityId)+")";
            }
        }
    }

    /** Updates The Goto Track menuItem visibility. The 'Goto' item
     * should only be visible if there is a current track and it's not the one currently being displayed. **/
    private void updateGotoTrackVisibility()
    {
        // The menu is invalidated only when the visibility actually changes, so frequent calls
        // from state broadcasts don't rebuild the options menu each time.
        if (gotoCurrentTrackItem != null)
        {
            boolean isVisible  = gotoCurrentTrackItem.isVisible();
            boolean shouldShow = (audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack());

            if (isVisible != shouldShow)
            {
                gotoCurrentTrackItem.setVisible(shouldShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /** Resets all the common menu items to ensure correctness. The current track must
     * already be loaded before this function is called. **/
    private void updateMenuItems()
    {
        // The menu is invalidated only when an item's visibility changes. Progress broadcasts call
        // this many times during a download, and most of those calls change nothing.
        boolean invalidateOptions = false;

        if (cacheService != null && playlist != null)
        {
            String filename = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);

            boolean fileExists = false;
            if (item != null && item.isRemoteFile())
            {
                fileExists = cacheService.isCached(filename);
            }

            // Show only for remote items that aren't cached
            boolean shouldShow = (item != null && item.isRemoteFile() && !fileExists);

            if (downloadItem != null)
            {
                boolean isVisible = downloadItem.isVisible();
                boolean allowed = (shouldShow && isDownloadable(filename));
                if (isVisible != allowed)
                {
                    downloadItem.setVisible(allowed);
                    invalidateOptions = true;
                }
            }

            // Cancel download item (only show when download active)
            if (cancelDownloadItem != null)
            {
                boolean isVisible = cancelDownloadItem.isVisible();
                // Here Cancel is visible only while the status is DOWNLOADING. A queued file
                // doesn't show it until its download begins.
                boolean allowed = (shouldShow && isDownloading(filename));
                if (isVisible != allowed)
                {
                    cancelDownloadItem.setVisible(allowed);
                    invalidateOptions = true;
                }
            }

            // Delete - only show for cached items
            if (deleteItem != null)
            {
                boolean isVisible = deleteItem.isVisible();
                boolean allowed = cacheService.isCached(getCurrentFile());
                if (isVisible != allowed)
                {
                    deleteItem.setVisible(allowed);
                    invalidateOptions = true;
                }
            }

        }
        else
        {
            // Hide everything that needs the cache
            if (downloadItem != null && downloadItem.isVisible())
            {
                invalidateOptions = true;
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                invalidateOptions = true;
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null && deleteItem.isVisible())
            {
                invalidateOptions = true;
                deleteItem.setVisible(false);
            }
        }

        if (invalidateOptions)
        {
            supportInvalidateOptionsMenu();
        }
    }

    /** Returns true if the AudioService holds the current playlist. **/
    private boolean isPlaylistPlaying()
    {
        // The result is true whenever the service holds this playlist, even if the service is
        // paused or stopped.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /** Returns true if the displayed track is the current track of the playlist. **/
    private boolean isCurrentTrack()
    {
        // This compares against the playlist's current index, not the service's trackIndex, which
        // isCurrentTrackPlaying uses.
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Returns true if the displayed track is the AudioService's track of the current playlist.
     * @return  true if it's the AudioService's track
     */
    private boolean isCurrentTrackPlaying()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
    }

    /** Returns true if the specified filename is identical to the current file. **/
    private boolean isCurrentFile(String filename)
    {
        // Null or empty names never match, so broadcasts without a file extra are ignored.
        return filename != null && filename.length() > 0 && filename.equals(getCurrentFile());
    }

    /** Returns the cache status of the specified filename.
     * @param filename
     * @return  The current cache status
     */
    private CacheItem.Status getCacheStatus(String filename)
    {
        // With no cache service bound, the status is NONE, so callers treat the file as having no
        // cache entry.
        CacheItem.Status status = CacheItem.Status.NONE;
        if (cacheService != null) status = cacheService.getStatus(filename);
        return status;
    }


    /** Pauses playback if the displayed track is the one being played. **/
    private void pausePlayback()
    {
        // The cache status is set to PAUSED before the PAUSE intent goes out, so the status text
        // and the download checks agree with the new state right away.
        if (audioService != null && playlist != null)
        {
            boolean isPlaying = (isPlaylistPlaying() && audioService.trackIndex == trackIndex);
            if (isPlaying)
            {
                if (cacheService != null) cacheService.setStatus(getCurrentFile(),CacheItem.Status.PAUSED);

                Intent intent = new Intent("net.norvatec.islamsobhianashid.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Synchronize the state of the local episode with a playlist being
     * played by an active AudioService
     */
    private void syncWithAudioService()
    {
        // This follows the same state rules as the STATE_CHANGED handler, but reads the state from
        // the bound service directly. loadTrack uses it, so a newly shown track immediately
        // reflects current playback.
        if (audioService != null)
        {
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.PlayerState state = audioService.getState();
            if (state == AudioService.PlayerState.Playing)
            {
                updateSeekBar();
                stopBlinking();

                String      filename = getCurrentFile();
                CacheItem.Status status   = resolveCacheStatus(filename, CacheItem.Status.PLAYING);
                setStatusText(status);
            }

            else if (state == AudioService.PlayerState.Paused)
            {
                startBlinking();
                setStatusText(CacheItem.Status.PAUSED);
            }

            else if (state == AudioService.PlayerState.Stopped)
            {
                // Reset the seekbar and the current time text view
                resetProgress();
                stopBlinking();

                String filename = getCurrentFile();
                CacheItem.Status status   = resolveCacheStatus(filename, CacheItem.Status.STOPPED);
                setStatusText(status);
            }
            else if (state == AudioService.PlayerState.Preparing)
            {
                stopBlinking();

                // Show buffering for remote items that aren't cached
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null && item.isRemoteFile() && (cacheService == null || !cacheService.isCached(item.uri)))
                    {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
                return;
            }
        }
    }

    /** Returns the latest SeekBar position. **/
    private int getSeekPosition()
    {
        // The result is 0 when the seek bar can't be found. In that case playback starts from the
        // beginning.
        if (getSeekBar() != null)
            return seekBar.getProgress();

        return 0;
    }

    /** Resets all seek position and text values to a position of zero. **/
    private void resetProgress()
    {
        // The current-time text is reset even when the seek bar is missing.
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /** Syncs the SeekBar and the times with the AudioService, or with the saved progress. **/
    private void updateSeekBar()
    {
        // Load the Seek Bar
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // The seek bar is always looked up again, and nothing happens without a bound audio
        // service. If the service is prepared on this exact track, its duration and position are
        // used and the one-second updater starts while playing. Otherwise the cache's saved
        // position for the item is shown.
        if (seekBar != null && audioService != null)
        {
            boolean samePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean sameTrack    = (samePlaylist && audioService.trackIndex == trackIndex);

            if (audioService.isPrepared() && sameTrack)
            {
                seekBar.setMax(audioService.getDuration());
                int seekTime = audioService.getPosition();
                if (seekTime > 0)
                {
                    seekBar.setProgress(seekTime);
                    setCurrentTime(TimeFormat.formatMillis(seekTime));
                }
                else
                {
                    // Time not ready, start at 0
                    setCurrentTime("0:00");
                    seekBar.setProgress(0);
                }

                seekTime = audioService.getDuration();
                if (seekTime > 0)
                {
                    setTotalTime(TimeFormat.formatMillis(seekTime));
                }
                else
                {
                    // Time not ready, start at 0
                    setTotalTime("0:00");
                }

                // Begin updating the seekbar every second
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater,1000);
                }
            }
            else
            {
                // This audio isn't playing in the AudioService, but may have a saved position.
                AudioItem item = null;
                if (playlist != null)
                {
                    item = playlist.getItem(trackIndex);
                }

                if (cacheService != null && item != null)
                {
                    // Saved positions are in milliseconds, like the service's. A value of 0 or
                    // less shows 0:00.
                    int progress = cacheService.getProgress(item.uri);

                    if (progress > 0)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.formatMillis(progress));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
            }

            // The listener is set again on every call. A user drag seeks the service only when
            // this is the service's current track of this playlist. In every case the position is
            // saved to the cache, and playEpisode then uses it as SEEK_TO.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                public void onStopTrackingTouch(SeekBar bar) { }

                public void onStartTrackingTouch(SeekBar bar) { }

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        boolean samePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                        boolean sameTrack    = (samePlaylist && audioService.trackIndex == trackIndex);

                        if (samePlaylist && sameTrack)
                        {
                            audioService.seekTo(progress);
                        }

                        // Update UI regardless.
                        setCurrentTime(TimeFormat.formatMillis(progress));

                        // Save the position in the cache (used for resume).
                        if (cacheService != null) cacheService.setProgress(getCurrentFile(), progress);
                    }
                }
            });

            // Make sure the correct button is visible
            updatePlayPauseButtons(audioService.isPlaying() && sameTrack);
        }
    }

    private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleId)
    {
        // Items go into group 0 with order 0. An id that is already present is left as it is, so
        // rebuilding the menu doesn't duplicate entries.
        if (menu.findItem(itemId) == null) menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
    }

    /** Sets the status based on the specified Status. **/
    private void setStatusText(CacheItem.Status status)
    {
        // STOPPED and READY leave the text blank. Every other status shows its own label from
        // getLabel.
        if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
        {
            // Show blank for some status codes, text for others
            if (status == CacheItem.Status.STOPPED || status == CacheItem.Status.READY) statusText.setText("");
            else statusText.setText(status.getLabel(this));
        }
    }

    /** Returns the cache's status of the file, or the given status if the cache has none. **/
    private CacheItem.Status resolveCacheStatus(String filename, CacheItem.Status status)
    {
        // The cache's status wins whenever it is not NONE. For example, a downloaded file that is
        // playing shows DOWNLOADED; a file unknown to the cache shows the given fallback.
        CacheItem.Status  origStatus = status;
        status = CacheItem.Status.NONE;
        if (cacheService != null) status = cacheService.getStatus(filename);

        if (status == CacheItem.Status.NONE) status = origStatus;

        return status;
    }

    /** Sets the status to the specified message.
     * @param message   The message to set.**/
    private void setStatusMessage(String message)
    {
        if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) statusText.setText(message);
    }

    /** Applies the icon and text color to the player controls. -1 takes the color from the toolbar theme. **/
    private void applyToolbarColor(int toolbarColor)
    {
        // -1 means the color comes from the primary text color of the toolbar theme. If
        // no theme is found, iconColor keeps its current value. Any other value is used as given.
        if (toolbarColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainThemeColors(this, toolbarTheme));

                iconColor = toolbarColor;
            }
        }
        else
        {
            iconColor = toolbarColor;
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null)
        {
            // SRC_IN replaces the drawn icon's color with iconColor while keeping its shape.
            playImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null)
        {
            pauseImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentText = (TextView)findViewById(R.id.time_current);
        if (currentText != null) currentText.setTextColor(iconColor);

        TextView statusView = (TextView)findViewById(R.id.status_text);
        if (statusView != null) statusView.setTextColor(iconColor);

        TextView totalText = (TextView)findViewById(R.id.time_total);
        if (totalText != null) totalText.setTextColor(iconColor);

        // Track text
        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null) trackText.setTextColor(iconColor);

        // Sub-text
        TextView subText = (TextView)findViewById(R.id.date_text);
        if (subText != null) subText.setTextColor(iconColor);
    }

    /** Updates the total time.
     * @param time  The text to show for the total time.**/
    private void setTotalTime(String time)
    {
        // The view is found lazily because this runs from loadTrack and from the service
        // connection, which can happen at any point in the lifecycle.
        if (timeTotal == null) timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) timeTotal.setText(time);
    }

    /** Updates the current time.
     * @param time  The text to show for the current time.**/
    private void setCurrentTime(String time)
    {
        if (timeCurrent == null) timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) timeCurrent.setText(time);
    }

    /** Hides the download progress. **/
    private void hideDownloadProgress()
    {
        if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
    }

    /** Returns the URI of the displayed track.
     * @return The current file or an empty string if there is none. **/
    private String getCurrentFile()
    {
        // The result is an empty string when there is no playlist or no item at trackIndex.
        // isCurrentFile never matches an empty name, and neither do the receivers' fromUri checks.
        String fileName = "";

        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                fileName = item.uri;
        }

        return fileName;
    }

    /** Copy status from the cache to the current view.
     * @param filename   The filename to update the view for.**/
    private void updateStatusFor(String filename)
    {
        // Without a bound cache service, the status text is left as it was.
        if (cacheService != null) setStatusText(cacheService.getStatus(filename));
    }

    /** Restores the saved playback position of the file from the cache.
     * @param filename  The filename to restore progress for.**/
    private void restoreProgress(String filename)
    {
        if (cacheService != null)
        {
            // Only a positive saved position changes the seek bar. A value of 0 leaves whatever
            // the bar already shows.
            int progress = cacheService.getProgress(filename);
            if (progress > 0)
            {
                if (getSeekBar() != null)
                {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.formatMillis(progress));
                }
            }
        }
    }

    /** True if the cache is available and the file is not queued, downloading, downloaded or playing.
     * @param filename  The filename to check.
     * @return True/False.**/
    private boolean isDownloadable(String filename)
    {
        // The result is false while the cache is unbound. Otherwise a file counts as downloadable
        // in every status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING; PAUSED or CANCELLED,
        // for example, both allow it.
        boolean result = true;
        if (cacheService == null)
            result = false;
        else
        {
            CacheItem.Status status = cacheService.getStatus(filename);
            result = (status != CacheItem.Status.QUEUED     &&
                      status != CacheItem.Status.DOWNLOADING &&
                      status != CacheItem.Status.DOWNLOADED &&
                      status != CacheItem.Status.PLAYING);
        }
        return result;
    }

    /** True if the specified file is being downloaded.
     * @param filename    The filename to check.
     * @return  True or False  **/
    private boolean isDownloading(String filename)
    {
        boolean result = true;
        if (cacheService == null)
            result = false;
        else
        {
            CacheItem.Status status = cacheService.getStatus(filename);
            // Only DOWNLOADING counts here. A file waiting in the queue reports false.
            result = (status == CacheItem.Status.DOWNLOADING);
        }
        return result;
    }

    /** True if the specified file is queued or downloading.
     * @param filename    The filename to check.
     * @return  True or False  **/
    private boolean isQueuedOrDownloading(String filename)
    {
        boolean result = true;
        if (cacheService == null)
            result = false;
        else
        {
            CacheItem.Status status = cacheService.getStatus(filename);
            // QUEUED or DOWNLOADING returns true, and so does the cancel check in
            // onPrepareOptionsMenu and onCreateContextMenu.
            result = (status == CacheItem.Status.QUEUED ||
                      status == CacheItem.Status.DOWNLOADING);
        }
        return result;
    }

    /** Applies the background color of the swatch and the icon color. **/
    @Override
    protected void onToolbarSwatchReady(int swatch, int toolbarColor)
    {
        // -1 means no swatch was found, so the backgrounds keep their colors, but the icon color
        // is still applied below.
        if (swatch != -1)
        {
            swatchColor  = swatch;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(swatchColor);
            }
            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeader != null)
            {
                episodeHeader.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColor(toolbarColor);
    }

}
