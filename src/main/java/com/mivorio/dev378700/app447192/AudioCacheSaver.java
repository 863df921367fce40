package com.mivorio.dev378700.app447192;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under a cache file name to that file of the app's private storage
 * and answers SAVED or ERROR. It is started with startForegroundService, so it runs in the
 * foreground.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * The notification of the saver and the updater, on the channel AudioCacheService creates.
	 */
	static Notification getNotification(Context context)
	{
		return new NotificationCompat.Builder(context, "audio_cache")
			.setContentTitle(context.getString(R.string.app_name))
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.setOngoing(true)
			.build();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(R.id.audio_cache_file_notification, getNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
		String result = "ERROR";
		if (cacheMap != null)
		{
			try
			{
				cacheMap.write(this, fileName);
				result = "SAVED";
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		Intent reply = new Intent("com.mivorio.dev378700.app447192.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
