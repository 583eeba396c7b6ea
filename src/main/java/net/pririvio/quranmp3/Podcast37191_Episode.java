/*
 * Shows one podcast episode from a shared playlist and drives its playback and caching through two
 * bound services: an audio service that plays the playlist and a cache service that downloads
 * files and keeps a per-URI status and saved position. onStart binds both services and registers
 * three local broadcast receivers; onStop saves the cache, unbinds, and unregisters them, so
 * service references and receivers are only live between those two calls. The connection callbacks
 * reconcile this screen's playlist with the audio service's playlist. The receivers then keep the
 * buttons, seek bar, status text, download bar and menu items in step, acting only on broadcasts
 * whose URI or track matches the displayed track. The displayed track is held in trackIndex and
 * playlist, which every check compares against the service's playlist and current index.
 */
package net.pririvio.quranmp3;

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
 * Podcast episode screen with playback, download and cache controls.
 */

public class Podcast37191_Episode extends AndromoActivity {

	/**
	 * Ids of the playback context menu entries, added in onCreateContextMenu and dispatched in
	 * onContextItemSelected; each id must be distinct, because addMenuItem skips an id already
	 * present in the menu.
	 */
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD_ONLY = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_STREAM_ONLY = 14;
	private static final int CONTEXT_MENU_PLAY_LOCAL = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESET = 18;
	private static final int CONTEXT_MENU_DELETE = 19;

	/**
	 * Static flag read by onCreateContextMenu and onPrepareOptionsMenu; while it is false, the
	 * download entries are left out of the context menu and the download, cancel and delete
	 * options are hidden.
	 */
	private static boolean downloadsEnabled;

	@SuppressWarnings({"FieldCanBeLocal"})
	private LocalBroadcastManager broadcastManager;

	/**
	 * Service references set from the binder in the connection callbacks; they are null before the
	 * callback, after a disconnect and after onStop, so every use below checks for null first.
	 */
	private AudioService audioService;
	/**
	 * Receivers are created and registered in onStart only while null, then unregistered and
	 * nulled in onStop, so one start/stop cycle never registers the same receiver twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * The playlist whose trackIndex entry is on screen; when it matches the service's playlist it
	 * is swapped for the service's instance, so getCurrentIndex then reflects what the service is
	 * playing.
	 */
	private Playlist playlist;
	/**
	 * Options menu items captured in onCreateOptionsMenu; they stay null until the menu is
	 * inflated, and every visibility update skips them until then.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * View references looked up lazily with findViewById and cached; statusText and seekBar are
	 * cleared in onStop so that they are looked up again after a restart.
	 */
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * A BindRequested flag records that bindService was called, and a ServiceConnected flag
	 * records that the callback arrived. onStart binds only when both flags are false, and onStop
	 * unbinds when either is true, so a pending bind is still released.
	 */
	private boolean cacheBindRequested;
	private boolean audioBindRequested;
	private boolean cacheServiceConnected;
	private boolean audioServiceConnected;

	/**
	 * Package-visible source id; -1 means it is not resolved yet, and onCreate then looks it up by
	 * the podcast class name.
	 */
	int sourceId = -1;
	/**
	 * Position of the displayed episode in playlist, or -1 when none is shown; it is saved under
	 * the key "Track" and restored in onCreate.
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = false;

	/**
	 * Play mode used by the Play button and the context-menu Play entry, reloaded from preferences
	 * in each onStart. STREAM plays uncached items directly; any other mode makes playCurrentTrack
	 * request a download that autoplays.
	 */
	private StreamMode playerMode = StreamMode.STREAM;

	/**
	 * Flipped on every tick of blinkTimer, so that the current-time text alternates between
	 * visible and invisible while playback is paused.
	 */
	private boolean blinkVisible;
	/**
	 * Handler bound to the thread that constructs the activity; it schedules the delayed status
	 * reset after a cached file is deleted.
	 */
	private final Handler handler = new Handler();

	private int toolbarColor;
	/**
	 * Colour applied by applyThemeColor to the play and pause icons and to the time, status, track
	 * and date texts; it keeps this default until a theme or swatch colour replaces it.
	 */
	private int iconColor = 0xDFFFFFFF;

