/*
 * Runs AudioCacheService under Robolectric as a scripted client. The steps property holds
 * semicolon-separated steps, each an action word with an optional argument. QUEUE and CANCEL call
 * service methods, and any other word becomes an AudioCache.action intent. After every step
 * ServiceRunner settles and new AudioCache broadcasts are printed; at the end the cache entries
 * are listed before destroy.
 */
package com.obneria.megamix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;
import java.util.Map;

// README の起動: Robolectric 上で AudioCacheService を動かし、-Dsteps="..." の手順をクライアントとして実行する
@RunWith(RobolectricTestRunner.class)
public class AudioCacheStart {
	private final ServiceRunner runner = new ServiceRunner();
	/**
	 * Count of recorded broadcasts already examined, so each settle prints only new ones.
	 */
	private int printed;

	@Test
	public void run() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		AudioCacheService service = ((AudioCacheBinder) controller.get().onBind(new Intent())).getService();
		System.out.println("cache files: " + service.getFilesDir());
		System.out.println("downloads: " + service.getCacheDirectory());

		for (String step : System.getProperty("steps", "START").split(";")) {
			// The limit of 2 keeps any spaces inside the argument, and a bare word gets an empty
			// argument.
			String[] words = step.trim().split("\\s+", 2);
			String argument = words.length > 1 ? words[1] : "";
			System.out.println("> " + step.trim());
			if (words[0].equals("QUEUE")) {
				service.queueFile(argument);
			} else if (words[0].equals("CANCEL")) {
				service.cancelDownload(argument);
			} else {
				Intent intent = new Intent("com.obneria.megamix.AudioCache.action." + words[0]);
				// Words ending in _CACHE, such as SAVE_CACHE, take a FILENAME; every other action
				// takes a FROM_URI.
				intent.putExtra(words[0].endsWith("_CACHE") ? "com.obneria.megamix.extra.FILENAME"
						: "com.obneria.megamix.extra.FROM_URI", argument);
				service.onStartCommand(intent, 0, 1);
			}
			this.settleAndPrint();
		}

		// Reads the service's cache field as an AudioCacheMap to list each uri's status and path.
		for (Map.Entry<String, CacheItem> entry : ((AudioCacheMap) service.cache).items.entrySet()) {
			System.out.println(entry.getKey() + ": " + entry.getValue().status + " " + entry.getValue().path);
		}
		System.out.println("> destroy");
		controller.destroy();
		this.settleAndPrint();
	}

	// Android の役を済ませ、その間に届いた AudioCache.broadcast.* を表示する
	private void settleAndPrint() throws Exception {
		this.runner.settle();
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		for (; this.printed < sent.size(); this.printed++) {
			Intent intent = sent.get(this.printed);
			if (intent.getAction().startsWith("com.obneria.megamix.AudioCache.broadcast.")) {
				// 41 is the length of com.obneria.megamix.AudioCache.broadcast., so only a name
				// such as LOADED remains; 26 likewise strips com.obneria.megamix.extra. from each
				// key.
				StringBuilder line = new StringBuilder(intent.getAction().substring(41));
				for (String key : intent.getExtras().keySet()) {
					line.append(' ').append(key.substring(26)).append('=').append(intent.getExtras().get(key));
				}
				System.out.println(line);
			}
		}
	}
}
