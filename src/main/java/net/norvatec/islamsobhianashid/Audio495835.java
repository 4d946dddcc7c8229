/*
 * Shows one audio source's playlist and drives playback through a bound AudioService, mirroring
 * its state in a controls bar with seek bar, title, play/pause and shuffle/repeat indicators. The
 * playlist is built from resource arrays or, when expandable, requested from
 * Audio495835_PlaylistManager by intent. The manager's local broadcasts make
 * PlaylistManagerReceiver swap the playlist, hand it to the service via syncServicePlaylist and
 * refresh the list. onStart binds the service and registers three local receivers, and onStop
 * unbinds and unregisters them, so player broadcasts reach the screen only while it is started.
 * Context-menu actions cover track info, setting ringtone-type sounds behind a permission chain,
 * sharing and cache downloads.
 */
package net.norvatec.islamsobhianashid;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as its own click listener for the control buttons and as the PlaylistAdapter's item-click
 * and context-menu listener. refreshList passes this instance to the adapter for all three roles,
 * so row taps arrive in onItemClick and long-press menus in onCreateItemContextMenu.
 */
public class Audio495835 extends AndromoActivity implements View.OnClickListener, 
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
//---------------------------------------
// ACTIVITY FINAL MEMBERS
//---------------------------------------
	private static final String EVENT = "event";
	
	/**
	 * Codes 1 to 3 do double duty. They are the storage permission request codes, and they also
	 * tell ensureStorageThenSet and onRequestPermissionsResult which sound type to set once access
	 * is granted: ringtone, notification or alarm.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_RINGTONE = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_ALARM_SOUND = 3;
	/**
	 * Result code for the system write-settings screen started from
	 * requestWriteSettingsPermission; onActivityResult matches it to resume the pending
	 * sound-setting request.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
	
	/**
	 * Name handed to the cache service in cacheConnection each time it connects.
	 */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	
	/**
	 * Managed dialog ids. onCreateDialog builds each one, onPrepareDialog fills it in every time
	 * showDialog is called, and removeDialog discards it so the next showDialog rebuilds it.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
//---------------------------------------
// STATIC MEMBERS
//---------------------------------------
	private static boolean sharedFlag = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
//---------------------------------------
// ACTIVITY MEMBERS
//---------------------------------------
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
	 * instance state and compared with the no_track string to decide whether a stop should blank
	 * the title.
	 */
	private String statusText;
	/**
	 * Set from the binder in playerConnection and cleared only in onDestroy, so after a disconnect
	 * it still points at the service object it was given.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set from cacheConnection; cacheService stays null until that connection reports in, and the
	 * cache actions fall back to starting AudioCacheService with an intent while it is null.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog, captured in onSaveInstanceState while the
	 * dialog is showing and reapplied in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are filled by showTrackInfo, read by onPrepareDialog and round-tripped
	 * through instance state, so a recreated dialog shows the same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. The context menu sets it before showing the progress
	 * dialog, and it is parcelled under "GettingTrackInfo" so a recreation resumes the fetch.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch, if any; cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * Holds the html passed to a fetcher's failure callback; isNewHtml treats a uri equal to it as
	 * already failed. Marked volatile so a write made on another thread is visible to the main
	 * thread.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;		// Is this a web-based playlist? i.e. expandable
	/**
	 * When true, the next service connection or refreshList call starts track 0 if the service is
	 * idle, then clears the flag.
	 */
	private boolean refreshPending;
	/**
	 * True only between onRetainCustomNonConfigurationInstance and the following onPause.
	 */
	private boolean retaining;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item found in onCreateOptionsMenu. It is null before the menu exists or when
	 * the refresh item was removed, and progress requests are then deferred through
	 * startProgressWhenReady.
	 */
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;		// If true, refresh action should show progress when shown
	private boolean needRefresh;			// If true, refresh action should be shown
	boolean showingTrackInfo = false;
	/**
	 * Local playlist. When the service already holds the same playlist, playerConnection replaces
	 * this with the service's instance so both share one current index.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheRequest pendingCacheInfo;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate asks AppLabels for the default index; the share actions use it to name the
	 * source when there is nothing better to share.
	 */
	int sourceId = -1;
	/**
	 * permissionRequestCode and pendingTrackIndex remember which sound type and which track wait
	 * on a permission answer; every completion or refusal path resets both to -1.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * Both colors start as translucent white, alpha 0xDF out of 0xFF, and are replaced by
	 * applyToolbarColors from the toolbar theme or swatch.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * bindRequested is set before bindService, so a second onStart or playTrackAt does not bind
	 * twice; serviceBound follows the connection callbacks.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags gate which context-menu items are added and which selections are acted on.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;
	/**
	 * Next visibility the blink tick will apply; it flips on every tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the thread that built it. It is used
	 * to defer dialog changes out of the current call.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation read in onCreate.
	 */
	private int displayRotation = -1;		// Used to detect when the device is rotated
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra. It is consumed and reset to -1
	 * by whichever of playerConnection or refreshList first has both a playlist and a service.
	 */
	private int autoPlayTrack = -1;		// If >= 0, will auto start playing this track when the service is ready
	
