/*
 * Receives a uri's new status; AudioCacheMap calls it only on real changes.
 */
package com.obneria.megamix;

// キャッシュ項目の状態変化を受け取る
public interface AudioCacheListener {
	void onStatusChanged(String uri, CacheStatus status);
}
