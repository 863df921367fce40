/*
 * Keeps one current audio cache map for the selected cache file name and hands the real work to
 * other services: FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write and
 * read cache files, and AudioCacheUpdater marks items in a cache that is not current. Their
 * results come back as local broadcasts to four inner receivers. Those receivers update item
 * states, rebroadcast the service's own events and balance a foreground counter that download()
 * raises. The static cacheMaps registry lets other components find a map by file name alone.
 * lastChangeTime against lastSaveTime decides whether a save is needed, and saveFileName and
 * loadingFileName stop a second request for a save or load already in flight. onCreate must run
 * before anything broadcasts, since it sets broadcastManager and registers the receivers.
 */
package com.mivorio.dev378700.app447192;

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
 * Its state lives in plain instance fields, touched by onStartCommand, by the receivers
 * (LocalBroadcastManager delivers on the main thread) and by callers of the public methods.
 */
public class AudioCacheService extends Service
	implements CacheCallback
{
	/**
	 * Handles FileDownloader broadcasts. It acts only on items whose broadcast names the current
	 * cache file, or whose key the current map already holds.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String cacheName = intent.getStringExtra("com.mivorio.dev378700.app447192.extra.AUDIO_CACHE_FILENAME");
			// True only when the download was started under the cache name now selected. A
			// download started before a selectCache switch gets false and is matched by key alone
			// through hasItem.
			boolean isCurrentCache = cacheName != null && cacheName.equals(currentFileName);

			if ("com.mivorio.dev378700.app447192.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String sourceUri = intent.getStringExtra("com.mivorio.dev378700.app447192.extra.FROM_URI");
				if (sourceUri != null && sourceUri.length() > 0)
				{
					if (isCurrentCache || currentCache.hasItem(sourceUri))
					{
						String destFilePath = intent.getStringExtra("com.mivorio.dev378700.app447192.extra.TO_PATH");
						currentCache.setState(sourceUri, CacheItem.CacheState.DOWNLOADING);
						// Recording the key here makes isQueued true for it later, so the
						// DOWNLOADED, CANCELLED or ERROR branch counts it as one of this service's
						// downloads and lowers foregroundCount.
						addPendingDownload(sourceUri);
						broadcastDownloading(sourceUri, destFilePath);
					}
				}
			}

			if ("com.mivorio.dev378700.app447192.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String sourceUri = intent.getStringExtra("com.mivorio.dev378700.app447192.extra.FROM_URI");
				if (sourceUri != null && sourceUri.length() > 0)
				{
					if (isCurrentCache || currentCache.hasItem(sourceUri))
					{
						String destFilePath = intent.getStringExtra("com.mivorio.dev378700.app447192.extra.TO_PATH");
						// The item is flagged as saved first and then moved to DOWNLOADED. The
						// state change reaches statusCallback, which stamps lastChangeTime.
						currentCache.setSaved(sourceUri, true);
						currentCache.setState(sourceUri, CacheItem.CacheState.DOWNLOADED);
						boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev378700.app447192.extra.AUTOPLAY", false);
						if (autoPlay)
						{
							// The PendingIntent from the original download request is fired only
							// when AUTOPLAY was set. A cancelled PendingIntent is ignored.
							PendingIntent intentToSend = intent.getParcelableExtra("com.mivorio.dev378700.app447192.extra.AUTOPLAY_INTENT");
							if (intentToSend != null)
							{
								try { intentToSend.send(); }
								catch (PendingIntent.CanceledException cex) { }
							}
						}

						// Ownership is worked out before the key is removed from pendingDownloads.
						// After the removal, isQueued would always return false.
						boolean wasOwnDownload = false;
						if (isCurrentCache || isQueued(sourceUri))
							wasOwnDownload = true;
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(sourceUri);
							// The set is dropped when it empties. isQueued and addPendingDownload
							// both accept a null set.
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(sourceUri, destFilePath);

						if (wasOwnDownload)
						{
							// Undoes the increment from startForegroundNotification. Clamping at
							// zero covers a decrement that had no matching increment. Pending
							// changes are saved before stopForeground(true) removes the
							// notification.
							foregroundCount--;
							if (foregroundCount <= 0)
							{
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// A download that was tagged with another cache name is passed to
					// AudioCacheUpdater so that cache file records the item. This runs even when
					// the key also matched the current map above.
					if (!isCurrentCache)
					{
						String destFilePath = intent.getStringExtra("com.mivorio.dev378700.app447192.extra.TO_PATH");
						if (cacheName != null && cacheName.length() > 0 &&
							sourceUri != null && sourceUri.length() > 0 &&
							destFilePath != null && destFilePath.length() > 0)
						{
							// The original extras are copied first, and the cache name, KEY and
							// PATH extras put afterwards override any same-named entries.
							Intent updaterIntent = new Intent("com.mivorio.dev378700.app447192.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) updaterIntent.putExtras(intent.getExtras());
							updaterIntent.putExtra("com.mivorio.dev378700.app447192.extra.AUDIO_CACHE_FILENAME", cacheName);
							updaterIntent.putExtra("com.mivorio.dev378700.app447192.extra.KEY", sourceUri);
							updaterIntent.putExtra("com.mivorio.dev378700.app447192.extra.PATH", destFilePath);
							// On Android 8 and later, a service started this way is expected to
							// call startForeground soon after it starts.
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			else if ("com.mivorio.dev378700.app447192.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String sourceUri = intent.getStringExtra("com.mivorio.dev378700.app447192.extra.FROM_URI");
				if (sourceUri != null && sourceUri.length() > 0)
				{
					if (isCurrentCache || currentCache.hasItem(sourceUri))
					{
						// A missing extra reads as 0.
						long bytesRead = intent.getLongExtra("com.mivorio.dev378700.app447192.extra.PROGRESS_BYTES", 0);
						long bytesTotal = intent.getLongExtra("com.mivorio.dev378700.app447192.extra.TOTAL_BYTES", 0);
						String destFilePath = intent.getStringExtra("com.mivorio.dev378700.app447192.extra.TO_PATH");
						// Keeps only the last path segment. For example, "/x/audio/a1.mp3" becomes
						// "a1.mp3". If the path has no '/', a backslash is tried. With no
						// separator at all, the whole path is kept.
						String shortName = "";
						if (destFilePath != null)
						{
							shortName = destFilePath;
							int slash = shortName.lastIndexOf('/');
							if (slash < 0)
								slash = shortName.lastIndexOf('\\');
							if (slash >= 0)
								shortName = shortName.substring(slash + 1);
						}
						// The notification uses the same id as the foreground notification, so
						// this updates it in place. The builder is shared, so the text and
						// progress set here remain on it for later builds.
						Notification note = getNotificationBuilder()
							.setContentText(shortName)
							.setProgress((int)bytesTotal, (int)bytesRead, false)
							.build();
						notificationManager.notify(R.id.audio_download_notification, note);
					}
				}
			}
			else if ("com.mivorio.dev378700.app447192.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String sourceUri = intent.getStringExtra("com.mivorio.dev378700.app447192.extra.FROM_URI");
				if (sourceUri != null && sourceUri.length() > 0)
				{
					if (isCurrentCache || currentCache.hasItem(sourceUri))
					{
						// This branch releases ownership the same way as DOWNLOADED, but it does
						// not flag the item as saved and sends no broadcast of its own. The
						// CANCELLED state still reaches listeners through statusCallback.
						currentCache.setState(sourceUri, CacheItem.CacheState.CANCELLED);
						boolean wasOwnDownload = false;
						if (isCurrentCache || isQueued(sourceUri))
							wasOwnDownload = true;
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(sourceUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						if (wasOwnDownload)
						{
							foregroundCount--;
							if (foregroundCount <= 0)
							{
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev378700.app447192.FileDownloader.broadcast.ERROR".equals(action))
			{
				String sourceUri = intent.getStringExtra("com.mivorio.dev378700.app447192.extra.FROM_URI");
				if (sourceUri != null && sourceUri.length() > 0)
				{
					if (isCurrentCache || currentCache.hasItem(sourceUri))
					{
						currentCache.setState(sourceUri, CacheItem.CacheState.ERROR);
						// A non-empty message from the downloader is forwarded under
						// EXTRA_ERROR_MESSAGE. Otherwise a generic ERROR carrying an empty
						// EXTRA_FILE is sent.
						String errorMessage = intent.getStringExtra("com.mivorio.dev378700.app447192.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							Intent errorIntent = new Intent();
							errorIntent.setAction(ERROR);
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
							broadcastManager.sendBroadcast(errorIntent);
						}
						else broadcastError();
						boolean wasOwnDownload = false;
						if (isCurrentCache || isQueued(sourceUri))
							wasOwnDownload = true;
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(sourceUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						if (wasOwnDownload)
						{
							foregroundCount--;
							if (foregroundCount <= 0)
							{
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheSaver results, but only for the save currently in flight, identified by
	 * saveFileName. Every outcome clears saveFileName so startSaver will accept that name again.
	 * Every outcome also starts any non-empty pending load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev378700.app447192.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev378700.app447192.extra.FILENAME");
				if (fileName != null && fileName.equals(saveFileName))
				{
					// Only a successful save moves lastSaveTime. After a cancelled or failed save,
					// hasChangedSinceSave stays true and the next saveIfChanged tries again. The
					// time is taken when the result arrives, so any change stamped earlier counts
					// as saved.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(fileName);
					saveFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
					{
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
			else if ("com.mivorio.dev378700.app447192.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev378700.app447192.extra.FILENAME");
				if (fileName != null && fileName.equals(saveFileName))
				{
					broadcastCancelled(fileName);
					saveFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
					{
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
			else if ("com.mivorio.dev378700.app447192.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev378700.app447192.extra.FILENAME");
				if (fileName != null && fileName.equals(saveFileName))
				{
					broadcastError();
					saveFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
					{
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results. With MERGE_AND_DELETE set (from mergeCache), the loaded
	 * map is folded into the current cache and its file is deleted. Otherwise the loaded map
	 * becomes the current cache only if its name is still the selected one.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev378700.app447192.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev378700.app447192.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.mivorio.dev378700.app447192.extra.MERGE_AND_DELETE", false);
				if (merge)
				{
					// A merge of the current cache into itself is ignored.
					if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName))
					{
						// The loaded map is found only through the static registry. If nothing is
						// stored under that name, the whole merge step is skipped.
						AudioCacheMap otherCacheMap = getCacheMap(fileName);
						if (otherCacheMap != null)
						{
							if (otherCacheMap != null)
							{
								// Switch our current cache to the one just loaded
								otherCacheMap.deleteListener = deleteCallback;
								otherCacheMap.statusListener = statusCallback;
								if (otherCacheMap != currentCache && currentCache != null)
									otherCacheMap.merge(currentCache);
								// The merged map is stored under the current name, so later
								// lookups by that name return it. If currentFileName is empty,
								// putCacheMap ignores the call.
								currentCache = otherCacheMap;

								// Replace old cache map so it isn't loaded again
								putCacheMap(currentFileName, currentCache);
							}

							// Delete the merged cache file from internal storage
							File file = getFileStreamPath(fileName);
							final String fpath = file.getAbsolutePath();
							if (file.exists())
							{
								FileDeleteTask fdel = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
								{
									@Override
									public void onComplete(boolean success)
									{
										// Nothing to do
									}
								});
								fdel.execute(fpath);
							}
							// Persists a flag so that mergeCache skips this name from now on, even
							// after a restart.
							markNotFound(AudioCacheService.this, fileName);
							if (fileName.length() > 0 && cacheMaps != null)
								cacheMaps.remove(fileName);
							// Marks the cache as changed, so the next saveIfChanged writes the
							// merged contents.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					}
				}
				else
				{
					if (fileName != null && fileName.length() > 0 && fileName.equals(currentFileName))
					{
						// switchCache finds the loaded map in the registry and merges the previous
						// current map into it. loadingFileName is cleared only afterwards. So if
						// no map is found and switchCache calls loadCache, that call is skipped
						// because the name still matches.
						switchCache(fileName, true);
						if (fileName.equals(pendingLoadFileName))
							pendingLoadFileName = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						loadingFileName = "";
					}
					else if (fileName != null && fileName.equals(loadingFileName))
					{
						// A map loaded under another name is kept by the loader; that name may be loaded again.
						loadingFileName = "";
					}
				}
			}
			else if ("com.mivorio.dev378700.app447192.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev378700.app447192.extra.FILENAME");
				// Only the load in flight is reported. A cancelled load under any other name is
				// dropped.
				if (fileName != null && fileName.equals(loadingFileName))
				{
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			}
			else if ("com.mivorio.dev378700.app447192.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev378700.app447192.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.mivorio.dev378700.app447192.extra.MERGE_AND_DELETE", false);
				// A missing merge source is flagged so that mergeCache stops asking for it. A
				// missing file for a normal load is reported as an error.
				if (merge)
				{
					markNotFound(AudioCacheService.this, fileName);
				}
				else
				{
					if (fileName != null && fileName.equals(loadingFileName))
					{
						broadcastError();
						loadingFileName = "";
					}
				}
			}
			else if ("com.mivorio.dev378700.app447192.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev378700.app447192.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.mivorio.dev378700.app447192.extra.MERGE_AND_DELETE", false);
				// Errors during a merge are not broadcast and nothing is flagged, so a later
				// mergeCache may try the same name again.
				if (!merge)
				{
					if (fileName != null && fileName.equals(loadingFileName))
					{
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles the AudioCacheUpdater runs started from the non-current DOWNLOADED branch. The item
	 * key arrives in the KEY extra, not FROM_URI.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev378700.app447192.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String sourceUri = intent.getStringExtra("com.mivorio.dev378700.app447192.extra.KEY");
				if (sourceUri != null && sourceUri.length() > 0)
				{
					String destFilePath = intent.getStringExtra("com.mivorio.dev378700.app447192.extra.PATH");
					boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev378700.app447192.extra.AUTOPLAY", false);
					if (autoPlay)
					{
						PendingIntent intentToSend = intent.getParcelableExtra("com.mivorio.dev378700.app447192.extra.AUTOPLAY_INTENT");
						if (intentToSend != null)
						{
							try { intentToSend.send(); }
							catch (PendingIntent.CanceledException cex) { }
						}
					}

					boolean wasOwnDownload = false;
					// When the key also matched the current map in the DOWNLOADED branch, it was
					// already removed from pendingDownloads there. In that case this test is false
					// and only the broadcast in the else branch is sent.
					if (isQueued(sourceUri))
						wasOwnDownload = true;
					if (wasOwnDownload)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(sourceUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(sourceUri, destFilePath);
						foregroundCount--;
						if (foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(sourceUri, destFilePath);
					}
				}
			}
			else if ("com.mivorio.dev378700.app447192.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String sourceUri = intent.getStringExtra("com.mivorio.dev378700.app447192.extra.KEY");
				if (sourceUri != null && sourceUri.length() > 0)
				{
					// Only a download still counted in pendingDownloads releases its foreground
					// slot. Other updater cancellations change nothing here.
					if (isQueued(sourceUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(sourceUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						foregroundCount--;
						if (foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.mivorio.dev378700.app447192.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String sourceUri = intent.getStringExtra("com.mivorio.dev378700.app447192.extra.KEY");
				if (sourceUri != null && sourceUri.length() > 0)
				{
					if (isQueued(sourceUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(sourceUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						foregroundCount--;
						if (foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * This value is the first constructor argument of every AudioCacheMap this service creates.
	 */
	static int getDefaultCacheSize()
	{
		return 1024;
	}

	/**
	 * A static registry shared by every instance of this service. An empty or null name is
	 * ignored. A null map removes the entry instead, which also keeps the null value out of the
	 * ConcurrentHashMap, since that map rejects nulls.
	 */
	public static void putCacheMap(String fileName, AudioCacheMap audioCache)
	{
		if (fileName != null && fileName.length() > 0)
		{
			if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			if (cacheMaps != null)
			{
				if (audioCache != null)
				{
					cacheMaps.put(fileName, audioCache);
				}
				else cacheMaps.remove(fileName);
			}
		}
	}

	/**
	 * Returns null when the name is empty or the registry has not been created yet.
	 */
	public static AudioCacheMap getCacheMap(String fileName)
	{
		if (fileName != null && fileName.length() > 0)
		{
			if (cacheMaps != null) return cacheMaps.get(fileName);
		}
		return null;
	}

	/**
	 * Stores a flag under "notfound_" plus the name, in preferences named after this class. For
	 * example, "c1" is stored as "notfound_c1". apply() writes to disk asynchronously.
	 */
	private static void markNotFound(Context context, String fileName)
	{
		if (fileName != null && fileName.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Reads the same key that markNotFound writes. The answer defaults to false for names never
	 * marked or for an empty name.
	 */
	private static boolean isNotFound(Context context, String fileName)
	{
		boolean retval = false;
		if (fileName != null && fileName.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
			if (prefs != null)
			{
				retval = prefs.getBoolean("notfound_" + fileName, false);
			}
		}
		return retval;
	}

	/**
	 * Lives for the whole process. startSaver puts the map here before starting the saver, and
	 * sends the saver only the file name.
	 */
	private static Map<String, AudioCacheMap> cacheMaps = null;
	/**
	 * An empty name means no cache file is selected. startSaver skips an empty name, and so does
	 * loadCache.
	 */
	private String currentFileName = "";

	/**
	 * Attached to every map made current, so deletions the map performs are rebroadcast. A failure
	 * is sent as an ERROR with the formatted message and the key.
	 */
	private AudioCacheMap.CacheDeleteListener deleteCallback = new AudioCacheMap.CacheDeleteListener()
	{
		@Override
		public void onDeleted(String key, String path, boolean success)
		{
			if (success)
			{
				broadcastDeleted(key, path);
			}
			else
			{
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Field initializers run in order, so deleteCallback must stay declared above this line, or
	 * the map would receive null. The status listener is attached later, in onCreate.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

	/**
	 * If no map is registered under the name, a fresh empty map becomes current, is registered and
	 * is filled by an asynchronous load. Otherwise the registered map becomes current, and when
	 * incremental is true the old current map is merged into it first. Both paths update
	 * currentFileName.
	 */
	private void switchCache(String fileName, boolean incremental)
	{
		AudioCacheMap otherCacheMap = getCacheMap(fileName);
		if (otherCacheMap == null)
		{
			currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
			currentCache.statusListener = statusCallback;
			// Update global list of cache maps
			putCacheMap(fileName, currentCache);
			// Load the audio cache from file storage
			loadCache(fileName);
		}
		else
		{
			otherCacheMap.deleteListener = deleteCallback;
			otherCacheMap.statusListener = statusCallback;
			if (incremental)
			{
				if (currentCache != null && otherCacheMap != currentCache)
				{
					otherCacheMap.merge(currentCache);
				}
			}
			currentCache = otherCacheMap;
		}
		currentFileName = fileName;
	}

	/**
	 * Every status change stamps lastChangeTime, which makes hasChangedSinceSave true. It then
	 * broadcasts STATUS_CHANGE and forwards the change to externalListener if one is set.
	 */
	private StatusListener statusCallback = new StatusListener()
	{
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState status)
		{
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(key, status);
			if (externalListener != null)
			{
				externalListener.onStatusChanged(key, status);
			}
		}
	};

	private StatusListener externalListener;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set in onCreate. Every broadcast method dereferences it.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys of downloads this service is tracking. The field is null rather than empty when there
     * are none.
     */
    private Set<String> pendingDownloads;
	/**
	 * The number of foreground requests still open. Each download start adds one, and each owned
	 * DOWNLOADED, CANCELLED or ERROR result removes one. At zero, the service saves and leaves the
	 * foreground.
	 */
	private int foregroundCount;
	/**
	 * Both timestamps are in milliseconds and start at 0, so nothing counts as changed until the
	 * first status change.
	 */
	private long lastSaveTime;
	private long lastChangeTime;
	/**
	 * The name of the save in flight, or "" for none. It is null until onCreate sets it.
	 */
	private String saveFileName;
	private String loadingFileName;
	/**
	 * If non-empty, this load is started once the current save finishes, fails or is cancelled.
	 */
	private String pendingLoadFileName = "";

	/**
	 * Every download start calls this. The same notification id is reposted each time, so
	 * concurrent downloads share one notification.
	 */
	private void startForegroundNotification(Notification note)
	{
		foregroundCount++;
		startForeground(R.id.audio_download_notification, note);
	}

	/**
	 * Actions handled in onStartCommand. ACTION_START and ACTION_SET_ITEM do nothing beyond
	 * starting the service.
	 */
	static public final String ACTION_START = "com.mivorio.dev378700.app447192.AudioCache.action.START";
	static public final String ACTION_SAVE_CACHE = "com.mivorio.dev378700.app447192.AudioCache.action.SAVE_CACHE";
	static public final String ACTION_LOAD_CACHE = "com.mivorio.dev378700.app447192.AudioCache.action.LOAD_CACHE";
	static public final String ACTION_SET_ITEM = "com.mivorio.dev378700.app447192.AudioCache.action.SET_ITEM";
	static public final String ACTION_DOWNLOAD = "com.mivorio.dev378700.app447192.AudioCache.action.DOWNLOAD";
	static public final String ACTION_DELETE = "com.mivorio.dev378700.app447192.AudioCache.action.DELETE";

	static public final String EXTRA_FILENAME = "com.mivorio.dev378700.app447192.extra.FILENAME";
	static public final String EXTRA_STATUS = "com.mivorio.dev378700.app447192.extra.STATUS";
	static public final String EXTRA_OVERWRITE = "com.mivorio.dev378700.app447192.extra.OVERWRITE";
	static public final String EXTRA_FROM_URI = "com.mivorio.dev378700.app447192.extra.FROM_URI";
	static public final String EXTRA_TO_PATH = "com.mivorio.dev378700.app447192.extra.TO_PATH";
	static public final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev378700.app447192.extra.ONLY_IF_CHANGED";
	static public final String EXTRA_AUTOPLAY = "com.mivorio.dev378700.app447192.extra.AUTOPLAY";
	static public final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev378700.app447192.extra.AUTOPLAY_INTENT";
	static public final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev378700.app447192.extra.MERGE_AND_DELETE";
	static public final String EXTRA_FILE = "com.mivorio.dev378700.app447192.extra.FILE";
	static public final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev378700.app447192.extra.ERROR_MESSAGE";

	/**
	 * Broadcast actions sent through LocalBroadcastManager, so only receivers in this process get
	 * them.
	 */
	static public final String STATUS_CHANGE = "com.mivorio.dev378700.app447192.AudioCache.broadcast.STATUS_CHANGE";
	static public final String SAVED = "com.mivorio.dev378700.app447192.AudioCache.broadcast.SAVED";
	static public final String ALREADY_IN_CACHE = "com.mivorio.dev378700.app447192.AudioCache.broadcast.ALREADY_IN_CACHE";
	static public final String LOADED = "com.mivorio.dev378700.app447192.AudioCache.broadcast.LOADED";
	static public final String CANCELLED = "com.mivorio.dev378700.app447192.AudioCache.broadcast.CANCELLED";
	static public final String ERROR = "com.mivorio.dev378700.app447192.AudioCache.broadcast.ERROR";
	static public final String DOWNLOADING = "com.mivorio.dev378700.app447192.AudioCache.broadcast.DOWNLOADING";
	static public final String DOWNLOADED = "com.mivorio.dev378700.app447192.AudioCache.broadcast.DOWNLOADED";
	static public final String DELETED = "com.mivorio.dev378700.app447192.AudioCache.broadcast.DELETED";

	/**
	 * The status is sent as the enum constant's name, and EXTRA_FILE carries the item key.
	 */
	void broadcastStatusChange(String key, CacheItem.CacheState status)
	{
		Intent intent = new Intent();
		intent.setAction(STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, key);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries an empty EXTRA_FILE and no message, so receivers cannot tell which item failed.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String key, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra(EXTRA_FILE, key);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloading(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Must match the channel created in onCreate. On Android 8 and later, notifications posted to
	 * an unknown channel are not shown.
	 */
	private static final String AUDIO_CACHE_CHANNEL_ID = "audio_cache";

	/**
	 * Built once and reused. Later callers change only the content text and progress, so the
	 * title, icon and ongoing flag set here apply to every download notification.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_CHANNEL_ID)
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
	 * ArraySet ignores duplicates, so adding a key twice still needs only one removal.
	 */
	private void addPendingDownload(String fromUri)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}

    /**
     * Every path returns START_NOT_STICKY, so the system does not recreate the service after it is
     * killed. onStartCommand therefore never receives a null intent from a restart.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();

		if (action.equals(ACTION_START))
		{
		}
		else if (action.equals(ACTION_SAVE_CACHE))
		{
			// Falls back to the current name. If both names are empty, startSaver does nothing.
			// With ONLY_IF_CHANGED set, the save happens only when lastChangeTime is later than
			// lastSaveTime.
			String cacheName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if (cacheName == null || cacheName.length() == 0)
			{
				if (currentFileName != null && currentFileName.length() > 0)
					cacheName = currentFileName;
			}
			if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasChangedSinceSave())
				saveCache(cacheName);
		}
		else if (action.equals(ACTION_LOAD_CACHE))
		{
			// Uses the same fallback as saving. loadCache ignores an empty name and a load already
			// in flight.
			String cacheName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if (cacheName == null || cacheName.length() == 0)
			{
				if (currentFileName != null && currentFileName.length() > 0)
				{
					cacheName = currentFileName;
				}
			}
			loadCache(cacheName);
		}
		else if (action.equals(ACTION_SET_ITEM))
		{
		}
		else if (action.equals(ACTION_DOWNLOAD))
		{
			String uriToDownload = intent.getStringExtra("com.mivorio.dev378700.app447192.extra.FROM_URI");
			// The OVERWRITE extra becomes download's invalidate argument. It is not passed on to
			// FileDownloader.
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev378700.app447192.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev378700.app447192.extra.AUTOPLAY", false);
			PendingIntent intentToSend = intent.getParcelableExtra("com.mivorio.dev378700.app447192.extra.AUTOPLAY_INTENT");
			download(uriToDownload, overwrite, autoPlay, intentToSend);
		}
		else if (action.equals(ACTION_DELETE))
		{
			String uriToDelete = intent.getStringExtra("com.mivorio.dev378700.app447192.extra.FROM_URI");
			deleteItem(uriToDelete);
		}
		else return START_NOT_STICKY;

		return START_NOT_STICKY;
	}

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must come first: registering receivers and sending any broadcast both need
        // broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		NetworkState.setContext(getApplicationContext());
		// The directory is static, so every AudioCacheMap places its files under "<app cache
		// dir>/audio".
		AudioCacheMap.directory = new File(getCacheDir(), "audio").getPath();
		// Channels exist only from Android 8 on. Creating a channel that already exists does not
		// reset the user's settings for it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(AUDIO_CACHE_CHANNEL_ID,
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Replaces the shared EMPTY sentinel with a real map, so the status listener below is
		// never attached to the shared instance.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
			currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
		currentCache.statusListener = statusCallback;
        // Each receiver is registered once per instance. A filter that lists CATEGORY_DEFAULT
        // still matches intents without any category, because an intent's categories only need to
        // be a subset of the filter's.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app447192.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev378700.app447192.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev378700.app447192.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev378700.app447192.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev378700.app447192.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
        }
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app447192.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev378700.app447192.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev378700.app447192.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, filter);
				// No save can be in flight for a freshly registered receiver, so the name is
				// reset.
				saveFileName = "";
			}
        }
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app447192.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev378700.app447192.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev378700.app447192.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev378700.app447192.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, filter);
				// Same reset for loads.
				loadingFileName = "";
			}
        }
        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app447192.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev378700.app447192.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev378700.app447192.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
			{
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
        }
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

	@Override
    public void onDestroy()
    {
        // Unregistering comes before saveIfChanged, so this instance never sees the result of that
        // last save.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saveFileName = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
        }

		// Must run before currentCache is cleared, because startSaver takes the current map and
		// registers it for the saver.
		saveIfChanged();

		if (currentCache != null)
		{
			// The map stays in the static registry, so its listeners are cleared to keep it from
			// calling into this destroyed service.
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;
        super.onDestroy();
    }

	/**
	 * Saves the current map under the current name only if something changed since the last
	 * successful save.
	 */
	private void saveIfChanged()
	{
		if (hasChangedSinceSave())
		{
			startSaver(currentFileName, currentCache);
		}
	}

	private void startSaver(String fileName, AudioCacheMap cacheMap)
	{
		// Skips empty names, a null map, and a save of the same name already in flight. For
		// example, two saveIfChanged calls for "a" before SAVED arrives start only one saver.
		if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(saveFileName))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The saver receives only the file name, so the map must be registered under that name
			// before the saver starts.
			putCacheMap(fileName, cacheMap);
			intent.putExtra(EXTRA_FILENAME, fileName);
			saveFileName = fileName;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	private boolean hasChangedSinceSave()
	{
		// Strictly greater: a change stamped in the same millisecond as a save counts as saved.
		return lastChangeTime > lastSaveTime;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new binder that wraps this service instance.
		return new ServiceBinder<>(this);
	}

	/**
	 * Returning true asks the system to call onRebind when clients bind again later.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Only called once all clients have unbound
		return true;
	}

    /**
     * Only one load is tracked at a time. Starting a load under a different name overwrites
     * loadingFileName, so the earlier load's CANCELLED, FILE_NOT_FOUND or ERROR result no longer
     * matches and is dropped.
     */
    final void loadCache(String fileName)
    {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, fileName);
			loadingFileName = fileName;
			startService(intent);
			// The pending name is cleared once its load has actually started.
			if (fileName.equals(pendingLoadFileName)) pendingLoadFileName = "";
		}
    }

	private void saveCache(String fileName)
	{
		startSaver(fileName, currentCache);
	}

    /**
     * Each of these setters does nothing when there is no current map, for example after
     * onDestroy.
     */
    public final void setItemProgress(String key, int progress)
	{
		if (currentCache != null) currentCache.setProgress(key, progress);
	}

    public final void setItemState(String key, CacheItem.CacheState state)
	{
		if (currentCache != null) currentCache.setState(key, state);
	}

    public final void setItemFlag(String key, boolean saved)
	{
		if (currentCache != null) currentCache.setSaved(key, saved);
	}

    public final void updateItem(String key, int progress, CacheItem.CacheState state)
	{
		if (currentCache != null) currentCache.update(key, progress, state);
	}

	/**
	 * Handles a null key and a null set, and returns false for both.
	 */
	final boolean isQueued(String sourceUri)
	{
		return pendingDownloads != null && sourceUri != null && pendingDownloads.contains(sourceUri);
	}

	/**
	 * Returns true when the key is already queued, when the file is already cached and present, or
	 * once the download is handed to FileDownloader. Returns false for no current map, an empty
	 * key, or no network connection.
	 */
	public final boolean download(String sourceUri, boolean invalidate, boolean autoPlay, PendingIntent intentToSend)
	{
		if (isQueued(sourceUri))
		{
			return true;
		}
		if (currentCache == null || sourceUri == null || sourceUri.length() <= 0) return false;
		// Possible grounds for skipping download
		if (!invalidate)
		{
			// If file is already in cache...
			if (currentCache.isInCache(sourceUri))
			{
				// Get file's path and make sure it exists
				String path = currentCache.getFilePath(sourceUri);
				// If the item is recorded but its file is gone, control falls through and the file
				// is downloaded again.
				if (new File(path).exists())
				{
					// We don't need to do anything. Update state.
        			currentCache.setState(sourceUri, CacheItem.CacheState.READY);
					broadcastAlreadyInCache(sourceUri, path);
					// A file already present still honours autoplay: the caller's PendingIntent is
					// fired right away.
					if (autoPlay && intentToSend != null)
					{
						try { intentToSend.send(); }
						catch (PendingIntent.CanceledException cex) { }
					}
					return true;
				}
			}
		}

		// The foreground notification starts before the hand-off and is balanced later by a
		// receiver's decrement.
		if (NetworkState.isConnected())
		{
			Notification note = getNotificationBuilder()
				.setContentText("")
				.build();
			startForegroundNotification(note);
			currentCache.setState(sourceUri, CacheItem.CacheState.QUEUED);

			// Create directory if necessary
			new File(currentCache.getDirectory()).mkdirs();

			// Assign the file name for this item
	        currentCache.setFileName(sourceUri, currentCache.makeFileName(sourceUri));

			// Hand the download to FileDownloader
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra(EXTRA_FROM_URI, sourceUri);
			intent.putExtra(EXTRA_TO_PATH, currentCache.getFilePath(sourceUri));
			intent.putExtra("com.mivorio.dev378700.app447192.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
			// Tags the download with the cache selected now. The receivers compare this tag with
			// currentFileName to choose between updating in place and using AudioCacheUpdater.
			intent.putExtra("com.mivorio.dev378700.app447192.extra.AUDIO_CACHE_FILENAME", currentFileName);
			intent.putExtra("com.mivorio.dev378700.app447192.extra.TIMESTAMP", System.currentTimeMillis());
			if (intentToSend != null) intent.putExtra(EXTRA_AUTOPLAY_INTENT, intentToSend);
			// The downloader is always told not to overwrite, whatever invalidate was.
			intent.putExtra(EXTRA_OVERWRITE, false);
			ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
			unacceptableMimeTypes.add("text/html");
			intent.putStringArrayListExtra("com.mivorio.dev378700.app447192.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(intent);
			// The key is added after startService. The DOWNLOADING broadcast adds it again, which
			// ArraySet ignores.
			addPendingDownload(sourceUri);
			return true;
		}
		return false;
	}

    public final String getCacheDirectory()
    {
		if (currentCache != null) return currentCache.getDirectory();
		else return "";
    }

	/**
	 * Only items in QUEUED or DOWNLOADING are cancelled. The outcome comes back as a
	 * FileDownloader CANCELLED broadcast.
	 */
	public final void cancelDownload(String sourceUri)
	{
		if (currentCache != null && sourceUri != null && sourceUri.length() > 0)
		{
			CacheItem.CacheState state = currentCache.getState(sourceUri);
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
			{
				Intent intent = new Intent("com.mivorio.dev378700.app447192.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, sourceUri);
				intent.putExtra("com.mivorio.dev378700.app447192.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev378700.app447192.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

    /**
     * Returns false when offline or when the item is not in the cache. Otherwise it returns true
     * as soon as deletion starts, or at once if the file is already absent. An empty stored path
     * also returns true without changing anything.
     */
    public final boolean deleteItem(final String sourceUri)
    {
		if (currentCache == null || sourceUri == null || sourceUri.length() <= 0 ||
			!NetworkState.isConnected() ||
			!currentCache.isInCache(sourceUri))
		{
			return false;
		}

		final String filePath = currentCache.getFilePath(sourceUri);
		if (filePath != null && filePath.length() > 0)
		{
			// Delete the file in the background
			if (new File(filePath).exists())
			{
				FileDeleteTask fdel = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
				{
					@Override
					public void onComplete(boolean success)
					{
						// The callback reads the currentCache field when it runs, not when the
						// task was created.
						if (success)
						{
							currentCache.setSaved(sourceUri, false);
							currentCache.setState(sourceUri, CacheItem.CacheState.READY);
							broadcastDeleted(sourceUri, filePath);
						}
						else
						{
							broadcastErrorMessage(sourceUri, getString(R.string.unable_to_delete_file, filePath));
						}
					}
				});
				fdel.execute(filePath);
			}
			else
			{
				// The file doesn't exist, so we succeeded
				currentCache.setSaved(sourceUri, false);
				currentCache.setState(sourceUri, CacheItem.CacheState.READY);
			}
		}

		return true;
    }

    public final CacheItem getItem(String key)
	{
		// Without a map, an empty item is returned instead of null.
		if (currentCache != null) return currentCache.getItem(key);
		else return CacheItem.emptyItem();
	}

    public final boolean hasItem(String key)
	{
		if (currentCache != null) return currentCache.hasItem(key);
		else return false;
	}

    public final boolean isInCache(String key)
	{
		if (currentCache != null) return currentCache.isInCache(key);
		else return false;
	}

    public final String getFilePath(String key)
	{
		if (currentCache != null) return currentCache.getFilePath(key);
		else return "";
	}

    public final String getItemTempPath(String key)
	{
		if (currentCache != null) return currentCache.getTempPath(key);
		else return "";
	}

    /**
     * A plain download: cached files are reused and there is no autoplay.
     */
    public final boolean downloadItem(final String sourceUri)
	{
		return download(sourceUri, false, false, null);
	}

	/**
	 * fileName must not be null, since length() is called on it. Names flagged as not found and
	 * the current name are skipped. The result arrives as an AudioCacheLoader broadcast with
	 * MERGE_AND_DELETE set.
	 */
	public final void mergeCache(String fileName)
	{
		if (fileName.length() > 0 && !isNotFound(this, fileName))
		{
			if (!fileName.equals(currentFileName))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra(EXTRA_FILENAME, fileName);
				intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
				startService(intent);
			}
		}
	}

	/**
	 * There are three cases. With no name selected yet, for example "" to "a", the unnamed map is
	 * merged into "a". From "a" to "b", "a" is saved first and "b" replaces it without merging.
	 * With no current map, it switches directly. Selecting the current name does nothing.
	 */
	public final void selectCache(final String fileName)
	{
		if (fileName.length() > 0)
		{
			if (currentCache != null)
			{
				if (fileName.equals(currentFileName)) return;
				if (currentFileName == null || currentFileName.length() <= 0)
				{
					switchCache(fileName, true);
					return;
				}
				// Save the current cache before switching
				saveCurrentCache();
			}
			switchCache(fileName, false);
		}
	}

	/**
	 * Registers the map under its name and starts a save of it. startSaver skips the save if one
	 * for this name is already in flight.
	 */
	private void saveCurrentCache()
	{
		putCacheMap(currentFileName, currentCache);
		saveCache(currentFileName);
	}

}