//---------------------------------------
// AudioActivity EVENT HANDLERS
//---------------------------------------
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Applies the playlist manager's results. A loaded or expanded playlist replaces the
		 * current one and is handed to the service, a failed load starts an expand, and an expand
		 * error stops the refresh progress.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Decided before the swap: playback moves to the new list only when a service exists
			// and it either holds no playlist or holds the same one as the current list.
			boolean playTrack = false;
			String action = intent.getAction();
		
			if ("net.norvatec.islamsobhianashid.Audio495835.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// If the service is playing a track from the current playlist, start to play the new list immediately
				if (audioService == null) {
					playTrack = false;
				}
				else if (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					playTrack = false;
				}
				else {
					playTrack = true;
				}
				
				// Replace the loaded playlist with the new one
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				// Modes are read before the playlist field is replaced, so the user's current
				// shuffle and repeat settings carry over to the new list.
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager exposes its result through a static getter; null leaves the current
				// playlist untouched.
				final Playlist loadedPlaylist = Audio495835_PlaylistManager.getPlaylist();
				
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// Hand the new playlist to the service
					syncServicePlaylist(playlist);
					
					// Refresh list
					refreshList();
					
					// Update shuffle/repeat indicator
					updateIndicators();
					
					// Save the shared playlist
					savePlaylist();
					
					// Play the track if allowed
					if (playTrack) {
						// Pins the service to the new list a second time, after
						// syncServicePlaylist has already copied the current index and player
						// state into it.
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					
					// The UI is rebuilt from the service, and a paused track on this list restarts
					// the blinking time label that updatePlayerUi stops.
					updatePlayerUi();
					
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
						// Start blinking the time label
						startBlinking();
					}
				}
			}
			else if ("net.norvatec.islamsobhianashid.Audio495835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Begin expanding the playlist again
				expandPlaylist();
			}
			else if ("net.norvatec.islamsobhianashid.Audio495835.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// If the service is playing a track from the current playlist, start to play the new list immediately
				if (audioService == null) {
					playTrack = false;
				}
				else if (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					playTrack = false;
				}
				else {
					playTrack = true;
				}
				
				// Replace the loaded playlist with the new one
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Audio495835_PlaylistManager.getPlaylist();
				// The expanded branch repeats the loaded-branch decision but does not call
				// savePlaylist or updatePlayerUi; expandPlaylist already sent SAVE_AFTER_EXPANDING
				// true with its request.
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// Hand the new playlist to the service
					syncServicePlaylist(playlist);
					
					// Refresh list
					refreshList();

					// Update shuffle/repeat indicator
					updateIndicators();
					
					if (playTrack) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				
				// Hide the refresh action
				hideRefreshAction();
			}
			else if ("net.norvatec.islamsobhianashid.Audio495835.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("net.norvatec.islamsobhianashid.Audio495835.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra carries a PlaylistStatus constant name. valueOf throws
				// IllegalArgumentException for any other text, and only ERROR_EXPANDING changes
				// the screen.
				String status = intent.getStringExtra("net.norvatec.islamsobhianashid.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							// Hide the refresh action
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both ringtone service actions arrive here; neither branch changes the screen.
			String action = intent.getAction();
			if ("net.norvatec.islamsobhianashid.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("net.norvatec.islamsobhianashid.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Mirrors AudioService broadcasts in the controls bar.
			String action = intent.getAction();
			
			// If the current playlist is not playing, just return
			if (!isPlayingThisPlaylist()) {
				// Broadcasts about another playlist, or any broadcast while no service is known,
				// leave this screen untouched.
				return;
			}
			
			if ("net.norvatec.islamsobhianashid.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("net.norvatec.islamsobhianashid.extra.STATE");
				intent.getIntExtra("net.norvatec.islamsobhianashid.extra.PLAYER_TYPE", 0);
				// valueOf throws on a missing or unknown state name: NullPointerException for
				// null, IllegalArgumentException otherwise.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
				switch (state) {
					case Preparing:
						// Immediately update the title to the current title of the service
						if (audioService != null) {
							// Preparing shows the new title at once and zeroes the position,
							// before any POSITION_CHANGED arrives.
							setTrackTitle(audioService.getNowPlayingText());
						}
						
						// Enable the pause button
						updatePlayPauseButtons(true);
						
						// Stop blinking the time label
						stopBlinking();
						
						// Reset the seek bar and time label
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					
					case Stopped:
						// Reset the seek bar and time label
						resetSeekBar();
						
						// Disable the pause button
						updatePlayPauseButtons(false);
						
						// Stop blinking the time label
						stopBlinking();
						
						// Clear the title unless it already shows "No Track"
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							// A stop keeps "No Track" visible and blanks any other title, so a
							// finished track's name does not linger.
							setTrackTitle("");
						}
						break;
					
					case Playing:
						// Refresh the UI
						updatePlayerUi();
						
						// Enable the pause button
						updatePlayPauseButtons(true);
						
						// Stop blinking the time label
						stopBlinking();
						break;
					
					case Paused:
						// Paused shows the play button and starts the blink that marks the frozen
						// time.
						updatePlayPauseButtons(false);
						
						// Start blinking the time label
						startBlinking();
						break;
					
					default:
						break;
				}
				
				// Notify the adapter
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Row rendering may depend on player state, so every state change redraws the
				// whole list.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("net.norvatec.islamsobhianashid.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Update the seekbar progress and current position time text
					int position = intent.getIntExtra("net.norvatec.islamsobhianashid.extra.SEEK_POSITION", 0);
					// The extra is in milliseconds, the same unit as the seek bar maximum that
					// updatePlayerUi sets from getDuration; a missing extra moves the bar to 0.
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.formatMillis(position));
				}
			}
			else if ("net.norvatec.islamsobhianashid.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// The service changed the title. So set it into the title view.
				String title = intent.getStringExtra("net.norvatec.islamsobhianashid.extra.NOW_PLAYING_TEXT");
				// A non-empty title is shown as is, unless the service is stopped and the label
				// shows something other than "No Track", in which case it is blanked. A null or
				// empty title becomes "No Track".
				if (title != null && title.length() != 0) {
					// If the service is stopped, reset the title ONLY if the title is not "No Track"
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
				}
				else {
					title = getString(R.string.no_track);
				}
				
				setTrackTitle(title);
			}
			else if ("net.norvatec.islamsobhianashid.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("net.norvatec.islamsobhianashid.broadcast.ERROR".equals(action)) {
				// Put the error message into the status string
				String errorMessage = intent.getStringExtra("net.norvatec.islamsobhianashid.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					// Errors replace the title; a broadcast without a message is ignored.
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
//---------------------------------------
// AudioActivity SERVICE CONNECTIONS
//---------------------------------------
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Get the audio service
			AudioBinder binder = (AudioBinder) service;
			// The binder carries a reference to the service object; every later use checks
			// audioService for null.
			audioService = (AudioService) binder.serviceReference.get(); 
			serviceBound = true;

			// Update seek bar and state
			updatePlayerUi();
			
			// Paused playback restarts the blink here because updatePlayerUi has just stopped it.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
				// Start blinking the time label
				startBlinking();
			}
			
			// Use the audio service's playlist if possible, else set the service playlist to ours
			if (playlist != null && audioService != null) {
				// An empty service gets this list with position saving off. A service holding a
				// different non-empty list is left alone, so isPlayingThisPlaylist stays false and
				// the controls stay idle.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setSavePosition(false);
				}
				else {
					// If the playlists are the same
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Update our playlist to the service playlist
						playlist = servicePlaylist;

						// Adopting the service's own instance keeps one shared object for current
						// index, shuffle order and player state; the adapter is pointed at it too.
						audioService.playerType = 0;
						audioService.setSavePosition(false);
						
						// Refresh our list
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				
				// A pending auto-play track wins over a pending refresh, and both flags are
				// cleared so neither runs again from refreshList.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				}
				else if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}
			
			// Indicators are redrawn after the service is known, since the mode getters can fall
			// back to the service's modes.
			updateIndicators();
		}
	
		// Called when the connection with the service is disconnected
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// audioService is kept and bindRequested stays true, so onStop still unbinds this
			// connection.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder iservice) {
			// Names this screen's cache file, then merges the entries of Audio495835_cache.dat,
			// each time the cache service connects.
			AudioBinder binder = (AudioBinder) iservice;
			cacheService = (AudioCacheService) binder.serviceReference.get(); 
			cacheBound = true;
			
			// Ensure the caching service knows our cache file
			cacheService.changeCacheFile(AUDIO_CACHE_FILENAME);
			
			// Merge the showing cache with the loading cache
			cacheService.mergeCache("Audio495835_cache.dat");
		}
	
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Dropped so no stale cache request survives a lost connection.
			pendingCacheInfo = null;
		}
	};
	
	// Toggles the visibility of the current time label while paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick applies blinkVisible and then flips it. Starting from false, the first tick
		// hides the time label, the second shows it, and so on.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Polls the service once a second while it is playing. A position of -1 moves the bar to -1
	 * and shows "0:00", and the loop ends by itself once isPlaying turns false.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// Show the seek bar progress
					int position = audioService.getPosition();
					if (position != -1) {
						// Update the seekbar progress and current position time text
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.formatMillis(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					
					// If the player is still playing, keep the progress going
					if (audioService.isPlaying()) {
						// Posting on the seek bar ties the loop to that view's message queue;
						// updatePlayerUi starts it again when needed.
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};
	
//---------------------------------------
// AudioActivity EVENT HANDLERS
//---------------------------------------
	@Override
	public final void onItemClick(int position) {
		// A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
		if (position < 0) {
			return;
		}
		
		playTrackAt(position);

		getAudioEventKey();
		getActivityTitleForAnalytics();
	}

	/**
	 * Encodes the chosen action in the group id and the track position in the item id;
	 * onContextItemSelected decodes both (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share).
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Need a valid playlist for the context menu
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		
		// Determine title to use
		AudioItem item = playlist.getItem(position);
		// Track info is offered only when the row has an item; otherwise a generic header is used.
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		// Ringtone is offered only when hasPhoneService reports a phone radio.
		if (ringtoneAllowed && hasPhoneService()) {
			menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		
		if (notificationAllowed) {
			menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		
		if (alarmAllowed) {
			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		
		if (shareAllowed) {
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		
		int id = view.getId();
		if (id == R.id.play) {
			// Play pins the service to this playlist and starts it at the playlist's current
			// index, or 0 when there is no playlist. Without a service the tap does nothing.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("net.norvatec.islamsobhianashid.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("net.norvatec.islamsobhianashid.extra.PLAYER_TYPE", 0);
				startService(intent);
				
				getAudioEventKey();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			// While the service plays this list, the service does the stepping. Otherwise only the
			// local cursor moves and the list is redrawn, with a toast when there is no playlist
			// at all.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.moveToPrevious();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
			switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}
	
//---------------------------------------
// AudioActivity OVERRIDES
//---------------------------------------
	@Override
	protected void setContentView() {
		// Layout hook used by the base class.
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * A background color of -1 means none was supplied. The stored color and the controls
	 * background then stay unchanged, but the title color is still applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
		// Set the music controls to the background color if given
		if (backgroundColor != -1) {
			// Store it
			toolbarColor = backgroundColor;
			
			// Set music controls if they exist
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		
		// Set the colors of all the music controls
		applyToolbarColors(titleColor);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Get the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		// Set the title
		setToolbarTitle(R.string.Audio495835_activity_title);
		
		// Inflate the music controls stub
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// Swaps in the controls layout. NO_ID lets the inflated root keep its own id, and a
			// failed inflation hides the stub.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Get the button controls
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		// Set the click listeners
		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}
		
		ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}
		
		// Create the playlist adapter
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip re-measuring itself when adapter contents change.
		recyclerView.setHasFixedSize(true);
		
		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Determine what source this is
		if (sourceId == -1) {
			// Only the first creation picks the source; sourceId keeps any value set before
			// onCreate.
			sourceId = AppLabels.getDefaultIndex(this);
		}
		
		boolean gettingTrackInfo = false;
		
		// Restore previous state
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A visible info dialog or an unfinished fetch both count as getting info, which
			// changes the playlist load below.
			gettingTrackInfo = showingTrackInfo || pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The saved title is shown at once, so the bar does not flash "No Track" before the
			// service connects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Update it immediately
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Get the auto track index from the intent
		Intent intent = getIntent();
		if (intent != null) {
			// Read on every creation, including recreation after rotation, since the activity
			// keeps its launch intent.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		// Cleared here, so only autoPlayTrack can trigger playback from this creation.
		refreshPending = false;
		
		// If the playlist is not loading or expanding, load it
		if (!Audio495835_PlaylistManager.isLoadingOrExpanding(this)) {
			// Determine if the playlist is loaded from a web source
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio495835_track_types, R.array.Audio495835_track_files);
			
			// If the playlist is expandable
			if (playlistExpandable) {
				// Expandable lists always offer the refresh action.
				needRefresh = true;
				
				// Should we autoload the saved playlist?
				long maxAgeMillisecs;
				// While a dialog is being restored the max age is 0; otherwise it is one day: 1 ×
				// 24 × 60 × 60 × 1000 = 86,400,000 ms.
				if (showingTrackInfo || gettingTrackInfo) {
					// Just load from the file
					maxAgeMillisecs = 0;
				}
				else {
					// Force reload after one day
					maxAgeMillisecs = 1L * 24L * 60L * 60L * 1000L;
				}
				
				// Load the saved playlist
				loadPlaylist(maxAgeMillisecs);
			}
			else {
				// Uses the same id string as expandPlaylist, so both ways of building the list
				// name it identically.
				String cacheFilename = "Audio495835/playlist_930800_409637_495835";
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = cacheFilename;
				Playlist.Builder resourceBuilder = builder.addTracks(this, R.array.Audio495835_track_files, R.array.Audio495835_track_titles, R.array.Audio495835_track_descriptions, R.array.Audio495835_track_types);
				// Built from the resource arrays with the current shuffle and repeat modes, and
				// records this class as the detail activity.
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.detailActivityClassName = getClass().getName();
				playlist = resourceBuilder.build();
			
				// Refresh the list
				refreshList();
			}
		}
		else {
			// Saved status
			if (savedInstanceState == null) {
				// Determine if the playlist is loaded from a web source
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio495835_track_types, R.array.Audio495835_track_files);
				// Only a fresh start recomputes needRefresh here; a recreation keeps the saved
				// flag.
				needRefresh = playlistExpandable;
			}
			
			// If called for expanding the web playlist, just show the refresh action
			if (Audio495835_PlaylistManager.isExpanding(this)) {
				// While expanding, the spinner is shown, or deferred until the menu exists.
				showRefreshAction();
			}
		}
		
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Show ads
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// Get the current rotation so we can detect when the device is rotated
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// Rotation is read in onCreate only.
			displayRotation = display.getRotation();
		}
		
		// -1 asks applyToolbarColors to take colors from the toolbar theme until
		// onToolbarSwatchReady supplies real ones.
		applyToolbarColors(-1);
	}
	
	@Override
	public void onDelayedAdLoad() {
		// Retries the content ad after the base class signals a delayed load.
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onStart() {
		// Runs on every return to the foreground; the bind and each receiver are guarded, so
		// repeated starts do not duplicate them.
		super.onStart();
		
		// Get the audio type
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// Bind to the audio service if necessary
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// BIND_AUTO_CREATE creates the service if needed; the PLAYER_TYPE extra matches the
			// playerType 0 this screen writes elsewhere.
			Intent audioIntent = new Intent("net.norvatec.islamsobhianashid.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("net.norvatec.islamsobhianashid.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Create and register the broadcast receivers
		IntentFilter intentFilter;
		
		// Audio service
		if (audioReceiver == null) {
			// Each receiver is created and registered only when null. onStop unregisters it and
			// sets it back to null, so the next onStart registers a fresh one.
			intentFilter = new IntentFilter("net.norvatec.islamsobhianashid.broadcast.STATE_CHANGED");
			intentFilter.addAction("net.norvatec.islamsobhianashid.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("net.norvatec.islamsobhianashid.broadcast.POSITION_CHANGED");
			intentFilter.addAction("net.norvatec.islamsobhianashid.broadcast.TRACK_CHANGED");
			intentFilter.addAction("net.norvatec.islamsobhianashid.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		
		// Set ringtone
		if (ringtoneReceiver == null) {
			intentFilter = new IntentFilter("net.norvatec.islamsobhianashid.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("net.norvatec.islamsobhianashid.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		
		// Playlist manager
		if (playlistReceiver == null) {
			// Registered with LocalBroadcastManager, so only broadcasts sent within this process
			// arrive.
			intentFilter = new IntentFilter("net.norvatec.islamsobhianashid.Audio495835.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("net.norvatec.islamsobhianashid.Audio495835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("net.norvatec.islamsobhianashid.Audio495835.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("net.norvatec.islamsobhianashid.Audio495835.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("net.norvatec.islamsobhianashid.Audio495835.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		
		// Update the seek bar and state
		updatePlayerUi();
	}

	@Override
	protected void onRestart() {
		// On return from the background, an EXPANDED list is expanded again and a SAVED one is
		// reloaded with a one-day age limit.
		super.onRestart();
		
		// Reload the playlist if applicable
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio495835_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// Begin expanding the playlist
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1L * 24L * 60L * 60L * 1000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Keys here must match the reads in onCreate, including the "LastBad7Html" spelling used by
	 * both.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null) {
			// Stored only while a fetch is pending; otherwise onCreate reads null.
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		
		// Save the status of the track info dialog
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo && trackInfoView != null) {
			// The scroll offset is captured only while the info dialog is showing; otherwise the
			// key is not written.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// flag that we are attempting to retain.
		retaining = true;
		// Sets the flag, then returns whatever the base class retains.
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onPause() {
		// Saves list scroll and player state every time the screen leaves the foreground.
		super.onPause();
		
		// Remember where the user is scrolled to.
		saveListState();
		
		retaining = false;
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	public void onStop() {
		// Teardown order: save the list, cancel background work, unbind, unregister the receivers,
		// then drop view references that updatePlayerUi and setTrackTitle look up again.
		super.onStop();
		
		// Save a playlist from the web
		if (playlistExpandable && !Audio495835_PlaylistManager.isSavingOrExpanding(this)) {
			// An expandable list is saved unless the manager is already saving or expanding it.
			savePlaylist();
		}
		
		// Cancel the CacheSyncTask
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbind from the audio service if necessary; a bind still waiting for its connection, or
		// one whose service disconnected, is unbound too.
		if (bindRequested) {
			// Resetting both flags after the unbind lets the next onStart bind afresh.
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		// Remove the broadcast receivers
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Dereference views
		titleView = null;
		// Both views are found again on the next updatePlayerUi or setTrackTitle.
		seekBar = null;
		
		// Hide the refresh progress
		hideRefreshAction();
	}
	
	/**
	 * The info task is cancelled and references are cleared before super.onDestroy.
	 */
	@Override
	public void onDestroy() {
		// Cancel the info task
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Reached after ensureStorageThenSet asked for storage access with one of the codes 1 to 3. An
	 * empty result array means the request was cancelled, and the pending fields are reset on
	 * every path.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
	        case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_RINGTONE: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                // Permission was granted
	            	setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
	            } 
        		break;
	        }
	        case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                // Permission was granted
	            	setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
	            } 
        		break;
	        }
	        case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_ALARM_SOUND: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                // Permission was granted
	            	setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
	            } 
        		break;
	        }
        	default:	// For other permission requests
        		// Codes other than 1 to 3 go to the base class.
        		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        		break;
        }
		
    	permissionRequestCode = -1;
    	pendingTrackIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Returning from the write-settings screen, a granted permission continues to the storage
		// step with the remembered sound type and track; a refusal clears them.
		switch(requestCode) {
			case REQUEST_WRITE_SETTINGS_PERMISSION:
				if (canWriteSettings()) {
					if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
						ensureStorageThenSet(permissionRequestCode, pendingTrackIndex);
					}
				}
				else {
			    	permissionRequestCode = -1;
			    	pendingTrackIndex = -1;
				}
				break;
		}
		
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
//------------------
// DIALOG HANDLING
//------------------
	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds each managed dialog once; its content is filled in onPrepareDialog.
		Dialog dialog = null;
		
		switch(id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				
				// Build the dialog
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// OK and cancel both clear showingTrackInfo, so the next
							// instance-state save does not record an open dialog.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
				
			case DIALOG_GETTING_TRACK_INFO:
				// Indeterminate spinner shown while a fetch runs; cancelling it cancels the task.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Without a running task, the cancel only dismisses the dialog and
						// removeDialog is skipped.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
				
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}
	
	/**
	 * Runs on every showDialog call. For track info it refreshes the text, and for the progress
	 * dialog it starts the fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch(id) {
			case DIALOG_TRACK_INFO:
				// Skips filling when the flag is off or the view was not built.
				if (showingTrackInfo && trackInfoView != null) {
					// Update the title text
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// An empty or null title falls back to track_has_no_title.
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					
					// Update the artist
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each optional section hides its heading, divider and text together when its
					// value is null or empty, so no bare heading shows.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					
					// Update the album
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					
					// Update the year
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					
					// Update the shoutcast
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					
					// Update the description, always last
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					// Description comes last because its branch restores the scroll and returns.
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the dialog has laid out its
								// content; before layout the scroll view has no content height to
								// scroll within.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										// trackInfoScrollY is the saved offset after a recreation,
										// or 0 after showTrackInfo.
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
							return;
						}
					}
					else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
				
			case DIALOG_GETTING_TRACK_INFO: {
				final AudioItem item = pendingItem;
				if (item != null) {
					// Live streams query station info; other items read tags from the asset or the
					// stream.
					if (item.type.isLiveStream()) {
						// Skips the network call when this uri equals the last failure's html; a
						// null uri also skips it.
						if (isNewHtml(item.uri)) {
							pendingItem = item;
							
							// Create a new task to get the station info
							TrackInfoFetcher fetcher = new TrackInfoFetcher(new TrackInfoFetcher.Listener() {
								@Override
								public void onStationInfo(StationInfo info) {
									// Success shows the dialog with station data.
									showTrackInfo(item, info);
								}
								
								@Override
								public void onFailure(String html, int errorCode) {
									// Only these two codes (no station page) keep the uri in lastBadHtml.
									if (errorCode == TrackInfoFetcher.ERROR_NOT_STATUS_PAGE || errorCode == TrackInfoFetcher.ERROR_NO_PAGE) {
										lastBadHtml = html;
									}
								}
							});
							// Kept so the progress dialog's cancel can stop it.
							infoTask = fetcher;
							
							// Get the track info
							fetcher.execute(new String[]{item.uri});
							return;
						}
						
						// Show the track info without station data
						showTrackInfo(item, StationInfo.empty());
						return;
					}
					
					pendingItem = item;
					
					// Shared by the asset and stream paths; null info still opens the dialog with
					// whatever the item already has.
					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							// The file's tags are kept on the item, where showTrackInfo reads them.
							if (info != null) {
								// Tags are written onto the item because showTrackInfo reads
								// artist, album and year from it.
								item.artist = info.artist;
								item.album = info.album;
								item.year = info.year;
							}
							showTrackInfo(item, StationInfo.empty());
						}
					};
					
					if (item.isAsset()) {
						// Create a new asset metadata task here
						AssetMetadataTask assetTask = new AssetMetadataTask(callback);
						infoTask = assetTask;
						try {
							String fileName = item.uri;
							String folder = playlist.folder;
							// An empty or null folder uses the uri alone; folder "audio" with uri
							// "a.mp3" opens "audio/a.mp3".
							String filePath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							// openFd throws IOException when the asset is missing or cannot be
							// opened as a file descriptor, as with a compressed asset.
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
							return;
						}
						catch (IOException e1) {
							e1.printStackTrace();
							infoTask = null;
							pendingItem = null;
							
							// On failure the dialog still opens, posted so it runs after the
							// current onPrepareDialog returns.
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(item, StationInfo.empty());
									}
								});
							}
							return;
						}
					}
					
					// Create the task here to get track info from the stream
					StreamInfoFetcher streamTask = new StreamInfoFetcher(callback);
					infoTask = streamTask;
					streamTask.execute(new String[]{item.uri});
					return;
				}
				
				// With nothing pending, the spinner is removed, posted so it is not removed during
				// its own prepare call.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
				break;
			}
		}
	}
	
	/**
	 * Clears the task state at once, then does all dialog work in a runnable posted to the
	 * handler, which swaps the spinner for the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final StationInfo info) {
		// Remove the getting track info dialog
		infoTask = null;
		pendingItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					
					String title, shoutcast;
					
					// Identity check against StationInfo.empty(); with no station data the title
					// is just the item title and the station text is empty.
					if (info == null || info == StationInfo.empty()) {
						title = item.title;
						shoutcast = "";
					}
					else {
						String nl = System.getProperty("line.separator");
						// A non-empty stream title is appended after a blank line: item "Radio"
						// with stream title "Song" gives "Radio", an empty line, then "Song".
						title = info.getStreamTitle().length() > 0 ? item.title + nl + nl + info.getStreamTitle() : item.title;
						// A nonzero status reads as online; the remaining lines show listener
						// counts and bitrate from the same info.
						shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
								getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					
					trackInfoTitle = title;
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = item.artist;
					trackInfoAlbum = item.album;
					trackInfoYear = item.year;
					trackInfoDescription = item.description;
					// A fresh dialog starts at the top.
					trackInfoScrollY = 0;
					
					// Set boolean that track info dialog is showing
					showingTrackInfo = true;
					
					// Show the track info dialog
					showDialog(DIALOG_TRACK_INFO);
					
					isNewHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * False for a null uri or one equal to lastBadHtml; true otherwise.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}
	
//---------------------------
// Android OPTIONS MENU
//---------------------------
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Builds the options menu from the shared layout, then configures or removes share and
		// refresh.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show or hide the share menu item
		MenuItem shareMenuItem;
		if (shareMenuShown) {
			// Share is pinned to the action bar with its own icon.
			shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				// Always have a share icon and show it
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		// Show or hide the refresh/progress menu item
		if (needRefresh) {
			// Keeps the refresh item so showRefreshAction can swap in the spinner; a spinner
			// requested before the menu existed is shown now.
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Select the proper shuffle mode in the menu
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem selectedMode = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (selectedMode != null) {
					selectedMode.setChecked(true);
				}
			}
		}
		
		// Select the proper repeat mode in the menu
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				int modeId;
				switch (repeatMode) {
					case OFF:
						modeId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						modeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeId = R.id.repeat_mode_all;
						break;
					default:
						modeId = R.id.repeat_mode_off;
						break;
				}
				MenuItem selectedMode = repeatMenu.findItem(modeId);
				if (selectedMode != null) {
					selectedMode.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The shuffle cases leave handled false, so the base class also sees them.
		boolean handled = false;
		
		switch (item.getItemId()) {
			// Always answers with a toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
				
			case R.id.refresh:
				// Scroll is saved before expanding so the refreshed list can restore it.
				saveListState();
				expandPlaylist();

				getAudioEventKey();
				getActivityTitleForAnalytics();
				handled = true;
				break;
				
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
				
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
				
			case R.id.repeat_mode_off:
				if (playlist != null) {
					// Turn off playlist repeat
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null) {
					// Set to repeat the selected track
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null) {
					// Turn on playlist repeat
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
				
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
				
			case R.id.share:
				String shareText = "";
				
				// Share text priority: the service's current title plus the uri of a remote item,
				// else the local current item via describeItem, else the source label.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					// A "No Track" title is skipped rather than shared.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						// Remote items add their uri after a space, giving "title uri".
						shareText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = describeItem(playlist.getCurrentItem());
				}
				
				// If no share text until now, just show the source name
				if (shareText.length() == 0) {
					// The fallback names the source via AppLabels and sourceId.
					shareText = getString(R.string.listening_to, AppLabels.getLabel(this, sourceId));
				}
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				
				handled = true;
				break;
				
			default:
				break;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}
	
//---------------------------
// Android CONTEXT MENU
//---------------------------
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position and the group id the action, as encoded in
		// onCreateItemContextMenu; -1 means no track.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		
		switch (item.getGroupId()) {
			// Track info
			case 6: {
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// Show the progress dialog and get the info
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
				
			// Ringtone
			case 1:
				if (ringtoneAllowed) {
					// Setting a sound needs two grants in order: write settings first, through the
					// system screen, then storage, through ensureStorageThenSet.
					if (canWriteSettings()) {
						ensureStorageThenSet(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_RINGTONE, index);
					}
					else {
						requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_RINGTONE, index);
					}
				}
		        break;
		        
			// Notification sound
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						ensureStorageThenSet(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND, index);
					}
					else {
						requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND, index);
					}
				}
		        break;
		        
			// Alarm sound
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						ensureStorageThenSet(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_ALARM_SOUND, index);
					}
					else {
						requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_ALARM_SOUND, index);
					}
				}
		        break;
		        
			// Share
			case 4: {
				// Builds a plain-text share of the selected track, with toasts when the playlist
				// or item is missing.
				if (shareAllowed) {
					Intent intent = null;
					
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String shareText = describeItem(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppLabels.getLabel(this, sourceId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
			        if (intent != null) {
			        	startActivity(intent);
			        }
				}
		        break;
			}
			
			// Download the item and play it once it is cached
			case 11: {
				// Downloads a remote, non-live track and plays it once cached; live streams and
				// local items are skipped.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// Fresh request codes keep the play and load PendingIntents distinct from
						// earlier ones, since the platform reuses a PendingIntent for an equal
						// intent with the same code.
						int requestCode = RequestCodeGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("net.norvatec.islamsobhianashid.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("net.norvatec.islamsobhianashid.extra.TRACK_INDEX", index);
						playIntent.putExtra("net.norvatec.islamsobhianashid.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("net.norvatec.islamsobhianashid.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("net.norvatec.islamsobhianashid.extra.PLAYLIST_MANAGER_PREFIX", Audio495835_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("net.norvatec.islamsobhianashid.extra.TITLE", title);
						}
						// A pending load intent for the saved playlist file travels inside the
						// play intent.
						Intent loadIntent = Audio495835_PlaylistManager.createLoadIntent(this, "Audio495835_playlist.json");
						playIntent.putExtra("net.norvatec.islamsobhianashid.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null) {
							// A bound cache service is called directly; otherwise the same request
							// goes out as a DOWNLOAD intent with the autoplay intent attached.
							if (cacheService != null) {
								cacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
							}
							else {
								Intent downloadIntent = new Intent("net.norvatec.islamsobhianashid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("net.norvatec.islamsobhianashid.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("net.norvatec.islamsobhianashid.extra.AUTOPLAY", true);
								downloadIntent.putExtra("net.norvatec.islamsobhianashid.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
							
							getAudioEventKey();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			
			// Download the item for caching
			case 12: {
				// Downloads for caching only, without autoplay.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						if (cacheService == null) {
							// Create the download intent
							Intent downloadIntent = new Intent("net.norvatec.islamsobhianashid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("net.norvatec.islamsobhianashid.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("net.norvatec.islamsobhianashid.extra.AUTOPLAY", false);
							
							// Send the download intent to the service
							startService(downloadIntent);
						}
						else {
							// Start to load the track immediately
							cacheService.downloadAudio(audioItem.uri, false);
						}
					}
				}
				break;
			}
			
			// Stop the download
			case 13: {
				// Cancelling needs the bound cache service; otherwise nothing happens.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
				
			// Play the track
			case 14:
			// Both groups play the track at the given position.
			case 15:
				playTrackAt(index);
				
				getAudioEventKey();
				getActivityTitleForAnalytics();
				break;
			
			// Pause the track if it is the current one
			case 16:
				// Pause and stop act only on the track that is current in the service's playlist,
				// and only when that playlist is this one.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 0;
					audioService.setSavePosition(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			
			// Stop the track if it is the current one
			case 17:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 0;
					audioService.setSavePosition(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
				
			// Rewind the track to the start and clear its progress
			case 18: {
				// Rewinding the current track seeks the service to 0. For any other track only the
				// cached progress is reset, which needs the cache service. The list redraws when
				// either happened.
				if (audioService != null && playlist != null) {
					boolean reset = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 0;
						audioService.setSavePosition(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
						}
						reset = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(index), 0);
						reset = true;
					}
					
					if (reset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
				
			// Delete the cached file
			case 19: {
				// Deletes through the bound service, or by a DELETE intent when not bound.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (cacheService == null) {
							Intent deleteIntent = new Intent("net.norvatec.islamsobhianashid.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("net.norvatec.islamsobhianashid.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
						else {
							cacheService.deleteCachedFile(audioItem.uri);
						}
					}
				}
				break;
			}
			
			default:
				return super.onContextItemSelected(item);
		}
        
		// Every handled group reports the item as consumed.
		return true;
	}
	
//------------------
// Android UI
//------------------
	private void requestWriteSettingsPermission(final int forRequestCode, final int trackIndex) {
		// Remembers the request, then asks the user before opening the system write-settings
		// screen; the answer returns through onActivityResult with code 50.
		this.permissionRequestCode = forRequestCode;
		this.pendingTrackIndex = trackIndex;
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Ask for permission
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the settings page for this app directly.
						intent.setData(Uri.parse("package:net.norvatec.islamsobhianashid"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
						break;
						
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
				    	pendingTrackIndex = -1;
						break;
				}
			}
		};
		
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
		    	pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}
	
	/**
	 * Stores the request first so the permission callbacks can finish it. With storage access
	 * already granted it sets the sound at once and clears the state.
	 */
	private void ensureStorageThenSet(final int forRequestCode, final int trackIndex) {
		this.permissionRequestCode = forRequestCode;
		this.pendingTrackIndex = trackIndex;
		
        int hasStoragePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasStoragePermission != PackageManager.PERMISSION_GRANTED) {
        	// When the platform suggests a rationale, the user confirms before the request is
        	// made; otherwise the request goes out directly.
        	boolean hasReasonToExplain = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasReasonToExplain) {
            	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        			@Override
        			public final void onClick(DialogInterface dialog, int which) {
        				switch (which) {
        					case DialogInterface.BUTTON_POSITIVE:
        						// Reads the field at click time, so it uses the code stored above.
        						ActivityCompat.requestPermissions(Audio495835.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
        						break;
        						
        					case DialogInterface.BUTTON_NEGATIVE:
        					default:
        				    	permissionRequestCode = -1;
        				    	pendingTrackIndex = -1;
        						break;
        				}
        			}
        		};
        		
        		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        			@Override
        			public final void onCancel(DialogInterface dialog) {
        		    	permissionRequestCode = -1;
        		    	pendingTrackIndex = -1;
        			}
        		};
        		
            	showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
        		return;
            }
            
            // Request the missing permissions
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, forRequestCode);
    		return;
        }
        
        // Set the ringtone
    	switch (forRequestCode) {
    		case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_RINGTONE:
    			// Each request code maps to one RingtoneManager type.
    			setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
    			break;
    		
    		case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND:
    			setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
    			break;
    			
    		case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_ALARM_SOUND:
    			setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
    			break;
    			
    		default:
    			break;
    	}
    	
    	permissionRequestCode = -1;
    	pendingTrackIndex = -1;
	}
	
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which argument.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	
	private boolean canWriteSettings() {
		boolean result = true;
		// Below Android 6 no special grant exists, so the answer is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// For Android 6 or later
			result = Settings.System.canWrite(this);
		}
		return result;
	}
	
	private boolean hasPhoneService() {
		// Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE gives
		// false.
		boolean result = true;
		
		// Does the device have a phone service?
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}
		
		return result;
	}
	
	private static boolean isExternalStorageMounted() {
		boolean result = true;
		
		// Make sure we have external storage mounted
		String state = Environment.getExternalStorageState();
		// Any state other than MEDIA_MOUNTED, including read-only, counts as not mounted.
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Without a menu item yet, the request is kept in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		// If already showing, start the progress again
		if (refreshItem != null) {
			// Puts a spinner in place of the refresh icon and clears the deferred request.
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}
	
	private void hideRefreshAction() {
		// If already showing, stop the progress
		if (refreshItem != null) {
			// Restores the normal icon; the deferred flag is cleared either way.
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}

		startProgressWhenReady = false;
	}
	
	/**
	 * Rebuilds the controls from the service: idle and reset when the service is absent or holds
	 * another list, otherwise enabled and synced to position, duration and title.
	 */
	private void updatePlayerUi() {
		// Looked up on every call because onStop drops the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Enable the seek bar if this playlist is the one that is currently playing
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				
				updatePlayPauseButtons(false);
				
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				
				// The idle bar says "No Track".
				setTrackTitle(getString(R.string.no_track));
				
				// Stop blinking the time label
				stopBlinking();
				
				// Notify the adapter
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				seekBar.setEnabled(true);
				
				// Duration sets the seek bar range in milliseconds, matching positions from
				// getPosition and POSITION_CHANGED.
				if (audioService.isPrepared()) {
					// Get the duration now in case service was running when we started
					seekBar.setMax(audioService.getDuration());
					
					// Take the service's title if no title is shown yet or it shows "No Track"
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						// The service title replaces an empty or "No Track" title, but a specific
						// status such as an error message stays.
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					// Get the current time and the total duration
					int position = audioService.getPosition();
					String positionString;
					if (position != -1) {
						seekBar.setProgress(position);
						positionString = TimeFormat.formatMillis(position);
					}
					else {
						seekBar.setProgress(0);
						positionString = "0:00";
					}
					setCurrentTimeText(positionString);
					
					// Calculate the time text
					String durationString;
					int duration = audioService.getDuration();
					// A duration of -1, like a position of -1, shows "0:00".
					if (duration != -1) {
						durationString = TimeFormat.formatMillis(duration);
					}
					else {
						durationString = "0:00";
					}
					setTotalTimeText(durationString);
					
					// Keep the progress updated while playing
					if (audioService.isPlaying()) {
						// Starts the one-second progress loop while playing.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				
				// Set the seek bar change listener
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					// The listener set here replaces any earlier one on each call. Only user drags
					// seek the service, and only when it plays this list; the time label follows
					// the drag either way.
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// If the change was made by the user, jump the audio to the requested position
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.formatMillis(progress));
						}
					}
					
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				
				// Update the state
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}
	
	/**
	 * True whenever the service holds the same playlist, whether playing, paused or stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			// Looked up lazily and cached; the total time view is handled the same way.
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	
	private void setTrackTitle(String title) {
		// Stored before the view lookup, so the text is saved even when no title view exists.
		statusText = title;
		
		// Set the title
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (titleView != null) {
			titleView.setText(title);
		}
	}
	
	private void resetSeekBar() {
		// Find the seek bar if necessary
		if (seekBar == null) {
			// Reuses the cached seek bar when present.
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		
		// Reset the seek bar and time label
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	private void updatePlayPauseButtons(boolean playing) {
		// A playing state for another playlist shows as stopped here; when both buttons are found,
		// exactly one of them is visible.
		playing = playing && isPlayingThisPlaylist();
		
		// Show/hide the play and pause buttons respectively based on whether playing or not
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * SHUFFLE keeps the current drawable and only recolors it with activeColor; SEQUENTIAL resets
	 * the icon and uses inactiveColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			int color;
			
			switch (mode) {
				case SEQUENTIAL:
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
					
				case SHUFFLE:
					color = activeColor;
					break;
					
				default:
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			
			shuffleImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Picks icon and color per repeat mode; the filter after the switch is applied last, so
	 * ALL_TRACKS ends up shown in activeColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			int color;
			
			switch (mode) {
				case OFF:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
					
				case ONE_TRACK:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
					
				case ALL_TRACKS:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
					
				default:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			
			repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private void updateIndicators() {
		// Reads both modes through the getters, so the stored preferences decide what is drawn.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	/**
	 * With -1, the active color comes from the toolbar theme's primary color, or stays as it was
	 * when no theme is set. The inactive color is the theme's secondary color, else equal to the
	 * active one.
	 */
	private void applyToolbarColors(int titleColor) {
		if (titleColor == -1) {
			// Get the toolbar theme
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				// Get the primary icon color of the toolbar theme
				titleColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainThemeColors(this, theme));
				activeColor = titleColor;
			}
		}
		else {
			// Set the active color
			activeColor = titleColor;
		}
		
		inactiveColor = activeColor;
		
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			// Get the secondary color of the toolbar theme
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainThemeColors(this, theme), activeColor);
		}
		
		// Set the style of the play/pause buttons
		ImageView playImageButton = (ImageView) findViewById(R.id.play);
		if (playImageButton != null) {
			// Play, pause, title, times and prev/next use the active color; shuffle and repeat
			// start inactive until updateIndicators recolors them.
			playImageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseImageButton = (ImageView) findViewById(R.id.pause);
		if (pauseImageButton != null) {
			pauseImageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Update the track title color
		TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(activeColor);
		}
		
		// Update the time colors
		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(activeColor);
		}
		
		// Set the style of the prev/next buttons
		ImageView prevImageButton = (ImageView) findViewById(R.id.prev);
		if (prevImageButton != null) {
			prevImageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView nextImageButton = (ImageView) findViewById(R.id.next);
		if (nextImageButton != null) {
			nextImageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Set the style of the shuffle button
		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Set the style of the repeat button
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Set the style of the total time
		TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(activeColor);
		}
	}
	
	/**
	 * Builds "title (album, artist, year)" from the parts that are present: title "Song" with
	 * artist "Band" gives "Song (Band)". Remote items add a space and the uri, and with no title
	 * only the uri is used. The result is wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String info = "";
		
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				
				if (item.isRemote()) {
					info = (title.length() > 0 ? title + " " : title) + item.uri;
				}
				else {
					info = title;
				}
			}
			else {
				// If no title, just show the url if there is one
				if (item.uri != null && item.uri.length() > 0) {
					info = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, info);
	}
	
//----------------------
// AudioService Actions
//----------------------
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setSavePosition(false);
			
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("net.norvatec.islamsobhianashid.extra.TRACK_INDEX", index);
			// Without a connection yet, the play intent also serves as the bind intent; once
			// bound, the UI is refreshed now instead of waiting for broadcasts.
			startService(playIntent);
			
			// Dropped so setTrackTitle finds the title view again.
			titleView = null;
			
			if (!serviceBound) {
				// Only request bind if necessary
				bindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				// Update normally instead of waiting for any broadcasts from service
				updatePlayerUi();
			}
		}
	}
	
	// Hands the given playlist to the service, keeping the track the service is currently on
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service's list is the same playlist but not an exact match, the service's
		// current track is located in the new list by item, then by uri, so the playing position
		// in the list survives a reload.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				// Callers set the playlist field to newPlaylist before calling, so this compares
				// against the new list.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// If the service's index no longer points at its current item, that item is
					// searched for directly. For example, a service on an item that sits at index
					// 5 in the new list makes 5 the new current index.
					if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOfItem(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's current index as it
					// was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Carries the service's player state into the new list before handing it over.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}
	
	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, restores the saved
	 * scroll, then starts any pending playback.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		restoreListScroll();
		
		// Start any pending playback
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so playback starts when the service is stopped, or
				// paused on a different playlist; a pause on this list is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(autoPlayTrack);
				}
				// The auto-play index is consumed whether or not it started playback.
				autoPlayTrack = -1;
			}
			else {
				if (!refreshPending) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(0);
				}
			}
			refreshPending = false;
		}
	}
	
	/**
	 * Builds an empty playlist with this source's id and current modes, hands it to the manager
	 * through its static setter, and asks the manager service to fill it from the resource arrays
	 * and save it to the json file.
	 */
	private void expandPlaylist() {
		// Create an intent to trigger the service to expand the playlist
		Intent intent = new Intent("net.norvatec.islamsobhianashid.Audio495835.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio495835_PlaylistManager.class);
		
		// Create the playlist to expand
		Playlist.Builder builder;
		builder = new Playlist.Builder(this);
		String cacheFilename = "Audio495835/playlist_930800_409637_495835";
		builder.id = cacheFilename;
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.detailActivityClassName = getClass().getName();
		
		Playlist playlistToExpand = builder.build();
		Audio495835_PlaylistManager.setPlaylist(playlistToExpand);
		intent.putExtra("net.norvatec.islamsobhianashid.PlaylistManager.extra.FILES_RES_ID", R.array.Audio495835_track_files);
		intent.putExtra("net.norvatec.islamsobhianashid.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio495835_track_titles);
		intent.putExtra("net.norvatec.islamsobhianashid.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio495835_track_descriptions);
		intent.putExtra("net.norvatec.islamsobhianashid.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio495835_track_types);
		intent.putExtra("net.norvatec.islamsobhianashid.PlaylistManager.extra.FILENAME", "Audio495835_playlist.json");
		intent.putExtra("net.norvatec.islamsobhianashid.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Start the expand
		startService(intent);

		// Show the progress indicator
		showRefreshAction();
	}
	
	private void loadPlaylist(long maxAgeMillisecs) {
		// Start the service to load it
		Intent intent = new Intent("net.norvatec.islamsobhianashid.Audio495835.PlaylistManager.action.LOAD", null, this, Audio495835_PlaylistManager.class);
		intent.putExtra("net.norvatec.islamsobhianashid.PlaylistManager.extra.FILENAME", "Audio495835_playlist.json");
		// Passes the age limit with the file name; callers use one day, or 0 while a dialog is
		// being restored.
		intent.putExtra("net.norvatec.islamsobhianashid.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	private void savePlaylist() {
		// Start the service to save it
		Intent intent = new Intent("net.norvatec.islamsobhianashid.Audio495835.PlaylistManager.action.SAVE", null, this, Audio495835_PlaylistManager.class);
		intent.putExtra("net.norvatec.islamsobhianashid.PlaylistManager.extra.FILENAME", "Audio495835_playlist.json");
		// The playlist is handed over through the static setter before the intent is sent.
		Audio495835_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Checks in order: mounted storage, a valid track, not a live stream, and a phone radio for
	 * ringtones. Each failure shows its own toast, and success sends the item, folder and type to
	 * SetRingtoneService.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		// Ensure external storage is mounted
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		
		// Get the selected audio item
		if (playlist != null) {
			AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (audioItem != null) {
				// Live streams cannot be set as ringtones
				boolean liveStream = audioItem.type.isLiveStream();
				if (liveStream) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				
				// Create an intent for the service and start the service
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("net.norvatec.islamsobhianashid.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("net.norvatec.islamsobhianashid.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("net.norvatec.islamsobhianashid.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	
	private String getRingtoneTypeName(int ringtoneType) {
		int nameId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types used here have names; any other value
				// throws.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameId);
	}
	
	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}
	
	private void stopBlinking() {
		if (blinkTimer != null) {
			// Visibility is restored when stopping, so a tick that hid the label does not leave it
			// hidden.
			if (currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private boolean cacheFileExists(String fileName) {
		// False without a bound cache service or a non-empty name; otherwise checks for the file
		// at the service's cache path.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachePath(fileName)).exists();
	}
	
//------------------
// Android PREFERENCES
//------------------
	private SharedPreferences getPrefs() {
		// Named preferences store for the shuffle and repeat settings; list scroll uses
		// getPreferences, a separate per-activity store.
		return getSharedPreferences("net.norvatec.islamsobhianashid.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private void saveListState() {
		if (layoutManager != null) {
			// Save the current scroll position and player state
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, as with an empty list, is saved as 0; commit writes synchronously.
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", index);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}
	
	private void restoreListScroll() {
		// Restore the previous scroll position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// A missing value scrolls to the top.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}
	
	private Playlist.ShuffleMode getShuffleMode() {
		// The preference readers fall back to SEQUENTIAL and OFF, so a non-null preferences object
		// always yields a mode; the playlist and service fallbacks are reached only when getPrefs
		// returns null.
		Playlist.ShuffleMode result = loadShufflePref();	// Use this as default
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			}
			else if (audioService != null) {
				result = audioService.getShuffleMode();
			}
			else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return result;
	}
	
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = loadRepeatPref();	// Use this as default
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			}
			else if (audioService != null) {
				result = audioService.getRepeatMode();
			}
			else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		
		return result;
	}
	
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		// Set and store shuffle mode of existing playlist
		if (playlist != null) {
			// The local playlist reshuffles only when shuffle is turned on.
			playlist.shuffleMode = shuffleMode;
			
			// Shuffle it if enabled
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		// Set and store shuffle mode of service
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Copy existing order if possible
				boolean copied = false;
				// The service order is copied when its track list is missing or empty or its size
				// equals our order's size; for example, 10 shuffled positions against 10 service
				// tracks are copied, while against 12 the service reshuffles itself.
				if (playlist != null && playlist != null && playlist.shuffleOrder != null) {
					// If there are no tracks in the service playlist, or the order matches its length, replace the order
					if (servicePlaylist.tracks == null || servicePlaylist.tracks.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.tracks.size()) {
						servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
						copied = true;
					}
				}
				
				if (!copied) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		// Update the indicator
		updateShuffleIndicator(shuffleMode);
		
		// Saved under "PLAYLIST_MODE", which loadShufflePref reads.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		// Set and store repeat mode of existing playlist
		if (audioService != null) {
			// Repeat goes to the service through its setter and to the local list directly, then
			// is saved under "REPEAT_MODE".
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		// Update the indicator
		updateRepeatIndicator(repeatMode);
		
		// Store the setting
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	private Playlist.ShuffleMode loadShufflePref() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleModeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
			// name.
			result = Playlist.ShuffleMode.valueOf(shuffleModeString);
		}
		return result;
	}
	
	private Playlist.RepeatMode loadRepeatPref() {
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
			result = Playlist.RepeatMode.valueOf(repeatModeString);
		}
		return result;
	}
	
//----------------
// Android Toast
//----------------
	private Toast toast = null;
	
	/**
	 * One Toast is reused, so quick toggles replace its text instead of queuing messages.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
//----------------------------------
// Android TASKS (AUDIOCACHESERVICE)
//----------------------------------
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground reads everything through it.
		 */
		Audio495835 activity;
		
		@Override
		protected final void onCancelled() {
		}
		
		/**
		 * Reconciles each tracked cache entry with the files on disk and with what the service
		 * plays, returning true when a change means the list must redraw.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Boolean result = false;
			
			// Synchronize the playlist tracks with the cache service
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cachingAllowed = ConnectionChecker.isCachingAllowed();
				boolean downloadingAllowed = ConnectionChecker.isDownloadingAllowed();
				
				if (activity.audioService != null) {
					boolean isPlaylistThisOne = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// For another playlist an empty item stands in, so no track counts as current.
					AudioItem currentItem = isPlaylistThisOne ? activity.audioService.getCurrentItem() : AudioItem.empty();
	
					// For each track in the playlist
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						// If asked to stop, return
						if (isCancelled()) {
							return result;
						}
						
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						
						String cacheFileKey = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);
						
						if (activity.cacheService.isTracked(cacheFileKey)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(cacheFileKey);
							
							if (cacheItem.downloaded) {
								// Mark it unavailable if the cache file is missing
								if (!(cachingAllowed && activity.cacheFileExists(cacheItem.fileName))) {
									// A downloaded entry whose file is gone, or whose caching is
									// not allowed, is marked not downloaded.
									activity.cacheService.setDownloaded(cacheFileKey, false);
									
									// Will notify the adapter
									result = true;
								}
							}
							else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
								// A DOWNLOADED status without the flag is settled by the file: a
								// present file sets the flag, an absent one resets the status to
								// NONE.
								if (cachingAllowed && activity.cacheFileExists(cacheItem.fileName)) {
									activity.cacheService.setDownloaded(cacheFileKey, true);
								}
								else {
									// Reset the cache status to force a re-download
									activity.cacheService.setStatus(cacheFileKey, CacheItem.Status.NONE);
								}
								
								// Will notify the adapter
								result = true;
							}
							
							CacheItem.Status status = cacheItem.status;
							// Queued remote non-live items start downloading when downloading is
							// allowed; a PLAYING or STREAMING mark on a track that is no longer
							// current becomes STOPPED.
							if (downloadingAllowed && status == CacheItem.Status.QUEUED) {
								if (item.isRemote() && !item.type.isLiveStream()) {
									activity.cacheService.downloadAudio(item.uri, false);
								}
							}
							else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!isPlaylistThisOne || !isCurrentItem)) {
								// The item is no longer being played
								activity.cacheService.setStatus(cacheFileKey, CacheItem.Status.STOPPED);
								
								// Will notify the adapter
								result = true;
							}
						}
						
						// If this is playing from our current playlist
						if (isPlaylistThisOne && isCurrentItem) {
							// The current track gets STREAMING, PLAYING or PAUSED from the
							// service; a stopped service leaves its status alone.
							CacheItem.Status status;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									status = CacheItem.Status.STREAMING;
								}
								else {
									status = CacheItem.Status.PLAYING;
								}
							}
							else if (activity.audioService.isPaused()) {
								status = CacheItem.Status.PAUSED;
							}
							else {
								continue;
							}
			
							// Set the new status
							activity.cacheService.setStatus(cacheFileKey, status);
			
							// Will notify the adapter
							result = true;
						}
					}
				}
				else {
					// For each track in the playlist
					int count = activity.playlist.size();
					// Without a service, only the disk checks run.
					for (int i = 0; i < count; i++) {
						// If asked to stop, return
						if (isCancelled()) {
							return result;
						}
						
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						
						String cacheFileKey = item.uri;
						
						if (activity.cacheService.isTracked(cacheFileKey)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(cacheFileKey);
							
							if (cacheItem.downloaded) {
								if (cachingAllowed && activity.cacheFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.cacheService.setDownloaded(cacheFileKey, false);
							}
							else {
								if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
									continue;
								}
								if (cachingAllowed && activity.cacheFileExists(cacheItem.fileName)) {
									activity.cacheService.setDownloaded(cacheFileKey, true);
								}
								else {
									// Reset the cache status to force a re-download
									activity.cacheService.setStatus(cacheFileKey, CacheItem.Status.NONE);
								}
							}
							
							// Will notify the adapter
							result = true;
						}
					}
				}
			}
			
			return result;
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			// Only an uncancelled run with changes redraws the list.
			Boolean shouldUpdateListAdapter = (Boolean) result;
			
			// If anything changed, notify
			if (!isCancelled() && shouldUpdateListAdapter && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
//------------------
// STATIC MEMBERS
//------------------
	private static String getAudioEventKey() {
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_" + EVENT;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// The screen title doubles as the analytics title.
		return getString(R.string.Audio495835_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
}
