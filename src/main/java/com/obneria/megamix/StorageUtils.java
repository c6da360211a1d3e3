/*
 * Checks that external storage, where AudioCacheMap places downloads, is mounted read-write.
 */
package com.obneria.megamix;

import android.os.Environment;

public final class StorageUtils {
	// 外部ストレージがマウントされているか
	public static boolean isAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