	/**
	 * One instance of each listener, so updatePlayPauseButtons can swap the click handler of the
	 * buttons area between play and pause without allocating.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Service connection listener: when the AudioCacheService is running, it maintains a table of all episodes
	 * in the cache and the current state of each file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		/**
		 * Callback from the Android system when it connects to the AudioCacheService
		 * @param className the component name of the service we've connected to
		 * @param iBinder an IBinder interface for communicating with the service
		 */
		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			// The binder carries a reference to the service whose get() may yield null; that case
			// leaves audioCacheService null and skips everything below, although the connected
			// flag is still set.
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceConnected = true;
			if (audioCacheService != null) {
				// Opens the shared cache table, then merges this podcast's own cache file into it;
				// onStart repeats the same pair when the service is already connected.
				audioCacheService.open("audio_cache.dat");
				audioCacheService.mergeAndDelete("Podcast37191_cache.dat");

				// Show the cache status of the displayed track.
				if (playlist != null) {
					final AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatus(item.uri);

						// Check whether the service is already on the track we are showing.
						boolean playing = false;
						// When the audio service is already on this track of the same playlist,
						// updateSeekBar shows the live position. Otherwise the position saved in
						// the cache is shown, so a paused or left episode reopens where it was.
						if ((audioService != null) &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							(audioService.currentTrackIndex == trackIndex)) {
							playing = true;
						}
						// Otherwise, restore the progress seekbar position of the track saved in the cache service.
						if (!playing) {
							restoreProgress(item.uri);
						}
					}
					// Menu visibility depends on cache status, which only becomes available once
					// this service connection exists.
					updateMenuItems();
				}
			}
		}

		/**
		 * Callback from the Android system when the AudioCacheService has disconnected from us. We set our
		 * reference to the running AudioCacheService to null.
		 * @param componentName the component name of the service we've connected to
		 */
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheServiceConnected = false;
			audioCacheService = null;
		}
	};

	/**
	 * Service connection listener: when the AudioService is running, we can send commands to it.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		/**
		 * Callback from the Android system when it connects to the AudioService
		 * @param componentName the component name of the service we've connected to
		 * @param iBinder an IBinder interface for communicating with the service
		 */
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			// A null service leaves audioServiceConnected false, so onStart and startAudioService
			// treat the service as still unbound.
			audioService = (AudioService) binder.serviceRef.get();
			if (audioService == null) {
				return;
			}
			audioServiceConnected = true;
			// The seek bar is refreshed before the playlists are reconciled, so it can still
			// reflect the previous playlist link; showTrack and later broadcasts correct it.
			updateSeekBar();
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// Four cases. If the service has no tracks, it gets our playlist. If it has the
				// same playlist, we adopt its instance. If it has a different playlist that is not
				// preparing, playing or paused, it is replaced. If the other playlist is active,
				// it is left running, and this screen only displays its own track.
				if (servicePlaylist == null || (servicePlaylist.size() == 0)) {
					// There is no service playlist (or it's empty): set the service to use our playlist
					audioService.setPlaylist(playlist);
					// Player type 2 tags the service playlist as this screen's kind of player; the
					// receiver and the adoption branch below accept state broadcasts and playlists
					// only with that type.
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// The service playlist is the same as ours: use the service's instance.
					playlist = servicePlaylist;
				} else if ((servicePlaylist.playbackState != AudioService.PlaybackState.Preparing) &&
						(servicePlaylist.playbackState != AudioService.PlaybackState.Playing) &&
						(servicePlaylist.playbackState != AudioService.PlaybackState.Paused)) {
					// If the service playlist is different and it's not even playing, go ahead and replace the
					// service playlist with our playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Forces onPrepareOptionsMenu to run again, so the go-to-current item reflects the
				// new link between the playlists.
				supportInvalidateOptionsMenu();

				// If the service is paused on the displayed track, the time display starts
				// blinking just as it would after a Paused broadcast.
				if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex)) {
					// This is the service track!
					if (audioService.state == AudioService.PlaybackState.Paused) {
						AudioItem currentItem = playlist.getCurrentItem();
						if ((currentItem != null) && currentItem.isSameAs(audioService.getCurrentItem())) {
							// The service is paused on this track.
							startTimeBlink();
						}
					}
				}
			} else {
				// We don't have a playlist yet: adopt the service playlist if it belongs to this activity.
				Playlist servicePlaylist = audioService.getPlaylist();
				// Adopts the service playlist only when it is non-empty, has player type 2, and
				// its stored class name equals this class name or is contained in it; showTrack
				// then jumps to the service's current index.
				if ((servicePlaylist != null) && (servicePlaylist.size() > 0)) {
					if (audioService.getPlayerType() == 2) {
						// If we get a service playlist we make sure it's one that was produced by this activity.
						// If it is not, we pay no further attention to it.
						final String className = Podcast37191_Episode.this.getClass().getName();
						if (className.equals(servicePlaylist.className) || className.contains(servicePlaylist.classNameFragment)) {
							playlist = servicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		/**
		 * Callback from the Android system when the AudioService has disconnected from us. We set our reference
		 * to the running AudioService to null.
		 * @param componentName the component name of the service we've connected to
		 */
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Clearing the reference makes later null checks skip service calls until the next
			// bind connects again.
			audioServiceConnected = false;
			audioService = null;
		}
	};

	/**
	 * AudioServiceReceiver listens for broadcasts from the AudioService to keep the displayed playback state,
	 * position and track in sync with the service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Receives broadcasts from the audio service
		 * @param context Context
		 * @param intent Intent
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// State changes update the controls only for the displayed track; for any other track,
			// the controls are reset to idle.
			if ("net.pririvio.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
				// The audio player state has changed -- we may need to reset the play or pause button.
				String stateName = intent.getStringExtra("net.pririvio.quranmp3.extra.STATE");
				int playerType = intent.getIntExtra("net.pririvio.quranmp3.extra.PLAYER_TYPE", 0);

				// If the player type is Media, make sure that the broadcast is about the current track in the playlist.
				AudioItem broadcastItem = intent.getParcelableExtra("net.pririvio.quranmp3.extra.CURRENT_ITEM");
				boolean currentTrack = false;
				// The broadcast counts only when it comes from player type 2, the playlist's
				// current index is the displayed index, and the broadcast item matches that entry.
				// For example, if the service plays entry 3 while entry 5 is shown, the else
				// branch resets the seek bar and shows Play.
				if (playerType == 2) {
					if ((playlist != null) && (broadcastItem != null) && (playlist.getCurrentIndex() == trackIndex)) {
						if (broadcastItem.isSameAs(playlist.getCurrentItem())) {
							currentTrack = true;
						}
					}
				}
				if (currentTrack) {
					// valueOf throws if the STATE extra is missing or is not a PlaybackState
					// constant name, so the sender must use the enum names.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

					if (state == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						stopTimeBlink();
						// The status text prefers the cache's own status for this URI, such as
						// DOWNLOADED, and falls back to PLAYING only when the cache reports NONE
						// or is not connected.
						setStatus(resolveCacheState(getCurrentUrl(), CacheItem.Status.PLAYING));
					} else if (state == AudioService.PlaybackState.Paused) {
						startTimeBlink();
						setStatus(CacheItem.Status.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopTimeBlink();
						setStatus(resolveCacheState(getCurrentUrl(), CacheItem.Status.STOPPED));
					} else if (state == AudioService.PlaybackState.Preparing) {
						stopTimeBlink();
						if (playlist != null) {
							AudioItem podcastItem = playlist.getItem(trackIndex);
							// "Buffering" is shown only for downloadable items that are not
							// cached; cached and local items show no buffering text while
							// preparing.
							if ((podcastItem != null) && podcastItem.isDownloadable() && ((audioCacheService == null) || !audioCacheService.isCached(podcastItem.uri))) {
								setStatusText(getString(R.string.buffering));
							}
						}
					}

					// The service may just have moved onto this track, so the go-to-current
					// option's visibility is recomputed.
					if (state == AudioService.PlaybackState.Playing) {
						updateGotoCurrentItem();
					}
				} else {
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopTimeBlink();
				}
			} else if ("net.pririvio.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
				// The playback position has changed.
				String fileUri = intent.getStringExtra("net.pririvio.quranmp3.extra.FILE");
				// Positions for other files are ignored. A match moves the seek bar, which is in
				// milliseconds, and stores the position in the cache service, so it is restored
				// when the episode is shown again.
				if (isCurrentFile(fileUri)) {
					int pos = intent.getIntExtra("net.pririvio.quranmp3.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatMillis(pos));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(fileUri, pos);
					}
				}
			} else if ("net.pririvio.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// The service is notifying us that the "now playing" text has changed.
				// We aren't currently using the Intent.
			} else if ("net.pririvio.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
				// The service is notifying us that the track has changed. Read the new track from the intent,
				// and if it is not the one that we are currently displaying, change the display to the new track.
				int newTrackIndex = intent.getIntExtra("net.pririvio.quranmp3.extra.TRACK_INDEX", -1);
				// Follows the service to its new track; showTrack does nothing when the index has
				// no entry, such as -1 for a missing extra.
				if (newTrackIndex != trackIndex) {
					showTrack(newTrackIndex);
				}
			} else if ("net.pririvio.quranmp3.broadcast.ERROR".equals(action)) {
				// Show the error status while the service is connected.
				if (audioService != null) {
					setStatus(CacheItem.Status.ERROR);
				}
			}
		}
	}

	/**
	 * PlayClickListener starts playback when the user taps the Play Button.
	 */
	final class PlayClickListener implements View.OnClickListener {
		/**
		 * PlayClickListener Constructor
		 */
		private PlayClickListener() {
		}

		/**
		 * When the user clicks the Play button, initiate playing the current track in the playlist.
		 *
		 * @param view View (not used)
		 */
		@Override
		public final void onClick(View view) {
			// Plays the shown track in the mode from preferences; the context menu's Stream entry
			// is the way to force STREAM.
			playCurrentTrack(playerMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * PauseClickListener implements pause when the user clicks the Pause button.
	 */
	final class PauseClickListener implements View.OnClickListener {
		/**
		 * PauseClickListener Constructor
		 */
		private PauseClickListener() {
		}

		/**
		 * When the user clicks the Pause button, pause the current track and mark it as paused in the cache.
		 *
		 * @param view View (not used)
		 */
		@Override
		public final void onClick(View view) {
			// pausePlayback does nothing unless the service is on this screen's playlist and
			// track, so tapping Pause on another episode is ignored.
			pausePlayback();
		}
	}

	/**
	 * AudioCacheServiceReceiver listens to broadcasts from the AudioCacheService and is responsible for updating
	 * the status and menu items of the current track.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Receives broadcasts from the cache service
		 * @param context Context
		 * @param intent Intent
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("net.pririvio.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
				// A cache file has been loaded; refresh the download menu items.
				final String cacheFile = intent.getStringExtra("net.pririvio.quranmp3.extra.FILENAME");
				// Only loads of the shared cache table or of this podcast's own cache file can
				// change what the menu should show.
				if (cacheFile != null && (cacheFile.equals("audio_cache.dat") || cacheFile.equals("Podcast37191_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("net.pririvio.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// A download has started.
				final String fileUri = intent.getStringExtra("net.pririvio.quranmp3.extra.FROM_URI");
				// Each cache broadcast below is matched against getCurrentUrl, which is empty when
				// no track is shown, so the length test also keeps empty URIs from matching.
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentUrl())) {
						updateMenuItems();
					}
				}
			} else if ("net.pririvio.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "net.pririvio.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// The AudioCacheService is notifying us that a file is downloaded and cached.
				final String fileUri = intent.getStringExtra("net.pririvio.quranmp3.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentUrl())) {
						hideDownloadProgress();
						updateMenuItems();
						setStatus(CacheItem.Status.DOWNLOADED);
						// The status is stored with the live position when the service reports
						// one. For example, a service at 42000 ms stores 42000 with DOWNLOADED;
						// with no bound service the position stays -1, and only the status is
						// written, so the saved position is kept.
						if ((audioCacheService != null) && (playlist != null)) {
							// Store the status, with the playback position if the service has one.
							int pos = -1;
							if (audioService != null) {
								pos = audioService.getCurrentPosition();
							}
							if (pos != -1) {
								audioCacheService.setProgressStatus(fileUri, pos, CacheItem.Status.DOWNLOADED);
							} else {
								audioCacheService.setStatus(fileUri, CacheItem.Status.DOWNLOADED);
							}
						}
					}
				}
			} else if ("net.pririvio.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
				// The cached file was deleted.
				final String fileUri = intent.getStringExtra("net.pririvio.quranmp3.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentUrl())) {
						setStatusText(context.getString(R.string.status_deleted));
						// The "deleted" text stays for 4500 ms; then the runnable rewrites the
						// status from live playback (playing or paused) or from the cache, and
						// refreshes the menu, which no longer offers Delete.
						final Handler h = handler;
						if (h != null) {
							// Wait 4 1/2 seconds to reset the status, then refresh the menu items.
							h.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatus(CacheItem.Status.PLAYING);
										} else if (audioService.isPaused()) {
											setStatus(CacheItem.Status.PAUSED);
										} else if (audioCacheService != null) {
											setStatus(audioCacheService.getStatus(getCurrentUrl()));
										}
									} else if (audioCacheService != null) {
										setStatus(audioCacheService.getStatus(getCurrentUrl()));
									}
									updateMenuItems();
								}
							}, 4500L);
						}
						// The toast is shown at once, while the delayed runnable restores the
						// regular status later.
						Toast.makeText(Podcast37191_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("net.pririvio.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
				// The download of a file was cancelled.
				final String fileUri = intent.getStringExtra("net.pririvio.quranmp3.extra.FILENAME");
				// This branch takes the URI from the FILENAME extra and compares it with the
				// displayed track's URI, unlike the neighbouring branches, which read FROM_URI or
				// FILE.
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentUrl())) {
						setStatus(CacheItem.Status.CANCELLED);
						updateMenuItems();
					}
				}
			} else if ("net.pririvio.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
				// The cache service reported an error for a file.
				final String fileUri = intent.getStringExtra("net.pririvio.quranmp3.extra.FILE");
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentUrl())) {
						String errorMessage = intent.getStringExtra("net.pririvio.quranmp3.extra.ERROR_MESSAGE");
						// A non-empty message from the service is shown through the error_message
						// format; otherwise the generic ERROR label of the status is used.
						if ((errorMessage != null) && (errorMessage.length() > 0)) {
							setStatusText(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatus(CacheItem.Status.ERROR);
						}
						updateMenuItems();
					}
				}
			} else if ("net.pririvio.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// We are notified when the status changes and we update the status text accordingly.
				final String fileUri = intent.getStringExtra("net.pririvio.quranmp3.extra.FILE");
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentUrl())) {
						String statusName = intent.getStringExtra("net.pririvio.quranmp3.extra.STATUS");
						if (statusName != null) {
							// valueOf requires the STATUS extra to be an exact CacheItem.Status
							// constant name and throws otherwise.
							CacheItem.Status state = CacheItem.Status.valueOf(statusName);
							setStatus(state);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * FileDownloaderReceiver listens to file downloader broadcasts and updates the status text, download
	 * progress and menu items while the current track is downloading.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Receives broadcasts from the file downloader
		 * @param context Context
		 * @param intent Intent
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("net.pririvio.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// There is progress to show for an ongoing download. Find out which one it might be.
				final String fileUri = intent.getStringExtra("net.pririvio.quranmp3.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentUrl())) {
						long progressBytes = intent.getLongExtra("net.pririvio.quranmp3.extra.PROGRESS_BYTES", 0L);
						long totalBytes = intent.getLongExtra("net.pririvio.quranmp3.extra.TOTAL_BYTES", 0L);
						// With a known total, the text shows "x of y" and both byte counts go
						// through the same toProgressValue conversion, so max and progress share
						// units. The bar hides once progress reaches the total, so 5 of 10 units
						// is visible and 10 of 10 is gone. With an unknown total (0), only the
						// byte count is shown and the bar is left as it was.
						if (totalBytes > 0) {
							setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
							int progressUnits = TimeFormatter.toProgressValue(progressBytes);
							int totalUnits = TimeFormatter.toProgressValue(totalBytes);
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(totalUnits);
								downloadProgress.setProgress(progressUnits);
								downloadProgress.setVisibility(progressUnits < totalUnits ? View.VISIBLE : View.GONE);
							}
						} else {
							setStatusText(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
						}
						updateMenuItems();
					}
				}
			} else if ("net.pririvio.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// The download was cancelled.
				final String fileUri = intent.getStringExtra("net.pririvio.quranmp3.extra.FROM_URI");
				// A cancelled download clears the progress bar and lets updateMenuItems offer
				// Download again in place of Cancel.
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentUrl())) {
						setStatus(CacheItem.Status.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			} else if ("net.pririvio.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
				// The download failed.
				final String fileUri = intent.getStringExtra("net.pririvio.quranmp3.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentUrl())) {
						String errorMessage = intent.getStringExtra("net.pririvio.quranmp3.extra.ERROR_MESSAGE");
						// The same message handling as the cache error branch, and the progress
						// bar is also hidden because the transfer has ended.
						if ((errorMessage != null) && (errorMessage.length() > 0)) {
							setStatusText(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatus(CacheItem.Status.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Lazily finds and caches the seek bar; it returns null when the layout has no seek bar, and
	 * callers then skip position updates.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Returns the cached status of the uri, or defaultStatus when the cache has no status for it.
	 * @return CacheItem.Status (PLAYING, STREAMING, etc.)
	 */
	private CacheItem.Status resolveCacheState(String uri, CacheItem.Status defaultStatus) {
		// For example, with DOWNLOADED in the cache this returns DOWNLOADED; with no cache service
		// or a NONE status it returns defaultStatus.
		CacheItem.Status cacheStatus = CacheItem.Status.NONE;
		if (audioCacheService != null) {
			cacheStatus = audioCacheService.getStatus(uri);
		}
		if (cacheStatus != CacheItem.Status.NONE) {
			return cacheStatus;
		}
		return defaultStatus;
	}

	private void applyThemeColor(int textColor) {
		// -1 means "use the theme": the toolbar theme attribute is resolved to a colour. If the
		// attribute does not resolve (resId 0), iconColor keeps its previous value, and that value
		// is applied below.
		if (textColor == -1) {
			final int resId = ScreenUtils.resolveAttributeResId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				textColor = ScreenUtils.resolveThemeColor(this, resId);
				iconColor = textColor;
			}
		} else {
			iconColor = textColor;
		}
		// Icons are tinted with SRC_IN so that only their shape takes iconColor; texts get the
		// same colour, and a missing view is skipped.
		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(iconColor);
		}
		tv = (TextView) findViewById(R.id.status_text);
		if (tv != null) {
			tv.setTextColor(iconColor);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(iconColor);
		}
		tv = (TextView) findViewById(R.id.track_text);
		if (tv != null) {
			tv.setTextColor(iconColor);
		}
		tv = (TextView) findViewById(R.id.date_text);
		if (tv != null) {
			tv.setTextColor(iconColor);
		}
	}

	private void startAudioService(Intent intent) {
		// startService keeps the service running after this screen unbinds. Binding is requested
		// only when not yet connected; when already connected no callback will come, so the seek
		// bar is refreshed directly.
		startService(intent);
		if (!audioServiceConnected) {
			audioBindRequested = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Polls the service once a second and reschedules itself only while playing; a pause, a stop,
	 * a missing service or a cleared seekBar ends the chain. Updates apply only when the service
	 * is on this playlist and track.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if ((seekBar != null) && (audioService != null) &&
				(audioService.isPlaying() || audioService.isPaused())) {
				// Is the playlist running the one we want?
				boolean playrunning = false;
				if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
					// The playlist is the same, is the track index the one we want?
					if (audioService.currentTrackIndex == trackIndex) {
						playrunning = true;
					}
				}
				if (playrunning) {
					int pos = audioService.getCurrentPosition();
					// A position of 0 or less shows 0:00, so a -1 from an unprepared player never
					// reaches the seek bar.
					if (pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatMillis(pos));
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
	};
	//region options menu

	/**
	 * Adds an item to the context menu unless an item with the same id is already there.
	 * @param menu Menu
	 */
	private static void addMenuItem(ContextMenu menu, int id, int text) {
		// The guard lets onCreateContextMenu add the same id from more than one branch without
		// duplicating the entry.
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, text);
		}
	}

	private void setStatus(CacheItem.Status state) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// Stopped and ready items show a blank status line; every other status shows its
			// localized label.
			if ((state == CacheItem.Status.STOPPED) || (state == CacheItem.Status.READY)) {
				statusText.setText("");
			} else {
				statusText.setText(state.getLabel(this));
			}
		}
	}

	private void playCurrentTrack(StreamMode mode) {
		// Invalid indices, including -1 when no track is shown, do nothing at all.
		if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				// The service is given this playlist before the PLAY intent, so the TRACK_INDEX
				// extra refers to the entries shown here.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocal() || item.isStreamOnly()) {
					// This file is already local or stream-only. Play it!
					Intent intent = new Intent("net.pririvio.quranmp3.audio.action.PLAY",
						null, getApplicationContext(), AudioService.class);
					intent.putExtra("net.pririvio.quranmp3.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("net.pririvio.quranmp3.extra.PLAYER_TYPE", 2);
					// The seek bar holds milliseconds, so playback resumes where the bar sits;
					// 90000 starts at 1:30. The same value is saved in the cache so it survives a
					// restart.
					int seekTo = getSeekProgress();
					intent.putExtra("net.pririvio.quranmp3.extra.SEEK_TO", seekTo);
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.uri, seekTo);
					}
					setStatus(CacheItem.Status.PLAYING);
					startAudioService(intent);
				} else if (item.isRemote() && !item.isDownloadable()) {
					// Nothing to do for this kind of item.
				} else if (item.isDownloadable()) {
					// Downloadable file (i.e., podcast)
					if (audioCacheService != null) {
						if (audioCacheService.isCached(item.uri)) {
							// Cached file: play from cache.
							Intent intent = new Intent("net.pririvio.quranmp3.audio.action.PLAY",
								null, getApplicationContext(), AudioService.class);
							intent.putExtra("net.pririvio.quranmp3.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("net.pririvio.quranmp3.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekProgress();
							intent.putExtra("net.pririvio.quranmp3.extra.SEEK_TO", seekTo);
							audioCacheService.setProgress(item.uri, seekTo);
							// The label reads STREAMING when the service is already streaming this
							// same file, and PLAYING otherwise, which covers playing from the
							// cached copy.
							boolean playing = (audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming();
							setStatus(playing ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
							startAudioService(intent);
						} else {
							if (mode == StreamMode.STREAM) {
								// Not cached; mode is STREAM: play by streaming
								Intent intent = new Intent("net.pririvio.quranmp3.audio.action.PLAY",
									null, getApplicationContext(), AudioService.class);
								intent.putExtra("net.pririvio.quranmp3.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("net.pririvio.quranmp3.extra.PLAYER_TYPE", 2);
								int seekTo = getSeekProgress();
								intent.putExtra("net.pririvio.quranmp3.extra.SEEK_TO", seekTo);
								audioCacheService.setProgress(item.uri, seekTo);
								// While streaming, the label becomes PLAYING only if the service
								// already plays this file from local storage.
								boolean playing = (audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback();
								setStatus(playing ? CacheItem.Status.PLAYING : CacheItem.Status.STREAMING);
								startAudioService(intent);
							} else if (canDownload(item.uri)) {
								// Not cached; mode is DOWNLOAD: request download and autoplay (from local file).
								String fileUri = item.uri;
								if ((fileUri != null) && (fileUri.length() > 0)) {
									if (NetworkState.isStorageAvailable()) {
										// The seek position is stored before the download is
										// requested, so the cache entry for this URI already holds
										// the position that playback should use.
										audioCacheService.setProgress(item.uri, getSeekProgress());
										// The pending intent targets this playlist and track with
										// a fresh notification id; a false return means the cache
										// service refused to start the download, which the user
										// sees as a toast.
										boolean ok = audioCacheService.downloadWithOptions(fileUri, false, true, Podcast37191.createPlayPendingIntent(
											this, playlist, trackIndex, item.title, NotificationIdGenerator.nextId()));
										if (!ok) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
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

	private void updatePlayPauseButtons(boolean playing) {
		// The views are looked up on first use. Exactly one of Play and Pause is visible, and a
		// tap on the surrounding buttons area does the same as the visible button.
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
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private boolean canDownload(String fileUri) {
		// Without a cache service nothing can be downloaded. Otherwise any status other than
		// QUEUED, DOWNLOADING, DOWNLOADED or PLAYING allows it; for example NONE, CANCELLED and
		// ERROR return true.
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.Status status = audioCacheService.getStatus(fileUri);
		return ((status != CacheItem.Status.QUEUED) &&
			(status != CacheItem.Status.DOWNLOADING) &&
			(status != CacheItem.Status.DOWNLOADED) &&
			(status != CacheItem.Status.PLAYING));
	}
    //endregion

    //region state
	private void showTrack(int index) {
		// An index with no entry leaves the screen unchanged; trackIndex changes only once the
		// item exists, so it always names a real entry.
		if (playlist != null) {
			final AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;
				String date = "";
				String title = item.title;
				String description = item.description;
				// A date that parses is shown relative to now at minute resolution with
				// abbreviations; an unparseable date is shown as the raw string, and an empty one
				// hides the date view.
				if ((item.publishDate != null) && (item.publishDate.length() > 0)) {
					Date parsedDate = DateParser.parse(item.publishDate);
					Date now = new Date();
					if (parsedDate != null) {
						date = (DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)).toString();
					} else {
						date = item.publishDate;
					}
				}
				TextView textView = (TextView) findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(title);
				}
				textView = (TextView) findViewById(R.id.track_text);
				if ((trackIndex != -1) && (playlist != null)) {
					// The count is 1-based: index 0 in a 12-item playlist reads "1 of 12".
					final String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (textView != null) {
						textView.setText(trackText);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				textView = (TextView) findViewById(R.id.date_text);
				if ((date != null) && (date.length() > 0)) {
					if (textView != null) {
						textView.setText(date);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				// A null description falls back to a localized placeholder; an empty string is
				// shown as it is.
				if (description == null) {
					description = getString(R.string.no_description);
				}
				textView = (TextView) findViewById(R.id.description_text);
				if (textView != null) {
					textView.setText(description);
				}

				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				String artist = "";
				if (artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artist);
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

				// The cache status and saved position are restored from the cache service, so they
				// appear only once it is connected; the cacheConnection callback repeats them.
				updateStatus(item.uri);
				// The download bar stays only while this URI is actively downloading; a queued
				// item hides it until progress broadcasts arrive.
				if (getCacheStatus(item.uri) != CacheItem.Status.DOWNLOADING) {
					hideDownloadProgress();
				}
				restoreProgress(item.uri);
				// Duration in seconds becomes the seek bar's millisecond maximum: 300 s gives
				// 300000. A zero duration leaves the total time and the maximum as they were until
				// updateSeekBar reads them from the service.
				if (item.durationSeconds > 0) {
					setTotalTime(TimeFormatter.formatSeconds(item.durationSeconds));
					if (getSeekBar() != null) {
						seekBar.setMax(item.durationSeconds * 1000);
					}
				}

				// Menus and controls are refreshed last because they depend on the new trackIndex.
				updateGotoCurrentItem();
				updateMenuItems();
				refreshPlaybackState();
				getActivityTitleForAnalytics();
				new StringBuilder().append("Podcast").append(" (").append(SourceIds.getSourceName(this, sourceId)).append(")");
			}
		}
	}

	private boolean isPlaylistActive() {
		// True when the service is bound and plays the same playlist as this screen, whatever
		// track it is on.
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean isDownloading(String fileUri) {
		if (audioCacheService == null) {
			return false;
		}
		// Only DOWNLOADING counts; QUEUED does not, unlike isQueuedOrDownloading.
		return (audioCacheService.getStatus(fileUri) == CacheItem.Status.DOWNLOADING);
	}

	private boolean isCurrentTrack() {
		// Compares the playlist's own current index with the shown index, without asking the
		// service.
		return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
	}

	private boolean isQueuedOrDownloading(String fileUri) {
		if (audioCacheService == null) {
			return false;
		}
		final CacheItem.Status state = audioCacheService.getStatus(fileUri);
		return ((state == CacheItem.Status.QUEUED) || (state == CacheItem.Status.DOWNLOADING));
	}

    private boolean isServiceOnCurrentTrack() {
        // The stricter form of isPlaylistActive: the service must also be on the displayed index.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
    }

    private boolean isCurrentFile(String fileUri) {
        // Null, empty, or different URIs are rejected; getCurrentUrl returns an empty string when
        // no track is shown, so nothing matches then.
        return (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUrl()));
    }

    private CacheItem.Status getCacheStatus(String fileUri) {
        return (audioCacheService != null) ? audioCacheService.getStatus(fileUri) : CacheItem.Status.NONE;
    }

    private void pausePlayback() {
        // The PAUSED status is written to the cache before the PAUSE intent goes out, so the cache
        // status reads PAUSED as soon as the command is sent.
        if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex))) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentUrl(), CacheItem.Status.PAUSED);
            }
            startService(new Intent("net.pririvio.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    private int getSeekProgress() {
        // Milliseconds from the seek bar, or 0 when there is no seek bar, so playback then starts
        // from the beginning.
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
    }

    private void setStatusText(String status) {
        // Lazily finds the status view; a layout without one silently ignores the text.
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(status);
        }
    }

	private String getCurrentUrl() {
		// Returns an empty string rather than null when there is no playlist or entry, so the
		// equals checks in the receivers never dereference null.
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	private void updateStatus(String fileUri) {
		// Without a cache service the previous status text stays on screen.
		if (audioCacheService != null) {
			setStatus(audioCacheService.getStatus(fileUri));
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void restoreProgress(String fileUri) {
		if (audioCacheService != null) {
			// Only positive saved positions are applied; 0 or no record leaves the seek bar
			// unchanged.
			int pos = audioCacheService.getProgress(fileUri);
			if ((pos > 0) && (getSeekBar() != null)) {
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormatter.formatMillis(pos));
			}
		}
	}

	private void updateGotoCurrentItem() {
		// Enable "Go to Current Position" only if the playlist is the service playlist, the current track index
		// is valid, and the current track index is different from the one currently showing.
		if (gotoCurrentTrackItem != null) {
			// The menu is invalidated only when visibility actually changes, so repeated calls do
			// not rebuild it.
			boolean oldVisible = gotoCurrentTrackItem.isVisible();
			boolean visible = (audioService != null) && (trackIndex != -1) && isPlaylistActive() && !isCurrentTrack();
			if (oldVisible != visible) {
				gotoCurrentTrackItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(totalTime);
		}
	}

	private void updateMenuItems() {
		// A refresh happens at most once, after all three items are evaluated.
		boolean refresh = false;
		if ((audioCacheService != null) && (playlist != null)) {
			final String fileUri = getCurrentUrl();
			AudioItem item = playlist.getItem(trackIndex);
			// Download and Cancel apply only to downloadable items that are not yet cached; Cancel
			// shows only during DOWNLOADING. Delete shows for downloadable items whose file is
			// cached. Without a cache service or playlist, all three are hidden.
			boolean downloadable = ((item != null) && item.isDownloadable() && !audioCacheService.isCached(fileUri));
			if (downloadItem != null) {
				boolean oldVisible = downloadItem.isVisible();
				boolean visible = downloadable && canDownload(fileUri);
				if (oldVisible != visible) {
					downloadItem.setVisible(visible);
					refresh = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean oldVisible = cancelDownloadItem.isVisible();
				boolean visible = downloadable && isDownloading(fileUri);
				if (oldVisible != visible) {
					cancelDownloadItem.setVisible(visible);
					refresh = true;
				}
			}
			if (deleteItem != null) {
				boolean oldVisible = deleteItem.isVisible();
				boolean visible = (item != null) && item.isDownloadable() && audioCacheService.isCached(getCurrentUrl());
				if (oldVisible != visible) {
					deleteItem.setVisible(visible);
					refresh = true;
				}
			}
		} else {
			if ((downloadItem != null) && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				refresh = true;
			}
			if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				refresh = true;
			}
			if ((deleteItem != null) && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				refresh = true;
			}
		}
		if (refresh) {
			supportInvalidateOptionsMenu();
		}
	}

    private void setCurrentTime(String currentTime) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(currentTime);
        }
    }

	/**
	 * The runnable flips the current-time visibility each time the Blinker runs it; stopTimeBlink
	 * makes the text visible again.
	 */
	private Blinker blinkTimer = new Blinker(
		new Runnable() {
			@Override
			public void run() {
				// Blinking needs the cached text view, which setCurrentTime fills once a time has
				// been shown.
				if (currentTimeText != null) {
					currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		}
	);

	/**
	 * Refresh the play/pause buttons, the time display and the status text from the audio service's
	 * playback state.
	 */
	private void refreshPlaybackState() {
		// Applies the same per-state updates as the STATE_CHANGED broadcast, but reads the state
		// directly from the service, without checking that the service is on this track.
		if (audioService == null) {
			return;
		}
		updatePlayPauseButtons(audioService.isPlaying());
		AudioService.PlaybackState pbState = audioService.getState();
		if (pbState == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			stopTimeBlink();
			setStatus(resolveCacheState(getCurrentUrl(), CacheItem.Status.PLAYING));
		} else if (pbState == AudioService.PlaybackState.Paused) {
			startTimeBlink();
			setStatus(CacheItem.Status.PAUSED);
		} else if (pbState == AudioService.PlaybackState.Stopped) {
			resetSeekBar();
			stopTimeBlink();
			setStatus(resolveCacheState(getCurrentUrl(), CacheItem.Status.STOPPED));
		} else if (pbState == AudioService.PlaybackState.Preparing) {
			stopTimeBlink();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if ((item != null) && item.isDownloadable() && ((audioCacheService == null) || !audioCacheService.isCached(item.uri))) {
					setStatusText(getString(R.string.buffering));
				}
			}
		}
	}

	private void resetSeekBar() {
		// Unlike updateSeekBar, this reuses the cached view and still resets the time text when no
		// seek bar exists.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void updateSeekBar() {
		// Always looks the view up again, replacing the cached reference, so a view cleared in
		// onStop is found again.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null) {
				// Is the playlist running the one we want?
				boolean playrunning = false;
				if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
					// The playlist is the same, is the track index the one we want?
					if (audioService.currentTrackIndex == trackIndex) {
						playrunning = true;
					}
				}
				// A prepared player on this playlist and track supplies the live duration and
				// position and starts the once-per-second updater. Otherwise the position saved in
				// the cache is shown, with a 0:00 fallback.
				if (audioService.isPrepared() && playrunning) {
					seekBar.setMax(audioService.getDuration());
					int pos = audioService.getCurrentPosition();
					if (pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatMillis(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					final int duration = audioService.getDuration();
					setTotalTime((duration > 0) ? TimeFormatter.formatMillis(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
					if ((audioCacheService != null) && (item != null)) {
						int pos = audioCacheService.getProgress(item.uri);
						if (pos > 0) {
							seekBar.setProgress(pos);
							setCurrentTime(TimeFormatter.formatMillis(pos));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					} else {
						seekBar.setProgress(0);
					}
				}
				// The listener is installed again on every call, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
						// Move playback to the new position only for changes made by the user.
						if (fromTouch) {
							if (audioService != null) {
								// Is the playlist running the one we want?
								boolean playrunning = false;
								if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
									// The playlist is the same, is the track index the one we want?
									if (audioService.currentTrackIndex == trackIndex) {
										playrunning = true;
									}
								}
								// The service seeks only when it is on this track. The position is
								// saved in either case, so a later Play starts there, because
								// playCurrentTrack reads the seek bar.
								if (playrunning) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.formatMillis(progress));
								if (audioCacheService != null) {
									audioCacheService.setProgress(getCurrentUrl(), progress);
								}
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// We don't care
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// We don't care
					}
				});

				// Pause is shown only when the service plays this exact track; playback of another
				// track shows Play here.
				updatePlayPauseButtons(audioService.isPlaying() && playrunning);
			}
		}
	}

	private void stopTimeBlink() {
		// The text is made visible even if it was hidden mid-blink, so stopping never leaves the
		// time invisible.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		// The text is made visible again when the blink stops.
		if (currentTimeText != null) {
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void startTimeBlink() {
		// Blinking needs currentTimeText.
		if ((blinkTimer != null) && (currentTimeText != null)) {
			blinkTimer.start();
		}
	}
	//endregion

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast37191_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		// finish comes before super.onBackPressed, so the activity closes even if the superclass
		// handles Back some other way.
		finish();
		super.onBackPressed();
	}

	@Override
	protected boolean isParentReachable() {
		// Whether the parent screen can be reached is decided by a checker shared across
		// instances.
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * onCreate is called when the activity is created. Here we inflate the playback controls, hook up
	 * the buttons and show the requested track.
	 *
	 * @param savedInstanceState Bundle
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtained before any receiver is registered in onStart, since those calls use it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast37191_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// The stub is replaced by the controls layout; NO_ID keeps the root id of the inflated
			// layout, and a failed inflate hides the stub.
			stub.setLayoutResource(R.layout.episode_controls);
			// With View.NO_ID the inflated layout keeps the id of its own root.
			stub.setInflatedId(View.NO_ID);
			View inflaterView = stub.inflate();
			if (inflaterView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Long-pressing Play, Pause or the buttons area opens the context menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (sourceId == -1) {
			sourceId = SourceIds.getSourceId(this, "net.pririvio.quranmp3.Podcast37191");
		}

		if (savedInstanceState != null) {
			// Bundle.getInt returns 0 when "Track" is absent, and the saved value is -1 when
			// nothing was shown; onStart then shows the restored index.
			trackIndex = savedInstanceState.getInt("Track");
			if ((playlist != null) && (trackIndex != -1)) {
				showTrack(trackIndex);
			}
		}

		if ((playlist != null) && (trackIndex == -1)) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast37191_PlaylistManager.getLoadedPlaylist();
				showTrack(index);
			}
		}

		// Load ads into the content layout
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, layout);

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 asks applyThemeColor for the toolbar theme colour until a swatch colour arrives in
		// onToolbarSwatchReady.
		applyThemeColor(-1);
	}

	/**
	 * Create the Context menu
	 *
	 * @param menu ContextMenu
	 * @param view View
	 * @param menuInfo ContextMenuInfo (not used)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without a cache service or playlist, the menu shows only its title.
		if ((audioCacheService == null) || (playlist == null)) {
			return;
		}
		final AudioItem item = playlist.getItem(trackIndex);
		// Items that do not need a download get Play, Pause and Stop entries according to live
		// service state; not-yet-cached downloadable items get Download, Cancel and Stream
		// entries.
		if ((item == null) || !item.isDownloadable() || audioCacheService.isCached(getCurrentUrl())) {
			// Pure streaming or not a downloadable file or already downloaded
			if (audioService == null) {
				if (!isServiceOnCurrentTrack() || !audioService.isPlaying()) {
					addMenuItem(menu, CONTEXT_MENU_PLAY_LOCAL, R.string.audio_context_menu_play);
				}
			} else {
				if (!isServiceOnCurrentTrack() || !audioService.isPlaying()) {
					addMenuItem(menu, CONTEXT_MENU_PLAY_LOCAL, R.string.audio_context_menu_play);
				}
				if (isServiceOnCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isServiceOnCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
				}
			}
		} else {
			// Needs downloading and has not been downloaded yet
			if (downloadsEnabled) {
				if (canDownload(getCurrentUrl())) {
					addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_ONLY, R.string.audio_context_menu_download);
				}
			}
			if (isQueuedOrDownloading(getCurrentUrl())) {
				addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
			}
			CacheItem.Status status = audioCacheService.getStatus(getCurrentUrl());
			// Streaming is offered only when the URI is not already streaming, downloading,
			// downloaded, playing or paused, so states such as NONE, QUEUED, CANCELLED or ERROR
			// allow it.
			boolean supportsStreaming =
				(status != CacheItem.Status.STREAMING) &&
				(status != CacheItem.Status.DOWNLOADING) &&
				(status != CacheItem.Status.DOWNLOADED) &&
				(status != CacheItem.Status.PLAYING) &&
				(status != CacheItem.Status.PAUSED);
			if (supportsStreaming) {
				addMenuItem(menu, CONTEXT_MENU_STREAM_ONLY, R.string.audio_context_menu_stream);
			}
			if (isServiceOnCurrentTrack() && audioService.isPlaying()) {
				addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
			}
			if (isServiceOnCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
			}
		}
		// Rewind is offered only when the seek bar is past 0; Delete only when the file is in the
		// cache.
		if ((seekBar != null) && (seekBar.getProgress() > 0)) {
			addMenuItem(menu, CONTEXT_MENU_RESET, R.string.audio_context_menu_rewind);
		}
		if (audioCacheService.isCached(getCurrentUrl())) {
			addMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Handles a selection from the playback context menu.
	 * @param item MenuItem
	 * @return true if the selection was handled
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Handle item selection
		Intent intent;

		// Cases that change cache or service state return true directly; the Stream and Play
		// cases, and Download-and-play when the entry exists, break to the shared tail below.
		switch (item.getItemId()) {
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(trackIndex);
					if (playlistItem != null) {
						int notificationId = NotificationIdGenerator.nextId();
						// The autoplay intent is built with a fresh notification id for this
						// playlist and track; with the service bound the download is requested
						// directly, otherwise a DOWNLOAD intent carrying the same extras starts
						// the service.
						PendingIntent autoplayIntent = Podcast37191.createPlayPendingIntent(this, this.playlist, trackIndex, playlistItem.title, notificationId);
						if (audioCacheService != null) {
							audioCacheService.downloadWithOptions(getCurrentUrl(), false, true, autoplayIntent);
						} else {
							intent = new Intent("net.pririvio.quranmp3.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.pririvio.quranmp3.extra.FROM_URI", getCurrentUrl());
							intent.putExtra("net.pririvio.quranmp3.extra.AUTOPLAY", true);
							intent.putExtra("net.pririvio.quranmp3.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(intent);
						}
						break;
					}
				}
				return true;

			case CONTEXT_MENU_DOWNLOAD_ONLY:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentUrl(), false);
				} else {
					intent = new Intent("net.pririvio.quranmp3.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("net.pririvio.quranmp3.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("net.pririvio.quranmp3.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUrl());
				}
				return true;

			case CONTEXT_MENU_STREAM_ONLY:
				playCurrentTrack(StreamMode.STREAM);
				break;

			case CONTEXT_MENU_PLAY_LOCAL:
				playCurrentTrack(playerMode);
				break;

			case CONTEXT_MENU_PAUSE:
				// The pause command is sent only when the service is on the displayed track, so it
				// never pauses another episode.
				if (isServiceOnCurrentTrack()) {
					pausePlayback();
				}
				return true;

			case CONTEXT_MENU_STOP:
				if (isPlaylistActive()) {
					intent = new Intent("net.pririvio.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case CONTEXT_MENU_RESET:
				if (isPlaylistActive()) {
					// Rewinds the service and clears the saved position of the playlist's current
					// entry; the seek bar is zeroed only if that entry is the one on screen.
					audioService.seekTo(0);
					if ((audioCacheService != null) && (playlist != null)) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					if ((getSeekBar() != null) && isServiceOnCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;

			case CONTEXT_MENU_DELETE:
				if (audioCacheService != null) {
					// The cache service later broadcasts the deletion, and the DELETED handler
					// then updates status and menu.
					audioCacheService.deleteCachedFile(getCurrentUrl());
				} else {
					intent = new Intent("net.pririvio.quranmp3.AudioCache.action.DELETE",
						null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("net.pririvio.quranmp3.extra.FROM_URI", getCurrentUrl());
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
	 * Initialize the contents of the Activity's standard options menu.
	 *
	 * @param menu Menu
	 * @return boolean true for the menu to be displayed, false to refuse to show
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// These references let updateMenuItems and onPrepareOptionsMenu toggle items without
		// searching the menu again.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// With sharing enabled the share item stays in the action bar with its icon; otherwise it
		// is removed from the menu.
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
		// Delegates to the superclass overload with the inflater, which decides the final return
		// value.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	//region life cycle
	/**
	 * This method is called when the menu is prepared to be shown.
	 * @param menu Menu
	 * @return false to suppress the menu being shown
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if ((playlist != null) && (audioService != null)) {
				boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				// Go-to-current shows only when the service shares this playlist and its current
				// index is set and differs from the shown one; for example, playing entry 2 while
				// 4 is shown makes it visible.
				gotoCurrentTrackItem.setVisible(playlistMatches && (currentIndex != -1) && (currentIndex != trackIndex));
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		// Here Cancel also covers QUEUED, while updateMenuItems checks only DOWNLOADING.
		if (downloadsEnabled && (audioCacheService != null) && (playlist != null)) {
			final String fileUri = getCurrentUrl();
			final AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = ((item != null) && item.isDownloadable() && !audioCacheService.isCached(fileUri));
			if (downloadItem != null) {
				downloadItem.setVisible(downloadable && canDownload(fileUri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(fileUri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible((item != null) && item.isDownloadable() && audioCacheService.isCached(getCurrentUrl()));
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

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}


	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Saves the index of the displayed track.
	 *
	 * @param outState Bundle
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the shown index, -1 when none, for onCreate to restore.
		outState.putInt("Track", trackIndex);
	}

	/**
	 * The activity has started. Shows the track, binds to the audio and cache services and registers
	 * the broadcast receivers.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// The loaded playlist is taken from the manager if none is held; the shown track then
		// comes from the saved index or, failing that, from the intent's TRACK_INDEX extra.
		if (playlist == null) {
			playlist = Podcast37191_PlaylistManager.getLoadedPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}

		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is bound without being started; it is started later by
		// startAudioService when playback begins.
		if (!audioServiceConnected && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent("net.pririvio.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("net.pririvio.quranmp3.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		// The cache service is started and bound with BIND_IMPORTANT. If it is already connected,
		// its tables are opened and merged again, as in the connection callback.
		if (!cacheServiceConnected && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("net.pririvio.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceConnected && (audioCacheService != null)) {
			audioCacheService.open("audio_cache.dat");
			audioCacheService.mergeAndDelete("Podcast37191_cache.dat");
		}
		// Each filter lists only the actions its receiver matches, under the default category, and
		// all three receivers are registered with the local broadcast manager.
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("net.pririvio.quranmp3.broadcast.STATE_CHANGED");
			audioFilter.addAction("net.pririvio.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("net.pririvio.quranmp3.broadcast.POSITION_CHANGED");
			audioFilter.addAction("net.pririvio.quranmp3.broadcast.TRACK_CHANGED");
			audioFilter.addAction("net.pririvio.quranmp3.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("net.pririvio.quranmp3.FileDownloader.broadcast.DOWNLOADED");
			audioFilter.addAction("net.pririvio.quranmp3.FileDownloader.broadcast.PROGRESS");
			audioFilter.addAction("net.pririvio.quranmp3.FileDownloader.broadcast.CANCELLED");
			audioFilter.addAction("net.pririvio.quranmp3.FileDownloader.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, audioFilter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("net.pririvio.quranmp3.AudioCache.broadcast.DOWNLOADED");
			audioFilter.addAction("net.pririvio.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
			audioFilter.addAction("net.pririvio.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioFilter.addAction("net.pririvio.quranmp3.AudioCache.broadcast.DELETED");
			audioFilter.addAction("net.pririvio.quranmp3.AudioCache.broadcast.LOADED");
			audioFilter.addAction("net.pririvio.quranmp3.AudioCache.broadcast.DOWNLOADING");
			audioFilter.addAction("net.pririvio.quranmp3.AudioCache.broadcast.CANCELLED");
			audioFilter.addAction("net.pririvio.quranmp3.AudioCache.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				broadcastManager.registerReceiver(audioCacheServiceReceiver, audioFilter);
			}
		}
		// Shows the restored or live position right away, before the service callbacks arrive.
		updateSeekBar();
	}

	/**
	 * The activity is no longer visible. Saves the cache, unbinds from the services and unregisters
	 * the broadcast receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// The cache is saved while audioCacheService is still set, since the unbinding below
		// clears it.
		AudioCacheService.saveCache(this, audioCacheService);

		// Unbinding happens even if the callback never arrived, because a requested bind must be
		// released.
		if (audioServiceConnected || audioBindRequested) {
			unbindService(audioConnection);
			audioServiceConnected = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheServiceConnected || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheServiceConnected = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Only these two cached views are dropped; the other cached views are kept.
		statusText = null;
		seekBar = null;
	}
	//endregion

	//region override
	/**
	 * Handles a selection from the options menu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		Intent intent;

		// Cases that act directly return true; the Share and Preferences cases break to the
		// startActivity call below with the intent they build.
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// Jumps to the playlist's current entry; -1 means nothing is current, which shows
				// a toast instead.
				if (playlist != null) {
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						showTrack(index);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;

			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentUrl(), false);
				} else {
					intent = new Intent("net.pririvio.quranmp3.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("net.pririvio.quranmp3.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("net.pririvio.quranmp3.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUrl());
				}
				return true;

			case R.id.rewind:
				if (isPlaylistActive()) {
					// The same rewind as the context menu: the service and the saved position are
					// reset, and the seek bar only if the service is on this track.
					audioService.seekTo(0);
					if ((audioCacheService != null) && (playlist != null)) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					if ((getSeekBar() != null) && isServiceOnCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;

			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentUrl());
				} else {
					intent = new Intent("net.pririvio.quranmp3.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("net.pririvio.quranmp3.extra.FROM_URI", getCurrentUrl());
					startService(intent);
				}
				return true;

			case R.id.stop:
				if (isPlaylistActive()) {
					intent = new Intent("net.pririvio.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case R.id.share:
				// Builds "title (artist, album, date) uri" from whichever parts exist; for
				// example, title "Ep 1" with only a parsable date gives "Ep 1 (<date>) <uri>". An
				// unparseable date is dropped, and without a playlist only the window title is
				// shared.
				String shareText = "";
				String title = getTitle().toString();
				if (playlist != null) {
					final AudioItem episode = playlist.getItem(trackIndex);
					if (episode != null) {
						shareText = episode.title;
						final String artist = episode.artist;
						final String album = episode.album;
						final String pubDate = episode.publishDate;
						boolean hasArtist = (artist != null) && (artist.length() > 0);
						boolean hasAlbum = (album != null) && (album.length() > 0);
						boolean hasPubDate = (pubDate != null) && (pubDate.length() > 0);
						if (hasArtist || hasAlbum || hasPubDate) {
							shareText += " (";
							if (hasArtist) {
								shareText += artist;
								if (hasAlbum) {
									shareText += ", " + album;
								}
								if (hasPubDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										shareText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasAlbum) {
								shareText += album;
								if (hasPubDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										shareText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasPubDate) {
								Date date = DateParser.parse(pubDate);
								if (date != null) {
									shareText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							shareText += ")";
						}
						shareText += " ";
						shareText += episode.uri;
					}
				} else {
					shareText = title;
				}
				// Plain-text send intent; the listening_to format wraps the text built above.
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				break;

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;

			default:
				return super.onOptionsItemSelected(item);
		}
		startActivity(intent);
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	//endregion override

	//region managers
	private static ParentActivityChecker parentChecker = new ParentActivityChecker();

	//endregion managers

	/**
	 * Callback for delayed ad loading. Loads the content ad.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the same banner into the content layout as onCreate does.
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, layout);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Callback from Android OS when the activity already exists and receives a new intent.
	 *
	 * @param intent the new Intent
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			// A new intent switches to the manager's current playlist when one is loaded; a
			// missing or -1 TRACK_INDEX keeps the shown track.
			Playlist newPlaylist = Podcast37191_PlaylistManager.getLoadedPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(final int dominantSwatchColor, int textColor) {
		// -1 means no swatch colour, so the control and header backgrounds keep their colour; the
		// text colour is still applied, and -1 there falls back to the theme.
		if (dominantSwatchColor != -1) {
			toolbarColor = dominantSwatchColor;
			LinearLayout control = (LinearLayout) findViewById(R.id.music_controls);
			if (control != null) {
				control.setBackgroundColor(toolbarColor);
			}
			control = (LinearLayout) findViewById(R.id.episode_header);
			if (control != null) {
				control.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(textColor);
	}

	@Override
	protected void setContentView() {
		// Sets the layout that holds the music_controls stub, which onCreate inflates.
		setContentView(R.layout.audio_episode_main);
	}
}
