/*
 * Runs as an Android service that keeps a map of cache entries keyed by source uri and hands the
 * heavy work to three other services: a downloader, a saver and a loader, each started by an
 * intent. Their results come back as app-internal broadcasts. Three nested receivers turn these
 * into status changes on the map and into this service's own broadcasts. Saving and loading are
 * chained through the pending fields: queueFile first saves the loaded cache under its file name,
 * and the saver receiver then starts the load that was waiting. The store methods forward to the
 * map and fall back to NONE, empty strings, an empty item or false once onDestroy has dropped it.
 */
package com.obneria.megamix;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

// 音声キャッシュの保存・読み込み・ダウンロードを管理するサービス
public class AudioCacheService extends Service implements AudioCacheStore {
	private final Handler handler = new Handler();

	/**
	 * A null receiver means it is not registered; onCreate registers only null ones and onDestroy
	 * nulls them again, so no receiver is registered twice or unregistered twice.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	
	/**
	 * Stored by setListener; the map's own listener is set separately in onCreate and by the
	 * loader receiver.
	 */
	AudioCacheListener listener;
	/**
	 * Replaced wholesale when the loader receiver gets LOADED, and set to null in onDestroy, which
	 * is why every forwarding method checks it first.
	 */
	AudioCacheStore cache;
	
	boolean saving;
	/**
	 * File of the save in flight, or "" when none; saveCache skips a repeat request for this name,
	 * and the saver receiver accepts only results whose FILENAME equals it.
	 */
	String savingFile;
	
	boolean loading;
	/**
	 * File of the load in flight, or ""; works the same way for loadCache and the loader receiver.
	 */
	String loadingFile;
	
	// 保存が終わったら読み込むファイル
	String pendingLoadFile = "";
	// 読み込み済みキャッシュのファイル名。終了時や切り替え時にここへ保存する
	String pendingSaveFile = "";

	public AudioCacheService() {
		super();
		
		// Creating the map here means cache is not null even before onCreate runs.
		this.cache = new AudioCacheMap();
	}

	@Override
	public void onCreate() {
		// 未設定または既定のインスタンスなら新しいマップを作る
		if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
			this.cache = new AudioCacheMap();
		}
		
		// キャッシュの状態変化を受け取る
		this.cache.setListener(new ServiceCacheListener(this));
		
		if (this.downloaderReceiver == null) {
			// One receiver covers all four downloader outcomes. The DEFAULT category lets
			// broadcasts that carry it match, and the service's own broadcasts below add it in the
			// same way.
			IntentFilter filter = new IntentFilter("com.obneria.megamix.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.obneria.megamix.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.obneria.megamix.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.obneria.megamix.FileDownloader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.downloaderReceiver = new FileDownloaderReceiver(this);
			this.registerAppReceiver(this.downloaderReceiver, filter);
		}
		
		if (this.saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obneria.megamix.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.obneria.megamix.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.obneria.megamix.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.saverReceiver = new AudioCacheSaverReceiver(this);
			this.registerAppReceiver(this.saverReceiver, filter);
			// The saving state is reset only when the receiver is first created, so a second
			// onCreate on a live instance keeps a save in flight.
			this.saving = false;
			this.savingFile = "";
		}
		
		if (this.loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obneria.megamix.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.obneria.megamix.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.obneria.megamix.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.loaderReceiver = new AudioCacheLoaderReceiver(this);
			this.registerAppReceiver(this.loaderReceiver, filter);
			this.loading = false;
			this.loadingFile = "";
		}
	}

