/*
 * Drives AudioCacheService under Robolectric against a local HttpServer, with ServiceRunner
 * standing in for Android so that started helper services run and broadcasts arrive. Each test
 * sends actions through onStartCommand or calls service methods directly, then settles until
 * nothing is pending. It then inspects the AudioCache.broadcast intents the service sent, the
 * files in private and cache storage, and the cache state. Server handlers count requests and
 * record the Accept header, so tests can prove when no fetch happened.
 */
package com.obneria.megamix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Served as /a.mp3 and compared byte for byte with the cached file, so its content need not be
	 * real audio.
	 */
	private static final byte[] AUDIO = "ID3 not really audio".getBytes();

	private final ServiceRunner runner = new ServiceRunner();
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	private HttpServer server;
	private String base;
	/**
	 * Written on server threads and read by the test thread, hence atomic and volatile.
	 */
	private final AtomicInteger audioRequests = new AtomicInteger();
	private volatile String acceptHeader;
	/**
	 * Holds /slow.mp3 mid-body until a test or tearDown counts it down.
	 */
	private final CountDownLatch slowRelease = new CountDownLatch(1);

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		this.controller = Robolectric.buildService(AudioCacheService.class).create();
		this.service = ((AudioCacheBinder) this.controller.get().onBind(new Intent())).getService();

		// Port 0 lets the system choose a free port, and base is built from the port actually
		// bound.
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool keeps a blocked /slow.mp3 handler from stalling other requests.
		this.server.setExecutor(Executors.newCachedThreadPool());
		this.server.createContext("/a.mp3", exchange -> {
			this.audioRequests.incrementAndGet();
			this.acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, AUDIO.length);
			exchange.getResponseBody().write(AUDIO);
			exchange.close();
		});
		this.server.createContext("/page.html", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
			// A length of 0 selects chunked encoding, so the body is sent without a declared size.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("<html></html>".getBytes());
			exchange.close();
		});
		// 最初の部分を送り、テストが離すまで残りを待つ
		this.server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 0);
			OutputStream body = exchange.getResponseBody();
			// Flushing the first 1000 bytes lets the client reach its copy loop and report
			// DOWNLOADING before the rest is released.
			body.write(new byte[1000]);
			body.flush();
			try {
				this.slowRelease.await();
				body.write(new byte[1000]);
			} catch (InterruptedException | IOException ignored) {
			}
			exchange.close();
		});
		this.server.start();
		this.base = "http://127.0.0.1:" + this.server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		// Releases a handler still waiting in /slow.mp3 so its thread can finish.
		this.slowRelease.countDown();
		this.server.stop(0);
	}

	/**
	 * Sends AudioCache.action.<action> with an optional extra straight to onStartCommand and
	 * returns its start mode.
	 */
	private int start(String action, String extra, String value) {
		Intent intent = new Intent("com.obneria.megamix.AudioCache.action." + action);
		if (extra != null) {
			intent.putExtra("com.obneria.megamix.extra." + extra, value);
		}
		return this.service.onStartCommand(intent, 0, 1);
	}

	// サービスが送った com.obneria.megamix.AudioCache.broadcast.<name>
	private List<Intent> sent(String name) {
		List<Intent> found = new ArrayList<>();
		// Robolectric records every broadcast sent so far, so indexes count from the start of the
		// test.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (("com.obneria.megamix.AudioCache.broadcast." + name).equals(intent.getAction())) {
				found.add(intent);
			}
		}
		return found;
	}

	private File privateFile(String name) {
		return new File(this.service.getFilesDir(), name);
	}

	@Test
	public void startRegistersReceiversAndDestroySavesLoadedCache() throws Exception {
		// 2 is START_NOT_STICKY; the started service has three receivers registered, and destroy
		// must unregister all of them.
		assertEquals(2, this.start("START", null, null));
		assertEquals(3, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
		this.start("LOAD_CACHE", "FILENAME", "kept.dat");
		this.runner.settle();
		this.service.setPath("http://example.com/x.mp3", "/x.mp3");

		this.controller.destroy();
		this.runner.settle();

		assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
		// More than 4 bytes means at least one entry followed the 4-byte count, so the entry set
		// after loading was saved to kept.dat.
		assertTrue(this.privateFile("kept.dat").length() > 4);
	}

	@Test
	public void saveCacheWritesNamedAndDefaultFile() throws Exception {
		this.start("SAVE_CACHE", "FILENAME", "named.dat");
		this.runner.settle();
		// An empty name makes the service fall back to com.obneria.megamix_cache.dat, as the
		// second SAVED broadcast shows.
		this.start("SAVE_CACHE", "FILENAME", "");
		this.runner.settle();

		assertEquals("named.dat", this.sent("SAVED").get(0).getStringExtra("com.obneria.megamix.extra.FILENAME"));
		assertEquals("com.obneria.megamix_cache.dat",
				this.sent("SAVED").get(1).getStringExtra("com.obneria.megamix.extra.FILENAME"));
		assertTrue(this.privateFile("named.dat").exists());
		assertTrue(this.privateFile("com.obneria.megamix_cache.dat").exists());
	}

	@Test
	public void loadCacheAnswersFromLoadedEntriesAndMissingFileLoadsEmpty() throws Exception {
		String uri = "http://example.com/a.mp3";
		this.service.setPath(uri, "/saved.mp3");
		this.service.setProgressWithStatus(uri, 40, CacheStatus.DOWNLOADING);
		this.start("SAVE_CACHE", "FILENAME", "c.dat");
		this.runner.settle();
		// Changing the path after saving proves that the next load replaces memory with the file's
		// contents.
		this.service.setPath(uri, "/changed.mp3");

		this.start("LOAD_CACHE", "FILENAME", "c.dat");
		this.runner.settle();
		assertEquals("c.dat", this.sent("LOADED").get(0).getStringExtra("com.obneria.megamix.extra.FILENAME"));
		assertEquals("/saved.mp3", this.service.getPath(uri));
		assertEquals(40, this.service.getItem(uri).progress);
		assertEquals(CacheStatus.DOWNLOADING, this.service.getStatus(uri));

		// A missing file still yields LOADED, with an empty map that drops the earlier uri.
		this.start("LOAD_CACHE", "FILENAME", "missing.dat");
		this.runner.settle();
		assertEquals(2, this.sent("LOADED").size());
		assertFalse(this.service.contains(uri));
	}

	@Test
	public void unwritableSaveAndUnreadableLoadBroadcastError() throws Exception {
		// The subdirectory does not exist, so the save fails with ERROR and sends no SAVED.
		this.start("SAVE_CACHE", "FILENAME", "no/such/dir.dat");
		this.runner.settle();
		assertEquals(1, this.sent("ERROR").size());
		assertTrue(this.sent("SAVED").isEmpty());

		// Garbage in bad.dat makes the load fail; the check after it shows that a failed load
		// leaves the current entries in place.
		Files.write(this.privateFile("bad.dat").toPath(), "not a cache".getBytes());
		this.service.setPath("http://example.com/a.mp3", "/a.mp3");
		this.start("LOAD_CACHE", "FILENAME", "bad.dat");
		this.runner.settle();
		assertEquals(2, this.sent("ERROR").size());
		assertTrue(this.sent("LOADED").isEmpty());
		assertTrue(this.service.contains("http://example.com/a.mp3"));
	}

	@Test
	public void queueFileSavesLoadedCacheBeforeLoadingAnother() throws Exception {
		// Queuing one.dat loads it, empty since the file is absent. Queuing two.dat must first
		// save one.dat with the new entry, then load two.dat, which drops that entry.
		this.service.queueFile("one.dat");
		this.runner.settle();
		this.service.setPath("http://example.com/a.mp3", "/a.mp3");

		this.service.queueFile("two.dat");
		this.runner.settle();

		assertEquals("one.dat", this.sent("SAVED").get(0).getStringExtra("com.obneria.megamix.extra.FILENAME"));
		assertEquals("two.dat", this.sent("LOADED").get(1).getStringExtra("com.obneria.megamix.extra.FILENAME"));
		assertTrue(this.privateFile("one.dat").exists());
		assertFalse(this.service.contains("http://example.com/a.mp3"));
	}

	@Test
	public void downloadFetchesOnceThenReportsAlreadyInCache() throws Exception {
		String uri = this.base + "/a.mp3";
		Intent intent = new Intent("com.obneria.megamix.AudioCache.action.DOWNLOAD");
		intent.putExtra("com.obneria.megamix.extra.FROM_URI", uri);
		intent.putExtra("com.obneria.megamix.extra.AUTOPLAY", true);
		this.service.onStartCommand(intent, 0, 1);
		this.runner.settle();

		assertEquals(1, this.sent("DOWNLOADING").size());
		List<String> statuses = new ArrayList<>();
		for (Intent change : this.sent("STATUS_CHANGE")) {
			statuses.add(change.getStringExtra("com.obneria.megamix.extra.STATUS"));
		}
		// Each transition appears once, in order, from QUEUED through DOWNLOADED.
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
		assertTrue(this.sent("DOWNLOADED").get(0).getBooleanExtra("com.obneria.megamix.extra.AUTOPLAY", false));
		assertEquals("audio/*", this.acceptHeader);
		assertTrue(this.service.isCached(uri));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(this.service.getPath(uri)).toPath()));

		// The same request again finds the completed file and answers ALREADY_IN_CACHE, with the
		// request count still 1.
		this.service.onStartCommand(intent, 0, 1);
		this.runner.settle();
		assertEquals(uri, this.sent("ALREADY_IN_CACHE").get(0).getStringExtra("com.obneria.megamix.extra.FROM_URI"));
		assertEquals(1, this.audioRequests.get());

		// OVERWRITE fetches again although the file is on disk
		assertTrue(this.service.download(uri, true, false));
		this.runner.settle();
		assertEquals(2, this.audioRequests.get());
	}

	@Test
	public void downloadErrorsLeaveNoFileAndNoStorageStartsNothing() throws Exception {
		String page = this.base + "/page.html";
		// page.html answers text/html, a rejected content type; missing.mp3 matches no server
		// context, so HttpServer returns 404.
		this.service.download(page, false, false);
		String missing = this.base + "/missing.mp3";
		this.service.download(missing, false, false);
		this.runner.settle();

		List<Intent> errors = this.sent("ERROR");
		// Errors arrive in request order because FileDownloader handles one intent at a time; FILE
		// holds the failing uri.
		assertEquals(page, errors.get(0).getStringExtra("com.obneria.megamix.extra.FILE"));
		assertTrue(errors.get(0).getStringExtra("com.obneria.megamix.extra.ERROR_MESSAGE").contains("text/html"));
		assertTrue(errors.get(1).getStringExtra("com.obneria.megamix.extra.ERROR_MESSAGE").contains("404"));
		assertEquals(CacheStatus.ERROR, this.service.getStatus(page));
		assertFalse(new File(this.service.getPath(page)).exists());
		assertFalse(new File(this.service.getPath(missing)).exists());

		// With storage unmounted, download returns false before any request reaches the server.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(this.service.download(this.base + "/a.mp3", false, false));
		assertEquals(0, this.audioRequests.get());
	}

	@Test
	public void cancelDownloadStopsRunningAndQueuedDownloads() throws Exception {
		String uri = this.base + "/slow.mp3";
		this.service.download(uri, false, false);
		this.runner.startServices();
		// Polls up to 500 times at 10 ms, about 5 seconds, idling the main looper so the worker's
		// DOWNLOADING broadcast can update the status.
		for (int i = 0; i < 500 && this.service.getStatus(uri) != CacheStatus.DOWNLOADING; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(CacheStatus.DOWNLOADING, this.service.getStatus(uri));

		// 一つ目が終わるまで二つ目は QUEUED のまま待つ
		String queued = this.base + "/a.mp3";
		this.service.download(queued, false, false);
		// Delivering the second start now matters: a start clears an earlier cancel for its uri,
		// so the cancels below must come after it.
		this.runner.startServices();

		this.service.cancelDownload(uri);
		this.service.cancelDownload(queued);
		// Delivers both CANCEL intents to FileDownloader's onStartCommand while its worker is
		// still blocked.
		this.runner.startServices();
		// Releasing the server lets the blocked read return, after which the copy loop sees the
		// cancel and stops.
		this.slowRelease.countDown();
		this.runner.settle();

		assertEquals(CacheStatus.CANCELLED, this.service.getStatus(uri));
		assertFalse(new File(this.service.getPath(uri)).exists());
		assertEquals(CacheStatus.CANCELLED, this.service.getStatus(queued));
		// The queued download was cancelled before its turn, so /a.mp3 was never requested.
		assertEquals(0, this.audioRequests.get());
	}

	@Test
	public void deleteRemovesCachedFile() throws Exception {
		String uri = "http://example.com/a.mp3";
		// Places a real file at the path the service would generate and marks it completed, as a
		// finished download would.
		File file = new File(this.service.generatePath(uri));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), AUDIO);
		this.service.setPath(uri, file.getPath());
		this.service.setCompleted(uri, true);

		this.start("DELETE", "FROM_URI", uri);
		this.runner.settle();

		assertEquals(file.getPath(), this.sent("DELETED").get(0).getStringExtra("com.obneria.megamix.extra.TO_PATH"));
		assertFalse(file.exists());
		assertEquals(CacheStatus.READY, this.service.getStatus(uri));
		assertFalse(this.service.isCached(uri));
		// An uncached uri has nothing to delete, so deleteCachedFile returns false.
		assertFalse(this.service.deleteCachedFile("http://example.com/other.mp3"));
	}

	@Test
	public void cacheMapSurvivesParcel() {
		AudioCacheMap map = new AudioCacheMap();
		map.setPath("http://example.com/a.mp3", "/a.mp3");
		map.setCompleted("http://example.com/a.mp3", true);
		map.setProgressWithStatus("http://example.com/b.ogg", 30, CacheStatus.QUEUED);
		Parcel parcel = Parcel.obtain();
		map.writeToParcel(parcel, 0);
		// Rewinds the parcel so createFromParcel reads from the first written value.
		parcel.setDataPosition(0);

		AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
		assertEquals("/a.mp3", copy.getPath("http://example.com/a.mp3"));
		assertTrue(copy.isCached("http://example.com/a.mp3"));
		assertEquals(CacheStatus.QUEUED, copy.getStatus("http://example.com/b.ogg"));
		assertEquals(30, copy.getItem("http://example.com/b.ogg").progress);
	}
}
