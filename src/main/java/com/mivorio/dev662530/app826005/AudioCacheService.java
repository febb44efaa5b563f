/*
 * Runs an Android service that keeps a map of audio downloads for one cache file at a time
 * (AudioCacheMap), starts downloads and deletes cached files, and hands saving and loading of that
 * map to helper services. Requests arrive as start intents, or as direct CacheManager calls when a
 * client is bound. FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater answer
 * over local broadcasts. Four inner receivers turn those answers into map updates and into this
 * service's own broadcasts. Maps are shared through a static table keyed by file name, so a save,
 * a load and a later select or merge can reach the same map object. A count of active downloads
 * keeps the service in the foreground with a progress notification; when the count reaches zero,
 * the map is saved if it changed and the foreground state ends.
 */
package com.mivorio.dev662530.app826005;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheManager for bound clients; start intents reach the same operations through
 * onStartCommand.
 */
public class AudioCacheService extends Service implements CacheManager
{
	/**
	 * Static table from cache file name to its map, shared by every instance of the service. It is
	 * created on the first registerCache call and is a ConcurrentHashMap, so it rejects null keys
	 * and values; registerCache avoids null values by removing the entry instead.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Name of the cache file whose map is in cache. It is empty until selectFile picks a file, and
	 * it is the default name for SAVE_CACHE and LOAD_CACHE requests.
	 */
	private String currentFile = "";
	/**
	 * File waiting to be loaded after the save in flight ends. The saver receiver loads it on
	 * SAVED, CANCELLED or ERROR, and loadFile clears it when it starts that file.
	 */
	private String pendingFile = "";
	/**
	 * Name of the file whose save is in flight, or empty. startSaver refuses a second save of the
	 * same name until a saver reply for it clears this field.
	 */
	private String savingFile;
	/**
	 * Name of the file whose load is in flight, or empty; loadFile skips a repeat request for the
	 * same name.
	 */
	private String loadingFile;
	/**
	 * lastSaveTime takes the saveStartTime of the last confirmed save, and lastUpdateTime is
	 * stamped on status changes and loads; isChanged compares the two.
	 */
	private long lastSaveTime;
	private long saveStartTime;
	private long lastUpdateTime;
	/**
	 * URIs handed to the downloader that have not yet finished, been cancelled or failed. The set
	 * is created lazily and set back to null once it is emptied, so every reader checks for null
	 * first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Number of download requests holding the foreground state. Each startDownload call that
	 * passes the pending check adds one, and each path that ends such a request subtracts one,
	 * clamped at zero.
	 */
	private int activeDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Optional listener; statusCallback forwards each status change to it after broadcasting the
	 * change.
	 */
	private CacheManager.StatusListener externalListener;
	LocalBroadcastManager broadcastManager;

	/**
	 * Handles deletions that a map reports to its delete listener. A success becomes a DELETED
	 * broadcast, and a failure becomes an ERROR broadcast with a message naming the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public final void onFileDeleted(String fileUri, String filePath, boolean success)
		{
			if (success)
			{
				broadcastDeleted(fileUri, filePath);
			}
			else
			{
				broadcastErrorMessage(fileUri, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};

	/**
	 * Map of the current file. It begins as an unnamed map before any file is selected.
	 * changeCurrentFile, the merge path of the loader receiver and onCreate may replace it, and
	 * onDestroy sets it to null, which every CacheManager method checks.
	 */
	AudioCacheMap cache = new AudioCacheMap(deleteListener);

