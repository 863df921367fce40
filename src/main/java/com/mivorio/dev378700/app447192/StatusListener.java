package com.mivorio.dev378700.app447192;

/**
 * Told by an AudioCacheMap of every change to one of its items.
 */
public interface StatusListener
{
	void onStatusChanged(String key, CacheItem.CacheState status);
}
