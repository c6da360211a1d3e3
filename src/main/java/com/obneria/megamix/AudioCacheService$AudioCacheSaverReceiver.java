package com.obneria.megamix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.obneria.megamix.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			String filename = intent.getStringExtra("com.obneria.megamix.extra.FILENAME");
			if (filename != null && filename.equals(this.service.savingFile)) {
				// SAVED, CANCELLED and ERROR all end the same way: the busy state is cleared, then
				// any load queued by queueFile starts. A failed save therefore still lets the
				// switch go ahead.
				this.service.broadcastSaved(filename);
				this.service.saving = false;
				this.service.savingFile = "";
				if (this.service.pendingLoadFile != null
						&& this.service.pendingLoadFile.length() > 0) {
					// loadingFile is cleared before loadCache runs, because loadCache ignores a
					// file equal to loadingFile.
					this.service.loadCache(this.service.pendingLoadFile);
					this.service.pendingLoadFile = "";
				}
			}
		} else if ("com.obneria.megamix.AudioCacheSaver.broadcast.CANCELLED"
				.equals(action)) {
			String filename = intent
					.getStringExtra("com.obneria.megamix.extra.FILENAME");
			if (filename != null && filename.equals(this.service.savingFile)) {
				this.service.broadcastCancelled(filename);
				this.service.saving = false;
				this.service.savingFile = "";
				if (this.service.pendingLoadFile != null
						&& this.service.pendingLoadFile.length() > 0) {
					this.service.loadCache(this.service.pendingLoadFile);
					this.service.pendingLoadFile = "";
				}
			}
		} else if ("com.obneria.megamix.AudioCacheSaver.broadcast.ERROR"
				.equals(action)) {
			String filename = intent
					.getStringExtra("com.obneria.megamix.extra.FILENAME");
			if (filename != null && filename.equals(this.service.savingFile)) {
				this.service.broadcastError();
				this.service.saving = false;
				this.service.savingFile = "";
				if (this.service.pendingLoadFile != null
						&& this.service.pendingLoadFile.length() > 0) {
					this.service.loadCache(this.service.pendingLoadFile);
					this.service.pendingLoadFile = "";
				}
			}
		}

	}
}