	/**
	 * Asks for a save that only happens if the map changed. With a live service it calls
	 * saveIfChanged directly; otherwise it starts the service with a SAVE_CACHE intent flagged
	 * ONLY_IF_CHANGED, which onStartCommand checks against isChanged. A null context does nothing.
	 */
	static void requestSave(Context context, AudioCacheService service)
	{
		if (context != null)
		{
			if (service != null)
			{
				service.saveIfChanged();
			}
			else
			{
				Intent intent = new Intent("com.mivorio.dev662530.app826005.AudioCache.action.SAVE_CACHE", null,
					context.getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev662530.app826005.extra.ONLY_IF_CHANGED", true);
				context.startService(intent);
			}
		}
	}

	/**
	 * Records in the service's private preferences that a file has no saved cache, under the key
	 * notfound_ followed by its name; mergeFile reads this key to skip that file. Null or empty
	 * names are ignored, and apply writes the change asynchronously.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if ((filename != null) && (filename.length() > 0))
		{
			SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService",
				Context.MODE_PRIVATE);
			if (sharedPrefs != null)
			{
				SharedPreferences.Editor editor = sharedPrefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Installed on each map that becomes current. Every status change stamps lastUpdateTime, which
	 * marks the cache dirty for isChanged, then goes out as a STATUS_CHANGE broadcast carrying the
	 * status name and the URI.
	 */
	private CacheManager.StatusListener statusCallback = new CacheManager.StatusListener()
	{
		@Override
		public final void onStatusChanged(String fileUri, CacheItem.Status status)
		{
			lastUpdateTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev662530.app826005.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev662530.app826005.extra.STATUS", status.name());
			intent.putExtra("com.mivorio.dev662530.app826005.extra.FILE", fileUri);
			broadcastManager.sendBroadcast(intent);
			if (externalListener != null)
			{
				externalListener.onStatusChanged(fileUri, status);
			}
		}
	};

	/**
	 * Starts a save of the current file only when isChanged reports a change since the last
	 * confirmed save. It runs when the last active download ends and when the service is
	 * destroyed.
	 */
	private void saveIfChanged()
	{
		if (isChanged())
		{
			startSaver(currentFile, cache);
		}
	}

	/**
	 * Hands a map to AudioCacheSaver. The map is registered under filename so getCacheMap finds it
	 * while the save runs, and savingFile and saveStartTime are set so the SAVED reply can be
	 * matched. An empty name, a null map or a name already being saved does nothing; ContextCompat
	 * uses startForegroundService on Android O and later.
	 */
	private void startSaver(String filename, AudioCacheMap map)
	{
		if ((filename != null) && (filename.length() > 0) && (map != null) && !filename.equals(savingFile))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			AudioCacheService.registerCache(filename, map);
			intent.putExtra("com.mivorio.dev662530.app826005.extra.FILENAME", filename);
			savingFile = filename;
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Starts AudioCacheLoader for filename and records it as loadingFile; the reply arrives at
	 * AudioCacheLoaderReceiver. An empty name, or the file already loading, does nothing, and
	 * starting the pending file clears pendingFile.
	 */
	final void loadFile(String filename)
	{
		if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFile))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev662530.app826005.extra.FILENAME", filename);
			loadingFile = filename;
			startService(intent);
			if (filename.equals(pendingFile))
			{
				pendingFile = "";
			}
		}
	}

	/**
	 * Makes filename the current file. If no map is registered for it, the current map is kept
	 * (merge) or replaced by an empty one, registered under the name, and a load is started; the
	 * LOADED reply for the current file calls back here with merge true. If a map exists, it takes
	 * both listeners, takes in the old map's entries when merging, and becomes current.
	 * currentFile is updated last in both cases.
	 */
	private void changeCurrentFile(String filename, boolean merge)
	{
		AudioCacheMap map = getCacheMap(filename);
		if (map == null)
		{
			// With merge, the unnamed cache becomes the file's map, so the load merges its entries.
			if (!merge || (cache == null))
			{
				cache = new AudioCacheMap(deleteListener);
			}
			cache.statusListener = statusCallback;
			AudioCacheService.registerCache(filename, cache);
			loadFile(filename);
		}
		else
		{
			map.deleteListener = deleteListener;
			map.statusListener = statusCallback;
			// Make sure we don't lose duplicates that may exist in both caches.
			if (merge && (cache != null) && (map != cache))
			{
				map.merge(cache);
			}
			cache = map;
		}

		currentFile = filename;
	}

	private boolean isChanged()
	{
		// The cache is dirty while the newest change is later than the start of the last confirmed
		// save. Every status change and every load stamps lastUpdateTime, and only a SAVED result
		// for savingFile sets lastSaveTime, to the time that save started. For example, an update
		// at 1000 ms after a save started at 900 ms counts as changed, even once that save is
		// confirmed at 1200 ms; a save started at 1100 ms clears it.
		return lastUpdateTime > lastSaveTime;
	}

	/**
	 * Builds the download notification once, on the audio_cache channel created in onCreate, and
	 * reuses it, so progress updates change the text and bar of one notification. Only-alert-once
	 * and ongoing keep it silent and not dismissable.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Looks up a registered map. Returns null for a null or empty name, before any registration,
	 * or when the name has no entry.
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		AudioCacheMap map = null;
		if ((filename != null) && (filename.length() > 0) && (cacheMaps != null))
		{
			map = cacheMaps.get(filename);
		}
		return map;
	}

	/**
	 * Registers a map under a file name, or removes the entry when cache is null; a null or empty
	 * name is ignored. Registering the same name again replaces its map.
	 */
	public static void registerCache(String filename, AudioCacheMap cache)
	{
		if ((filename != null) && (filename.length() > 0))
		{
			if (cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cache != null)
			{
				cacheMaps.put(filename, cache);
			}
			else
			{
				cacheMaps.remove(filename);
			}
		}
	}

	private void saveFile(String filename)
	{
		startSaver(filename, cache);
	}

	/**
	 * Adds a URI to the pending set, creating the set on first use. ArraySet ignores duplicates,
	 * so repeated DOWNLOADING replies keep a single entry.
	 */
	private void addPending(String fileUri)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fileUri);
	}

	/**
	 * Sends a generic ERROR broadcast with an empty FILE extra and no message, for failures that
	 * carry no detail.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev662530.app826005.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev662530.app826005.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends an ERROR broadcast with a message and the source URI. It uses the same action as
	 * broadcastError; receivers tell the two apart by their extras.
	 */
	final void broadcastErrorMessage(String fileUri, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev662530.app826005.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev662530.app826005.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.mivorio.dev662530.app826005.extra.FROM_URI", fileUri);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev662530.app826005.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev662530.app826005.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev662530.app826005.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev662530.app826005.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fileUri, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev662530.app826005.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev662530.app826005.extra.FROM_URI", fileUri);
		intent.putExtra("com.mivorio.dev662530.app826005.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fileUri, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev662530.app826005.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev662530.app826005.extra.FROM_URI", fileUri);
		intent.putExtra("com.mivorio.dev662530.app826005.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * True only when the set exists and holds the URI; a null URI is never pending.
	 */
	final boolean isPending(String fileUri)
	{
		return (pendingDownloads != null) && (fileUri != null) && pendingDownloads.contains(fileUri);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new ServiceBinder that wraps this service instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
				getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// The field initializer has already made a map, so this only replaces a null map or the
		// shared AudioCacheMap.INSTANCE. It then hooks statusCallback onto the map so its status
		// changes are broadcast.
		if ((cache == null) || (cache == AudioCacheMap.INSTANCE))
		{
			cache = new AudioCacheMap(deleteListener);
		}
		cache.statusListener = statusCallback;

		// Each receiver is registered once, guarded by its null field, and only with the local
		// broadcast manager; together the four cover replies from the downloader, saver, loader
		// and updater.
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app826005.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev662530.app826005.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev662530.app826005.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev662530.app826005.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev662530.app826005.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app826005.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev662530.app826005.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev662530.app826005.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, filter);
			// No save can be in flight for a newly registered receiver, so savingFile starts empty
			// and startSaver accepts any name.
			savingFile = "";
		}

		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app826005.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev662530.app826005.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev662530.app826005.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev662530.app826005.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, filter);
			loadingFile = "";
		}

		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app826005.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev662530.app826005.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev662530.app826005.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	/**
	 * Unregisters the receivers first, so this instance gets no further replies, and clears
	 * savingFile and loadingFile. The final saveIfChanged then runs with savingFile empty, so it
	 * starts even if an earlier save of the same file never replied. Afterwards the map's
	 * listeners are detached so the map no longer calls into this service.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		if (cache != null)
		{
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Dispatches on the intent's action. Every branch works on the current map, and an unknown
	 * action is ignored. START_NOT_STICKY tells the system not to recreate the service after it is
	 * killed unless start requests are still pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev662530.app826005.AudioCache.action.START"))
		{
			// Starting the service is all this action does.
		}
		else if (action.equals("com.mivorio.dev662530.app826005.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.mivorio.dev662530.app826005.extra.FILENAME");
			// A missing or empty FILENAME falls back to currentFile. If both are empty, the name
			// stays null or empty and startSaver ignores it.
			if (((filename == null) || (filename.length() == 0)) && (currentFile != null) && (currentFile.length() > 0))
			{
				filename = currentFile;
			}

			// Without ONLY_IF_CHANGED the save always starts; with it, as sent by requestSave, the
			// save starts only when isChanged is true.
			if (!intent.getBooleanExtra("com.mivorio.dev662530.app826005.extra.ONLY_IF_CHANGED", false) || isChanged())
			{
				saveFile(filename);
			}
		}
		else if (action.equals("com.mivorio.dev662530.app826005.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.mivorio.dev662530.app826005.extra.FILENAME");
			// The same fallback to currentFile as for saving; loadFile ignores a name that is
			// still empty.
			if (((filename == null) || (filename.length() == 0)) && (currentFile != null) && (currentFile.length() > 0))
			{
				filename = currentFile;
			}

			loadFile(filename);
		}
		else if (action.equals("com.mivorio.dev662530.app826005.AudioCache.action.SET_ITEM"))
		{
			// Not handled.
		}
		else if (action.equals("com.mivorio.dev662530.app826005.AudioCache.action.DOWNLOAD"))
		{
			String fileUri = intent.getStringExtra("com.mivorio.dev662530.app826005.extra.FROM_URI");
			// OVERWRITE becomes the force flag of startDownload, and the optional AUTOPLAY_INTENT
			// is passed on so it can be sent when the file arrives.
			boolean force = intent.getBooleanExtra("com.mivorio.dev662530.app826005.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev662530.app826005.extra.AUTOPLAY", false);
			PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev662530.app826005.extra.AUTOPLAY_INTENT");
			startDownload(fileUri, force, autoPlay, autoPlayIntent);
		}
		else if (action.equals("com.mivorio.dev662530.app826005.AudioCache.action.DELETE"))
		{
			String fileUri = intent.getStringExtra("com.mivorio.dev662530.app826005.extra.FROM_URI");
			deleteCachedFile(fileUri);
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind instead of onBind when clients bind again
		// after all of them unbound.
		return true;
	}

	//region CacheManager

	public final String getFilePath(String fileUri)
	{
		// The CacheManager reads delegate to the current map. Once onDestroy has nulled it, they
		// return neutral answers: an empty path, false, -1 progress, an empty item or status NONE.
		return (cache != null) ? cache.getPath(fileUri) : "";
	}

	public final boolean isCached(String fileUri)
	{
		return (cache != null) ? cache.isCached(fileUri) : false;
	}

	public final boolean isTracked(String fileUri)
	{
		return (cache != null) ? cache.contains(fileUri) : false;
	}

	@Override
	public final int getProgress(String fileUri)
	{
		return (cache != null) ? cache.getProgress(fileUri) : -1;
	}

	public final CacheItem getCacheItem(String fileUri)
	{
		return (cache != null) ? cache.getItem(fileUri) : CacheItem.empty();
	}

	@Override
	public final CacheItem.Status getStatus(String fileUri)
	{
		return (cache != null) ? cache.getStatus(fileUri) : CacheItem.Status.NONE;
	}

	/**
	 * Switches to another cache file; name must not be null, and an empty name or the current file
	 * does nothing. With no current file yet, the unnamed map is merged into the new file so
	 * entries made before any selection are kept. Otherwise the old file is saved and
	 * changeCurrentFile installs the new file's map. With no map at all, the method goes straight
	 * to changeCurrentFile.
	 */
	public final void selectFile(String name)
	{
		if (name.length() > 0)
		{
			if (cache != null)
			{
				if (name.equals(currentFile))
				{
					return;
				}

				if ((currentFile == null) || (currentFile.length() <= 0))
				{
					changeCurrentFile(name, true);
					return;
				}

				// Keep the current map registered while it is being saved.
				AudioCacheService.registerCache(currentFile, cache);
				saveFile(currentFile);
			}

			changeCurrentFile(name, false);
		}
	}

	/**
	 * Asks the loader to read another cache file with MERGE_AND_DELETE set, so its LOADED reply
	 * takes the merge path in AudioCacheLoaderReceiver. name must not be null. Files already
	 * marked not found, and the current file, are skipped.
	 */
	public final void mergeFile(String name)
	{
		if (name.length() > 0)
		{
			boolean notFound = false;
			SharedPreferences sharedPrefs = getSharedPreferences("AudioCacheService",
				Context.MODE_PRIVATE);
			if (sharedPrefs != null)
			{
				notFound = sharedPrefs.getBoolean("notfound_" + name,
					false);
			}

			if (!notFound && !name.equals(currentFile))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev662530.app826005.extra.FILENAME", name);
				intent.putExtra("com.mivorio.dev662530.app826005.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true when the URI is already pending, is cached with its file on disk, or has been
	 * handed to FileDownloader. Returns false when there is no map, the URI is empty, or the
	 * network is unavailable. Each call that passes the pending check counts one active download,
	 * and every path that starts no download gives it back. For example, with two downloads
	 * running, a third request for a cached file raises the count to 3 and returns it to 2 without
	 * leaving the foreground.
	 */
	public final boolean startDownload(final String fileUri, boolean force, boolean autoPlay, PendingIntent autoPlayIntent)
	{
		// A URI already handed to the downloader is not queued twice and does not raise
		// activeDownloads.
		if (isPending(fileUri))
		{
			return true;
		}

		// The notification is rebuilt with empty text and startForeground is called for every
		// request, so the first request enters the foreground and later ones refresh the same
		// notification.
		Notification notification = getNotificationBuilder().setContentText("").build();
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);

		if ((cache != null) && (fileUri != null) && (fileUri.length() > 0))
		{
			// Unless force is set, a cached entry whose file still exists is set READY and
			// reported as ALREADY_IN_CACHE without downloading. If the file is gone, the method
			// falls through to a new download.
			if (!force && cache.isCached(fileUri))
			{
				String path = cache.getPath(fileUri);
				File file = new File(path);
				if (file.exists())
				{
					cache.setStatus(fileUri, CacheItem.Status.READY);
					Intent cachedIntent = new Intent();
					cachedIntent.setAction("com.mivorio.dev662530.app826005.AudioCache.broadcast.ALREADY_IN_CACHE");
					cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					cachedIntent.putExtra("com.mivorio.dev662530.app826005.extra.FROM_URI", fileUri);
					cachedIntent.putExtra("com.mivorio.dev662530.app826005.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(cachedIntent);
					// No download starts, so this request ends here.
					if (--activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
					return true;
				}
			}

			// Without network, no download starts. The entry keeps its previous status and the
			// request is released below.
			if (NetworkChecker.isAvailable())
			{
				cache.setStatus(fileUri, CacheItem.Status.QUEUED);

				// Make sure the cache folder exists.
				File dir = new File(cache.getFolder());
				dir.mkdirs();

				// A fresh path is created and stored in the map, and the intent carries that
				// stored path as TO_PATH.
				String path = cache.createPath(fileUri);
				cache.setPath(fileUri, path);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.mivorio.dev662530.app826005.extra.FROM_URI", fileUri);
				intent.putExtra("com.mivorio.dev662530.app826005.extra.TO_PATH", cache.getPath(fileUri));
				intent.putExtra("com.mivorio.dev662530.app826005.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivorio.dev662530.app826005.extra.AUTOPLAY", autoPlay);
				// The current file's name travels with the download so the replies can be checked
				// against whichever file is current when they arrive.
				intent.putExtra("com.mivorio.dev662530.app826005.extra.AUDIO_CACHE_FILENAME", currentFile);
				intent.putExtra("com.mivorio.dev662530.app826005.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoPlayIntent != null)
				{
					intent.putExtra("com.mivorio.dev662530.app826005.extra.AUTOPLAY_INTENT", autoPlayIntent);
				}

				// The downloader always gets OVERWRITE false; force only bypasses the
				// already-cached shortcut above.
				intent.putExtra("com.mivorio.dev662530.app826005.extra.OVERWRITE", false);

				ArrayList<String> list = new ArrayList<>();
				list.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.dev662530.app826005.extra.UNACCEPTABLE_MIME_TYPES", list);

				startService(intent);

				// The DOWNLOADING reply adds the same URI again, which the set ignores.
				addPending(fileUri);

				return true;
			}
		}
		// No download starts, so this request ends here.
		if (--activeDownloads <= 0)
		{
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
		return false;
	}

	public final boolean download(final String fileUri, boolean autoPlay)
	{
		return startDownload(fileUri, false, autoPlay, null);
	}

	/**
	 * Cancels only a QUEUED or DOWNLOADING entry, by sending a CANCEL intent to FileDownloader.
	 * The CANCELLED reply in FileDownloaderReceiver then sets the status and releases the
	 * active-download count.
	 */
	public final void cancelDownload(String fileUri)
	{
		if ((cache != null) && (fileUri != null) && (fileUri.length() > 0))
		{
			CacheItem.Status status = cache.getStatus(fileUri);
			if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING))
			{
				Intent intent = new Intent("com.mivorio.dev662530.app826005.FileDownloader.action.CANCEL", null,
					getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivorio.dev662530.app826005.extra.FROM_URI", fileUri);
				intent.putExtra("com.mivorio.dev662530.app826005.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev662530.app826005.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true when the URI is cached in the map, and false otherwise or when the network
	 * check fails. An existing file is handed to a FileDeleteTask, and the map changes only when
	 * its callback reports success. A file already missing from disk just has its cached flag
	 * cleared and its status set to READY, with no broadcast.
	 */
	public final boolean deleteCachedFile(final String fileUri)
	{
		if ((cache != null) && (fileUri != null) && (fileUri.length() > 0) && NetworkChecker.isAvailable() &&
			cache.isCached(fileUri))
		{
			final String path = cache.getPath(fileUri);
			if (path != null && path.length() > 0)
			{
				File cacheFile = new File(path);
				if (cacheFile.exists())
				{
					FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.ResultCallback()
					{
						@Override
						public final void onResult(boolean success)
						{
							if (success)
							{
								cache.setCached(fileUri, false);
								cache.setStatus(fileUri, CacheItem.Status.READY);
								broadcastDeleted(fileUri, path);
							}
							else
							{
								broadcastErrorMessage(fileUri,
									getString(R.string.unable_to_delete_file, path));
							}
						}
					});
					deleteTask.execute(path);
					return true;
				}
				cache.setCached(fileUri, false);
				cache.setStatus(fileUri, CacheItem.Status.READY);
			}
			return true;
		}
		return false;
	}

	public final void setStatus(String fileUri, CacheItem.Status status)
	{
		if (cache != null)
		{
			cache.setStatus(fileUri, status);
		}
	}

	public final void setProgress(String fileUri, int progress)
	{
		if (cache != null)
		{
			cache.setProgress(fileUri, progress);
		}
	}

	public final void setProgressWithStatus(String fileUri, int progress, CacheItem.Status status)
	{
		if (cache != null)
		{
			cache.setProgressAndStatus(fileUri, progress, status);
		}
	}

	/**
	 * Pinning is stored as the map's cached flag, the same flag that a finished download sets and
	 * a deletion clears.
	 */
	public final void setPinned(String fileUri, boolean pinned)
	{
		if (cache != null)
		{
			cache.setCached(fileUri, pinned);
		}
	}

	//endregion

	//region Nested Classes

	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		/**
		 * Only replies for savingFile count, so a late reply from an earlier save is ignored. Each
		 * outcome clears savingFile and loads pendingFile, so a waiting file is loaded whether the
		 * save succeeded, was cancelled or failed.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev662530.app826005.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev662530.app826005.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFile))
				{
					// The save's start time is used instead of the current time, so an update
					// stamped while the saver was running stays newer and is written by the next
					// save.
					lastSaveTime = saveStartTime;
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.mivorio.dev662530.app826005.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.mivorio.dev662530.app826005.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(savedIntent);
					savingFile = "";

					// Load any file that was waiting for the save to finish.
					if ((pendingFile != null) && (pendingFile.length() > 0))
					{
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if ("com.mivorio.dev662530.app826005.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev662530.app826005.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFile))
				{
					broadcastCancelled(filename);
					savingFile = "";

					// Load any file that was waiting for the save to finish.
					if ((pendingFile != null) && (pendingFile.length() > 0))
					{
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if ("com.mivorio.dev662530.app826005.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev662530.app826005.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFile))
				{
					broadcastError();
					savingFile = "";

					// Load any file that was waiting for the save to finish.
					if ((pendingFile != null) && (pendingFile.length() > 0))
					{
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Turns loader replies into map changes. A LOADED reply either merges another file into the
	 * current map (MERGE_AND_DELETE) or installs the loaded map for the current file. Other
	 * replies for a plain load clear loadingFile and broadcast cancelled or error only for the
	 * file being loaded; a merge that fails sends no broadcast.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev662530.app826005.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev662530.app826005.extra.FILENAME");
				if ((filename != null) && (filename.length() > 0))
				{
					if (intent.getBooleanExtra("com.mivorio.dev662530.app826005.extra.MERGE_AND_DELETE", false))
					{
						boolean loaded = false;
						// The merge path needs a map registered for filename and skips the current
						// file. The current map's entries are merged into the loaded map, which
						// then becomes the current map.
						if ((filename != null) && (filename.length() > 0) && !filename.equals(currentFile))
						{
							AudioCacheMap map = AudioCacheService.getCacheMap(filename);
							if (map != null)
							{
								map.deleteListener = deleteListener;
								map.statusListener = statusCallback;

								if ((map != cache) && (cache != null))
								{
									map.merge(cache);
								}
								cache = map;

								// Register the merged map under the current file name.
								AudioCacheService.registerCache(currentFile, cache);

								// Now we can remove it from the disk.
								File file = getFileStreamPath(filename);
								// getFileStreamPath resolves the name inside the app's private
								// files directory; the merged file is deleted from there.
								final String path = file.getAbsolutePath();
								if (file.exists())
								{
									FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.ResultCallback()
									{
										@Override
										public final void onResult(boolean success)
										{
											// The result is not reported.
										}
									});
									deleteTask.execute(path);
								}

								// Marking the file not found keeps mergeFile from asking for it
								// again.
								AudioCacheService.markNotFound(AudioCacheService.this, filename);

								// Delete the cache from the map.
								if ((filename != null) && (filename.length() > 0) && (cacheMaps != null))
								{
									cacheMaps.remove(filename);
								}
								loaded = true;
							}
						}

						// Only a successful merge stamps lastUpdateTime, so the merged map counts
						// as changed and is saved later, and sends LOADED.
						if (loaded)
						{
							lastUpdateTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentFile))
					{
						// A plain load counts only for the current file. changeCurrentFile with
						// merge finds the map now registered under the name and merges in any
						// entries of the current map when it is a different object.
						changeCurrentFile(filename, true);

						if (filename.equals(pendingFile))
						{
							pendingFile = "";
						}

						lastUpdateTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFile = "";
					}
				}
			}
			else if ("com.mivorio.dev662530.app826005.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev662530.app826005.extra.FILENAME");
				if ((filename != null) && filename.equals(loadingFile))
				{
					broadcastCancelled(filename);
					loadingFile = "";
				}
			}
			else if ("com.mivorio.dev662530.app826005.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev662530.app826005.extra.FILENAME");
				if (intent.getBooleanExtra("com.mivorio.dev662530.app826005.extra.MERGE_AND_DELETE", false))
				{
					AudioCacheService.markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					if ((filename != null) && filename.equals(loadingFile))
					{
						broadcastError();
						loadingFile = "";
					}
				}
			}
			else if ("com.mivorio.dev662530.app826005.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev662530.app826005.extra.FILENAME");
				if (!intent.getBooleanExtra("com.mivorio.dev662530.app826005.extra.MERGE_AND_DELETE", false)
					&& (filename != null) && filename.equals(loadingFile))
				{
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * Applies downloader replies to the current map. A reply is handled when it was sent for the
	 * current file or its URI is already tracked in the map. Replies that end a request release
	 * one active download only when they are for the current file or the URI is pending.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.mivorio.dev662530.app826005.extra.AUDIO_CACHE_FILENAME");
			// current is true when the cache file name sent with the download equals the file that
			// is current now.
			boolean current = (filename != null) && filename.equals(currentFile);

			if ("com.mivorio.dev662530.app826005.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev662530.app826005.extra.FROM_URI");
				// DOWNLOADING sets the status and adds the URI to the pending set, so its
				// DOWNLOADED reply later releases one active download.
				if ((fileUri != null) && (fileUri.length() > 0) && (current || cache.contains(fileUri)))
				{
					String path = intent.getStringExtra("com.mivorio.dev662530.app826005.extra.TO_PATH");
					cache.setStatus(fileUri, CacheItem.Status.DOWNLOADING);
					addPending(fileUri);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.mivorio.dev662530.app826005.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.mivorio.dev662530.app826005.extra.FROM_URI", fileUri);
					downloadingIntent.putExtra("com.mivorio.dev662530.app826005.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(downloadingIntent);
				}
			}

			if ("com.mivorio.dev662530.app826005.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev662530.app826005.extra.FROM_URI");
				if ((fileUri != null) && (fileUri.length() > 0))
				{
					if (current || cache.contains(fileUri))
					{
						String path = intent.getStringExtra("com.mivorio.dev662530.app826005.extra.TO_PATH");
						cache.setCached(fileUri, true);
						cache.setStatus(fileUri, CacheItem.Status.DOWNLOADED);

						if (intent.getBooleanExtra("com.mivorio.dev662530.app826005.extra.AUTOPLAY", false))
						{
							PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev662530.app826005.extra.AUTOPLAY_INTENT");
							if (autoPlayIntent != null)
							{
								try
								{
									autoPlayIntent.send();
								}
								catch (PendingIntent.CanceledException ex)
								{
									// The caller no longer wants the result.
								}
							}
						}

						// The pending state is read before the URI is removed from the set; read
						// afterwards, it would be false and the count would not be released for a
						// download of another file.
						boolean wasPending = current || isPending(fileUri);
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fileUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fileUri, path);

						if (wasPending)
						{
							--activeDownloads;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// Runs even when the map above was also updated. A null or empty file name,
					// URI or path sends nothing. The updater gets every original extra, including
					// autoplay, plus the file name, KEY and PATH.
					if (!current)
					{
						// The download belongs to another cache file, so update that file instead.
						String path = intent.getStringExtra("com.mivorio.dev662530.app826005.extra.TO_PATH");
						if ((filename != null) && (filename.length() > 0) && (fileUri != null) && (fileUri.length() > 0)
							&& (path != null) && (path.length() > 0))
						{
							Intent updateIntent = new Intent("com.mivorio.dev662530.app826005.AudioCacheUpdater.action.SET_DOWNLOADED", null,
								getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
							{
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra("com.mivorio.dev662530.app826005.extra.AUDIO_CACHE_FILENAME", filename);
							updateIntent.putExtra("com.mivorio.dev662530.app826005.extra.KEY", fileUri);
							updateIntent.putExtra("com.mivorio.dev662530.app826005.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}
			else if ("com.mivorio.dev662530.app826005.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev662530.app826005.extra.FROM_URI");
				if ((fileUri != null) && (fileUri.length() > 0) && (current || cache.contains(fileUri)))
				{
					// Missing byte counts default to 0, and both values are narrowed to int for
					// setProgress.
					long progress = intent.getLongExtra("com.mivorio.dev662530.app826005.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev662530.app826005.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.mivorio.dev662530.app826005.extra.TO_PATH");
					if (path == null)
					{
						path = "";
					}
					else
					{
						// Show only the file name.
						int pos = path.lastIndexOf('/');
						if (pos < 0)
						{
							pos = path.lastIndexOf('\\');
						}
						// For example, "/x/cache/a.mp3" gives pos 8 and shows "a.mp3"; a path
						// without a slash falls back to the last backslash, and a bare name is
						// shown whole.
						if (pos >= 0)
						{
							path = path.substring(pos + 1);
						}
					}

					Notification notification = getNotificationBuilder().setContentText(path)
						.setProgress((int) total, (int) progress,
						false).build();
					// Uses the id given to startForeground, so the progress replaces the
					// foreground notification instead of adding a new one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.mivorio.dev662530.app826005.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev662530.app826005.extra.FROM_URI");
				if ((fileUri != null) && (fileUri.length() > 0) && (current || cache.contains(fileUri)))
				{
					cache.setStatus(fileUri, CacheItem.Status.CANCELLED);
					// The status changes for any reply that is handled, but the count is released
					// only for the current file or a pending URI, which matches the requests that
					// startDownload counted.
					if (current || isPending(fileUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fileUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.mivorio.dev662530.app826005.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev662530.app826005.extra.FROM_URI");
				if ((fileUri != null) && (fileUri.length() > 0) && (current || cache.contains(fileUri)))
				{
					cache.setStatus(fileUri, CacheItem.Status.ERROR);
					String error = intent.getStringExtra("com.mivorio.dev662530.app826005.extra.ERROR_MESSAGE");
					// A message from the downloader is forwarded together with the URI; without
					// one, a bare error is broadcast.
					if ((error != null) && (error.length() > 0))
					{
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.mivorio.dev662530.app826005.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.mivorio.dev662530.app826005.extra.ERROR_MESSAGE", error);
						errorIntent.putExtra("com.mivorio.dev662530.app826005.extra.FROM_URI", fileUri);
						broadcastManager.sendBroadcast(errorIntent);
					}
					else
					{
						broadcastError();
					}

					if (current || isPending(fileUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fileUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater replies, keyed by the KEY extra. SAVED sends any autoplay intent
	 * and broadcasts DOWNLOADED. SAVED, CANCELLED and ERROR for a URI that is still pending each
	 * release one active download.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev662530.app826005.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev662530.app826005.extra.KEY");
				if ((fileUri != null) && (fileUri.length() > 0))
				{
					String path = intent.getStringExtra("com.mivorio.dev662530.app826005.extra.PATH");
					if (intent.getBooleanExtra("com.mivorio.dev662530.app826005.extra.AUTOPLAY", false))
					{
						PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev662530.app826005.extra.AUTOPLAY_INTENT");
						if (autoPlayIntent != null)
						{
							try
							{
								autoPlayIntent.send();
							}
							catch (PendingIntent.CanceledException ex)
							{
								// The caller no longer wants the result.
							}
						}
					}

					// Only a pending URI releases the count; any other URI is just reported as
					// downloaded.
					if (isPending(fileUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fileUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fileUri, path);
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(fileUri, path);
					}
				}
			}
			else if ("com.mivorio.dev662530.app826005.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev662530.app826005.extra.KEY");
				if ((fileUri != null) && (fileUri.length() > 0) && isPending(fileUri))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fileUri);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					--activeDownloads;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if ("com.mivorio.dev662530.app826005.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev662530.app826005.extra.KEY");
				if ((fileUri != null) && (fileUri.length() > 0) && isPending(fileUri))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fileUri);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					--activeDownloads;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	//endregion
}
