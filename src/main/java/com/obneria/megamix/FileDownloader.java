/*
 * Downloads one uri per request into a target file on the IntentService worker, broadcasting
 * DOWNLOADING and then DOWNLOADED, ERROR or CANCELLED, each with the FROM_URI. Cancellation
 * crosses threads through a concurrent set: onStartCommand adds uris on the main thread, and the
 * worker checks the set before fetching, between reads and at the end.
 */
package com.obneria.megamix;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// uri をファイルにダウンロードするサービス。CANCEL はワーカーを待たずに受け付ける
public class FileDownloader extends IntentService {
	// CANCEL された uri。ワーカーはこれを見て中断する
	private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String fromUri = intent.getStringExtra("com.obneria.megamix.extra.FROM_URI");
		// CANCEL never reaches the worker queue, so it takes effect even while the worker is busy
		// with this uri or another one.
		if ("com.obneria.megamix.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			this.cancelled.add(fromUri);
			return START_NOT_STICKY;
		}
		// A new request clears an earlier cancel so it is not aborted at once; to stop a request,
		// a cancel must arrive after that request's own start command.
		this.cancelled.remove(fromUri);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fromUri = intent.getStringExtra("com.obneria.megamix.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.obneria.megamix.extra.TO_PATH");
		File file = new File(toPath);
		// An existing file is reused unless OVERWRITE is set, and reuse goes straight to
		// DOWNLOADED.
		boolean fetch = intent.getBooleanExtra("com.obneria.megamix.extra.OVERWRITE", false) || !file.exists();
		if (fetch && !this.cancelled.contains(fromUri)) {
			this.sendBroadcast(this.result("com.obneria.megamix.FileDownloader.broadcast.DOWNLOADING", fromUri)
					.putExtra("com.obneria.megamix.extra.TO_PATH", toPath));
			try {
				URLConnection connection = new URL(fromUri).openConnection();
				String accept = intent.getStringExtra("com.obneria.megamix.extra.ACCEPT_HEADER");
				if (accept != null) {
					connection.setRequestProperty("Accept", accept);
				}
				if (connection instanceof HttpURLConnection) {
					HttpURLConnection http = (HttpURLConnection) connection;
					if (http.getResponseCode() >= 400) {
						throw new IOException("HTTP " + http.getResponseCode() + " " + http.getResponseMessage());
					}
				}
				String type = connection.getContentType();
				ArrayList<String> unacceptable = intent
						.getStringArrayListExtra("com.obneria.megamix.extra.UNACCEPTABLE_MIME_TYPES");
				// Parameters are stripped before comparing, so text/html; charset=utf-8 matches an
				// entry of text/html.
				if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
					throw new IOException("Unacceptable content type: " + type);
				}
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
					byte[] buffer = new byte[8192];
					int n;
					// The cancel check comes before each 8192-byte read, so a cancel ends the copy
					// once the current read returns; the streams close normally and the CANCELLED
					// branch below runs.
					while (!this.cancelled.contains(fromUri) && (n = in.read(buffer)) >= 0) {
						out.write(buffer, 0, n);
					}
				}
			} catch (IOException e) {
				// Partial output is deleted on any failure, including an HTTP status of 400 or
				// above and a rejected content type.
				file.delete();
				this.sendBroadcast(this.result("com.obneria.megamix.FileDownloader.broadcast.ERROR", fromUri)
						.putExtra("com.obneria.megamix.extra.ERROR_MESSAGE", e.getMessage()));
				return;
			}
		}
		// remove both tests and clears the flag; a cancel that arrives after the copy has finished
		// still turns the result into CANCELLED.
		if (this.cancelled.remove(fromUri)) {
			// 途中まで書いたファイルを消す
			if (fetch) {
				file.delete();
			}
			this.sendBroadcast(this.result("com.obneria.megamix.FileDownloader.broadcast.CANCELLED", fromUri));
			return;
		}
		this.sendBroadcast(this.result("com.obneria.megamix.FileDownloader.broadcast.DOWNLOADED", fromUri)
				.putExtra("com.obneria.megamix.extra.TO_PATH", toPath)
				.putExtra("com.obneria.megamix.extra.AUTOPLAY",
						intent.getBooleanExtra("com.obneria.megamix.extra.AUTOPLAY", false)));
	}

	// FROM_URI 付きの結果ブロードキャスト
	private Intent result(String action, String fromUri) {
		return new Intent(action).addCategory("android.intent.category.DEFAULT")
				.putExtra("com.obneria.megamix.extra.FROM_URI", fromUri);
	}
}
