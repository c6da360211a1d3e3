/*
 * Uri-keyed contract for reading and updating cache records, naming download files and registering
 * one status listener; AudioCacheMap implements it in memory.
 */
package com.obneria.megamix;

// uri ごとのキャッシュ情報を持つもの
public interface AudioCacheStore {
	void setStatus(String uri, CacheStatus status);

	CacheStatus getStatus(String uri);

	void setProgress(String uri, int progress);

	void setProgressWithStatus(String uri, int progress, CacheStatus status);

	void setCompleted(String uri, boolean completed);

	void setPath(String uri, String path);

	String getFileName(String uri);

	String getPath(String uri);

	String getCacheDirectory();

	CacheItem getItem(String uri);

	boolean isCached(String uri);

	void setListener(AudioCacheListener listener);

	String generatePath(String uri);

	boolean contains(String uri);
}
