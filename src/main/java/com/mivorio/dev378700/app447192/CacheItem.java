package com.mivorio.dev378700.app447192;

/**
 * One entry of an AudioCacheMap, keyed there by the source URI. fileName is the name of the
 * downloaded file inside the map's directory, and cached tells that the file has been saved.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		READY,
		CANCELLED,
		ERROR,
		STOPPED,
		PLAYING,
		STREAMING,
		PAUSED
	}

	public CacheState state = CacheState.NONE;
	public String fileName = "";
	public boolean cached;
	public int progress;

	static CacheItem emptyItem()
	{
		return new CacheItem();
	}
}
