/*
 * Runs a podcast episode list screen that plays tracks through a bound AudioService and tracks
 * downloads through a bound AudioCacheService. The playlist is built straight from resource
 * arrays, or, when it can be expanded, requested from Podcast37433_PlaylistManager. The manager
 * passes it back through a static shared holder and a local broadcast that PlaylistManagerReceiver
 * handles. onStart binds both services and registers four local receivers; onStop saves state,
 * cancels the background cache sync, unbinds and unregisters them, so all service work happens
 * between those two calls. Context menu entries carry the action in their group id and the
 * playlist position in their item id. Setting a ringtone can pass through a write-settings screen
 * and a storage permission request, with pendingPermissionGroup and pendingPermissionItem carrying
 * the choice across those callbacks.
 */
package net.norvatec.islamsobhianashid;

import android.Manifest;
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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The screen acts as its own click listener for the transport buttons, and as the adapter's
 * row-click and context-menu callback, so every user action on a row comes back into this class
 * with a playlist position.
 */
public class Podcast37433 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	// Connection and broadcast receivers
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Each receiver field is created and registered in onStart and set back to null after
	 * unregistering in onStop, so a non-null value means the receiver is currently registered.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Holds the most recently started sync task so onStop can cancel it; each startCacheSync call
	 * overwrites it with a new task.
	 */
	private CacheSyncTask cacheSyncTask;

	// Track info data
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog's scroll view, captured in
	 * onSaveInstanceState and reapplied by a posted scrollTo in onPrepareDialog; showTrackInfo
	 * resets it to 0 for each new item.
	 */
	int trackInfoScrollY;
	/**
	 * The track info texts below feed the sections of dialog 2; onPrepareDialog hides any section
	 * whose text is null or empty, and all of them are saved and restored with the instance state.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	/**
	 * Item whose info dialog 3 is fetching; it is saved in the instance state, so a recreated
	 * screen knows a lookup was in progress and loads the playlist with a zero max age.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it; showTrackInfo clears it once a result is shown.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Declared volatile so each read sees the latest write from any thread. isNewHtml treats a
	 * station URI equal to this value as not worth fetching again, and the value survives
	 * recreation through the saved state.
	 */
	volatile String lastBadHtml;

	// Data
	private Playlist playlist;
	private CacheData cacheData;

	// Flags
	private boolean playlistIsExpandable;
	/**
	 * Asks for track 0 to start once both the service and the playlist are ready;
	 * onServiceConnected and bindPlaylistView read it and clear it.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false in every onPause.
	 */
	private boolean retainingConfig;
	/**
	 * True while the track info dialog is open; onCreate uses it to load the saved playlist with a
	 * zero max age instead of 24 hours.
	 */
	boolean showingTrackInfo;

	// UI references
	private SeekBar seekBar;
	/**
	 * These views are looked up on first use by setTimeText and setStatusText; playTrack and
	 * onStop clear trackTitleView so the next lookup finds the current view.
	 */
	private TextView currentTimeView;
	private TextView trackTitleView;


	// Menu items
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts the spinner once it has the item.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh entry in the options menu; onCreate sets it only for playlists that can be
	 * expanded.
	 */
	private boolean needRefreshAction;
	private int toolbarColor;

	// Pending permission request and the item it is for; -1 means "not pending"
	private int pendingPermissionGroup = -1;
	/**
	 * Group values 1, 2 and 3 are the ringtone, notification and alarm choices, the same numbers
	 * used as permission request codes; the item is the playlist position.
	 */
	private int pendingPermissionItem = -1;

	/**
	 * Stays -1 until onCreate fills it with the default index from AppLabels; the share actions
	 * use it for their fallback text.
	 */
	int themeIndex = -1;

	// Statics
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private int lastPosition = -536870913;

	// Service connection
	private AudioService audioService;
	/**
	 * The requested flag is set before bindService so onStart and playTrack do not bind a second
	 * time while a connection is still pending; onStop clears both flags after unbinding.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBindRequested = false;

	// Booleans that keep track of Settings available for the context menu
	private boolean canSetRingtone = false;
	/**
	 * onContextItemSelected acts on the ringtone, notification, alarm and share groups only when
	 * the matching flag here is true.
	 */
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = false;

	/**
	 * onCreateOptionsMenu keeps the share action, shown as an icon, only while this is true.
	 */
	private boolean showShareOption = false;

	/**
	 * Created on the thread that builds the activity, the main thread, so runnables posted to it
	 * run on the UI thread; showTrackInfo and the info lookup use it to reach the dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra; onServiceConnected or
	 * bindPlaylistView uses it once and then resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When the service connects, it either receives this playlist, gives back its own copy of the
	 * same playlist, or keeps a different one untouched; then pending auto-play requests are
	 * served.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder only holds a reference to the service, and get() can return null, which
			// is why the branch below checks audioService again.
			AudioBinder binder = (AudioBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			audioServiceBound = true;
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An idle service with no tracks receives this playlist. When the service already
				// holds the same playlist, the activity takes the service's instance so the list
				// shows its current index and state. A different playlist in the service is left
				// alone.
				if (servicePlaylist == null ||
						servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setSavePosition(true);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 2;
					audioService.setSavePosition(true);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(servicePlaylist);
				}
				// Reruns the cache sync now that the audio service is known, so the rows of a
				// playing or paused track get their status.
				startCacheSync(Podcast37433.this);
				// An explicit track from the intent wins over pendingAutoPlay; both are cleared so
				// a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			// Rebuilds the options menu so the go-to-current-track item reflects the newly
			// connected service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; the audioService reference stays until onDestroy nulls it.
			audioServiceBound = false;
		}
	};

	// Audio cache service data and connection
	private static boolean offlineCacheEnabled;

	private boolean cacheBound;

	private boolean cacheBindRequested;

	/**
	 * On connect, the cache service is stored, given its cache files, attached to the adapter and
	 * synced; on disconnect, the adapter is detached from it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			AudioBinder binder = (AudioBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			// changeCacheFile runs before mergeCache, the same pair onStart repeats when the
			// service is already bound.
			audioCacheService.changeCacheFile("audio_cache.dat");
			audioCacheService.mergeCache("Podcast37433_cache.dat");

			// Turns on position saving again when the service is playing this same playlist.
			if (audioService != null) {
				if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setSavePosition(true);
				}
			}
			// Handing the cache service to the adapter lets the rows show download and playback
			// states.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheData(audioCacheService);
			}
			startCacheSync(Podcast37433.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheData = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheData((CacheData) null);
			}
		}
	};

	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * Each tick applies the current blinkVisible value and then flips it, so the time text
	 * alternates between visible and invisible on successive ticks.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible;

	// Updates the seek bar and the time text once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				// A position of -1 means the service has no position; the bar gets -1 and the text
				// shows 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setTimeText(TimeFormat.formatMillis(position));
				} else {
					seekBar.setProgress(position);
					setTimeText("0:00");
				}
				// The runnable reposts itself only while playing, so the loop ends by itself when
				// playback stops and needs a new post to start again.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private Toast toast = null;

	private int pendingSeekPosition = -536870913;

	private String statusText;

	// Preference settings
	private PlayerType playerPreference = PlayerType.STREAM;

	/**
	 * Wraps playIntent in a service PendingIntent under the caller's request code. With flags 0, a
	 * PendingIntent whose code and intent match an existing one is reused along with its old
	 * extras, so callers pass a fresh code from RequestCodeGenerator.
	 */
	static PendingIntent pendingPlayIntent(Context context,
			Playlist playlist, int trackIndex,
			String heading, int requestCode) {
		Intent intent = playIntent(context, playlist, trackIndex, heading);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	private static Intent playIntent(Context context, Playlist playlist,
								 int trackIndex, String heading) {
		// The intent carries both the play action and the AudioService component, so it reaches
		// that service directly.
		Intent intent = new Intent(
				"net.norvatec.islamsobhianashid.audio.action.PLAY",
				null,
				context,
				AudioService.class
		);

		intent.putExtra("net.norvatec.islamsobhianashid.extra.TRACK_INDEX", trackIndex);
		// Player type 2 is the same value this screen writes into audioService.playerType wherever
		// it hands over a playlist.
		intent.putExtra("net.norvatec.islamsobhianashid.extra.PLAYER_TYPE", 2);

		// Only the playlist id is sent; the service gets the tracks through the load intent
		// attached below.
		if (playlist != null) {
			intent.putExtra("net.norvatec.islamsobhianashid.extra.PLAYLIST_ID",
					playlist.id);
		}

		intent.putExtra("net.norvatec.islamsobhianashid.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast37433_PlaylistManager.getActionPrefix());

		// A null or empty heading leaves the title extra out entirely.
		if (heading != null && !heading.isEmpty()) {
			intent.putExtra("net.norvatec.islamsobhianashid.extra.TITLE", heading);
		}

		// Pass along an intent that loads the saved playlist
		Intent loadIntent = Podcast37433_PlaylistManager.createLoadIntent(
				context,
				"Podcast37433_playlist.json"
		);
		// The load intent gets its own fresh request code so it is not merged with the play
		// PendingIntent made from a separate code by pendingPlayIntent.
		int requestId = RequestCodeGenerator.next();
		PendingIntent pendingLoadIntent = PendingIntent.getService(
				context, requestId, loadIntent, 0);
		intent.putExtra("net.norvatec.islamsobhianashid.extra.PLAYLIST_LOAD_INTENT",
				pendingLoadIntent);
		return intent;
	}

	/**
	 * Builds the share text as "title (speaker, book, date) uri" inside the listening_to string.
	 * With title "Ep 1", author "A", no album and a parseable date, the text is "Ep 1 (A, <short
	 * date>) <uri>". With no title, only the URI is used, and with neither the message is empty.
	 */
	private String describeTrack(AudioItem item) {
		String message = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				message = item.title;
				String speaker = item.author;
				String book = item.album;
				String dateString = item.date;

				boolean hasSpeaker = (speaker != null && speaker.length() > 0);
				boolean hasBook = (book != null && book.length() > 0);
				// A date only counts if DateParser.parse returns a value, so an unparseable date
				// string is dropped instead of being shown raw.
				boolean hasDate = (dateString != null && DateParser.parse(dateString) != null);

				// The parenthesised part appears only when at least one of speaker, book or date
				// is present; the date is parsed again in whichever branch uses it.
				if (hasSpeaker || hasBook || hasDate) {
					message += " (";
					if (hasSpeaker) {
						message += speaker;
						if (hasBook) {
							message += ", " + book;
						}
						if (hasDate) {
							Date date = DateParser.parse(dateString);
							message += ", " +
									DateUtils.formatDateTime(
											this,
											date.getTime(),
											(DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL)
									);
						}
					} else if (hasBook) {
						message += book;
						if (hasDate) {
							Date date = DateParser.parse(dateString);
							message += ", " +
									DateUtils.formatDateTime(
											this,
											date.getTime(),
											(DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL)
									);
						}
					} else {
						if (hasDate) {
							Date date = DateParser.parse(dateString);
							message +=
									DateUtils.formatDateTime(
											this,
											date.getTime(),
											(DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL)
									);
						}
					}
					message += ")";
				}
				if (message.length() > 0) message += " ";
				message += item.uri;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					message = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, message);
	}

	/**
	 * Records the pending choice before checking storage permission so the dialog and permission
	 * callbacks can finish the job. Without permission it either explains and asks, or asks
	 * straight away with the type as request code, and returns with the pending state still set.
	 * With permission it sets the sound and clears the state.
	 */
	private void checkStorageAndSetRingtone(int type, int position) {
		pendingPermissionGroup = type;
		pendingPermissionItem = position;
		int result = ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
		);
		if (result != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE
			)) {
				DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the pending group, 1 to 3, which
								// onRequestPermissionsResult maps back to a ringtone type.
								ActivityCompat.requestPermissions(
										Podcast37433.this,
										new String[] {
												Manifest.permission.WRITE_EXTERNAL_STORAGE
										},
										pendingPermissionGroup // save file
								);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// cancelled
								pendingPermissionGroup = -1;
								pendingPermissionItem = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// cancelled
						pendingPermissionGroup = -1;
						pendingPermissionItem = -1;
					}
				};
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						click,
						cancel
				);
				return;
			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[] {
								Manifest.permission.WRITE_EXTERNAL_STORAGE
						},
						type // save file
				);
				return;
			}
		}

		// Types 1, 2 and 3 map to the ringtone, notification and alarm sound types; any other
		// value sets nothing but still clears the pending state below.
		switch(type) {
			case 1:
				setAsRingtone(position,
						RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(position,
						RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(position,
						RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingPermissionGroup = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist JSON, accepting a saved copy up
	 * to maxAge milliseconds old; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"net.norvatec.islamsobhianashid.Podcast37433.PlaylistManager.action.LOAD",
				null,
				this,
				Podcast37433_PlaylistManager.class
		);
		intent.putExtra(
				"net.norvatec.islamsobhianashid.PlaylistManager.extra.FILENAME",
				"Podcast37433_playlist.json"
		);
		intent.putExtra(
				"net.norvatec.islamsobhianashid.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge
		);
		startService(intent);
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the which argument;
	 * dismissing the dialog goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
							DialogInterface.OnClickListener clickListener,
							DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Applies the mode to the service and to the local playlist, then saves its name under
	 * REPEAT_MODE where getRepeatMode reads it; commit writes synchronously. The single toast is
	 * reused, so quick repeated taps replace its text instead of queueing new toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getSharedPreferences(
				"net.norvatec.islamsobhianashid.SoundBoardActivity",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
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

	/**
	 * Can be called from any thread: it clears the fetch state at once and posts the dialog work
	 * to the main handler. For a station with a stream title, the title becomes the item title, a
	 * blank line, and the stream title.
	 */
	void showTrackInfo(final AudioItem item, final StationInfo info) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// A missing result and the StationInfo.empty() object, compared by reference,
					// both show just the item title and no station section.
					if (info == null || info == StationInfo.empty()) {
						trackTitle = item.title;
						trackShoutcast = "";
					} else {
						String newLine = System.getProperty("line.separator");
						if (info.getStreamTitle().length() > 0) {
							trackTitle = item.title + newLine + newLine + info.getStreamTitle();
						} else {
							trackTitle = item.title;
						}
						// Station text is five lines: online or offline, current and unique
						// listeners, peak, maximum, and bitrate.
						trackShoutcast =
								getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
										getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
										getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
										getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
										getString(R.string.metadata_bitrate, info.bitrate);
					}
					// Artist, album and year are emptied so onPrepareDialog hides those sections
					// for this item.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// The waiting dialog 3 is removed before dialog 2 is shown, so the progress
					// spinner never stays over the result.
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Keeps the text in statusText so onSaveInstanceState can save it even when the title view is
	 * not found.
	 */
	private void setStatusText(String status) {
		statusText = status;
		if (trackTitleView == null) {
			trackTitleView =
					(TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) trackTitleView.setText(status);
	}

	/**
	 * Records the pending choice, then asks the user before opening the system write-settings
	 * screen with request code 50; onActivityResult continues from there, and cancelling clears
	 * the pending state.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		pendingPermissionGroup = type;
		pendingPermissionItem = position;
		DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the settings page for this app only instead of the
						// full list of apps.
						intent.setData(Uri.parse("package:net.norvatec.islamsobhianashid"));
						startActivityForResult(
								intent,
								50
						);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// cancelled
						pendingPermissionGroup = -1;
						pendingPermissionItem = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// cancelled
				pendingPermissionGroup = -1;
				pendingPermissionItem = -1;
			}
		};
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				click,
				cancel
		);
	}

	// Hands the playlist to the service, keeping the current track of the
	// playlist the service already holds
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service holds a playlist that does not match the activity's playlist field, a
		// playlist with a different identity is left in place and nothing is handed over. For the
		// same identity, the old current index is kept if it still points at the service's current
		// item; otherwise the item, then its URI, is looked up in the new playlist, and a valid
		// result becomes the new current index.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.ensureLoaded();
				if (!oldPlaylist.matches(playlist)) {
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int trackIndex = oldPlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.same(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOfItem(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The player state is copied whenever the service already had a playlist, matching
				// or not.
				newPlaylist.playerState = audioService.getState();
			}
			// A service with no playlist gets the new one with no index change.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Sets the current index and looks the item up through the adapter, so nothing plays before
	 * the adapter is bound or without a service. It hands the playlist to the service, starts it
	 * with the track index and any saved progress, and binds if not yet bound.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// Look up the selected track in the adapter
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);

			audioService.playerType = 2;

			audioService.setSavePosition(true);

			// Start the service to play the current track
			Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass()
			);
			intent.putExtra(
					"net.norvatec.islamsobhianashid.extra.TRACK_INDEX",
					position
			);
			if (audioCacheService != null) {
				// A saved progress of 0 or more is sent as the seek target, so a track resumes
				// where it stopped; rewind stores 0, which restarts from the beginning.
				int seekTo = audioCacheService.getProgress(item.uri);
				if (seekTo >= 0) {
					intent.putExtra(
							"net.norvatec.islamsobhianashid.extra.SEEK_TO",
							seekTo
					);
				}
			}
			startService(intent);

			// Look the status view up again on next use
			trackTitleView = null;

			// Bind to the service to get notifications of what it's doing
			if (!audioServiceBound) {
				// The same play intent is used to bind, and the flag is set first so onStart does
				// not bind again before the connection arrives.
				audioServiceBindRequested = true;
				bindService(intent,
						audioConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks in turn that storage is mounted, a playlist exists, the position is valid, the item
	 * is not a live stream, and, for the ringtone type only, that the device has telephony. Each
	 * failure shows a toast; otherwise SetRingtoneService does the work with the item, the folder
	 * and the type.
	 */
	private void setAsRingtone(int position, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(
							position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
								Toast.LENGTH_LONG
						).show();
						return;
					}
					// Without telephony only the ringtone type is refused; notification and alarm
					// sounds still go ahead.
					if (!hasTelephony()) {
						if (type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG
							).show();
							return;
						}
					}
					Intent servIntent = new Intent(
							this,
							SetRingtoneService.class);
					servIntent.putExtra(
							"net.norvatec.islamsobhianashid.SetRingtoneService.AUDIO_ITEM",
							item
					);
					servIntent.putExtra(
							"net.norvatec.islamsobhianashid.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder
					);
					servIntent.putExtra(
							"net.norvatec.islamsobhianashid.SetRingtoneService.RINGTONE_TYPE",
							type);
					startService(servIntent);
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG
					).show();
				}
			} else {
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
				).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
					Toast.LENGTH_LONG
			).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException,
	 * so callers pass only the ringtone, notification or alarm constant.
	 */
	private String ringtoneTypeName(int type) {
		int resId = 0;
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException(
						"Invalid type: " + String.valueOf(type));
		}
		return getString(resId);
	}

	private static String getAnalyticsEventName() {
		return "Podcast".toLowerCase() +	"_" + "event";
	}

	@Override
	public void onItemClick(final int position) {
		if (position < 0) return;
		Intent intent = new Intent(this, Podcast37433_Episode.class);
		intent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast37433_PlaylistManager.setSharedPlaylist(playlist);
		AdHelper.runAfterInterstitial(this, new ActivityLauncher(this, intent));
	}

	// Context menu methods
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry uses its group id as the action and the row position as its item id, which
		// onContextItemSelected decodes. Except share, entries are added only while the cache
		// service is bound.
		if (playlist == null || !playlist.isValidIndex(position)) return;
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (audioCacheService != null) {
			// canCache is true only for a remote, non-live item that is not yet cached; other
			// items go to the else branch with play, pause, stop, rewind and delete entries.
			boolean canCache = (
					item != null &&
							item.isRemote() &&
							!item.isLiveStream() &&
							!audioCacheService.isCached(item.uri)
			);
			if (canCache) {
				// Download entries need the static offlineCacheEnabled flag; cancel, stream and
				// the playback entries below do not.
				if (offlineCacheEnabled) {
					CacheItem.Status downloadStatus = audioCacheService.getStatus(item.uri);
					// Download is offered unless the item is queued, downloading, downloaded or
					// playing; download-and-play is also hidden while the item is streaming.
					boolean canDownload = (downloadStatus != CacheItem.Status.QUEUED &&
							downloadStatus != CacheItem.Status.DOWNLOADING &&
							downloadStatus != CacheItem.Status.DOWNLOADED &&
							downloadStatus != CacheItem.Status.PLAYING);
					if (canDownload) {
						if (audioCacheService.getStatus(item.uri) != CacheItem.Status.STREAMING) {
							menu.add(
									11,
									position,
									0,
									R.string.audio_context_menu_download_and_play
							);
						}
						menu.add(
								12,
								position,
								0,
								R.string.audio_context_menu_download
						);
					}
				}
				if (audioCacheService.getStatus(item.uri) == CacheItem.Status.DOWNLOADING) {
					menu.add(
							13,
							position,
							0,
							R.string.audio_context_menu_cancel_download
					);
				}
				// Status is read from the cache service again for each entry. Stream is offered
				// unless the item is already streaming, downloading, downloaded or playing.
				CacheItem.Status streamStatus = audioCacheService.getStatus(item.uri);
				boolean canStream = (streamStatus != CacheItem.Status.STREAMING &&
						streamStatus != CacheItem.Status.DOWNLOADING &&
						streamStatus != CacheItem.Status.DOWNLOADED &&
						streamStatus != CacheItem.Status.PLAYING);
				if (canStream) {
					menu.add(
							14,
							position,
							0,
							R.string.audio_context_menu_stream
					);
				}
				// A row is current only when the service is bound, holds this same playlist and
				// the row is that playlist's current index.
				boolean isCurrent = (audioService != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position));
				if (isCurrent && audioService.isPlaying()) {
					menu.add(
							16,
							position,
							0,
							R.string.audio_context_menu_pause
					);
				}
				// Stop appears when the current row is playing or paused, and rewind when the
				// service position is past 0. For rows that are not current, rewind appears when
				// the cache service has saved progress above 0.
				if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(
							17,
							position,
							0,
							R.string.audio_context_menu_stop
					);
					if (audioService != null &&
							audioService.getPosition() > 0) {
						menu.add(
								18,
								position,
								0,
								R.string.audio_context_menu_rewind
						);
					}
				} else if (audioCacheService.getProgress(item.uri) > 0) {
					menu.add(
							18,
							position,
							0,
							R.string.audio_context_menu_rewind
					);
				}
			} else {
				// This branch reads playlist.playerState, the state copied from the service,
				// instead of asking the service directly.
				boolean isCurrent = (audioService != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position));
				AudioService.PlayerState state = playlist.playerState;
				// Play is offered for every row except the current one while it is playing.
				if (!isCurrent || state != AudioService.PlayerState.Playing) {
					menu.add(
							15,
							position,
							0,
							R.string.audio_context_menu_play
					);
				}
				if (isCurrent) {
					if (state == AudioService.PlayerState.Playing ||
							state == AudioService.PlayerState.Preparing) {
						menu.add(
								16,
								position,
								0,
								R.string.audio_context_menu_pause
						);
					}
					if (state != AudioService.PlayerState.Stopped) {
						menu.add(
								17,
								position,
								0,
								R.string.audio_context_menu_stop
						);
					}
					if (audioService != null &&
							audioService.getPosition() > 0) {
						menu.add(
								18,
								position,
								0,
								R.string.audio_context_menu_rewind
						);
					}
				} else {
					if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(
								18,
								position,
								0,
								R.string.audio_context_menu_rewind
						);
					}
				}
				// Delete appears only for items the cache service reports as cached.
				if (item != null && audioCacheService.isCached(item.uri)) {
					menu.add(
							19,
							position,
							0,
							R.string.audio_context_menu_delete
					);
				}
			}
		}
		// Share is outside the cache check, so it can appear even when the cache service is not
		// bound.
		if (canShare) {
			menu.add(
					4,
					position,
					0,
					R.string.audio_context_menu_share
			);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast37433_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
		// parentChecker is static, so every instance of this screen shares it.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
						checkStorageAndSetRingtone(
								pendingPermissionGroup,
								pendingPermissionItem
						);
					}
				} else {
					pendingPermissionGroup = -1;
					pendingPermissionItem = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Handles the transport buttons and the repeat indicator. Play, pause and stop act only
		// when the service is bound; prev and next fall back to moving the local highlight.
		if (v == null) return;
		int viewId = v.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				// Play hands this playlist to the service and starts it at the playlist's current
				// index, or index 0 when there is no playlist.
				audioService.setPlaylist(playlist);

				audioService.playerType = 2;

				Intent intent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass()
				);
				// Without a playlist, this is index 0
				int position =
						(playlist != null) ?
								playlist.getCurrentIndex() :
						0;
				intent.putExtra(
						"net.norvatec.islamsobhianashid.extra.TRACK_INDEX",
						position
				);
				intent.putExtra(
						"net.norvatec.islamsobhianashid.extra.PLAYER_TYPE",
						2
				);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass()
				);
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()
				);
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			// When the service is playing this playlist, the service changes the track. Otherwise
			// only the local current index moves and the list is redrawn, and nothing starts
			// playing.
			if (isPlaybackActive()) {
				Intent intent = new Intent(        // "Previous"
						audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass()
				);
				startService(intent);
			} else if (playlist != null) {
				// Move to the previous item in the playlist
				playlist.moveToPrevious();

				// Refresh the list to move the highlight
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlaybackActive()) {
				Intent intent = new Intent(        // "Next"
						audioService.getNextAction(),
						null,
						this,
						audioService.getClass()
				);
				startService(intent);
			} else if (playlist != null) {
				// Move to the next item in the playlist
				playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

				// Refresh the list to move the highlight
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffle = getShuffleMode();
			if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffle = Playlist.ShuffleMode.SHUFFLE;
				getString(R.string.audio_shuffle_is_on);
			} else {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
				getString(R.string.audio_shuffle_is_off);
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Each tap moves to the next mode in the cycle OFF, ONE_TRACK, ALL_TRACKS, back to
			// OFF, reading the current mode from preferences and showing the matching message.
			Playlist.RepeatMode repeat = getRepeatMode();
			switch(repeat) {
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
					// do nothing
					break;
			}
		}
	}

	// Context menu listener
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Entries built by onCreateItemContextMenu carry the row position as their item id; an id
		// of -1 goes straight to the superclass.
		int pos = item.getItemId();
		if (pos == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch(groupId) {
			case 1: // ringtone
				// With write-settings permission the flow goes straight to the storage check;
				// without it the user is first sent to the settings screen, and onActivityResult
				// resumes with the same group and position.
				if (canSetRingtone) {
					if (canWriteSettings()) {
						checkStorageAndSetRingtone(
								1,
								pos
						);
					} else {
						requestWriteSettingsPermission(
								1,
								pos
						);
					}
				}
				break;
			case 2: // notification sound
				if (canSetNotification) {
					if (canWriteSettings()) {
						checkStorageAndSetRingtone(
								2,
								pos
						);
					} else {
						requestWriteSettingsPermission(
								2,
								pos
						);
					}
				}
				break;
			case 3: // alarm sound
				if (canSetAlarm) {
					if (canWriteSettings()) {
						checkStorageAndSetRingtone(
								3,
								pos
						);
					} else {
						requestWriteSettingsPermission(
								3,
								pos
						);
					}
				}
				break;
			case 4: { // share
				// describeTrack returns text wrapped in the listening_to string. The app-label
				// text is used only when that result is empty.
				Intent intent = null;
				if (canShare) {
					int resId = 0;
					String message = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null) {
							message = describeTrack(audioItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppLabels.getLabel(this, themeIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							resId = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
						}
					} else {
						resId = R.string.error_no_playlist;
						Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			// Only stores the item and shows the waiting dialog; onPrepareDialog for id 3 starts
			// the actual fetch.
			case 6: // track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null) {
						gettingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Download-and-play builds a PendingIntent that plays this track once the download
			// finishes. A bound cache service receives it directly; otherwise the cache service is
			// started with a DOWNLOAD intent carrying the URI, autoplay true and the
			// PendingIntent.
			case 11: // download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null &&
							audioItem.isRemote() &&
							!audioItem.type.isLiveStream()) {
						int requestId = RequestCodeGenerator.next();
						PendingIntent pendingIntent = pendingPlayIntent(
								this,
								playlist,
								pos,
								audioItem.title,
								requestId
						);
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(
										audioItem.uri,
										false,
										true,
										pendingIntent
								);
							} else {
								Intent downloadIntent = new Intent(
										"net.norvatec.islamsobhianashid.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class
								);
								downloadIntent.putExtra("net.norvatec.islamsobhianashid.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("net.norvatec.islamsobhianashid.extra.AUTOPLAY", true);
								downloadIntent.putExtra("net.norvatec.islamsobhianashid.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Same routing as download-and-play, but with autoplay false and no play intent.
			case 12: // download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null &&
							audioItem.isRemote() &&
							!audioItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent(
									"net.norvatec.islamsobhianashid.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class
							);
							downloadIntent.putExtra("net.norvatec.islamsobhianashid.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("net.norvatec.islamsobhianashid.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.downloadAudio(audioItem.uri, false);
						}
					}
				}
				break;
			// Cancel needs the bound cache service and has no intent fallback.
			case 13: // cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Stream and play both go through playTrack; any saved progress decides where playback
			// starts.
			case 14: // stream
			case 15: // play
				playTrack(pos);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16: { // pause
				// Pause and stop act only on the row the service is currently playing from this
				// playlist; for any other row they do nothing.
				boolean isCurrent = (audioService != null &&
						playlist != null &&
						(playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(pos)));
				if (isCurrent) {
					audioService.playerType = 2;
					audioService.setSavePosition(true);
					Intent intent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()
					);
					startService(intent);
				}
				break;
			}
			case 17: { // stop
				boolean isCurrent = (audioService != null &&
						playlist != null &&
						(playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(pos)));
				if (isCurrent) {
					audioService.playerType = 2;
					audioService.setSavePosition(true);
					Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()
					);
					startService(intent);
				}
				break;
			}
			// Rewind resets to position 0. For the current track it seeks the service and clears
			// saved progress; for other tracks it clears saved progress only when the cache
			// service is bound. The list redraws only when something changed.
			case 18: // rewind
				if (audioService != null && playlist != null) {
					boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(pos));
					boolean needRefresh = false;
					int position = 0;
					if (isCurrent) {
						audioService.playerType = 2;
						audioService.setSavePosition(true);
						audioService.seekTo(position);
						if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getUri(pos),
									position
							);
						}
						needRefresh = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getUri(pos),
									position
							);
							needRefresh = true;
						}
					}
					if (needRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Delete calls the bound cache service, or starts it with a DELETE intent for the URI.
			case 19: // delete
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent(
									"net.norvatec.islamsobhianashid.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class
							);
							deleteIntent.putExtra("net.norvatec.islamsobhianashid.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
					}
				}
				break;
			default:
				// Unknown groups go to the superclass; every handled group returns true even when
				// its checks stopped the action.
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast37433_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1) {
			themeIndex = AppLabels.getDefaultIndex(this);
		}

		boolean wasShowingTrackInfo = false;
		if (savedState != null) {
			wasShowingTrackInfo =
					savedState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingTrackInfo;
			lastBadHtml =
					savedState.getString("LastBad7Html");
			// A lookup that was in progress counts as showing track info, so the playlist is
			// loaded with a zero max age below.
			gettingTrackInfoItem  = (AudioItem)
					savedState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) {
				wasShowingTrackInfo = true;
			}
			trackTitle = savedState.getString("TrackInfoTitle");
			trackAlbum = savedState.getString("TrackInfoAlbum");
			trackArtist = savedState.getString("TrackInfoArtist");
			trackYear = savedState.getString("TrackInfoYear");
			trackShoutcast = savedState.getString("TrackInfoShoutcast");
			trackDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			statusText = savedState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			startProgressWhenReady =
					savedState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
					savedState.getBoolean("NeedRefreshAction");
			playlistIsExpandable =
					savedState.getBoolean("PlaylistIsExpandable");
		}

		// Check if we've been called to play a track
		Intent intent = getIntent();
		if (intent != null) {
			// The launching intent's AutoPlayTrack extra, or -1 when it is absent.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// When the manager is idle, an expandable playlist is loaded from the saved file with a
		// max age of 24 hours (24 × 60 × 60 × 1000 = 86,400,000 ms), or 0 while track info is
		// shown. A fixed playlist is built here and bound at once. When the manager is busy, the
		// later broadcast delivers the playlist.
		if (!Podcast37433_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(
					this,
					R.array.Podcast37433_track_types,
					R.array.Podcast37433_track_files
			);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				loadPlaylist((showingTrackInfo || wasShowingTrackInfo) ?
						0 :
						(24 * 60 * 60 * 1000)); // 24 hours
			} else {
				Playlist.Builder builder = new Playlist.Builder(this);
				// Same id string as the one expandPlaylist builds with.
				builder.id = "Podcast37433/podcast_playlist_930800_409637_37433";
				Playlist.Builder tracksBuilder = builder.addTracks(
						this,
						R.array.Podcast37433_track_files,
						R.array.Podcast37433_track_titles,
						R.array.Podcast37433_track_descriptions,
						R.array.Podcast37433_track_types
				);
				// Shuffle and repeat come from this screen's settings instead of any defaults in
				// the resource arrays.
				tracksBuilder.loadMode = Playlist.LoadMode.MANUAL;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.detailActivityClassName = "net.norvatec.islamsobhianashid.Podcast37433_Episode";
				playlist = tracksBuilder.build();
				bindPlaylistView();
			}
		} else {
			if (savedState == null) {
				// Only a fresh start computes these; after recreation the saved flags from above
				// are kept.
				playlistIsExpandable = Playlist.isExpandable(
						this,
						R.array.Podcast37433_track_types,
						R.array.Podcast37433_track_files
				);
				needRefreshAction = playlistIsExpandable;
			}
			if (Podcast37433_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout =
				(LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAdLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case 2: // track info
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info,
						null
				);
				DialogInterface.OnClickListener click =
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						};
				DialogInterface.OnCancelListener cancel =
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						};
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, click)
						.setOnCancelListener(cancel)
						.create();
				break;
			// Dialog 3 is an indeterminate spinner. Cancelling it stops the fetch and removes the
			// dialog only when a task is running.
			case 3: // waiting for track info
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				// cancel is the local declared under case 2; all cases of a switch share one
				// scope, so it is assigned here rather than declared again.
				cancel = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				};
				((ProgressDialog) dialog).setOnCancelListener(cancel);
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (showShareOption) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					// It overrides the call just above.
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout =
				(LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAdLayout);
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	// Menu methods
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Actions that open a screen only set intent, which is started after the switch; unhandled
		// items fall through to the superclass.
		boolean handled = true;
		Intent intent = null;
		switch(item.getItemId()) {
			case R.id.goto_current_track:
				// Opens the episode screen only when the service holds this playlist and a track
				// is current; the break skips the no-current-track toast below.
				if (playlist != null && audioService != null) {
					boolean playing =
							playlist.isSamePlaylist(audioService.getPlaylist());
					int pos = playlist.getCurrentIndex();
					if (playing && pos != -1) {
						intent = new Intent(this, Podcast37433_Episode.class);
						intent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", pos);
						Podcast37433_PlaylistManager.setSharedPlaylist(playlist);
						break;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;
			case R.id.refresh:
				// Scroll and player state are saved before the playlist is rebuilt so the list
				// returns to the same place.
				saveScrollAndPlayerState();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							null
					);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(
							Playlist.RepeatMode.OFF,
							null
					);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							null
					);
				} else {
					handled = false;
				}
				break;
			case R.id.share:
				// While the service is prepared, its now-playing text is used unless it is empty
				// or the no-track placeholder, followed by the current item's URI. Otherwise the
				// playlist's current item is described, with the app label as the last fallback.
				String message = "";
				if (audioService != null && audioService.isPrepared()) {
					String title =
							audioService.getNowPlayingText();
					if (title != null &&
							title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem audioItem =
							audioService.getCurrentItem();
					if (audioItem != null) {
						if (message.length() > 0) message += " ";
						message += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = describeTrack(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppLabels.getLabel(this, themeIndex));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				break;
			case R.id.shuffle_mode_off:
			// Shuffle items are left to the superclass.
			case R.id.shuffle_mode_on:
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(stopIntent);
				}
				break;
			default:
				handled = false;
				break;
		}

		if (intent != null) {
			startActivity(intent);
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// Saves scroll position and player state each time the screen pauses.
		super.onPause();

		saveScrollAndPlayerState();

		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case 2: // track info
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText =
							(TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						String title;
						if (trackTitle != null && trackTitle.length() > 0) {
							title = trackTitle;
						} else {
							title = getString(R.string.track_has_no_title);
						}
						titleText.setText(title);
					}

					View artistHeading =
							trackInfoView.findViewById(R.id.artist_heading);
					View artistLine =
							trackInfoView.findViewById(R.id.artist_line);
					TextView artistText =
							(TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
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

					View albumHeading =
							trackInfoView.findViewById(R.id.album_heading);
					View albumLine =
							trackInfoView.findViewById(R.id.album_line);
					TextView albumText =
							(TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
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

					View yearHeading =
							trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText =
							(TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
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

					View shoutcastHeading =
							trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine =
							trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText =
							(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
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

					View descriptionHeading =
							trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine =
							trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText =
							(TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after layout; before layout the
							// content has no height and the offset would not apply.
							final ScrollView scrollView =
									(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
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
			case 3: // waiting for track info
				// Chooses the fetch by item type. A live stream gets a station lookup unless its
				// URI matches lastBadHtml, which shows the basic result at once. A bundled asset
				// has its metadata read from the file, and any other item gets a stream info
				// fetch. With no item, a no-info toast is posted.
				final AudioItem item = gettingTrackInfoItem;
				if (item != null) {
					boolean isStation = (item.type.isLiveStream());
					if (isStation) {
						if (isNewHtml(item.uri)) {
							gettingTrackInfoItem = item;
							Podcast37433_StationInfoListener listener = new Podcast37433_StationInfoListener(this, item);
							TrackInfoFetcher fetcher = new TrackInfoFetcher(listener);
							trackInfoTask = fetcher;
							fetcher.execute(new String[] { item.uri });
						} else {
							showTrackInfo(item, StationInfo.empty());
						}
					} else {
						gettingTrackInfoItem = item;
						final Podcast37433_TrackInfoListener listener = new Podcast37433_TrackInfoListener(this, item);
						if (item.isAsset()) {
							AssetMetadataTask assetTask = new AssetMetadataTask(listener);
							trackInfoTask = assetTask;
							try {
								String uri = item.uri;
								// A non-empty playlist folder is prefixed to the asset path:
								// folder "audio" with uri "ep1.mp3" opens "audio/ep1.mp3".
								String folder = playlist.folder;
								if (folder != null && !"".equals(folder)) {
									uri = folder + "/" + uri;
								}
								AssetFileDescriptor fd = getAssets().openFd(uri);
								assetTask.execute(new AssetFileDescriptor[] { fd });
							} catch (IOException e) {
								// If the asset cannot be opened, the fetch state is cleared and a
								// basic info result is posted instead.
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Podcast37433_ShowBasicTrackInfo(this, item));
								}
							}
						} else {
							StreamInfoFetcher streamFetcher = new StreamInfoFetcher(listener);
							trackInfoTask = streamFetcher;
							streamFetcher.execute(new String[] { item.uri });
						}
					}
				} else {
					if (handler != null) {
						handler.post(new Podcast37433_NoTrackInfoToast(this));
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Uses the same test as the goto_current_track handler, so the item is visible exactly
		// when pressing it would open a track.
		MenuItem goto_current =
				menu.findItem(R.id.goto_current_track);
		if (goto_current != null) {
			boolean visible;
			if (playlist != null && audioService != null) {
				boolean playing =
						playlist.isSamePlaylist(audioService.getPlaylist());
				int pos = playlist.getCurrentIndex();
				visible = (playing && pos != -1);
			} else {
				visible = false;
			}
			goto_current.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	// Permission callback
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the ringtone types from checkStorageAndSetRingtone; the stored
		// position is used if permission was granted, and the pending state is cleared on every
		// path.
		switch(requestCode) {
			case 1: // save ringtone
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2: // save notification sound
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3: // save alarm
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionGroup = -1;
		pendingPermissionItem = -1;
	}

	@Override
	protected void onRestart() {
		// For expandable playlists the manager's saved status decides the reload: EXPANDED
		// rebuilds the playlist again, SAVED reloads it with a 24-hour max age, and any other
		// status does nothing.
		super.onRestart();
		if (playlistIsExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Podcast37433_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	// Saved instance state methods

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// We handle restoring instance state in onCreate() instead
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration-change restart; onPause sets it back to false.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		// Saves under the same keys onCreate reads. The scroll offset is captured only while the
		// dialog is showing and its view exists; otherwise onCreate falls back to 0.
		super.onSaveInstanceState(savedState);

		if (gettingTrackInfoItem != null) {
			savedState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}

		savedState.putString("LastBad7Html", lastBadHtml);

		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedState.putString("TrackInfoTitle", trackTitle);
		savedState.putString("TrackInfoAlbum", trackAlbum);
		savedState.putString("TrackInfoArtist", trackArtist);
		savedState.putString("TrackInfoYear", trackYear);
		savedState.putString("TrackInfoShoutcast", trackShoutcast);
		savedState.putString("TrackInfoDescription", trackDescription);

		savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		savedState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		// Binds the audio service with a START action, and starts and binds the cache service.
		// Starting the cache service keeps it alive after onStop unbinds. Each receiver is
		// registered only when its field is null, so repeated onStart calls do not register twice.
		super.onStart();

		playerPreference = PodcastPreferences.getDefaultPlayMode(this);

		if (!audioServiceBound && !audioServiceBindRequested) {
			audioServiceBindRequested = true;
			Intent intentSvc = new Intent(
					"net.norvatec.islamsobhianashid.audio.action.START",
					null,
					this,
					AudioService.class
			);
			intentSvc.putExtra(
					"net.norvatec.islamsobhianashid.extra.PLAYER_TYPE",
					2
			);
			bindService(
					intentSvc,
					audioConnection,
					Context.BIND_AUTO_CREATE
			);
		}

		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intentSvc = new Intent(
					"net.norvatec.islamsobhianashid.AudioCache.action.START",
					null,
					getApplicationContext(),
					AudioCacheService.class
			);
			startService(intentSvc);
			bindService(intentSvc, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound) {
			if (audioCacheService != null) {
				audioCacheService.changeCacheFile("audio_cache.dat");
				audioCacheService.mergeCache("Podcast37433_cache.dat");
			}
		}

		// Receiver for events from AudioCacheService
		if (audioCacheReceiver == null) {
			IntentFilter filter =
					new IntentFilter("net.norvatec.islamsobhianashid.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("net.norvatec.islamsobhianashid.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("net.norvatec.islamsobhianashid.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("net.norvatec.islamsobhianashid.AudioCache.broadcast.DELETED");
			filter.addAction("net.norvatec.islamsobhianashid.AudioCache.broadcast.LOADED");
			filter.addAction("net.norvatec.islamsobhianashid.AudioCache.broadcast.CANCELLED");
			filter.addAction("net.norvatec.islamsobhianashid.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}

		// Initialize broadcast receiver to get updates from the audio service on the
		// current state of affairs.
		if (audioServiceReceiver == null) {
			IntentFilter filter =
					new IntentFilter("net.norvatec.islamsobhianashid.broadcast.STATE_CHANGED");
			filter.addAction("net.norvatec.islamsobhianashid.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.norvatec.islamsobhianashid.broadcast.POSITION_CHANGED");
			filter.addAction("net.norvatec.islamsobhianashid.broadcast.TRACK_CHANGED");
			filter.addAction("net.norvatec.islamsobhianashid.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter =
					new IntentFilter("net.norvatec.islamsobhianashid.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.norvatec.islamsobhianashid.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter =
					new IntentFilter("net.norvatec.islamsobhianashid.Podcast37433.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.norvatec.islamsobhianashid.Podcast37433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.norvatec.islamsobhianashid.Podcast37433.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.norvatec.islamsobhianashid.Podcast37433.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.norvatec.islamsobhianashid.Podcast37433.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(
						playlistManagerReceiver,
						filter
				);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistIsExpandable &&
				!Podcast37433_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioServiceBound) {
			unbindService((audioConnection));
			audioServiceBound = false;
			audioServiceBindRequested = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheData((CacheData) null);
		}
		// Runs before the unbind below, while audioCacheService still holds the bound instance or
		// null.
		AudioCacheService.saveCache(this, audioCacheService);
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping these references makes the next lookup find fresh views, and POSITION_CHANGED
		// updates are skipped while seekBar is null.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int style) {
		// A color of -1 leaves the previous toolbar color in place.
		if (color != -1) {
			toolbarColor = color;
		}
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if (mode == null) {
			mode = playlist != null
					? playlist.shuffleMode
					: audioService != null
					? audioService.getShuffleMode()
					: Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/** The mode setRepeatMode saved last, OFF until one is chosen. */
	private Playlist.RepeatMode getRepeatMode() {
		// Reads the same preferences file that setRepeatMode writes. valueOf throws
		// IllegalArgumentException for any stored string that is not a constant name;
		// setRepeatMode stores mode.name(), so its values round-trip.
		SharedPreferences preferences = getSharedPreferences(
				"net.norvatec.islamsobhianashid.SoundBoardActivity",
				Context.MODE_PRIVATE);
		return Playlist.RepeatMode.valueOf(
				preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	private void restoreScrollPosition() {
		// getPreferences uses a file private to this activity; listIndex comes from
		// saveScrollAndPlayerState and defaults to the top row.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex =
					preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView =
					(TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) currentTimeView.setText(text);
	}

	private void saveScrollAndPlayerState() {
		if (layoutManager != null) {
			// Saves the first fully visible row. When none is fully visible, NO_POSITION is stored
			// as 0; the player state name and current index are saved too.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();

			// If no item is completely visible, just save the index as 0
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean isPlaybackActive() {
		// True whenever the bound service holds this same playlist, whether it is playing, paused
		// or stopped.
		if (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist())) {
			return true;
		}
		return false;
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Before Android M there is no runtime check for writing system settings, so the result
		// stays true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	static void startCacheSync(Podcast37433 activity) {
		// Starts a new sync task and stores it, replacing the previous reference;
		// AsyncTask.execute queues it on the shared serial background executor.
		activity.cacheSyncTask = activity.new CacheSyncTask();
		if (activity.cacheSyncTask != null) activity.cacheSyncTask.execute();
	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
		// false.
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are ignored unless the service holds this playlist. STATE_CHANGED redraws
			// the rows, POSITION_CHANGED moves the seek bar and time text while the bar exists,
			// and ERROR shows the message in the status line.
			String action = intent.getAction();

			// Only react while this playlist is the one the service plays
			if (!isPlaybackActive()) {
				return;
			}

			if ("net.norvatec.islamsobhianashid.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("net.norvatec.islamsobhianashid.extra.STATE");
				intent.getIntExtra(
						"net.norvatec.islamsobhianashid.extra.PLAYER_TYPE",
						0);

				// Update player specific button states
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.norvatec.islamsobhianashid.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"net.norvatec.islamsobhianashid.extra.SEEK_POSITION",
							0);

					seekBar.setProgress(position);
					setTimeText(TimeFormat.formatMillis(position));
				}
			} else if ("net.norvatec.islamsobhianashid.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				return;
			} else if ("net.norvatec.islamsobhianashid.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			} else if ("net.norvatec.islamsobhianashid.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra(
						"net.norvatec.islamsobhianashid.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Receiver for broadcasts sent by {@link AudioCacheService}.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// STATUS_CHANGE redraws the list. DELETED shows a toast only for URIs in this
			// playlist. LOADED reruns the sync only for the two cache files this screen uses, and
			// an error shows its message when it is non-empty.
			String action = intent.getAction();

			if ("net.norvatec.islamsobhianashid.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.norvatec.islamsobhianashid.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"net.norvatec.islamsobhianashid.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("net.norvatec.islamsobhianashid.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null) {
					playlist.indexOfUri(uri);
				}
			} else if ("net.norvatec.islamsobhianashid.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("net.norvatec.islamsobhianashid.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null) {
					int index = playlist.indexOfUri(uri);
					if (index != -1) {
						Toast.makeText(
								Podcast37433.this,
								R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG
						).show();
					}
				}
			} else if ("net.norvatec.islamsobhianashid.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("net.norvatec.islamsobhianashid.extra.FILENAME");
				if (filename != null &&
						(filename.equals("audio_cache.dat") ||
								filename.equals("Podcast37433_cache.dat"))) {
					startCacheSync(Podcast37433.this);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("net.norvatec.islamsobhianashid.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("net.norvatec.islamsobhianashid.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra(
						"net.norvatec.islamsobhianashid.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(
							Podcast37433.this,
							errorMessage,
							Toast.LENGTH_LONG
					).show();
				}
			}
		}
	}

	private void startRefreshAnimation() {
		// If the refresh menu item does not exist yet, the request is kept in
		// startProgressWhenReady. For example, onCreate can call this before the menu is inflated,
		// and onCreateOptionsMenu then starts the spinner.
		boolean startLater = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startLater = false;
		}
		startProgressWhenReady = startLater;
	}

	private void stopRefreshAnimation() {
		// Clearing the flag also cancels any start still waiting for the menu.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Reconciles each tracked cache entry with the files on disk and, when the audio service is
	 * known, with what it is playing. It reports whether anything changed so the list is redrawn
	 * only when needed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... arg) {
			// onStop and onDestroy null these fields on the main thread while this loop may still
			// run, so it keeps the services it started with.
			final AudioCacheService audioCacheService = Podcast37433.this.audioCacheService;
			final AudioService audioService = Podcast37433.this.audioService;
			if (playlist != null && audioCacheService != null) {
				// Both flags are read once per run. With caching not allowed, every file check
				// below counts as missing.
				boolean cachingAllowed = ConnectionChecker.isCachingAllowed();
				boolean downloadingAllowed = ConnectionChecker.isDownloadingAllowed();
				boolean madeChanges = false;

				if (audioService != null) {
					boolean isPlaylistPlaying =
							playlist.isSamePlaylist(audioService.getPlaylist());
					// When another playlist is playing, rows are compared with AudioItem.empty(),
					// so no row is treated as the current track.
					AudioItem playingItem =
							(isPlaylistPlaying) ? audioService.getCurrentItem() : AudioItem.empty();
					int trackIndex, trackCount = playlist.size();
					for (trackIndex = 0;
						 trackIndex < trackCount && !isCancelled();
						 trackIndex++) {
						AudioItem audioItem =
								playlist.getItem(trackIndex);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean playingItemIsCurrentTrack =
									audioItem.isSameAs(playingItem);
							if (audioCacheService.isTracked(uri)) {
								CacheItem cacheItem =
										audioCacheService.getCacheItem(uri);
								// An entry flagged downloaded whose file is missing loses the
								// flag. An entry whose status is DOWNLOADED without the flag gets
								// the flag if the file exists, or is reset to NONE. For example,
								// with caching disabled, a downloaded entry loses its flag.
								if (cacheItem.downloaded) {
									boolean fileExists = (cachingAllowed &&
											audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											(new File(audioCacheService.getCachePath(cacheItem.fileName))).exists());
									if (!fileExists) {
										audioCacheService.setDownloaded(uri, false);
										madeChanges = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									boolean fileExists = (cachingAllowed &&
											audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											(new File(audioCacheService.getCachePath(cacheItem.fileName)).exists()));
									if (fileExists) {
										audioCacheService.setDownloaded(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
									madeChanges = true;
								}
								CacheItem.Status status = cacheItem.status;
								// A queued remote, non-live item resumes downloading only while
								// downloading is allowed.
								if (downloadingAllowed && status == CacheItem.Status.QUEUED) {
									if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
										audioCacheService.downloadAudio(audioItem.uri, false);
									}
								} else if (status == CacheItem.Status.PLAYING ||
										status == CacheItem.Status.STREAMING) {
									if (!isPlaylistPlaying ||
											!playingItemIsCurrentTrack) {
										audioCacheService.setStatus(
												uri,
												CacheItem.Status.STOPPED
										);
										madeChanges = true;
									}
								}
							}
							// The current track's status follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while it is paused. Each of these counts as a
							// change, so the list redraws.
							if (isPlaylistPlaying && playingItemIsCurrentTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(
												uri,
												CacheItem.Status.STREAMING
										);
									} else {
										audioCacheService.setStatus(
												uri,
												CacheItem.Status.PLAYING
										);
									}
									madeChanges = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(
											uri,
											CacheItem.Status.PAUSED
									);
									madeChanges = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the file checks run; playback statuses are
					// left as they are.
					int trackIndex, trackCount = playlist.size();
					for (trackIndex = 0;
						 trackIndex < trackCount && !isCancelled();
						 trackIndex++) {
						AudioItem audioItem =
								playlist.getItem(trackIndex);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (audioCacheService.isTracked(uri)) {
								CacheItem cacheItem =
										audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									boolean fileExists = (cachingAllowed &&
											audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											(new File(audioCacheService.getCachePath(cacheItem.fileName)).exists()));
									if (!fileExists) {
										audioCacheService.setDownloaded(uri, false);
										madeChanges = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									boolean fileExists = (cachingAllowed &&
											audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											(new File(audioCacheService.getCachePath(cacheItem.fileName)).exists()));
									if (fileExists) {
										audioCacheService.setDownloaded(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
									madeChanges = true;
								}
							}
						}
					}
				}
				return madeChanges;
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The list is redrawn only when the run was not cancelled and reported a change.
			if (!isCancelled() && result && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// serviceHasNoOtherPlaylist is worked out before playlist is replaced, so it compares
			// the service's playlist with the old one. LOADED takes the shared playlist, applies
			// the saved repeat and shuffle modes, syncs it with the service, binds the list and
			// saves it. NOT_LOADED falls back to expanding.
			String action = intent.getAction();

			if ("net.norvatec.islamsobhianashid.Podcast37433.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean serviceHasNoOtherPlaylist = (audioService != null) &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(
										playlist)
						);
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode =
						getShuffleMode();

				Playlist sharedPlaylist =
						Podcast37433_PlaylistManager.getSharedPlaylist();
				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					bindPlaylistView();

					savePlaylist();

					if (serviceHasNoOtherPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			} else if ("net.norvatec.islamsobhianashid.Podcast37433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("net.norvatec.islamsobhianashid.Podcast37433.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// EXPANDED follows the same steps as LOADED except the save, which the manager
				// already did after expanding, and it stops the refresh spinner.
				boolean serviceHasNoOtherPlaylist = (audioService != null) &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(
										playlist)
						);
				Playlist.RepeatMode repeatMode =
						getRepeatMode();
				Playlist.ShuffleMode shuffleMode =
						getShuffleMode();

				Playlist sharedPlaylist =
						Podcast37433_PlaylistManager.getSharedPlaylist();
				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					bindPlaylistView();

					if (serviceHasNoOtherPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
			} else if ("net.norvatec.islamsobhianashid.Podcast37433.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("net.norvatec.islamsobhianashid.Podcast37433.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf throws for a status string that is not a PlaylistStatus name; only
				// ERROR_EXPANDING changes anything here.
				String status = intent.getStringExtra("net.norvatec.islamsobhianashid.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private void bindPlaylistView() {
		// Creates the adapter the first time, with this screen as its listeners, and later only
		// swaps in the current playlist and cache data. It then restores the scroll position and
		// serves pending auto-play.
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(
							this,
							this,
							this,
							playlist,
							audioCacheService,
							R.layout.podcast_list_row_podcast37433
					)
			);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheData(audioCacheService);
				}
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistSame =
						playlist.isSamePlaylist(audioService.getPlaylist());
				// A requested track starts only when the service is stopped, or paused on a
				// different playlist, so a track that is playing or paused here is not
				// interrupted. The request is cleared either way.
				if ((audioService.isStopped()) ||
						(audioService.isPaused() && !playlistSame))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (pendingAutoPlay) {
				boolean playlistSame =
						playlist.isSamePlaylist(
								audioService.getPlaylist());
				if ((audioService.isStopped()) ||
						(audioService.isPaused() && !playlistSame))
				{
					playTrack(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Both broadcasts are received, and neither causes any action here.
			String action = intent.getAction();
			if ("net.norvatec.islamsobhianashid.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("net.norvatec.islamsobhianashid.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private void expandPlaylist() {
		// Puts an empty playlist with this screen's id, shuffle mode and repeat OFF into the
		// shared holder, then asks the manager to expand it from the resource arrays and save the
		// result. The LOADED or EXPANDED handler later applies the saved repeat mode.
		Intent intent = new Intent(
				"net.norvatec.islamsobhianashid.Podcast37433.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Podcast37433_PlaylistManager.class
		);

		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Podcast37433/podcast_playlist_930800_409637_37433";
		builder.loadMode = Playlist.LoadMode.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "net.norvatec.islamsobhianashid.Podcast37433_Episode";
		Podcast37433_PlaylistManager.setSharedPlaylist(builder.build());

		intent.putExtra(
				"net.norvatec.islamsobhianashid.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast37433_track_files
		);
		intent.putExtra(
				"net.norvatec.islamsobhianashid.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast37433_track_titles
		);
		intent.putExtra(
				"net.norvatec.islamsobhianashid.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast37433_track_descriptions
		);
		intent.putExtra(
				"net.norvatec.islamsobhianashid.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast37433_track_types
		);
		intent.putExtra(
				"net.norvatec.islamsobhianashid.PlaylistManager.extra.FILENAME",
				"Podcast37433_playlist.json" // Podcast
		);
		intent.putExtra("net.norvatec.islamsobhianashid.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	private void savePlaylist() {
		// The playlist is placed in the shared holder before the SAVE intent is sent, so the
		// manager has it when it handles the request.
		Intent intent = new Intent(
				"net.norvatec.islamsobhianashid.Podcast37433.PlaylistManager.action.SAVE",
				null,
				this,
				Podcast37433_PlaylistManager.class
		);
		intent.putExtra(
				"net.norvatec.islamsobhianashid.PlaylistManager.extra.FILENAME",
				"Podcast37433_playlist.json"
		);
		Podcast37433_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

}
