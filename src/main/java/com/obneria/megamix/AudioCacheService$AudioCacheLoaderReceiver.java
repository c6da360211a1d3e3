package com.obneria.megamix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.obneria.megamix.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("com.obneria.megamix.extra.FILENAME");
			// Results for files other than the one currently loading are ignored. Stale or
			// repeated broadcasts therefore cannot replace the cache.
			if (filename != null && filename.equals(this.service.loadingFile)) {
				// From here on, the loaded file is where the cache is saved on switch or on
				// destroy.
				this.service.pendingSaveFile = filename;
				// The service's map is replaced by the one the loader sent. If that extra is
				// missing, the setListener call below throws.
				this.service.cache = (AudioCacheMap) intent.getParcelableExtra("com.obneria.megamix.extra.AUDIO_CACHE");
				if (filename.equals(this.service.pendingLoadFile)) {
					this.service.pendingLoadFile = "";
				}
				this.service.cache.setListener(new ReceiverCacheListener(this));
				this.service.broadcastLoaded(filename);
				this.service.loading = false;
				this.service.loadingFile = "";
			}
		} else if ("com.obneria.megamix.AudioCacheLoader.broadcast.CANCELLED"
				.equals(action)) {
			String filename = intent.getStringExtra("com.obneria.megamix.extra.FILENAME");
			if (filename != null && filename.equals(this.service.loadingFile)) {
				this.service.broadcastCancelled(filename);
				this.service.loading = false;
				this.service.loadingFile = "";
			}
		} else if ("com.obneria.megamix.AudioCacheLoader.broadcast.ERROR"
				.equals(action)) {
			String filename = intent.getStringExtra("com.obneria.megamix.extra.FILENAME");
			if (filename != null && filename.equals(this.service.loadingFile)) {
				this.service.broadcastError();
				this.service.loading = false;
				this.service.loadingFile = "";
			}
		}

	}
}
