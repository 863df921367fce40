package com.mivorio.dev378700.app447192;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items keyed by source URI. Every change to an item is told to statusListener. Past
 * capacity the oldest item is dropped and its file deleted, which is told to deleteListener.
 * The service, the loader, the saver and the updater use a map from different threads, so its
 * methods are synchronized.
 */
public class AudioCacheMap
{
	public interface CacheDeleteListener
	{
		void onDeleted(String key, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Where downloaded files go, shared by all maps. AudioCacheService sets it in onCreate.
	 */
	static String directory = "";

	public CacheDeleteListener deleteListener;
	public StatusListener statusListener;

	private final int capacity;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(int capacity, CacheDeleteListener deleteListener)
	{
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	public synchronized boolean hasItem(String key)
	{
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		if (item != null) return item;
		else return CacheItem.emptyItem();
	}

	public synchronized CacheItem.CacheState getState(String key)
	{
		return getItem(key).state;
	}

	public synchronized boolean isInCache(String key)
	{
		CacheItem item = items.get(key);
		return item != null && item.cached;
	}

	public synchronized void setState(String key, CacheItem.CacheState state)
	{
		CacheItem item = obtain(key);
		item.state = state;
		changed(key, item);
	}

	public synchronized void setSaved(String key, boolean saved)
	{
		CacheItem item = obtain(key);
		item.cached = saved;
		changed(key, item);
	}

	public synchronized void setProgress(String key, int progress)
	{
		CacheItem item = obtain(key);
		item.progress = progress;
		changed(key, item);
	}

	public synchronized void update(String key, int progress, CacheItem.CacheState state)
	{
		CacheItem item = obtain(key);
		item.progress = progress;
		item.state = state;
		changed(key, item);
	}

	public synchronized void setFileName(String key, String fileName)
	{
		obtain(key).fileName = fileName;
	}

	public String getDirectory()
	{
		return directory;
	}

	/**
	 * The hash of the URI keeps apart two URIs that end in the same name, e.g.
	 * "http://host/a/track.mp3" gives "1b2c3d4e_track.mp3".
	 */
	public String makeFileName(String uri)
	{
		return Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
	}

	/**
	 * The path of the item's file in the directory, or "" when it has no file name. A name that
	 * is not a key is taken as a file name in the directory.
	 */
	public synchronized String getFilePath(String key)
	{
		CacheItem item = items.get(key);
		String name = item != null ? item.fileName : key;
		if (name == null || name.length() <= 0) return "";
		return new File(directory, name).getPath();
	}

	/**
	 * The file FileFetcher writes while the item downloads.
	 */
	public synchronized String getTempPath(String key)
	{
		String path = getFilePath(key);
		if (path.length() > 0) return path + FileFetcher.TEMP_SUFFIX;
		else return "";
	}

	/**
	 * Items of the other map replace items of this map under the same key.
	 */
	public void merge(AudioCacheMap other)
	{
		Map<String, CacheItem> otherItems;
		synchronized (other)
		{
			otherItems = new LinkedHashMap<>(other.items);
		}
		synchronized (this)
		{
			items.putAll(otherItems);
			trim();
		}
	}

	/**
	 * Writes the items as JSON to the named file in the app's private storage.
	 */
	synchronized void write(Context context, String fileName) throws IOException
	{
		OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		try
		{
			JSONObject json = new JSONObject();
			for (Map.Entry<String, CacheItem> entry : items.entrySet())
			{
				CacheItem item = entry.getValue();
				json.put(entry.getKey(), new JSONObject()
					.put("fileName", item.fileName)
					.put("state", item.state.name())
					.put("cached", item.cached)
					.put("progress", item.progress));
			}
			out.write(json.toString().getBytes("UTF-8"));
		}
		catch (JSONException e)
		{
			throw new IOException(e.getMessage());
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * Reads the named file of the app's private storage. Items already in this map are newer than
	 * those in the file, so they are kept.
	 */
	synchronized void read(Context context, String fileName) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = context.openFileInput(fileName);
		try
		{
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) bytes.write(buffer, 0, count);
		}
		finally
		{
			in.close();
		}
		try
		{
			JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			Iterator<String> keys = json.keys();
			while (keys.hasNext())
			{
				String key = keys.next();
				if (items.containsKey(key)) continue;
				JSONObject itemJson = json.getJSONObject(key);
				CacheItem item = new CacheItem();
				item.fileName = itemJson.optString("fileName");
				item.state = CacheItem.CacheState.valueOf(itemJson.optString("state", "NONE"));
				item.cached = itemJson.optBoolean("cached");
				item.progress = itemJson.optInt("progress");
				items.put(key, item);
			}
			trim();
		}
		catch (JSONException | IllegalArgumentException e)
		{
			throw new IOException(e.getMessage());
		}
	}

	private CacheItem obtain(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
			trim();
		}
		return item;
	}

	private void changed(String key, CacheItem item)
	{
		if (statusListener != null) statusListener.onStatusChanged(key, item.state);
	}

	/**
	 * Drops the oldest items past capacity and deletes their files.
	 */
	private void trim()
	{
		Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
		while (items.size() > capacity && it.hasNext())
		{
			String key = it.next().getKey();
			String path = getFilePath(key);
			it.remove();
			File file = new File(path);
			if (path.length() > 0 && file.exists())
			{
				boolean success = file.delete();
				if (deleteListener != null) deleteListener.onDeleted(key, path, success);
			}
		}
	}
}
