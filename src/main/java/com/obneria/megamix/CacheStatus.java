/*
 * Per-uri cache states, saved by name, so renaming a constant breaks saved files.
 */
package com.obneria.megamix;

// キャッシュ項目の状態
public enum CacheStatus {
	NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
}
