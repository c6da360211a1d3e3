package com.obneria.megamix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.obneria.megamix.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			String fromUri = intent
					.getStringExtra("com.obneria.megamix.extra.FROM_URI");
			// Only uris already in the cache are updated, so broadcasts for downloads this service
			// did not queue are ignored. This assumes cache is non-null, which no longer holds
			// once onDestroy has run.
			if (fromUri != null && fromUri.length() > 0 && this.service.cache.contains(fromUri)) {
				String toPath = intent
						.getStringExtra("com.obneria.megamix.extra.TO_PATH");
				this.service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
				this.service.broadcastDownloading(fromUri, toPath);
			}
		}

		// This is a separate if rather than else-if; the actions cannot overlap, so at most one
		// branch runs.
		if ("com.obneria.megamix.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			String fromUri = intent.getStringExtra("com.obneria.megamix.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && this.service.cache.contains(fromUri)) {
				String toPath = intent.getStringExtra("com.obneria.megamix.extra.TO_PATH");
				// The entry is marked completed before its status changes, so anything reacting to
				// the DOWNLOADED status sees the entry as cached.
				this.service.cache.setCompleted(fromUri, true);
				this.service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
				boolean autoplay = intent.getBooleanExtra(
						"com.obneria.megamix.extra.AUTOPLAY", false);
				this.service.broadcastDownloaded(fromUri, toPath, autoplay);
			}
		} else if ("com.obneria.megamix.FileDownloader.broadcast.CANCELLED"
				.equals(action)) {
			String fromUri = intent
					.getStringExtra("com.obneria.megamix.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && this.service.cache.contains(fromUri)) {
				this.service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
			}
		} else if ("com.obneria.megamix.FileDownloader.broadcast.ERROR"
				.equals(action)) {
			String fromUri = intent.getStringExtra("com.obneria.megamix.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && this.service.cache.contains(fromUri)) {
				this.service.cache.setStatus(fromUri, CacheStatus.ERROR);
				String errorMessage = intent
						.getStringExtra("com.obneria.megamix.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					this.service.broadcastErrorMessage(fromUri, errorMessage);
				} else {
					this.service.broadcastError();
				}
			}
		}

	}
}
