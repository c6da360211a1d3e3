package com.obneria.megamix;

// 一つの uri のキャッシュ情報
public class CacheItem {
	String path = "";
	CacheStatus status = CacheStatus.NONE;
	int progress;
	boolean completed;

	// 未知の uri が返す空の項目
	public static CacheItem empty() {
		// This returns a fresh instance on each call, so changing it affects neither the map nor
		// other callers.
		return new CacheItem();
	}
}
