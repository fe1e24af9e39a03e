/*
 * Robolectric tests for the audio cache service, its downloader, loader and saver, and its
 * in-memory map, run against a local HTTP server on a free port. A shared receiver records every
 * local broadcast in received. await drives each flow: it runs every service the code under test
 * started, delivers queued broadcasts by idling the main looper, and polls for the wanted action.
 * Each test builds its service with newService, which keeps the controller for teardown and
 * re-registers the receiver behind the service's own. Cache files live in the app's file
 * directory, so tests that touch them use their own filenames.
 */
package com.telnoria.sholawat_nissa_sabyan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telnoria.sholawat_nissa_sabyan.CacheItem.CacheItemStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String PKG = "com.telnoria.sholawat_nissa_sabyan.";
	/**
	 * Broadcast actions of the cache, downloader, loader and saver, written out as strings.
	 */
	private static final String CANCELLED_BROADCAST = PKG + "AudioCache.broadcast.CANCELLED";
	private static final String DOWNLOADER_PROGRESS = PKG + "FileDownloader.broadcast.PROGRESS";
	private static final String DOWNLOADER_CANCELLED = PKG + "FileDownloader.broadcast.CANCELLED";
	private static final String LOADER_ERROR = PKG + "AudioCacheLoader.broadcast.ERROR";
	private static final String SAVER_CANCELLED = PKG + "AudioCacheSaver.broadcast.CANCELLED";

	/**
	 * 20000 bytes of a repeating counting pattern, so a byte-for-byte comparison catches a copy
	 * that is cut short or shifted.
	 */
	private static final byte[] AUDIO = new byte[20000];

	static {
		for (int i = 0; i < AUDIO.length; i++)
			AUDIO[i] = (byte) i;
	}

	/**
	 * Opened once the slow handler has sent its headers, so the cancel test knows the transfer is
	 * under way.
	 */
	private final CountDownLatch slowStarted = new CountDownLatch(1);
	/**
	 * Filled on the main looper by receiver and emptied only by the tests; await searches the
	 * whole list, so an older matching broadcast still counts.
	 */
	private final List<Intent> received = new ArrayList<Intent>();
	/**
	 * Every service built by newService, destroyed in tearDown.
	 */
	private final List<ServiceController<AudioCacheService>> services = new ArrayList<ServiceController<AudioCacheService>>();
	private HttpServer server;
	private String base;
	private Application app;
	private LocalBroadcastManager broadcasts;
	/**
	 * Snapshot of the download notification, taken at the latest progress broadcast.
	 */
	private Notification progressNotification;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
			// Runs right after the service's own receiver has updated the notification.
			if (DOWNLOADER_PROGRESS.equals(intent.getAction()))
				progressNotification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				 .getNotification(R.id.audio_download_notification);
		}
	};

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		broadcasts = LocalBroadcastManager.getInstance(app);
		listen();
		// Port 0 lets the system choose a free port; base records the port it chose.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path under /audio/ returns the same bytes as audio/mpeg.
		server.createContext("/audio/", exchange -> respond(exchange, "audio/mpeg", AUDIO));
		// An HTML answer, which the service must reject.
		server.createContext("/page.html", exchange -> respond(exchange, "text/html; charset=utf-8", "<html></html>".getBytes()));
		// Writes 1000 chunks of 1 KiB with 10 ms pauses, about ten seconds in all, so a download
		// is still running when the test cancels it.
		server.createContext("/slow/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 1 << 20);
			slowStarted.countDown();
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < 1000; i++) {
					out.write(new byte[1024]);
					out.flush();
					Thread.sleep(10);
				}
			} catch (IOException | InterruptedException e) {
			}
		});
		// A thread pool lets the slow response run alongside other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		for (ServiceController<AudioCacheService> service : services)
			service.destroy();
		broadcasts.unregisterReceiver(receiver);
		// Stops with no delay, which also closes any slow response still open.
		server.stop(0);
	}

	/**
	 * Sends the whole body with its exact length and then closes the stream.
	 */
	private static void respond(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private void listen() {
		IntentFilter filter = new IntentFilter();
		for (String action : Arrays.asList(AudioCacheService.DOWNLOADING_BROADCAST, AudioCacheService.DOWNLOADED_BROADCAST,
		 AudioCacheService.ALREADY_IN_CACHE_BROADCAST, AudioCacheService.DELETED_BROADCAST, AudioCacheService.ERROR_BROADCAST,
		 AudioCacheService.SAVED_BROADCAST, AudioCacheService.LOADED_BROADCAST, CANCELLED_BROADCAST,
		 DOWNLOADER_PROGRESS, DOWNLOADER_CANCELLED, LOADER_ERROR, SAVER_CANCELLED))
			filter.addAction(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Re-registered after each service so that this receiver comes after the service's ones.
		broadcasts.unregisterReceiver(receiver);
		broadcasts.registerReceiver(receiver, filter);
	}

	/**
	 * Creates the service without starting it; the controller is kept so tearDown can destroy it.
	 */
	private AudioCacheService newService() {
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		services.add(controller);
		listen();
		return controller.get();
	}

	/**
	 * Runs the started services and delivers broadcasts until one with this action arrives.
	 */
	@SuppressWarnings("unchecked")
	private Intent await(String action) throws Exception {
		// Gives up after at most 500 rounds with a 10 ms sleep each, about five seconds plus the
		// work done.
		for (int n = 0; n < 500; n++) {
			Intent started;
			// Each started intent is built into the IntentService that its component names and is
			// handled at once on this thread, so services started by other services also run
			// within the same round.
			while ((started = shadowOf(app).getNextStartedService()) != null)
				Robolectric.buildIntentService((Class<? extends IntentService>) Class.forName(started.getComponent().getClassName()), started)
				 .create().handleIntent().destroy();
			// Local broadcasts are queued on the main looper; idling it delivers them to receiver.
			shadowOf(getMainLooper()).idle();
			// Searches all of received, so a match from earlier in the test counts too.
			for (Intent intent : received)
				if (action.equals(intent.getAction()))
					return intent;
			Thread.sleep(10);
		}
		throw new AssertionError("No broadcast " + action);
	}

	@Test
	public void downloadActionDownloadsThenReportsAlreadyInCache() throws Exception {
		AudioCacheService service = newService();
		String url = base + "/audio/one.mp3";
		Intent download = new Intent(AudioCacheService.DOWNLOAD_ACTION).putExtra(AudioCacheService.FROM_URI_EXTRA, url);
		service.onStartCommand(download, 0, 1);

		assertEquals(url, await(AudioCacheService.DOWNLOADED_BROADCAST).getStringExtra(AudioCacheService.FROM_URI_EXTRA));
		// Found even though it came before DOWNLOADED, because await searches every recorded
		// broadcast.
		assertEquals(service.getFilePath(url), await(AudioCacheService.DOWNLOADING_BROADCAST).getStringExtra(AudioCacheService.TO_PATH_EXTRA));
		// The last progress snapshot shows the file name and full progress: 20000 of 20000 bytes.
		assertEquals(service.getFileName(url), progressNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(AUDIO.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals(AUDIO.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
		assertTrue(service.isReady(url));

		// Cleared so the next await cannot match broadcasts from the first request.
		received.clear();
		service.onStartCommand(download, 0, 2);
		assertEquals(service.getFilePath(url), await(AudioCacheService.ALREADY_IN_CACHE_BROADCAST).getStringExtra(AudioCacheService.TO_PATH_EXTRA));
		// Nothing is downloading, so no download notification stays in the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void boundApiDownloadsAndAnswersFromCache() throws Exception {
		AudioCacheService service = newService();
		// onBind returns a ServiceBinder, and its service is used through the AudioCacheApi
		// interface.
		AudioCacheApi api = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
		String url = base + "/audio/two.ogg";
		assertTrue(api.downloadFile(url));
		await(AudioCacheService.DOWNLOADED_BROADCAST);

		File file = new File(api.getFilePath(url));
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
		// Cached files sit directly inside the cache directory.
		assertEquals(api.getCacheDirectory(), file.getParent());
		assertEquals(file.getName(), api.getFileName(url));
		assertTrue(api.isCached(url));
		assertTrue(api.isReady(url));
		assertEquals(CacheItemStatus.DOWNLOADED, api.getItem(url).status);
		// A URL that was never requested is not cached.
		assertFalse(api.isCached(base + "/audio/other.mp3"));

		received.clear();
		assertTrue(api.downloadFile(url));
		await(AudioCacheService.ALREADY_IN_CACHE_BROADCAST);
	}

	@Test
	public void htmlAnswerGivesError() throws Exception {
		AudioCacheService service = newService();
		String url = base + "/page.html";
		// Served as text/html, which ends the download in ERROR and leaves no file behind.
		service.downloadFile(url);

		await(AudioCacheService.ERROR_BROADCAST);
		assertEquals(CacheItemStatus.ERROR, service.getItem(url).status);
		assertFalse(service.isReady(url));
		assertFalse(new File(service.getFilePath(url)).exists());
	}

	@Test
	public void cancelDownloadStopsRunningDownload() throws Exception {
		AudioCacheService service = newService();
		String url = base + "/slow/three.mp3";
		service.downloadFile(url);
		// Takes the downloader intent that the service started, so await will not run it.
		final Intent download = shadowOf(app).getNextStartedService();
		final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
		// onHandleIntent blocks for the whole slow transfer, so it runs on its own thread.
		Thread thread = new Thread(() -> downloader.onHandleIntent(download));
		thread.start();
		// Waits until the server is sending, so the cancel lands in the middle of the transfer.
		assertTrue(slowStarted.await(5, TimeUnit.SECONDS));

		service.cancelDownload(url);
		// The cancel request is the next started intent; it goes to the downloader instance
		// already running rather than to a new one.
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		// Waits up to five seconds for the transfer to stop.
		thread.join(5000);

		assertEquals(url, await(DOWNLOADER_CANCELLED).getStringExtra(AudioCacheService.FROM_URI_EXTRA));
		assertEquals(CacheItemStatus.CANCELLED, service.getItem(url).status);
		assertFalse(new File(service.getFilePath(url)).exists());
	}

	@Test
	public void deleteActionDeletesCachedFile() throws Exception {
		AudioCacheService service = newService();
		String url = base + "/audio/four.mp3";
		service.downloadFile(url);
		await(AudioCacheService.DOWNLOADED_BROADCAST);
		File file = new File(service.getFilePath(url));
		assertTrue(file.exists());

		// DELETE_ACTION broadcasts the path of the file it removed.
		service.onStartCommand(new Intent(AudioCacheService.DELETE_ACTION).putExtra(AudioCacheService.FROM_URI_EXTRA, url), 0, 2);
		assertEquals(file.getPath(), await(AudioCacheService.DELETED_BROADCAST).getStringExtra(AudioCacheService.TO_PATH_EXTRA));
		assertFalse(file.exists());
		assertFalse(service.isReady(url));
	}

	@Test
	public void savedCacheComesBackOnSwitchFile() throws Exception {
		String name = "save-load.cache";
		AudioCacheService service = newService();
		service.switchFile(name);
		await(AudioCacheService.ERROR_BROADCAST); // a new cache file is not found
		service.setItemFlag("k", true);
		service.setItemSizeAndStatus("k", 42, CacheItemStatus.DOWNLOADED);

		// ONLY_IF_CHANGED still saves, because the two item updates changed the map.
		service.onStartCommand(new Intent(AudioCacheService.SAVE_CACHE_ACTION).putExtra(AudioCacheService.ONLY_IF_CHANGED_EXTRA, true), 0, 1);
		assertEquals(name, await(AudioCacheService.SAVED_BROADCAST).getStringExtra(AudioCacheService.FILENAME_EXTRA));
		assertTrue(app.getFileStreamPath(name).exists());

		// Switch away, forget the map in memory, and switch back: it is read from the file.
		received.clear();
		service.switchFile("save-load-other.cache");
		// Switching away saves the current cache first; received was just cleared, so this SAVED
		// broadcast comes from that save.
		await(AudioCacheService.SAVED_BROADCAST);
		AudioCacheService.registerCache(name, null);
		service.switchFile(name);
		assertEquals(name, await(AudioCacheService.LOADED_BROADCAST).getStringExtra(AudioCacheService.FILENAME_EXTRA));
		// The item's flag, size and status all come back from the file.
		assertTrue(service.isReady("k"));
		assertEquals(42, service.getItem("k").size);
		assertEquals(CacheItemStatus.DOWNLOADED, service.getItem("k").status);
	}

	@Test
	public void loadCacheActionReadsCurrentFile() throws Exception {
		String name = "load-action.cache";
		AudioCacheService service = newService();
		service.switchFile(name);
		await(AudioCacheService.ERROR_BROADCAST); // a new cache file is not found
		// Capacity 8 with no listener; the file is written directly, so only a reload from disk
		// can make k ready.
		AudioCacheMap stored = new AudioCacheMap(8, null);
		stored.setItemFlag("k", true);
		stored.writeTo(app.getFileStreamPath(name));

		received.clear();
		// LOAD_CACHE_ACTION carries no filename; it reads the file the service last switched to.
		service.onStartCommand(new Intent(AudioCacheService.LOAD_CACHE_ACTION), 0, 1);
		await(AudioCacheService.LOADED_BROADCAST);
		assertTrue(service.isReady("k"));
	}

	@Test
	public void requestLoadIfNotFoundMergesAndDeletesOtherFile() throws Exception {
		String other = "merge-other.cache";
		File otherFile = app.getFileStreamPath(other);
		// The other file holds old and the current map gets new, so the merged result must show
		// both.
		AudioCacheMap stored = new AudioCacheMap(8, null);
		stored.setItemFlag("old", true);
		stored.writeTo(otherFile);
		AudioCacheService service = newService();
		service.switchFile("merge-current.cache");
		await(AudioCacheService.ERROR_BROADCAST); // a new cache file is not found
		service.setItemFlag("new", true);

		// The other file's items merge into the current map, and the LOADED broadcast names the
		// other file.
		service.requestLoadIfNotFound(other);
		assertEquals(other, await(AudioCacheService.LOADED_BROADCAST).getStringExtra(AudioCacheService.FILENAME_EXTRA));
		assertTrue(service.isReady("old"));
		assertTrue(service.isReady("new"));
		// The other file's map is no longer registered.
		assertNull(AudioCacheService.getCache(other));
		// The file is deleted asynchronously, so the test polls for up to about five seconds.
		for (int n = 0; n < 500 && otherFile.exists(); n++)
			Thread.sleep(10);
		assertFalse(otherFile.exists());
	}

	@Test
	public void downloadForAnotherCacheFileIsWrittenToThatFile() throws Exception {
		AudioCacheService service = newService();
		service.switchFile("update-a.cache");
		String url = base + "/audio/five.mp3";
		// Queued while update-a is the current file.
		service.downloadFile(url);
		service.switchFile("update-b.cache"); // before the download runs

		await(AudioCacheService.DOWNLOADED_BROADCAST);
		AudioCacheMap stored = new AudioCacheMap(8, null);
		// The finished item was written to update-a's file, not to the current one.
		stored.readFrom(app.getFileStreamPath("update-a.cache"));
		assertTrue(stored.isReady(url));
		assertEquals(CacheItemStatus.DOWNLOADED, stored.getItemStatus(url));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(stored.getFilePath(url)).toPath()));
		// The map for update-b never saw the URL.
		assertFalse(service.isCached(url));
	}

	@Test
	public void corruptCacheFileGivesError() throws Exception {
		// Truncated JSON that the loader cannot parse.
		Files.write(app.getFileStreamPath("corrupt.cache").toPath(), "[{\"key\": ".getBytes());
		AudioCacheService service = newService();
		service.switchFile("corrupt.cache");

		// The loader's own error names the file; the service then broadcasts its general error.
		assertEquals("corrupt.cache", await(LOADER_ERROR).getStringExtra(AudioCacheService.FILENAME_EXTRA));
		await(AudioCacheService.ERROR_BROADCAST);
	}

	@Test
	public void saverStoppedBeforeWritingAnswersCancelled() throws Exception {
		// Registers an empty map under the name so the saver has something to write.
		AudioCacheService.registerCache("stopped.cache", new AudioCacheMap(8, null));
		Intent save = new Intent(app, AudioCacheSaver.class).putExtra(AudioCacheService.FILENAME_EXTRA, "stopped.cache");
		IntentServiceController<AudioCacheSaver> saver = Robolectric.buildIntentService(AudioCacheSaver.class, save).create();
		// destroy runs before handleIntent, so the saver finds it has been stopped and writes
		// nothing.
		saver.destroy().handleIntent();

		await(SAVER_CANCELLED);
		assertFalse(app.getFileStreamPath("stopped.cache").exists());
	}

	@Test
	public void mapDropsLeastRecentlyUsedItemAndDeletesItsFile() throws Exception {
		File a = File.createTempFile("item-a", ".mp3");
		File b = File.createTempFile("item-b", ".mp3");
		List<String> told = new ArrayList<String>();
		// Capacity 2; the listener records each eviction as key, path and success flag.
		AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> told.add(key + " " + path + " " + success));
		map.setItemPath("a", a.getPath());
		map.setItemPath("b", b.getPath());
		assertTrue(map.contains("a"));
		assertEquals(a.getPath(), map.getFilePath("a")); // a is now the most recently used

		// A third key evicts the least recently used key, b, and deletes its file with success
		// true.
		map.setItemStatus("c", CacheItemStatus.QUEUED);
		assertEquals(Arrays.asList("b " + b.getPath() + " true"), told);
		assertFalse(b.exists());
		assertFalse(map.contains("b"));
		assertTrue(a.exists());
	}
}
