package com.mivorio.dev378700.app447192;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks a download as done in a cache file other than the one AudioCacheService has selected:
 * the map registered under that name, else the file read into a new map, gets the item KEY
 * downloaded at PATH and is written back. It answers SAVED or ERROR with all the extras of the
 * request, so KEY, PATH and the autoplay extras travel back.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.getNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.mivorio.dev378700.app447192.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev378700.app447192.extra.KEY");
		String path = intent.getStringExtra("com.mivorio.dev378700.app447192.extra.PATH");
		String result = "ERROR";
		if (fileName != null && fileName.length() > 0 && key != null && path != null)
		{
			try
			{
				AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
				if (cacheMap == null)
				{
					cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
					if (getFileStreamPath(fileName).exists())
						cacheMap.read(this, fileName);
				}
				cacheMap.setFileName(key, new File(path).getName());
				cacheMap.setSaved(key, true);
				cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
				cacheMap.write(this, fileName);
				result = "SAVED";
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		Intent reply = new Intent("com.mivorio.dev378700.app447192.AudioCacheUpdater.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
