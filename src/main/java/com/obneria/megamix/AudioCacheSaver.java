/*
 * Writes a cache map, received as a parcel extra, into a named file in app-private storage, then
 * broadcasts SAVED or ERROR carrying that filename.
 */
package com.obneria.megamix;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

// キャッシュマップをアプリ専用ファイルに書き出すサービス
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioCacheMap map = intent.getParcelableExtra("com.obneria.megamix.extra.AUDIO_CACHE");
		String filename = intent.getStringExtra("com.obneria.megamix.extra.FILENAME");
		Intent result = new Intent("com.obneria.megamix.AudioCacheSaver.broadcast.SAVED");
		// 項目ごとに uri, path, progress, status, completed の順。AudioCacheLoader が同じ順で読む
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				new FileOutputStream(new File(this.getFilesDir(), filename))))) {
			// A 4-byte entry count comes first, so an empty map yields a 4-byte file.
			out.writeInt(map.items.size());
			for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.path);
				out.writeInt(item.progress);
				out.writeUTF(item.status.name());
				out.writeBoolean(item.completed);
			}
		} catch (IOException e) {
			// A missing parent directory, as in no/such/dir.dat, makes FileOutputStream throw
			// FileNotFoundException, an IOException that lands here; setAction swaps only the
			// action.
			result.setAction("com.obneria.megamix.AudioCacheSaver.broadcast.ERROR");
		}
		result.addCategory("android.intent.category.DEFAULT");
		result.putExtra("com.obneria.megamix.extra.FILENAME", filename);
		this.sendBroadcast(result);
	}
}
