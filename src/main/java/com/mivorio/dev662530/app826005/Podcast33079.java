/*
 * Shows a podcast's episode list in a RecyclerView and drives playback and downloads through a
 * bound audio service and a bound cache service. onStart binds both services and registers four
 * local broadcast receivers; onStop undoes those steps in reverse. In between, the receivers, the
 * two ServiceConnections and a background CacheSyncTask keep the playlist, the adapter and each
 * item's cache record in step with each other. When the playlist is expandable it comes from a
 * playlist manager service, which loads, expands and saves it through intents and answers with
 * broadcasts; otherwise it is built directly from four parallel string-array resources.
 * Context-menu, button and options-menu actions become intents for the audio, cache, ringtone and
 * playlist-manager services.
 */
package com.mivorio.dev662530.app826005;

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
import android.content.res.Resources;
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
import java.util.ArrayList;
import java.util.Date;

public class Podcast33079 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
	/**
	 * Static, so the value is shared by every instance of this activity. When false,
	 * onCreateItemContextMenu leaves out the Download and Download-and-play entries.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Static helper that isParentReachable asks whether the "material" module is enabled.
	 */
	private static MivorioActivity.ModuleHelper moduleHelper = new MivorioActivity.ModuleHelper();
	
	/**
	 * Receives the cache service's local broadcasts after onStart registers it, and is
	 * unregistered in onStop. It redraws the list on status changes, toasts deletions of this
	 * playlist's files, resyncs when a cache file reloads, and toasts error messages.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(
				Context context,
				Intent intent) 
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev662530.app826005.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// A status change can affect any row's cache state, so the whole list is redrawn
				// instead of a single item.
				final RecyclerView.Adapter rawAdapter = recyclerView.getAdapter();
				if (rawAdapter != null)
				{
					rawAdapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev662530.app826005.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					 "com.mivorio.dev662530.app826005.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
			}
			else if ("com.mivorio.dev662530.app826005.AudioCache.broadcast.DELETED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.mivorio.dev662530.app826005.extra.FROM_URI");
				// A missing or empty URI extra is ignored without a toast.
				if (fromUri != null && fromUri.length() > 0)
				{
					final boolean toastIt;
					if (playlist != null)
					{
						// The toast appears only when the deleted URI belongs to this playlist. A
						// null playlist, or a URI not in it, suppresses the toast.
						final int index = playlist.indexOf(fromUri);
						toastIt = index != -1;
					}
					else
					{
						toastIt = false;
					}
					if (toastIt)
					{
						Toast.makeText(Podcast33079.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev662530.app826005.AudioCache.broadcast.LOADED".equals(action))
			{
				final String filename = intent.getStringExtra("com.mivorio.dev662530.app826005.extra.FILENAME");
				// Only a reload of one of the two files that cacheConnection selects and merges
				// (audio_cache.dat and Podcast33079_cache.dat) starts a resync. Other filenames
				// are ignored.
				if (filename != null && 
				   (filename.equals("audio_cache.dat") ||
					filename.equals("Podcast33079_cache.dat")))
				{
					// the cache file has been (re)loaded, so bring the
					// cache state of every item in line with it.
					cacheSyncTask = new CacheSyncTask();
					// The field is overwritten without cancelling the earlier task, so onStop
					// cancels only the most recently started sync.
					cacheSyncTask.execute();
					
					// The list is redrawn at once with the current state, and again by
					// onPostExecute if the sync changed any record.
					final RecyclerView.Adapter rawAdapter = recyclerView.getAdapter();
					if (rawAdapter != null)
					{
						rawAdapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.mivorio.dev662530.app826005.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("com.mivorio.dev662530.app826005.AudioCache.broadcast.ERROR".equals(action))
			{
				final String errorMessage = intent.getStringExtra("com.mivorio.dev662530.app826005.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
				{
					Toast.makeText(Podcast33079.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Receives playback broadcasts from the audio service. Every broadcast is dropped unless the
	 * service holds this activity's playlist (isPlaylistPlaying), so playback of a different
	 * playlist never moves this seek bar or changes this title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlaylistPlaying())
				return;
			
			if ("com.mivorio.dev662530.app826005.broadcast.STATE_CHANGED".equals(action))
			{
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev662530.app826005.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// When the extra is absent the position defaults to 0, so both the bar and the
					// time label go back to the start.
					int position = intent.getIntExtra("com.mivorio.dev662530.app826005.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(FormatUtils.formatMillis(position));
				}
			}
			else if ("com.mivorio.dev662530.app826005.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev662530.app826005.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev662530.app826005.broadcast.ERROR".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev662530.app826005.extra.ERROR_MESSAGE");
				if (text != null)
				{
					// The message replaces the track title text. It is also kept in statusText,
					// which onSaveInstanceState stores so the message returns after recreation.
					setStatusText(text);
				}
			}
		}
	}
	
	/**
	 * Handles results from the playlist manager service. loadPlaylist leads to PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED; the latter calls expandPlaylist, whose result comes back as
	 * PLAYLIST_EXPANDED or as ERROR with an expanding status.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(
				Context context,
				Intent intent) 
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev662530.app826005.Podcast33079.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// This is computed before the playlist field is replaced, because isSameAs must
				// compare against the old playlist. It is also true when the service has no
				// playlist yet, so an idle service receives the new one.
				final boolean audioServiceIsPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				
				// Each loaded playlist starts with repeat OFF and the shuffle mode from
				// getShuffleMode, whatever modes the stored copy had.
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				final Playlist loadedPlaylist = Podcast33079_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// This runs before the adapter update, so the current index and state carried
					// over from the service's copy are already in place when the adapter receives
					// the playlist.
					syncWithAudioService(playlist);
					
					updatePlaylistAdapter();
					// A loaded playlist is written back to EPISODES_FILENAME. The EXPANDED branch
					// below has no such call because expandPlaylist already asks the manager to
					// save after expanding.
					savePlaylist();
					if (audioServiceIsPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// The options menu is rebuilt so that onPrepareOptionsMenu recomputes the
					// goto-current-track item against the new playlist.
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev662530.app826005.Podcast33079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// If no stored playlist could be loaded, the playlist is rebuilt through the
				// expand action. Its result arrives later in this receiver as PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ("com.mivorio.dev662530.app826005.Podcast33079.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				final boolean audioServiceIsPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				final Playlist loadedPlaylist = Podcast33079_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithAudioService(playlist);
					
					updatePlaylistAdapter();

					if (audioServiceIsPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					
					supportInvalidateOptionsMenu();
				}
				
				// The spinner that expandPlaylist started is stopped even when the manager
				// returned no playlist, so the refresh item cannot stay spinning.
				stopRefresh();
			}
			else if ("com.mivorio.dev662530.app826005.Podcast33079.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev662530.app826005.Podcast33079.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String s = intent.getStringExtra("com.mivorio.dev662530.app826005.PlaylistManager.extra.STATUS");
				if (s != null)
				{
					// Enum.valueOf throws IllegalArgumentException when the extra is not the exact
					// name of a PlaylistStatus constant.
					final PlaylistStatus status = PlaylistStatus.valueOf(s);
					switch (status)
					{
						case ERROR_SAVING :
						case ERROR_LOADING :
							break;
						// Only an expansion failure stops the spinner, since startRefresh is tied
						// to expansion (expandPlaylist, and onCreate while the manager is
						// expanding).
						case ERROR_EXPANDING :
							stopRefresh();
							break;
						default :
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Registered in onStart for the two ringtone-service outcomes and unregistered in onStop.
	 * Neither outcome causes any action here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(
				Context context,
				Intent intent) 
		{
			String action = intent.getAction();

			if ("com.mivorio.dev662530.app826005.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev662530.app826005.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	/**
	 * Reconciles each playlist item's cache record with the file system, the network and the audio
	 * service's playback, off the UI thread. doInBackground returns a Boolean telling whether any
	 * record changed, and onPostExecute uses it to decide on a redraw. It is started by both
	 * service connections and by the cache LOADED broadcast, and cancelled in onStop.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		public CacheSyncTask()
		{
		}
		
		@Override
		protected final Object doInBackground(Object... params) 
		{
			// Becomes true when any record is unpinned, pinned, re-statused or sent to download,
			// and becomes the task's result.
			boolean save = false;
			if (playlist != null && cacheService != null)
			{
				final String state = Environment.getExternalStorageState();
				// A read-only mount counts as present, because the checks below only need to see
				// whether files exist.
				final boolean sdcardIsPresent = Environment.MEDIA_MOUNTED.equals(state) || 
						Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				
				// Read once for the whole pass. Queued downloads are started only when this
				// reports a connection.
				final boolean connected = NetworkChecker.isConnected();
				
				if (audioService != null)
				{
					// When the service plays a different playlist, current is the empty item, so
					// isCurrentItem stays false for every row and no row gets a live play state.
					final boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
					final AudioItem current = isPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();

					// isCancelled is checked on each iteration, so onStop's cancel(true) ends the
					// loop at the next item.
					for (int i = 0, psz = playlist.size(); i < psz && !isCancelled(); i++)
					{
						final AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							final String filename = item.uri;
							
							final boolean isCurrentItem =
									isPlaylistPlaying && item.isSameAs(current);
							if (cacheService.isTracked(filename))
							{
								final CacheItem c = cacheService.getCacheItem(filename);
								
								// A pinned record keeps its pin only if storage is present, its
								// file name is non-empty and the file exists at the cache
								// service's path; otherwise it is unpinned.
								if (c.pinned)
								{
									final boolean gotFile = sdcardIsPresent && (cacheService != null && c.fileName != null && c.fileName.length() > 0 && (new File(cacheService.getFilePath(c.fileName))).exists());
									if (!gotFile)
									{
										cacheService.setPinned(filename, false);
										save = true;
									}
								}
								else if (c.status == CacheItem.Status.DOWNLOADED)
								{
									// the in-use state of the cache is incorrect; correct it here.
									final boolean gotFile = sdcardIsPresent && (cacheService != null && c.fileName != null && c.fileName.length() > 0 && (new File(cacheService.getFilePath(c.fileName))).exists());
									// A DOWNLOADED record that is not pinned gets pinned when its
									// file exists, or is reset to NONE when it does not. save is
									// set in both cases.
									if (gotFile)
									{
										cacheService.setPinned(filename, true);
									}
									else
									{
										cacheService.setStatus(filename, CacheItem.Status.NONE);
									}
									save = true;
								}
								final CacheItem.Status cs = c.status;
								
								// now process queued items
								if (connected &&
									cs == CacheItem.Status.QUEUED)
								{
									// Only remote, non-live items start a download. Local files
									// and live streams stay QUEUED.
									if (item.isRemote() && !item.type.isLiveStream())
									{
										cacheService.download(item.uri, false);
									}
								}
								else if (cs == CacheItem.Status.PLAYING ||
										 cs == CacheItem.Status.STREAMING)
								{
									// A PLAYING or STREAMING status left on a row that is not the
									// service's current track becomes STOPPED. For example, if the
									// service has moved from track 3 to track 4, track 3 is reset
									// to STOPPED.
									if (!isCurrentItem || !isPlaylistPlaying)
									{
										cacheService.setStatus(filename, CacheItem.Status.STOPPED);
										save = true;
									}
								}
							}
							// This check runs whether or not the item was tracked. While the
							// player is playing, the current item becomes STREAMING or PLAYING;
							// while paused it becomes PAUSED. A stopped player leaves the status
							// as it was.
							if (isPlaylistPlaying && isCurrentItem)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										cacheService.setStatus(filename, CacheItem.Status.STREAMING);
									}
									else
									{
										cacheService.setStatus(filename, CacheItem.Status.PLAYING);
									}
									save = true;
								}
								else if (audioService.isPaused())
								{
									cacheService.setStatus(filename, CacheItem.Status.PAUSED);
									save = true;
								}
							}
						}
					}
				}
				else
				{
					// With no bound audio service, only the pinned and downloaded checks run.
					// Queued items are not started and play states are not touched.
					for (int i = 0, psz = playlist.size(); i < psz && !isCancelled(); i++)
					{
						final AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							final String filename = item.uri;
							if (cacheService.isTracked(filename))
							{
								final CacheItem c = cacheService.getCacheItem(filename);
								
								if (c.pinned)
								{
									final boolean gotFile = sdcardIsPresent && (cacheService != null && c.fileName != null && c.fileName.length() > 0 && (new File(cacheService.getFilePath(c.fileName))).exists());
									if (!gotFile)
									{
										cacheService.setPinned(filename, false);
										save = true;
									}
								}
								else if (c.status == CacheItem.Status.DOWNLOADED)
								{
									final boolean gotFile = sdcardIsPresent && (cacheService != null && c.fileName != null && c.fileName.length() > 0 && (new File(cacheService.getFilePath(c.fileName))).exists());
									if (gotFile)
									{
										cacheService.setPinned(filename, true);
									}
									else
									{
										cacheService.setStatus(filename, CacheItem.Status.NONE);
									}
									save = true;
								}
							}
						}
					}
				}
			}
			// doInBackground has this single return, so onPostExecute can unbox the result without
			// a null check.
			return new Boolean(save);
		}
			
		@Override
		protected final void onPostExecute(Object result) 
		{
			Boolean b = (Boolean)result;
			
			// A cancelled task never redraws, even if it had already changed records.
			if (!isCancelled() && b.booleanValue())
			{
				if (recyclerView != null)
				{
					final RecyclerView.Adapter rawAdapter = recyclerView.getAdapter();
					if (rawAdapter != null)
					{
						rawAdapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() 
		{
		}
	}

	/**
	 * -1 means not yet set. onCreate fills it from AppConfigHelper, and the share actions pass it
	 * when building the app-name fallback text.
	 */
	int accentColor = -1;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private Playlist playlist;
	/**
	 * audioConnected is set by the connection callbacks. audioBindRequested is set before
	 * bindService so that onStart does not bind again while a connection is pending. onStop clears
	 * both.
	 */
	private boolean audioConnected;
	private boolean audioBindRequested;
	/**
	 * Same pattern as the audio flags, for the cache service connection.
	 */
	private boolean cacheConnected;
	private boolean cacheBindRequested;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcast;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the content of the track-info dialog so that onPrepareDialog can
	 * refill it after recreation. onSaveInstanceState writes them and onCreate reads them back
	 * under matching keys.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is non-null while the getting-info dialog is
	 * pending and is parcelled on save, so onCreate can tell that a fetch was in progress.
	 */
	AudioItem pendingInfoItem;
	TrackInfoTask infoTask;

	/**
	 * isNewHtml compares a live stream's URI against this value; when they match, the fetch is
	 * skipped and empty stream info is shown. volatile makes a write from another thread visible
	 * to that check on the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Chooses between loading through the playlist manager and building the playlist from
	 * resources. It also decides whether onStop saves the playlist and whether onRestart reloads
	 * it.
	 */
	private boolean playlistExpandable;
	private boolean autoStartFirst;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records that the spinner was requested before refreshItem existed. onCreateOptionsMenu
	 * replays it once the menu item is available.
	 */
	private boolean refreshSpinning;
	/**
	 * Decides whether the refresh item is kept in the options menu. It is saved and restored
	 * across recreation.
	 */
	private boolean needRefresh;
	boolean showingTrackInfo;
	private String statusText;
	/**
	 * permissionRequest holds the sound type (1 ringtone, 2 notification, 3 alarm) across the
	 * permission or settings round trip, and pendingTrack holds the row index. Both are -1 when
	 * nothing is pending and are always reset together.
	 */
	private int permissionRequest = -1;
	private int pendingTrack = -1;
	private PlayMode playMode = PlayMode.STREAM;
	private Toast toast = null;
	private int lastPosition = -536870913;
	private int lastDuration = -536870913;
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean contextShareEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Flips on each BlinkTimer run, so the current-time label alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed, so it posts to the main thread's looper. The
	 * track-info callbacks use it to change dialogs.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	private int autoPlayTrack = -1;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private int toolbarColor;

	/**
	 * On connect, it reconciles this playlist with the one the service holds. A service with no
	 * playlist, or an empty one, receives this playlist. A service holding the same playlist has
	 * its instance adopted here, so both sides share one current index and state. A different
	 * non-empty playlist is left with the service. A sync and any pending auto-play follow.
	 */
	private ServiceConnection audioConnection = 
			new ServiceConnection() 
	{
		@Override
        public void onServiceConnected(
        		ComponentName className, 
        		IBinder binder) 
		{
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			audioConnected = true;
            
            // Until both the playlist and the service reference exist, nothing beyond the
            // connected flag happens. A playlist that arrives later is reconciled in
            // PlaylistManagerReceiver.
            if (playlist != null && audioService != null)
            {
    			Playlist servicePlaylist = audioService.getPlaylist();
    			if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
        			audioService.setPlaylist(playlist);
    				audioService.playerType = 2;
    				audioService.setUpdateNeeded(true);
				}
    			else if (playlist.isSameAs(servicePlaylist))
    			{
    				// same playlist of stored items
    				playlist = servicePlaylist;
    				audioService.playerType = 2;
    				
    				audioService.setUpdateNeeded(true);
    				
    				final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    				if (adapter != null)
    				{
    					adapter.setPlaylist(servicePlaylist);
    				}
    			}

            	cacheSyncTask = new CacheSyncTask();
            	cacheSyncTask.execute();
            	
            	// The start intent's AutoPlayTrack extra takes priority over autoStartFirst. Both
            	// are cleared, so a later reconnect does not start playback again.
            	if (autoPlayTrack >= 0)
            	{
            		playTrack(autoPlayTrack);
            		autoPlayTrack = -1;
            		autoStartFirst = false;
            	}
            	else if (autoStartFirst)
        		{
        			playTrack(0);
        			autoStartFirst = false;
        		}
            }
            // The menu is rebuilt because the goto-current-track item depends on audioService
            // being set.
            supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) 
		{
			audioConnected = false;
		}
	};
	
	/**
	 * On connect, it stores the service, points the service at this screen's cache files, gives
	 * the adapter access for cache badges, and starts a sync. On disconnect, it clears the
	 * adapter's reference.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(
				ComponentName componentName, 
				IBinder binder) 
		{
			// Since there is only one process, we can 
			// just connect to the object and manipulate it directly.
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheConnected = true;

			// Selects audio_cache.dat and merges Podcast33079_cache.dat into it. onStart repeats
			// the same pair when the service is still connected. A LOADED broadcast naming either
			// file triggers another sync in AudioCacheServiceReceiver.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeFile("Podcast33079_cache.dat");
            
            // The audio service is marked for an update only when it currently holds this
            // playlist.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
            {
            	audioService.setUpdateNeeded(true);
            }
            
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
            	// The adapter reads cache status through this reference. The reference is cleared
            	// again on disconnect and in onStop.
            	adapter.setCacheManager(cacheService);
            }
            
        	cacheSyncTask = new CacheSyncTask();
        	cacheSyncTask.execute();
        }

		@Override
		public void onServiceDisconnected(ComponentName componentName) 
		{
			cacheConnected = false;
			cacheManager = null;
            
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            // The adapter drops its cache reference, so rows stop querying the disconnected
            // service.
            if (adapter != null)
            {
            	adapter.setCacheManager(null);
            }
		}
	};
	private CacheManager cacheManager;

	/**
	 * Each run flips the current-time label between visible and invisible according to
	 * blinkVisible, and does nothing while that view has not been looked up.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				if (blinkVisible)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the service's position into the seek bar and the time label. While the service
	 * reports playing, it reposts itself on the seek bar every 1000 ms; once playback stops, the
	 * chain ends after one last update.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null && seekBar != null)
			{
				int position = audioService.getCurrentPosition();
				// A position of -1 shows the label as "0:00" instead of formatting -1
				// milliseconds.
				if (position != -1)
				{
					seekBar.setProgress(position);
					setTimeText(FormatUtils.formatMillis(position));
				}
				else
				{
					seekBar.setProgress(position);
					setTimeText("0:00");
				}
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds a PendingIntent that sends the audio service a PLAY action with the track index,
	 * player type, playlist id, manager prefix and optional title. A second PendingIntent, which
	 * asks the playlist manager to load EPISODES_FILENAME, is nested inside it.
	 * CONTEXT_DOWNLOAD_AND_PLAY hands the result to the cache service to fire after the download.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String statusText, int requestCode)
	{
		final Intent playIntent = new Intent("com.mivorio.dev662530.app826005.audio.action.PLAY", null, context, AudioService.class);
		playIntent.putExtra("com.mivorio.dev662530.app826005.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("com.mivorio.dev662530.app826005.extra.PLAYER_TYPE", 2);
		if (playlist != null)
			playIntent.putExtra("com.mivorio.dev662530.app826005.extra.PLAYLIST_ID", playlist.id);
		playIntent.putExtra("com.mivorio.dev662530.app826005.extra.PLAYLIST_MANAGER_PREFIX", Podcast33079_PlaylistManager.getPrefix());
		if (statusText != null && !statusText.isEmpty())
		{
			playIntent.putExtra("com.mivorio.dev662530.app826005.extra.TITLE", statusText);
		}

		final Intent loadIntent = Podcast33079_PlaylistManager.createLoadIntent(context, Podcast33079.EPISODES_FILENAME);
		// The nested intent gets its own request code from RequestCodes.next(). PendingIntents
		// that differ only in extras and share a request code are matched as one, and with flags 0
		// the existing one is reused with its old extras.
		playIntent.putExtra("com.mivorio.dev662530.app826005.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

		// The caller passes a fresh request code, so each track's play intent stays separate.
		return PendingIntent.getService(context, requestCode, playIntent, 0);
	}

	/**
	 * Builds the share text for an item. Example: title "Ep 1", album "Show", albumTrack "3" and a
	 * parsable date give "Ep 1 (Show, 3, <abbreviated date>) <uri>". With no title, the text is
	 * just the uri. Either result is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";
		if (item != null && item.title != null && item.title.length() > 0)
		{
			nowPlaying = item.title;

			boolean haveAlbum = item.album != null && item.album.length() > 0;
			boolean haveAlbumTrack = item.albumTrack != null && item.albumTrack.length() > 0;
			boolean haveDate = item.date != null && item.date.length() > 0;
			// The parenthesised part appears only if at least one of album, album track or date is
			// non-empty. Its parts are joined with ", " in the order album, track, date.
			if (haveAlbum || haveAlbumTrack || haveDate)
			{
				nowPlaying += " (";
				if (haveAlbum)
				{
					nowPlaying += item.album;
					if (haveAlbumTrack)
						nowPlaying += ", " + item.albumTrack;
					if (haveDate)
					{
						Date date = DateParser.parse(item.date);
						nowPlaying += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_YEAR);
					}
				}
				else if (haveAlbumTrack)
				{
					nowPlaying += item.albumTrack;
					if (haveDate)
					{
						Date date = DateParser.parse(item.date);
						nowPlaying += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_YEAR);
					}
				}
				else if (haveDate)
				{
					Date date = DateParser.parse(item.date);
					nowPlaying += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_YEAR);
				}

				nowPlaying += ")";
			}
			nowPlaying += " " + item.uri;
		}
		else
		{
			if (item != null && item.uri != null && item.uri.length() > 0)
			{
				nowPlaying = item.uri;
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Stores the sound type and row, then checks external-storage write permission. With the
	 * permission granted it applies the sound at once and clears the pending pair. Without it, it
	 * shows a rationale or asks directly; the answer arrives in onRequestPermissionsResult with
	 * the sound type as the request code.
	 */
	private void setTrackAsSound(int type, int index)
	{
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		
		permissionRequest = type;
		pendingTrack = index;
		
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
				String message = getString(R.string.file_save_permission_request);
				showRationaleDialog(message, 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The negative, neutral and any other button all clear the pending
								// request. Only the positive button continues to the system
								// prompt, reusing permissionRequest as the request code.
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									permissionRequest = -1;
									pendingTrack = -1;
									break;
								case DialogInterface.BUTTON_NEUTRAL:
								default:
									permissionRequest = -1;
									pendingTrack = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Podcast33079.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
									break;
								}
							}
						}, 
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequest = -1;
								pendingTrack = -1;
							}
						}
					);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
			}
		}
		else
		{
			// Each type maps to its RingtoneManager constant. A type outside 1 to 3 applies
			// nothing, but still clears the pending pair below.
			switch (permissionRequest)
			{
				case CONTEXT_SET_RINGTONE :
					applySound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_SET_NOTIFICATION :
					applySound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_SET_ALARM :
					applySound(pendingTrack, RingtoneManager.TYPE_ALARM);
					break;
			}
			
			permissionRequest = -1;
			pendingTrack = -1;
		}
	}

	/**
	 * Clears the in-flight task and item, then posts the dialog change to the handler, so the work
	 * runs on the main thread whichever thread invokes the callback. The progress dialog is
	 * removed before the info dialog is shown.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) 
	{
		infoTask = null;
		pendingInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable() 
			{
				@Override
				public void run() 
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					
					// StreamInfo.empty() is compared by identity; that instance, like null, means
					// there are no stream details. For a title "Live" and a song "Song", the title
					// becomes "Live", two line separators, then "Song".
					if (info != null && info != StreamInfo.empty())
					{
						final String lineSeparator = System.getProperty("line.separator");
						trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + lineSeparator +lineSeparator+ info.getSongTitle() : item.title;
						trackInfoShoutcast =
								getString(info.serverStatus == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + lineSeparator + 
								getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners) }) + lineSeparator +
								getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(info.peakListeners) }) + lineSeparator +
								getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(info.maxListeners) }) + lineSeparator +
								getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(info.bitrate) });
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// The scroll position is reset for new content. onPrepareDialog posts a
					// scrollTo with this value after filling in the description.
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_SHOW_TRACK_INFO);
				}
			});
		}
	}

	private static String eventName()
	{
		return "podcast_event";
	}
	
	/**
	 * Installs a playlist template in the manager (source, manual order, shuffle and repeat modes,
	 * detail class) and then sends the EXPAND action with the four resource array ids, the file
	 * name and a save-after flag. The outcome comes back as PLAYLIST_EXPANDED or ERROR, and the
	 * refresh spinner runs until then.
	 */
	private void expandPlaylist()
	{
		final Intent expandIntent = new Intent("com.mivorio.dev662530.app826005.Podcast33079.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast33079_PlaylistManager.class);

		final Playlist.Builder builder = new Playlist.Builder(this);
		builder.source = "Podcast33079/podcast_playlist_826005_662530_33079";
		builder.order = Playlist.SortOrder.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailClassName = "com.mivorio.dev662530.app826005.Podcast33079_Episode";

		// The template is set before startService, so it is in place when the manager handles the
		// EXPAND intent.
		Podcast33079_PlaylistManager.setPlaylist(builder.build());

		expandIntent.putExtra("com.mivorio.dev662530.app826005.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast33079_track_files);
		expandIntent.putExtra("com.mivorio.dev662530.app826005.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast33079_track_titles);
		expandIntent.putExtra("com.mivorio.dev662530.app826005.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast33079_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev662530.app826005.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast33079_track_types);
		expandIntent.putExtra("com.mivorio.dev662530.app826005.PlaylistManager.extra.FILENAME", EPISODES_FILENAME);
		expandIntent.putExtra("com.mivorio.dev662530.app826005.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefresh();
	}
	
	/**
	 * Creates the adapter the first time and afterwards only swaps in the playlist and cache
	 * service. It then scrolls to the row saved by saveListState and handles pending auto-play.
	 */
	private void updatePlaylistAdapter()
	{
		if (recyclerView == null)
			return;
		
		if (recyclerView.getAdapter() == null)
		{
			// The activity is passed for the click listener and the context-menu listener, and
			// cacheService may still be null here; cacheConnection supplies it later.
			recyclerView.setAdapter(new PlaylistAdapter(this, 
					this, 
					this,
					playlist, cacheService));
		}
		else
		{
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (cacheService != null)
				{
					adapter.setCacheManager(cacheService);
				}
			}
		}
		
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				// listIndex is the first fully visible row stored by saveListState, with 0 when
				// nothing was stored.
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				final boolean sameQueue = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play starts only if the service is stopped, or paused on a different
				// playlist. For example, a service paused on this same playlist is left paused.
				if (audioService.isStopped() || (audioService.isPaused() && !sameQueue))
				{
					playTrack(autoPlayTrack);
				}
				// The request is consumed whether or not playback started, so it is never retried.
				autoPlayTrack = -1;
			}
			else if (autoStartFirst)
			{
				final boolean sameQueue = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameQueue))
				{
					playTrack(0);
				}
			}
			autoStartFirst = false;
		}
	}
	
	/**
	 * Returns the shuffle mode used when building and reloading the playlist. The local starts as
	 * SEQUENTIAL, so the result is SEQUENTIAL; the chain below runs only when that first value is
	 * null.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	// The audio service keeps its own copy of the playlist; carry its current
	// track and state over to the new playlist before handing that one over.
	private void syncWithAudioService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// Three outcomes follow. If the activity's current playlist equals the service's
				// copy field by field, no index is recalculated. If not, and the service copy does
				// not match newPlaylist by isSameAs, the method returns without handing
				// newPlaylist over. Otherwise the current index is carried across.
				Playlist.ensureInitialized();
				// can't use Set operations because
				// they use hash codes and items
				// have the same hash code based on filename.
				if (playlist == servicePlaylist || (playlist instanceof Playlist && 
						EqualsHelper.equal(servicePlaylist.source, playlist.source) &&
						EqualsHelper.equal(servicePlaylist.id, playlist.id) &&
						EqualsHelper.equal(servicePlaylist.order, playlist.order) &&
						EqualsHelper.equal(servicePlaylist.folder, playlist.folder) &&
						EqualsHelper.equal(servicePlaylist.shuffleMode, playlist.shuffleMode) &&
						EqualsHelper.equal(servicePlaylist.timestamp, playlist.timestamp) &&
						EqualsHelper.equal(servicePlaylist.repeatMode, playlist.repeatMode) &&
						EqualsHelper.equal(servicePlaylist.detailClassName, playlist.detailClassName) &&
						EqualsHelper.equal(servicePlaylist.items, playlist.items) &&
						EqualsHelper.equal(servicePlaylist.title, playlist.title)))
				{
					// they're equal.
				}
				else if (!servicePlaylist.isSameAs(newPlaylist))
				{
					// they don't look like the same playlist.
					return;
				}
				else
				{
					// The service playlist's own index is trusted only if its item is the
					// service's current item. If not, the current item is looked up in
					// newPlaylist, first by equals and then by uri. Example: if the service is at
					// item X and X equals newPlaylist's item 2, newPlaylist's current index
					// becomes 2.
					int index = servicePlaylist.getCurrentIndex();
					
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						index = -1;
						final AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							// can't call indexOf because items
							// have the same hash code.
							if (newPlaylist.items != null && item != null)
							{
								for (int i = 0, count = newPlaylist.items.size(); i < count; i++)
								{
									if (item.equals(newPlaylist.items.get(i)))
									{
										index = i;
										break;
									}
								}
							}
							if (index == -1)
							{
								index = newPlaylist.indexOf(item.uri);
							}
						}
					}
					// An index of -1, or one that is not valid, leaves newPlaylist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied whenever the service has a playlist, including on the
				// field-by-field-equal path.
				newPlaylist.state = audioService.getState();
			}
			// Also reached when the service holds no playlist, so an idle service receives
			// newPlaylist.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}
	
	/**
	 * Stores the first fully visible row, with 0 when none is fully visible, together with the
	 * playlist's state name and current index, in this activity's private preferences.
	 * updatePlaylistAdapter reads listIndex back. It is called from onPause and before a refresh.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * True when the service holds this playlist. It does not check that audio is actually playing.
	 */
	private boolean isPlaylistPlaying()
	{
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * From API 23 on, changing system settings needs a grant the user gives on a settings screen.
	 * Earlier versions grant it through the manifest, so true is returned.
	 */
	private boolean canWriteSettings() 
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
		{
			return Settings.System.canWrite(this);
		} 
		else 
		{
			return true;   
		}
	}
	
	/**
	 * The positive and negative buttons share one listener, which tells them apart by the which
	 * argument. Dismissing the dialog goes to cancelListener instead.
	 */
	private void showRationaleDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) 
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	/**
	 * A null string counts as not new. Any non-null string that differs from lastBadHtml counts as
	 * new, including when lastBadHtml is null.
	 */
	private boolean isNewHtml(String newHtml)
	{
		return newHtml != null &&
			   !newHtml.equals(lastBadHtml);
	}
	
	/**
	 * Asks the user to allow settings changes. The positive button opens the system write-settings
	 * screen for this package; returning from it lands in onActivityResult with
	 * WRITE_SETTINGS_REQUEST_CODE, which continues with setTrackAsSound when the grant was given.
	 */
	private void requestWriteSettings(int type, int index) 
	{
		permissionRequest = type;
		pendingTrack = index;
		
		String message = getString(R.string.write_settings_permission_request);
		showRationaleDialog(message, 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							permissionRequest = -1;
							pendingTrack = -1;
							break;
						case DialogInterface.BUTTON_NEUTRAL:
						default:
							permissionRequest = -1;
							pendingTrack = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
						{
							final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev662530.app826005"));
							startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
							break;
						}
						}
					}
				}, 
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequest = -1;
						pendingTrack = -1;
					}
				}
			);
	}
	
	/**
	 * Records the text for saving and shows it in the track title view. The view is looked up
	 * lazily and cached; playTrack and onStop clear the cache, so the next call looks it up again.
	 */
	private void setStatusText(String errorMessage) 
	{
		statusText = errorMessage;
		
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(errorMessage);
		}
	}

	/**
	 * Looks up and caches the current-time view on first use. Later calls write straight to it.
	 */
	private void setTimeText(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}
	
	private TextView trackTitleView;

	/**
	 * Marks the row as current, then, when the adapter's playlist yields an item and the service
	 * is bound, gives the service this playlist and sends it a play intent for the index.
	 * Otherwise only the current index changes.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		AudioItem item = null;
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
		{
			if (adapter.playlist != null)
			{
				// The item comes from the adapter's playlist, which updatePlaylistAdapter and
				// audioConnection keep equal to the field.
				item = adapter.playlist.getItem(index);
			}
		}
		if (item != null &&
			audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUpdateNeeded(true);
			final Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			svcIntent.putExtra("com.mivorio.dev662530.app826005.extra.TRACK_INDEX", index);
			if (cacheService != null)
			{
				// A stored partial-play offset becomes SEEK_TO, so the track resumes where it
				// stopped. For example, a stored 42000 is sent as is; a negative value means
				// nothing stored, and playback starts from the beginning.
				int partialResumeOffset = cacheService.getProgress(item.uri);
				if (partialResumeOffset >= 0)
				{
					svcIntent.putExtra("com.mivorio.dev662530.app826005.extra.SEEK_TO", partialResumeOffset);
				}
			}
			startService(svcIntent);
			
			trackTitleView = null;

			// If the service is not bound yet, the same intent is used to bind it, and
			// audioBindRequested keeps onStart from binding a second time.
			if (!audioConnected)
			{
				audioBindRequested = true;
				bindService(svcIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Hands one playlist item to the ringtone service as a ringtone, notification or alarm sound.
	 * Before that it checks, in order: mounted storage, a playlist, a valid item, not a live
	 * stream, and for ringtones a device with phone capability. Each failed check shows a toast
	 * and stops.
	 */
	private void applySound(int index, int type)
	{
		final String state = Environment.getExternalStorageState();
		// Unlike CacheSyncTask, a read-only mount counts as missing here.
		boolean sdcardIsPresent = Environment.MEDIA_MOUNTED.equals(state);
		if (!sdcardIsPresent)
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
		else 
		{
			AudioItem item = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}

				boolean supportsRingtone = true;
				TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
				if (manager != null)
				{
					int phoneType = manager.getPhoneType();
					// A device reporting PHONE_TYPE_NONE, such as a tablet without a phone module,
					// cannot take a ringtone. Notification and alarm sounds are still allowed on
					// it.
					supportsRingtone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
				}
				if (!supportsRingtone && type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				final Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev662530.app826005.SetRingtoneService.AUDIO_ITEM", item);
				// the item may be in a playlist folder, so the folder is passed as well.
				intent.putExtra("com.mivorio.dev662530.app826005.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev662530.app826005.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts. Any other type throws
	 * IllegalArgumentException; applySound receives only the three constants from its callers
	 * here.
	 */
	private String getSoundTypeName(int ringtonetype)
	{
		final int resId;
		switch (ringtonetype)
		{
		case RingtoneManager.TYPE_RINGTONE :
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION :
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtonetype);
		}
		return getString(resId);
	}

	/**
	 * With the menu item present, it shows the progress action view at once. Otherwise it sets
	 * refreshSpinning, so that onCreateOptionsMenu starts the spinner when the item exists.
	 */
	private void startRefresh()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			refreshSpinning = false;
		}
		else
		{
			refreshSpinning = true;
		}
	}
	
	/**
	 * Clears the action view if the menu item exists and drops any deferred spinner request.
	 */
	private void stopRefresh()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, null);
		}
		refreshSpinning = false;
	}
	
	/**
	 * The playlist is passed through the manager's static setter before the SAVE intent, because
	 * the intent itself carries only the file name.
	 */
	private void savePlaylist()
	{
		final Intent saveIntent = new Intent("com.mivorio.dev662530.app826005.Podcast33079.PlaylistManager.action.SAVE", null, this, Podcast33079_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev662530.app826005.PlaylistManager.extra.FILENAME", EPISODES_FILENAME);
		Podcast33079_PlaylistManager.setPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Opens the episode screen for the tapped row, behind an interstitial ad that then launches
	 * the intent. The playlist goes through the manager's static setter, since only TRACK_INDEX is
	 * in the intent. A negative index is ignored.
	 */
	@Override
	public final void onItemClick(final int index)
	{
		if (index < 0)
			return;

		final Intent intent = new Intent(Podcast33079.this, Podcast33079_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);
		
		Podcast33079_PlaylistManager.setPlaylist(playlist);
		AdLoader.showInterstitial(Podcast33079.this, new ActivityLauncher(Podcast33079.this, intent));
	}
	
	/**
	 * Context-menu group ids. onContextItemSelected switches on the group, while the item id
	 * carries the row index. They must not collide with CONTEXT_SET_RINGTONE through
	 * CONTEXT_SHARE, which use 1 to 4.
	 */
	static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
	static final int CONTEXT_DOWNLOAD = 12;
	static final int CONTEXT_CANCEL_DOWNLOAD = 13;
	static final int CONTEXT_STREAM = 14;
	static final int CONTEXT_PLAY = 15;
	static final int CONTEXT_PAUSE = 16;
	static final int CONTEXT_STOP = 17;
	static final int CONTEXT_REWIND = 18;
	static final int CONTEXT_DELETE = 19;
	private static final int CONTEXT_PROPERTIES = 6;
	
	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * One file name shared by load, save, expand and the nested load intent in
	 * createPlayPendingIntent.
	 */
	static final String EPISODES_FILENAME = "Podcast33079_playlist.json";
	
	/**
	 * Builds a row's context menu from its cache and playback state. For remote, non-live items
	 * that are not cached, it offers download, cancel, stream and transport entries. For other
	 * items it offers play, pause, stop, rewind and delete. Properties and share are added for any
	 * valid index, even when the cache service is unbound and nothing else appears.
	 */
	@Override
	public final void onCreateItemContextMenu(
			final ContextMenu contextMenu, 
			final int index) 
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			final AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				contextMenu.setHeaderTitle(item.title);
			}
			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (cacheService != null)
			{
				if (item != null && item.isRemote() && !item.type.isLiveStream() && !cacheService.isCached(item.uri))
				{
					if (downloadEnabled)
					{
						final String fromUrl = item.uri;
						CacheItem.Status status;
						// Downloading is offered unless the item is queued, downloading,
						// downloaded or playing. Example: a STREAMING item passes this test, but
						// the check below hides Download and play, leaving only Download.
						final boolean canDownload = cacheService != null
								&& (status = cacheService.getStatus(fromUrl)) != CacheItem.Status.QUEUED
								&& status != CacheItem.Status.DOWNLOADING
								&& status != CacheItem.Status.DOWNLOADED
								&& status != CacheItem.Status.PLAYING;
						if (canDownload)
						{
							if (cacheService.getStatus(item.uri) != CacheItem.Status.STREAMING)
								contextMenu.add(CONTEXT_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
							contextMenu.add(CONTEXT_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
						}
					}

					{
						final String fromUrl = item.uri;
						// Cancel appears only while the cache service reports DOWNLOADING for this
						// URI.
						boolean activeExists = cacheService != null && cacheService.getStatus(fromUrl) == CacheItem.Status.DOWNLOADING;
						if (activeExists)
						{
							contextMenu.add(CONTEXT_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
						}
					}
					final String fromUrl = item.uri;
					CacheItem.Status streamStatus;
					// Streaming is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					final boolean canStream = cacheService != null
							&& (streamStatus = cacheService.getStatus(fromUrl)) != CacheItem.Status.STREAMING
							&& streamStatus != CacheItem.Status.DOWNLOADING
							&& streamStatus != CacheItem.Status.DOWNLOADED
							&& streamStatus != CacheItem.Status.PLAYING;
					if (canStream)
						contextMenu.add(CONTEXT_STREAM, index, 0, R.string.audio_context_menu_stream);

					// A row counts as current only if the service holds this playlist and the row
					// is the playlist's current index.
					boolean isCurrentItem = (audioService != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index);
					if (isCurrentItem && audioService.isPlaying())
						contextMenu.add(CONTEXT_PAUSE, index, 0, R.string.audio_context_menu_pause);
					if (isCurrentItem && (audioService.isPlaying() || audioService.isPaused()))
					{
						contextMenu.add(CONTEXT_STOP, index, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getCurrentPosition() > 0)
							contextMenu.add(CONTEXT_REWIND, index, 0, R.string.audio_context_menu_rewind);
					}
					else if (cacheService.getProgress(item.uri) > 0)
					{
						contextMenu.add(CONTEXT_REWIND, index, 0, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					boolean isCurrentItem = (audioService != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index);
					// The play state comes from the playlist, which syncWithAudioService copies
					// from the service, rather than from a direct service query.
					final AudioService.State playState = playlist.state;

					if (!isCurrentItem || playState != AudioService.State.Playing)
						contextMenu.add(CONTEXT_PLAY, index, 0, R.string.audio_context_menu_play);
					if (isCurrentItem)
					{
						if (playState == AudioService.State.Playing ||
							playState == AudioService.State.Preparing)
							contextMenu.add(CONTEXT_PAUSE, index, 0, R.string.audio_context_menu_pause);
						if (playState != AudioService.State.Stopped)
							contextMenu.add(CONTEXT_STOP, index, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getCurrentPosition() > 0)
							contextMenu.add(CONTEXT_REWIND, index, 0, R.string.audio_context_menu_rewind);
					}
					else if (cacheService.getProgress(item.uri) > 0)
					{
						contextMenu.add(CONTEXT_REWIND, index, 0, R.string.audio_context_menu_rewind);
					}
					// Delete appears only for items whose file is in the cache.
					if (item != null && cacheService.isCached(item.uri))
					{
						contextMenu.add(CONTEXT_DELETE, index, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			contextMenu.add(CONTEXT_PROPERTIES, index, 0, R.string.audio_context_menu_properties);
			if (contextShareEnabled)
			{
				contextMenu.add(CONTEXT_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE in
	 * the shared preferences file. One Toast is reused, so rapid taps replace its text instead of
	 * stacking new toasts. A null or empty appendage shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String appendage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app826005.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				String modeName = mode.name();
				editor.putString("REPEAT_MODE", modeName);
				editor.commit();
			}
		}

		if (appendage != null && appendage.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(Podcast33079.this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(appendage);
				toast.show();
			}
		}
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast33079_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The parent screen is reachable only when the "material" module is enabled.
		return moduleHelper.isEnabled(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * When the user returns from the write-settings screen with the grant given and a request
	 * still pending, setTrackAsSound runs again and goes on to the storage-permission check.
	 * Without the grant, the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
		{
			if (canWriteSettings())
			{
				if (permissionRequest != -1 && pendingTrack != -1)
				{
					setTrackAsSound(permissionRequest, pendingTrack);
				}
			}
			else
			{
				permissionRequest = -1;
				pendingTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override 
	public void onBackPressed() 
	{
		super.onBackPressed();
	}
	
	/**
	 * Handles the playback buttons. Play, pause and stop go to the bound service. Previous and
	 * next go to the service when it holds this playlist; otherwise they only move this playlist's
	 * current index and redraw. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF
	 * again.
	 */
	@Override
	public void onClick(View v) 
	{
		if (v == null)
			return;
		
		final int id = v.getId();
		if (id == R.id.play) 
		{
			if (audioService != null) 
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				final Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The current index is sent as is, and 0 is sent when there is no playlist.
				svcIntent.putExtra("com.mivorio.dev662530.app826005.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				svcIntent.putExtra("com.mivorio.dev662530.app826005.extra.PLAYER_TYPE", 2);
				startService(svcIntent);
				eventName();
				getActivityTitleForAnalytics();
			}
		} 
		else if (id == R.id.pause) 
		{
			if (audioService != null) 
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} 
		else if (id == R.id.stop) 
		{
			if (audioService != null) 
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} 
		else if (id == R.id.prev) 
		{
			// Only when the service holds this playlist does it change tracks in the service;
			// otherwise the change stays local to the list.
			if (isPlaylistPlaying()) 
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} 
			else if (playlist != null) 
			{
				playlist.previous();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} 
			else 
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} 
		else if (id == R.id.next) 
		{
			if (isPlaylistPlaying()) 
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} 
			else if (playlist != null) 
			{
				playlist.next(Playlist.Advance.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} 
			else 
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} 
		else if (id == R.id.indicator_shuffle) 
		{
			String appendage;
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) 
			{
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				appendage = getString(R.string.audio_shuffle_is_on);
			} 
			else 
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				appendage = getString(R.string.audio_shuffle_is_off);
			}
		}
		else if (id == R.id.indicator_repeat) 
		{
			String appendage;
			// With no playlist the cycle starts from OFF, so the first tap selects ONE_TRACK.
			Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) 
			{
				case OFF :  
					mode = Playlist.RepeatMode.ONE_TRACK;
					appendage = getString(R.string.repeating_current_song);
					break;
				case ONE_TRACK :
					mode = Playlist.RepeatMode.ALL_TRACKS;
					appendage = getString(R.string.repeating_all_songs);
					break;
				case ALL_TRACKS :
					mode = Playlist.RepeatMode.OFF;
					appendage = getString(R.string.repeat_is_off);
					break;
				default:  
					return;
			}
			setRepeatMode(mode, appendage);
		}
	}

	/**
	 * The item id is the row index and the group id picks the action. A selection whose item id is
	 * -1 goes straight to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(
			MenuItem menuItem) 
	{
		final int index = menuItem.getItemId();
		if (index != -1) 
		{
			AudioItem item;
			final int groupId = menuItem.getGroupId();
			switch (groupId) 
			{
				case CONTEXT_SET_RINGTONE :
				{
					// The ringtone, notification and alarm groups act only when their canSet flag
					// is true. Each checks write-settings access first and asks for it when
					// missing.
					if (canSetRingtone) 
					{
						if (canWriteSettings())
						{
							setTrackAsSound(CONTEXT_SET_RINGTONE, index);
						}
						else
						{
							requestWriteSettings(CONTEXT_SET_RINGTONE, index);
						}
						return true;
					}
					break;
				}
				case CONTEXT_SET_NOTIFICATION :
				{
					if (canSetNotification) 
					{
						if (canWriteSettings())
						{
							setTrackAsSound(CONTEXT_SET_NOTIFICATION, index);
						}
						else 
						{
							requestWriteSettings(CONTEXT_SET_NOTIFICATION, index);
						}
						return true;
					}
					break;
				}
				case CONTEXT_SET_ALARM :
				{
					if (canSetAlarm) 
					{
						if (canWriteSettings())
						{
							setTrackAsSound(CONTEXT_SET_ALARM, index);
						}
						else 
						{
							requestWriteSettings(CONTEXT_SET_ALARM, index);
						}
						return true;
					}
					break;
				}
				case CONTEXT_SHARE :
				{
					if (!contextShareEnabled)
					{
						// hidden menu item
						break;
					}
					String nowPlaying = null;
					Intent intent = null;
					if (playlist != null)
					{
						item = playlist.getItem(index);
						if (item != null)
						{
							nowPlaying = buildNowPlayingText(item);
							// If the built text is empty, the app name wrapped in listening_to is
							// shared instead.
							if (nowPlaying.length() == 0)
							{
								nowPlaying = getString(R.string.listening_to, AppConfigHelper.getAppName(this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
					break;
				}
				case CONTEXT_DELETE :
				{
					if (playlist != null)
					{
						item = playlist.getItem(index);
						if (item != null)
						{
							final String fromUrl = item.uri;
							// The file is deleted directly when the cache service is bound, or
							// through a DELETE intent otherwise. Either way, the DELETED broadcast
							// leads to the toast in AudioCacheServiceReceiver.
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(fromUrl);
							}
							else
							{
								final Intent intent = new Intent("com.mivorio.dev662530.app826005.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev662530.app826005.extra.FROM_URI", fromUrl);
								startService(intent);
							}
							return true;
						}
					}
					break;
				}
				case CONTEXT_CANCEL_DOWNLOAD :
				{
					if (playlist != null && cacheService != null)
					{
						item = playlist.getItem(index);
						if (item != null)
						{
							final String fromUrl = item.uri;
							cacheService.cancelDownload(fromUrl);
							return true;
						}
					}
					break;
				}
				case CONTEXT_DOWNLOAD_AND_PLAY :
				{
					if (playlist != null)
					{
						item = playlist.getItem(index);
						if (item != null && item.isRemote() && !item.type.isLiveStream())
						{
							// A fresh request code keeps this play intent from being merged with
							// earlier ones. The cache service fires it when the download finishes,
							// with autoplay set.
							final int requestId = RequestCodes.next();
							PendingIntent playIntent = createPlayPendingIntent(this, playlist, index, item.title, requestId);
							if (playIntent != null)
							{
								if (cacheService != null)
								{
									cacheService.startDownload(item.uri, false, true, playIntent);
								}
								else
								{
									final Intent intent = new Intent("com.mivorio.dev662530.app826005.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev662530.app826005.extra.FROM_URI", item.uri);
									intent.putExtra("com.mivorio.dev662530.app826005.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev662530.app826005.extra.AUTOPLAY_INTENT", playIntent);
									startService(intent);
								}
								eventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
							return true;
						}
					}
					break;
				}
				case CONTEXT_DOWNLOAD : 
				{
					if (playlist != null)
					{
						item = playlist.getItem(index);
						// Plain Download applies the same remote, non-live check but sends no play
						// intent, and autoplay is false.
						if (item != null && item.isRemote() && !item.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(item.uri, false);
							}
							else
							{
								final Intent intent = new Intent("com.mivorio.dev662530.app826005.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev662530.app826005.extra.FROM_URI", item.uri);
								intent.putExtra("com.mivorio.dev662530.app826005.extra.AUTOPLAY", false);
								startService(intent);
							}
							return true;
						}
					}
					break;
				}
				case CONTEXT_PLAY :
				{
					playTrack(index);
					eventName();
					getActivityTitleForAnalytics();
					return true;
				}
				case CONTEXT_STREAM :
				{
					// Streaming and playing both go through playTrack; the service decides whether
					// to stream or play the cached file.
					playTrack(index);
					eventName();
					getActivityTitleForAnalytics();
					return true;
				}
				case CONTEXT_PAUSE :
				{
					// Pause and stop act only on the service's current track of this playlist.
					// Other rows fall through to return true without doing anything.
					if (audioService != null && 
						playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrent(index))
					{
						audioService.playerType = 2;
						audioService.setUpdateNeeded(true);
						final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
					break;
				}
				case CONTEXT_STOP :
				{
					if (audioService != null && 
						playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrent(index))
					{
						audioService.playerType = 2;
						audioService.setUpdateNeeded(true);
						final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
					break;
				}
				case CONTEXT_REWIND :
				{
					if (audioService != null && 
						playlist != null)
					{
						boolean notify = false;
						// For the current track, it seeks the player to 0 and resets the stored
						// progress. For other rows, it only resets the stored progress, which also
						// removes the resume offset that playTrack would have sent.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index))
						{
							audioService.playerType = 2;
							audioService.setUpdateNeeded(true);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(index), 0);
							}
							notify = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(index), 0);
							notify = true;
						}
						if (notify)
						{
							final RecyclerView.Adapter rawAdapter = recyclerView.getAdapter();
							if (rawAdapter != null)
							{
								rawAdapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				}
				case CONTEXT_PROPERTIES : 
				{
					if (playlist != null)
					{
						item = playlist.getItem(index);
						if (item != null)
						{
							// Setting the pending item before showDialog matters, because
							// onPrepareDialog reads it to start the info fetch.
							pendingInfoItem = item;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					return true;
				}
				default :
					return super.onContextItemSelected(menuItem);
			}
			// Handled groups that end with break still report the selection as consumed.
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Sets up the list, restores dialog and refresh state, reads the auto-play request and then
	 * picks the playlist source. If the manager is idle, the playlist is either loaded through it
	 * (expandable) or built from resources. If the manager is busy, its result arrives later
	 * through PlaylistManagerReceiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast33079_activity_title);
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
		{
			accentColor = AppConfigHelper.getAccentColor(this);
		}
		
		boolean isDetailLater = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// These keys must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBadHtml");
			
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending item means an info fetch was interrupted; onCreate uses this
			// below to choose the load age.
			isDetailLater = pendingInfoItem != null;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setStatusText(statusText);
			
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		final Intent startIntent = getIntent();
		if (startIntent != null)
		{
			// A row to play once the audio service connects or the playlist arrives. -1 means
			// none.
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
		}
		autoStartFirst = false;
		
		if (!Podcast33079_PlaylistManager.isBusy(this))
		{
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable)
			{
				needRefresh = true;
				// A day, or 0 while a track-info dialog or info request is being restored.
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || isDetailLater)
					maxAgeMillis = 0;
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// Builds the playlist synchronously from four parallel resource arrays. If any
				// array is missing or their lengths differ (for example 10 files but 9 titles),
				// items stays null and the builder is still marked COMPLETE.
				final Playlist.Builder builder = new Playlist.Builder(this);
				builder.source = "Podcast33079/podcast_playlist_826005_662530_33079";
				builder.state = Playlist.Builder.State.LOADING;

				Resources resources = getResources();
				String[] files = resources.getStringArray(R.array.Podcast33079_track_files);
				String[] titles = resources.getStringArray(R.array.Podcast33079_track_titles);
				String[] descriptions = resources.getStringArray(R.array.Podcast33079_track_descriptions);
				String[] types = resources.getStringArray(R.array.Podcast33079_track_types);

				builder.items = null;
				builder.state = Playlist.Builder.State.LOADING;
				fill:
				{
					if (files != null && titles != null && descriptions != null && types != null) {
						if (files.length == titles.length && files.length == descriptions.length && files.length == types.length) {
							builder.items = new ArrayList<AudioItem>(files.length);
							for (int i = 0, n = files.length; i < n; i++) 
							{
								if (builder.state == Playlist.Builder.State.CANCELLED)
								{
									break fill;
								}
								// Enum.valueOf throws for a type string that is not an
								// AudioItem.Type constant name.
								AudioItem.Type trackType = AudioItem.Type.valueOf(types[i]);
								final AudioItem.Builder itemBuilder = new AudioItem.Builder();
								itemBuilder.uri = files[i];
								itemBuilder.title = titles[i];
								itemBuilder.description = descriptions[i];
								itemBuilder.type = trackType;
								final AudioItem item = itemBuilder.build();
								builder.items.add(item);
							}
						}
					}
					builder.timestamp = System.currentTimeMillis();
					builder.state = Playlist.Builder.State.COMPLETE;
				}
				
				builder.order = Playlist.SortOrder.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.detailClassName = "com.mivorio.dev662530.app826005.Podcast33079_Episode" ;
				
				playlist = builder.build();
				updatePlaylistAdapter();
			}
		}
		else
		{
			// On a fresh start, expandability is recomputed. After recreation, the restored flags
			// are kept. The spinner is shown while the manager is expanding, and its result is
			// handled by PlaylistManagerReceiver once onStart registers it.
			if (savedInstanceState == null)
			{
				needRefresh = playlistExpandable = Playlist.isExpandable(this);
			}
			if (Podcast33079_PlaylistManager.isExpanding(this))
			{
				startRefresh();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	final LinearLayout adspace = (LinearLayout)findViewById(R.id.contentAdLayout);
    	AdLoader.loadAd(this, adspace);
    	
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			// The display rotation at creation is recorded in lastRotation.
			lastRotation = display.getRotation();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position is saved on each pause, so returning to the screen restores the scroll
		// position.
		saveListState();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Cancels an in-flight info fetch and drops the service reference. Unbinding and receiver
	 * removal have already happened in onStop.
	 */
	@Override
	protected void onDestroy() 
	{
		if (infoTask != null) 
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Mirrors onStart in the opposite direction. It saves an expandable playlist unless a save is
	 * already running, cancels the sync, unbinds the audio service, detaches the adapter from the
	 * cache, asks the cache to save, unbinds it and unregisters all four receivers, so no
	 * broadcast reaches the views while stopped.
	 */
	@Override
	protected void onStop() 
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (!Podcast33079_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (audioConnected) 
		{
			unbindService(audioConnection);
			audioConnected = false;
			audioBindRequested = false;
		}

		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
		{
			adapter.setCacheManager(null);
		}
		
		// This runs before cacheService is set to null below, so the service reference is still
		// available for the save request.
		AudioCacheService.requestSave(this, cacheService);
		if (cacheConnected) {
			unbindService(cacheConnection);
			cacheConnected = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		if (cacheReceiver != null)
		{
			localBroadcast.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null)
		{
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		
		stopRefresh();
	}

	/**
	 * The keys match those read in onCreate. The pending item is written only when non-null.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) 
	{
		super.onSaveInstanceState(outState);

		if (pendingInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		
		outState.putString("LastBadHtml", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the info dialog is
		// showing; otherwise onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Reads the play mode, binds the audio service unless bound or pending, and starts and binds
	 * the cache service. Each receiver is registered only if it is null, and onStop sets them back
	 * to null, so each start registers them exactly once.
	 */
	@Override
	protected void onStart() 
	{
		super.onStart();
		
		playMode = PodcastPreferences.getPlayMode(this);
		
		if (!audioConnected && !audioBindRequested) {
			audioBindRequested = true;
			final Intent intent = new Intent("com.mivorio.dev662530.app826005.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev662530.app826005.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheConnected && !cacheBindRequested) {
			cacheBindRequested = true;
			final Intent intent = new Intent("com.mivorio.dev662530.app826005.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it.
			startService(intent);

			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheConnected && cacheService != null) {
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeFile("Podcast33079_cache.dat");
		}
		
		if (cacheReceiver == null) {
			final IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev662530.app826005.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev662530.app826005.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev662530.app826005.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.mivorio.dev662530.app826005.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev662530.app826005.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.mivorio.dev662530.app826005.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.mivorio.dev662530.app826005.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcast.registerReceiver(cacheReceiver, cacheFilter);
		}

		if (audioReceiver == null) 
		{
			final IntentFilter audioFilter = new IntentFilter("com.mivorio.dev662530.app826005.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev662530.app826005.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev662530.app826005.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev662530.app826005.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev662530.app826005.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			localBroadcast.registerReceiver(audioReceiver, audioFilter);
		}
			
		if (ringtoneReceiver == null) 
		{
			final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev662530.app826005.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev662530.app826005.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			localBroadcast.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}
		
		if (playlistReceiver == null) 
		{
			final IntentFilter manageFilter = new IntentFilter("com.mivorio.dev662530.app826005.Podcast33079.PlaylistManager.broadcast.PLAYLIST_LOADED");
			manageFilter.addAction("com.mivorio.dev662530.app826005.Podcast33079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			manageFilter.addAction("com.mivorio.dev662530.app826005.Podcast33079.PlaylistManager.broadcast.PLAYLIST_SAVED");
			manageFilter.addAction("com.mivorio.dev662530.app826005.Podcast33079.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			manageFilter.addAction("com.mivorio.dev662530.app826005.Podcast33079.PlaylistManager.broadcast.ERROR");
			manageFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			localBroadcast.registerReceiver(playlistReceiver, manageFilter);
		}
		
	}

	/**
	 * Fills the track-info dialog each time it is shown, hiding the heading, rule and text of any
	 * empty section. For the getting-info dialog it starts the fetch: a stream task for live
	 * streams, an asset task for packaged files and a remote task otherwise. Each one reports
	 * through showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_SHOW_TRACK_INFO) 
		{
			// Nothing is filled before onCreateDialog has inflated the view, or after the dialog
			// has been closed.
			if (!showingTrackInfo || trackInfoView == null)
				return;
			
			TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (tv != null) 
			{
				tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			}
			
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null)
				{
					line.setVisibility(View.VISIBLE);
				}
				if (tv != null)
				{
					tv.setText(trackInfoArtist);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
				{
					heading.setVisibility(View.GONE);
				}
				if (line != null)
				{
					line.setVisibility(View.GONE);
				}
				if (tv != null)
				{
					tv.setVisibility(View.GONE);
				}
			}
			
			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			tv = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null)
				{
					line.setVisibility(View.VISIBLE);
				}
				if (tv != null)
				{
					tv.setText(trackInfoAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
				{
					heading.setVisibility(View.GONE);
				}
				if (line != null)
				{
					line.setVisibility(View.GONE);
				}
				if (tv != null)
				{
					tv.setVisibility(View.GONE);
				}
			}
			
			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			tv = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null)
				{
					line.setVisibility(View.VISIBLE);
				}
				if (tv != null)
				{
					tv.setText(trackInfoYear);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
				{
					heading.setVisibility(View.GONE);
				}
				if (line != null)
				{
					line.setVisibility(View.GONE);
				}
				if (tv != null)
				{
					tv.setVisibility(View.GONE);
				}
			}
			
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null)
				{
					line.setVisibility(View.VISIBLE);
				}
				if (tv != null)
				{
					tv.setText(trackInfoShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
				{
					heading.setVisibility(View.GONE);
				}
				if (line != null)
				{
					line.setVisibility(View.GONE);
				}
				if (tv != null)
				{
					tv.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			tv = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null)
				{
					line.setVisibility(View.VISIBLE);
				}
				if (tv != null)
				{
					tv.setText(trackInfoDescription);
					tv.setVisibility(View.VISIBLE);
					
					// restore the saved scroll position once the text is laid out
					final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scroll != null) 
					{
						scroll.post(new Runnable() 
						{
							@Override
							public void run() 
							{
								scroll.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (heading != null)
				{
					heading.setVisibility(View.GONE);
				}
				if (line != null)
				{
					line.setVisibility(View.GONE);
				}
				if (tv != null)
				{
					tv.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			if (pendingInfoItem != null)
			{
				final AudioItem item = pendingInfoItem;
				if (item.type.isLiveStream())
				{
					// A live-stream URI equal to lastBadHtml skips the network fetch, and empty
					// stream info is shown at once.
					if (isNewHtml(item.uri))
					{
						pendingInfoItem = item;
						final TrackInfoTask.Callback cb = new TrackInfoTask.Callback()
						{
							@Override
							public void onTrackInfo(StreamInfo info)
							{
								showTrackInfo(item, info);
							}
						};
						StreamInfoTask task = new StreamInfoTask(cb);
						infoTask = task;
						task.execute(new String[] { item.uri });
					}
					else
					{
						showTrackInfo(item, StreamInfo.empty());
					}
					return;
				}

				pendingInfoItem = item;
				
				final TrackInfoTask.Callback cb = new TrackInfoTask.Callback()
				{
					@Override
					public void onTrackInfo(StreamInfo info)
					{
						showTrackInfo(item, info);
					}
				};

				if (item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(cb);
					infoTask = task;
					
					try
					{
						String filename = item.uri;
						final String folder = playlist.folder;
						// Example: folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3". A null
						// or empty folder uses the uri alone.
						final String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
						
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
					}
					catch (IOException e)
					{
						// If the asset cannot be opened, the task and pending item are cleared and
						// the progress dialog is removed through the handler, so no info dialog
						// follows.
						e.printStackTrace();
						infoTask = null;
						pendingInfoItem = null;
						if (handler != null)
						{
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							});
						}
					}
					return;
				}

				RemoteInfoTask task = new RemoteInfoTask(cb);
				infoTask = task;
				task.execute(new String[] { item.uri });
			}
			else
			{
				// Without a pending item there is nothing to fetch, so the progress dialog is
				// removed instead of staying up.
				if (handler != null)
				{
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	/**
	 * The info view is inflated each time the dialog is created and kept in trackInfoView, where
	 * onPrepareDialog fills it and onSaveInstanceState reads its scroll offset. Both OK and cancel
	 * clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		switch (id) 
		{
			case DIALOG_SHOW_TRACK_INFO:
				final LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				return builder.create();
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the fetch, so showTrackInfo is not
						// called for an info request the user abandoned.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Inflates the list menu, shows share as an icon action or removes it, and keeps refresh only
	 * when needRefresh is set. A spinner requested before the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareActionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
			{
				startRefresh();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public void onDelayedAdLoad() 
	{
		super.onDelayedAdLoad();
		
    	final LinearLayout adspace = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adspace);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean retval = false;
		switch (item.getItemId()) 
		{
		// The list position is saved before expanding, so updatePlaylistAdapter can scroll back to
		// it after the new playlist arrives.
		case R.id.refresh :
			saveListState();
			expandPlaylist();
			eventName();
			getActivityTitleForAnalytics();
			retval = true;
			break;
		case R.id.preferences :
			startActivity(new Intent(this, PodcastPreferences.class));
			retval = true;
			break;
		case R.id.goto_current_track :
			boolean isPlaying = false;
			if (playlist != null && audioService != null)
			{
				isPlaying = playlist.isSameAs(audioService.getPlaylist());
				final int index = playlist.getCurrentIndex();
				// The episode screen opens only when the service holds this playlist and it has a
				// current index; otherwise a toast says there is no current track.
				if (isPlaying && index != -1)
				{
					final Intent intent = new Intent(this, Podcast33079_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", index);

					Podcast33079_PlaylistManager.setPlaylist(playlist);
					startActivity(intent);

					retval = true;
					break;
				}
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			retval = true;
			break;
		case R.id.share :
		{
			String nowPlaying = "";
			// While the service is active, the share text is its now-playing text, unless that
			// text is empty or the no_track placeholder, followed by the current item's URI.
			// Otherwise it is built from this playlist's current item.
			if (audioService != null && audioService.isActive())				
			{
				String current = audioService.getNowPlayingText();
				if (current != null && current.length() > 0 && 
					!current.equals(getString(R.string.no_track)))
				{
					nowPlaying = getString(R.string.listening_to, current);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null)
				{
					if (nowPlaying.length() > 0)
					{
						nowPlaying += " ";
					}
					nowPlaying += currentItem.uri;
				}
			}
			else
			{
				if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
			}
			if (nowPlaying.length() == 0)
			{
				nowPlaying = getString(R.string.listening_to, AppConfigHelper.getAppName(this, accentColor));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(intent);
			retval = true;
			break;
		}
			
		case R.id.stop :
		{
			if (audioService != null) 
			{
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			retval = true;
			break;
		}
		
		case R.id.repeat_mode_off :
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				retval = true;
			}
			break;
		}
		case R.id.repeat_mode_all :
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				retval = true;
			}
			break;
		}

		case R.id.repeat_mode_single :
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				retval = true;
			}
			break;
		}
		
		case R.id.shuffle_mode_off :
		{
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			break;
		}
		
		case R.id.shuffle_mode_on :
		{
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			break;
		}

		default:
			break;

		}
		// Items not handled above, or handled without setting retval, go to the superclass.
		if (!retval) {
			if (super.onOptionsItemSelected(item)) {
				retval = true;
			}
		}
		return retval;
	}
	
	/**
	 * goto_current_track is shown only when the service holds this playlist and a current index is
	 * set, matching the check in onOptionsItemSelected.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null)
		{
			boolean canGoto = false;
			if (playlist != null && audioService != null)
			{
				final boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				if (isSamePlaylist && index != -1)
				{
					canGoto = true;
				}
			}
			item.setVisible(canGoto);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * The request codes are the sound types that setTrackAsSound passed as permissionRequest.
	 * Denial applies nothing. The pending pair is cleared for every code, including ones handed to
	 * the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		switch (requestCode) 
		{
		case CONTEXT_SET_RINGTONE: 
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
			{
				applySound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case CONTEXT_SET_NOTIFICATION: 
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
			{
				applySound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case CONTEXT_SET_ALARM: 
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
			{
				applySound(pendingTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		permissionRequest = -1;
		pendingTrack = -1;
	}
	
	/**
	 * When the activity returns from stopped with an expandable playlist, it refreshes it. An
	 * EXPANDED status expands again and a SAVED status reloads with a one-day limit. Any other
	 * status, such as a running operation, leaves it alone.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdLoader.reset();
			PlaylistStatus status = Podcast33079_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// A maximum age of one day, the same value onCreate uses.
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAgeMillis);
			}
		}
	}
	
	/**
	 * Asks the manager to load EPISODES_FILENAME with the given age limit in milliseconds. The
	 * answer arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		final Intent loadIntent = new Intent("com.mivorio.dev662530.app826005.Podcast33079.PlaylistManager.action.LOAD", null, this, Podcast33079_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev662530.app826005.PlaylistManager.extra.FILENAME", EPISODES_FILENAME);
		loadIntent.putExtra("com.mivorio.dev662530.app826005.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		
		startService(loadIntent);
	}

	@Override
	protected void onUserLeaveHint() 
	{
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
	{
		// A swatch color of -1 is ignored, and the previous toolbar color is kept.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
		}
	}
	
	/**
	 * The request code for the write-settings screen, matched in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE	= 50;
	/**
	 * These three values serve both as context-menu group ids and as permission request codes, so
	 * onRequestPermissionsResult can switch on the same constants.
	 */
	private static final int CONTEXT_SET_RINGTONE 			= 1;
	private static final int CONTEXT_SET_NOTIFICATION 		= 2;
	private static final int CONTEXT_SET_ALARM 				= 3;
	private static final int CONTEXT_SHARE 					= 4;
}
