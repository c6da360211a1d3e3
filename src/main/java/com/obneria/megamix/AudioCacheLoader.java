/*
 * Reads a cache map back from a file in app-private storage and broadcasts it as LOADED, or as
 * ERROR when the file is bad. Both outcomes carry the requested FILENAME, so a receiver knows
 * which load finished.
 */
package com.obneria.megamix;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

// AudioCacheSaver が書いたファイルからキャッシュマップを読み込むサービス
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.obneria.megamix.extra.FILENAME");
		AudioCacheMap map = new AudioCacheMap();
		Intent result = new Intent("com.obneria.megamix.AudioCacheLoader.broadcast.LOADED")
				.putExtra("com.obneria.megamix.extra.AUDIO_CACHE", map);
		File file = new File(this.getFilesDir(), filename);
		// まだ無いファイルは空のキャッシュとして読み込む
		if (file.exists()) {
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
				// The leading count drives the loop, so a count of zero or below yields an empty
				// map.
				for (int n = in.readInt(); n > 0; n--) {
					String uri = in.readUTF();
					map.setPath(uri, in.readUTF());
					// Java evaluates arguments left to right, so progress is read before status,
					// which matches the order the writer used.
					map.setProgressWithStatus(uri, in.readInt(), CacheStatus.valueOf(in.readUTF()));
					map.setCompleted(uri, in.readBoolean());
				}
			} catch (IOException | IllegalArgumentException e) {
				// The ERROR intent carries no map, so entries read before a truncated file or an
				// unknown status name are dropped.
				result = new Intent("com.obneria.megamix.AudioCacheLoader.broadcast.ERROR");
			}
		}
		result.addCategory("android.intent.category.DEFAULT");
		result.putExtra("com.obneria.megamix.extra.FILENAME", filename);
		this.sendBroadcast(result);
	}
}