	// アプリ内部からのブロードキャストだけを受け取るよう登録する
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From TIRAMISU on, a runtime receiver can be marked RECEIVER_NOT_EXPORTED so that only
		// broadcasts from this app reach it; earlier versions have no such flag and use the plain
		// overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so no late result can touch the map after it is
		// dropped below.
		if (this.downloaderReceiver != null) {
			this.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if (this.saverReceiver != null) {
			this.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.saving = false;
			this.savingFile = "";
		}
		if (this.loaderReceiver != null) {
			this.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loading = false;
			this.loadingFile = "";
		}
		// This must run before cache is nulled, because saveCache does nothing without a map.
		// savingFile was just cleared, so an earlier save of the same name cannot block it. It
		// does nothing if no cache file has been loaded, since pendingSaveFile is then "".
		this.saveCache(this.pendingSaveFile);
		if (this.cache != null) {
			// Detaches the map's listener so it no longer calls back into a destroyed service.
			this.cache.setListener(null);
		}

		this.cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the action string; START and SET_ITEM only start the service, and unknown
		// actions do nothing.
		String action = intent.getAction();
		if (action.equals("com.obneria.megamix.AudioCache.action.START")) {
			// 何もしない
		} else if (action.equals("com.obneria.megamix.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.obneria.megamix.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				// A missing or empty FILENAME extra falls back to a fixed default name; LOAD_CACHE
				// below does the same.
				filename = "com.obneria.megamix_cache.dat";
			}
			this.saveCache(filename);
		} else if (action.equals("com.obneria.megamix.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.obneria.megamix.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = "com.obneria.megamix_cache.dat";
			}
			this.loadCache(filename);
		} else if (action.equals("com.obneria.megamix.AudioCache.action.SET_ITEM")) {
			// 何もしない
		} else if (action.equals("com.obneria.megamix.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.obneria.megamix.extra.FROM_URI");
			// Both flags default to false when the extras are absent.
			boolean overwrite = intent.getBooleanExtra("com.obneria.megamix.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.obneria.megamix.extra.AUTOPLAY", false);
			this.download(fromUri, overwrite, autoplay );
		} else if (action.equals("com.obneria.megamix.AudioCache.action.DELETE")) {
			this.deleteCachedFile(intent.getStringExtra("com.obneria.megamix.extra.FROM_URI"));
		}
		
		// The system does not restart this service after it kills the process.
		return START_NOT_STICKY;
	}

	// キャッシュを保存する
	private void saveCache(String filename) {
		// Does nothing for an empty name, a null map, or a name already being saved. Example:
		// while "a.dat" is saving, saveCache("a.dat") is skipped. saveCache("b.dat") starts a
		// second save and sets savingFile to "b.dat", so the saver receiver then ignores the
		// result for "a.dat".
		if (filename != null && filename.length() > 0) {
			if (this.cache != null) {
				if (!filename.equals(this.savingFile)) {
					// The whole map travels as a parcelable extra, so the cast requires the store
					// to be an AudioCacheMap.
					Intent saveIntent = new Intent(this, AudioCacheSaver.class);
					saveIntent.putExtra("com.obneria.megamix.extra.AUDIO_CACHE",
							(AudioCacheMap) this.cache);
					saveIntent.putExtra("com.obneria.megamix.extra.FILENAME", filename);
					this.saving = true;
					this.savingFile = filename;
					this.startService(saveIntent);
				}
			}
		}
	}

	// ローダーサービスでキャッシュを読み込む
	final void loadCache(String filename) {
		// Follows the same rules as saveCache: an empty name, a null map or a name already loading
		// is a no-op.
		if (filename != null && filename.length() > 0) {
			if (this.cache != null) {
				if (!filename.equals(this.loadingFile)) {
					Intent loadIntent = new Intent(this, AudioCacheLoader.class);
					loadIntent.putExtra("com.obneria.megamix.extra.FILENAME", filename);
					this.loading = true;
					this.loadingFile = filename;
					this.startService(loadIntent);
					
					// 当該ファイルが読み込み保留中ならクリアする
					if (filename.equals(this.pendingLoadFile)) {
						this.pendingLoadFile = "";
					}
				}
			}
		}
	}

	// 別のキャッシュが読み込まれていれば先に保存してから読み込む
	public final void queueFile(String filename) {
		// Example: if "a.dat" is loaded, queueFile("b.dat") sets pendingLoadFile to "b.dat" and
		// saves "a.dat". Any saver result for "a.dat" then loads "b.dat". queueFile("a.dat") loads
		// nothing and clears the pending load. If no file is loaded yet, the load starts at once.
		if (filename != null && filename.length() > 0) {
			if (this.pendingSaveFile == null || this.pendingSaveFile.length() == 0) {
				this.loadCache(filename);
			} else {
				if (!filename.equals(this.pendingSaveFile)) {
					this.pendingLoadFile = filename;
					// If a save of this file is already in flight, saveCache skips it, but the
					// pending load still runs when that save reports back.
					this.saveCache(this.pendingSaveFile);
				} else {
					this.pendingLoadFile = "";
				}
			}
		}
	}

