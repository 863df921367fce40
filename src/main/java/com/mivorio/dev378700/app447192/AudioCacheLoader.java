package com.mivorio.dev378700.app447192;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads a cache file of the app's private storage into the map registered under its name, or
 * into a new map that it registers, and answers LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result = "ERROR";
		if (fileName != null && fileName.length() > 0)
		{
			if (!getFileStreamPath(fileName).exists())
			{
				result = "FILE_NOT_FOUND";
			}
			else
			{
				AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
				if (cacheMap == null)
					cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				try
				{
					cacheMap.read(this, fileName);
					AudioCacheService.putCacheMap(fileName, cacheMap);
					result = "LOADED";
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		Intent reply = new Intent("com.mivorio.dev378700.app447192.AudioCacheLoader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		reply.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
