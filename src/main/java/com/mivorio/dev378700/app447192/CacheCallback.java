package com.mivorio.dev378700.app447192;

/**
 * Marks the download cache (AudioCacheService) as the screens hold it.
 */
public interface CacheCallback
{
}