	// ダウンロード中の場合はキャンセルする
	public final void cancelDownload(String fromUri) {
		// Only a QUEUED or DOWNLOADING entry is cancelled; any other status, or a null map, is
		// ignored. The status becomes CANCELLED only later, when the downloader broadcasts
		// CANCELLED.
		if (this.cache != null && fromUri != null && fromUri.length() > 0) {
			CacheStatus status = this.cache.getStatus(fromUri);
			// A queued or running download is cancelled.
			if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
				Intent cancelIntent = new Intent("com.obneria.megamix.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
				cancelIntent.putExtra("com.obneria.megamix.extra.FROM_URI", fromUri);
				this.startService(cancelIntent);
			}
		}
	}

	// キャッシュ済みのファイルを削除する
	public final boolean deleteCachedFile(String fromUri) {
		// The result says whether the entry was cached when called, not whether the file was
		// removed. Deletion runs asynchronously in FileDeleteTask with its callback, and false is
		// also returned when storage is unavailable.
		boolean result;
		if (this.cache != null && fromUri != null && fromUri.length() > 0 && StorageUtils.isAvailable()) {
			result = this.cache.isCached(fromUri);
			if (result) {
				String path = this.cache.getPath(fromUri);
				if (path != null && path.length() > 0) {
					File file = new File(path);
					// If the file is already gone, there is nothing to delete, so the entry is
					// reset at once to not completed and READY.
					if (file.exists()) {
						new FileDeleteTask(new FileDeleteCallback(this, fromUri, path)).execute(path);
					} else {
						this.cache.setCompleted(fromUri, false);
						this.cache.setStatus(fromUri, CacheStatus.READY);
					}
				}
			}
		} else {
			result = false;
		}
		
		return result;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder that wraps this service.
		return new AudioCacheBinder(this);
	}

	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.obneria.megamix.AudioCache.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		// A FILE extra is always set, even with no file to name, so receivers reading it do not
		// get null.
		intent.putExtra("com.obneria.megamix.extra.FILE", "");
		this.sendBroadcast(intent);
	}
	
	final void broadcastErrorForFile(String file) {
		Intent intent = new Intent();
		intent.setAction("com.obneria.megamix.AudioCache.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.obneria.megamix.extra.FILE", file);
		this.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String file, String message) {
		Intent intent = new Intent();
		intent.setAction("com.obneria.megamix.AudioCache.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.obneria.megamix.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.obneria.megamix.extra.FILE", file);
		this.sendBroadcast(intent);
	}

	final void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.obneria.megamix.AudioCache.broadcast.SAVED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.obneria.megamix.extra.FILENAME", filename);
		this.sendBroadcast(intent);
	}
	
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.obneria.megamix.AudioCache.broadcast.LOADED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.obneria.megamix.extra.FILENAME", filename);
		this.sendBroadcast(intent);
	}
	
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.obneria.megamix.AudioCache.broadcast.CANCELLED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.obneria.megamix.extra.FILENAME", filename);
		this.sendBroadcast(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks Android to call onRebind on later binds instead of onBind.
		return true;
	}

	@Override
	public final void setStatus(String uri, CacheStatus status) {
		if (this.cache != null) {
			this.cache.setStatus(uri, status);
		}
	}

	@Override
	public final CacheStatus getStatus(String uri) {
		// Once onDestroy has dropped the map, the status reads as NONE and the setters above do
		// nothing.
		return this.cache != null ? this.cache.getStatus(uri) : CacheStatus.NONE;
	}

	@Override
	public final void setProgress(String uri, int progress) {
		if (this.cache != null) {
			this.cache.setProgress(uri, progress);
		}
	}

	@Override
	public final void setProgressWithStatus(String uri, int progress, CacheStatus status) {
		if (this.cache != null) {
			this.cache.setProgressWithStatus(uri, progress, status);
		}
	}

	@Override
	public final void setCompleted(String uri, boolean completed) {
		if (this.cache != null) {
			this.cache.setCompleted(uri, completed);
		}
	}

	@Override
	public final void setPath(String uri, String path) {
		if (this.cache != null) {
			this.cache.setPath(uri, path);
		}
	}

	@Override
	public final String getFileName(String uri) {
		return this.cache != null ? this.cache.getFileName(uri) : "";
	}

	@Override
	public final String getPath(String uri) {
		return this.cache != null ? this.cache.getPath(uri) : "";
	}

	@Override
	public final String getCacheDirectory() {
		return this.cache != null ? this.cache.getCacheDirectory() : "";
	}

	@Override
	public final CacheItem getItem(String uri) {
		return this.cache != null ? this.cache.getItem(uri) : CacheItem
				.empty();
	}

	@Override
	public final boolean isCached(String uri) {
		return this.cache != null ? this.cache.isCached(uri) : false;
	}

	// start the downloader service for the uri, or report it as already cached
	public final boolean download(String fromUri, boolean overwrite, boolean autoPlayAfterDownload) {
		// Returns false for a null map, an empty uri or missing storage. It returns true when it
		// reports the file as already cached or starts the downloader.
		if (this.cache == null || fromUri == null || fromUri.length() <= 0) {
			return false;
		}
		
		// Reuse needs three things: no overwrite, an entry marked cached, and its file still on
		// disk. If the file was removed, this falls through to a fresh download.
		if (!overwrite && this.cache.isCached(fromUri)) {
			String cachedPath = this.cache.getPath(fromUri);
			File cachedFile = new File(cachedPath);
			if (cachedFile.exists()) {
				this.cache.setStatus(fromUri, CacheStatus.READY);
				Intent alreadyIntent = new Intent();
				alreadyIntent.setAction("com.obneria.megamix.AudioCache.broadcast.ALREADY_IN_CACHE");
				alreadyIntent.addCategory("android.intent.category.DEFAULT");
				alreadyIntent.putExtra("com.obneria.megamix.extra.FROM_URI", fromUri);
				alreadyIntent.putExtra("com.obneria.megamix.extra.TO_PATH", cachedPath);
				alreadyIntent.putExtra("com.obneria.megamix.extra.AUTOPLAY", autoPlayAfterDownload);
				this.sendBroadcast(alreadyIntent);
				return true;
			}
		}

		// Without storage the status is left unchanged and nothing starts.
		if (!StorageUtils.isAvailable()) {
			return false;
		} else {
			this.cache.setStatus(fromUri, CacheStatus.QUEUED);
			// Makes sure the cache directory exists before the downloader writes into it; the
			// mkdirs result is not checked.
			new File(this.cache.getCacheDirectory()).mkdirs();
			String generatedPath = this.cache.generatePath(fromUri);
			// The generated path is stored in the map first and read back for TO_PATH, so the map
			// and the downloader agree on the target file.
			this.cache.setPath(fromUri, generatedPath);
			Intent downloadIntent = new Intent(this, FileDownloader.class);
			downloadIntent.putExtra("com.obneria.megamix.extra.FROM_URI", fromUri);
			downloadIntent.putExtra("com.obneria.megamix.extra.TO_PATH", this.cache.getPath(fromUri));
			downloadIntent.putExtra("com.obneria.megamix.extra.ACCEPT_HEADER", "audio/*");
			downloadIntent.putExtra("com.obneria.megamix.extra.AUTOPLAY", autoPlayAfterDownload);
			// With OVERWRITE the downloader fetches the uri again even when the file is on disk.
			downloadIntent.putExtra("com.obneria.megamix.extra.OVERWRITE", overwrite);
			ArrayList<String> unacceptableTypes = new ArrayList<>();
			unacceptableTypes.add("text/html");
			downloadIntent.putStringArrayListExtra("com.obneria.megamix.extra.UNACCEPTABLE_MIME_TYPES",
					unacceptableTypes);
			this.startService(downloadIntent);
		}
		return true;
	}

	final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction("com.obneria.megamix.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.obneria.megamix.extra.FROM_URI", fromUri);
		intent.putExtra("com.obneria.megamix.extra.TO_PATH", toPath);
		intent.putExtra("com.obneria.megamix.extra.AUTOPLAY", autoplay);
		this.sendBroadcast(intent);
	}

	final void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.obneria.megamix.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.obneria.megamix.extra.FROM_URI", fromUri);
		intent.putExtra("com.obneria.megamix.extra.TO_PATH", toPath);
		this.sendBroadcast(intent);
	}

	final void broadcastStatusChange(String file, CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction("com.obneria.megamix.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory("android.intent.category.DEFAULT");
		// The status is sent as its enum name, so a receiver can turn it back with
		// CacheStatus.valueOf.
		intent.putExtra("com.obneria.megamix.extra.STATUS", status.name());
		intent.putExtra("com.obneria.megamix.extra.FILE", file);
		this.sendBroadcast(intent);
	}

	@Override
	public final void setListener(AudioCacheListener listener) {
		this.listener = listener;
	}
	
	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.obneria.megamix.AudioCache.broadcast.DELETED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.obneria.megamix.extra.FROM_URI", fromUri);
		intent.putExtra("com.obneria.megamix.extra.TO_PATH", toPath);
		this.sendBroadcast(intent);
	}
	
	@Override
	public final String generatePath(String uri) {
		return this.cache != null ? this.cache.generatePath(uri) : "";
	}

	@Override
	public final boolean contains(String uri) {
		return this.cache != null ? this.cache.contains(uri) : false;
	}

	/**
	 * Every branch ignores a uri that the current map does not contain, so results for entries
	 * missing after a cache swap change nothing. It reads service.cache without a null check.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public FileDownloaderReceiver(AudioCacheService service) {
			super();
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.obneria.megamix.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.obneria.megamix.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && this.service.cache.contains(fromUri)) {
					String toPath = intent
							.getStringExtra("com.obneria.megamix.extra.TO_PATH");
					this.service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
					this.service.broadcastDownloading(fromUri, toPath);
				}
			}

			if ("com.obneria.megamix.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.obneria.megamix.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && this.service.cache.contains(fromUri)) {
					String toPath = intent.getStringExtra("com.obneria.megamix.extra.TO_PATH");
					// A finished download marks the entry completed and DOWNLOADED, then reports
					// the uri, path and autoplay flag it received.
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
					// A cancel only updates the status; no broadcast of this service follows.
					this.service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
				}
			} else if ("com.obneria.megamix.FileDownloader.broadcast.ERROR"
					.equals(action)) {
				String fromUri = intent.getStringExtra("com.obneria.megamix.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && this.service.cache.contains(fromUri)) {
					// With an error message, the broadcast names the uri. Without one,
					// broadcastError sends no uri at all.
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

	/**
	 * Saved, cancelled and error results all clear the saving state and start any pending load, so
	 * a queued switch goes ahead even when the save failed. Results for any name other than
	 * savingFile are ignored.
	 */
	public static class AudioCacheSaverReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public AudioCacheSaverReceiver(AudioCacheService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.obneria.megamix.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.obneria.megamix.extra.FILENAME");
				if (filename != null && filename.equals(this.service.savingFile)) {
					// The outcome is broadcast before the saving state is cleared.
					this.service.broadcastSaved(filename);
					this.service.saving = false;
					this.service.savingFile = "";
					if (this.service.pendingLoadFile != null
							&& this.service.pendingLoadFile.length() > 0) {
						// loadCache clears pendingLoadFile itself when it starts a load. The extra
						// clear below also covers the case where it skipped because that file was
						// already loading.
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

	/**
	 * On LOADED, the map from the intent replaces the service's map, and its file name becomes
	 * pendingSaveFile, the name that queueFile and onDestroy save back to. Cancelled and error
	 * results leave the previous map and pendingSaveFile in place.
	 */
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public AudioCacheLoaderReceiver(AudioCacheService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.obneria.megamix.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.obneria.megamix.extra.FILENAME");
				if (filename != null && filename.equals(this.service.loadingFile)) {
					this.service.pendingSaveFile = filename;
					// The entries of the previous map are dropped here, and its listener is not
					// carried over, so one is attached to the new map below.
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
}
