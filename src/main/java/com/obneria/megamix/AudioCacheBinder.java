/*
 * Binder returned from binding that hands the client the AudioCacheService it wraps, for direct
 * method calls.
 */
package com.obneria.megamix;

import android.os.Binder;

// バインドしたクライアントにサービスを渡す
public class AudioCacheBinder extends Binder {
	private final AudioCacheService service;

	public AudioCacheBinder(AudioCacheService service) {
		this.service = service;
	}

	public AudioCacheService getService() {
		return this.service;
	}
}
