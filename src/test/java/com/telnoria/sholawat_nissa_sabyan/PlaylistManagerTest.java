/*
 * Runs the same load, expand, save and cancel checks against each of three playlist manager
 * services, which keep their current playlist in static state and their status in shared
 * preferences. Each parameter row names the service class, its action and broadcast prefix, its
 * extra prefix, and the names of its loading and saving helpers, which differ between managers.
 * Static methods are reached by reflection through call, and services run synchronously through
 * run. Each outcome is reduced to a short string such as PLAYLIST_NOT_LOADED NOT_FOUND.
 */
package com.telnoria.sholawat_nissa_sabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/**
 * Loading, expanding, saving and cancelling in each of the three playlist managers.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String FILE = "test.playlist";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		return Arrays.asList(new Object[][] {
				{ Audioplayer_1604772944_7fa22798ed_PlaylistManager.class,
						"com.telnoria.sholawat_nissa_sabyan.Audioplayer_1604772944_7fa22798ed.PlaylistManager.",
						"com.telnoria.sholawat_nissa_sabyan.PlaylistManager.extra.", "isLoading", "isSaving" },
				{ Audioplayer_1604773446_12a6531d01_PlaylistManager.class,
						"com.telnoria.sholawat_nissa_sabyan.Audioplayer_1604773446_12a6531d01.PlaylistManager.",
						"com.telnoria.sholawat_nissa_sabyan.PlaylistManager.extra.", "isLoadingOrExpanding",
						"isSavingOrExpanding" },
				{ Audioplayer_1604773841_7a14769ea7_PlaylistManager.class,
						"com.example.sholawat_nissa_sabyan.Audioplayer_1604773841_7a14769ea7.PlaylistManager.",
						"com.example.sholawat_nissa_sabyan.PlaylistManager.extra.", "isLoadingOrExpanding",
						"isSavingOrExpanding" } });
	}

	private final Class<? extends IntentService> manager;
	private final String prefix;
	private final String extra;
	private final String loadingHelper;
	private final String savingHelper;
	private final Application context = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			broadcasts.add(intent);
		}
	};

	public PlaylistManagerTest(Class<? extends IntentService> manager, String prefix, String extra,
			String loadingHelper, String savingHelper) {
		this.manager = manager;
		this.prefix = prefix;
		this.extra = extra;
		this.loadingHelper = loadingHelper;
		this.savingHelper = savingHelper;
	}

	@Before
	public void setUp() throws Exception {
		// The current playlist is static, so it is cleared before each test to stop one test's
		// playlist leaking into the next.
		call("setCurrentPlaylist", (Object) null);
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
				"PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(prefix + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}

	/**
	 * Invokes the first declared method with this name and argument count on a null target, so it
	 * works only for static methods, and overloads with the same count are not told apart.
	 */
	private Object call(String name, Object... args) throws Exception {
		for (Method method : manager.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				return method.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private Intent intent(String action) {
		// An explicit intent to the manager class that always carries the test filename.
		return new Intent(prefix + "action." + action, null, context, manager).putExtra(extra + "FILENAME", FILE);
	}

	private Intent expandIntent() {
		// The same bundled arrays a player screen sends, with a request to save right after the
		// expand.
		return intent("EXPAND").putExtra(extra + "FILES_RES_ID", R.array.track_files)
				.putExtra(extra + "TITLES_RES_ID", R.array.track_titles)
				.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
				.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.track_types)
				.putExtra(extra + "SAVE_AFTER_EXPANDING", true);
	}

	private List<String> run(Intent intent) {
		broadcasts.clear();
		// Handles the one intent synchronously on this thread; idling the main looper then
		// delivers the local broadcasts it sent.
		IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager, intent).create();
		controller.handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		return outcomes();
	}

	/** Each broadcast as its action's last word, with the status it carries. */
	private List<String> outcomes() {
		List<String> result = new ArrayList<>();
		for (Intent intent : broadcasts) {
			String action = intent.getAction();
			String status = intent.getStringExtra(extra + "STATUS");
			// For example, a PLAYLIST_NOT_LOADED action with STATUS NOT_FOUND gives
			// PLAYLIST_NOT_LOADED NOT_FOUND; with no status, only the last word remains.
			result.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
		}
		return result;
	}

	private Playlist expandAndSave() throws Exception {
		// These header fields must survive the expand, which fills in the tracks.
		Playlist header = new Playlist("id-1", "Header");
		header.description = "about";
		header.category = "folder";
		header.coverArt = "cover.png";
		call("setCurrentPlaylist", header);
		// SAVE_AFTER_EXPANDING makes one intent produce two broadcasts, in this order.
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expandIntent()));
		Playlist expanded = (Playlist) call("getCurrentPlaylist");
		// The manager shares its playlist with AudioService as the very same object.
		assertSame(expanded, AudioService.playlist);
		return expanded;
	}

	@Test
	public void loadOfAMissingFileIsNotFound() throws Exception {
		context.deleteFile(FILE);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run((Intent) call("createLoadIntent", context, FILE)));
	}

	@Test
	public void loadOfACorruptFileIsAnError() throws Exception {
		try (FileOutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
			out.write("{ not a playlist".getBytes());
		}
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run((Intent) call("createLoadIntent", context, FILE)));
	}

	@Test
	public void expandSavesAndTheFileLoadsBack() throws Exception {
		Playlist expanded = expandAndSave();
		// The bundled arrays hold three tracks.
		assertEquals(3, expanded.tracks.size());
		assertTrue(context.getFileStreamPath(FILE).isFile());

		// Cleared so that the load must read the file.
		call("setCurrentPlaylist", (Object) null);
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), run((Intent) call("createLoadIntent", context, FILE)));
		Playlist loaded = (Playlist) call("getCurrentPlaylist");
		assertSame(loaded, AudioService.playlist);
		assertEquals("id-1", loaded.id);
		assertEquals("Header", loaded.title);
		assertEquals("folder", loaded.category);
		assertEquals("cover.png", loaded.coverArt);
		assertEquals("about", loaded.description);
		assertEquals(3, loaded.tracks.size());
		AudioItem third = loaded.tracks.get(2);
		assertEquals("Track 3", third.title);
		assertEquals("track_3", third.location);
		assertEquals("Placeholder audio", third.description);
		assertEquals("audio/wav", third.trackType);
		// A successful load records FRESH.
		assertEquals("FRESH", call("readStatus", context).toString());
	}

	@Test
	public void aFileOlderThanTheMaxAgeIsStale() throws Exception {
		expandAndSave();
		File file = context.getFileStreamPath(FILE);
		// The file is sixty seconds old against a one-second limit: 60000 > 1000, so the load
		// reports STALE.
		assertTrue(file.setLastModified(System.currentTimeMillis() - 60_000L));
		Intent load = ((Intent) call("createLoadIntent", context, FILE)).putExtra(extra + "MAX_AGE_MILLISECS", 1000L);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(load));
	}

	@Test
	public void expandWithNoCurrentPlaylistIsAnError() {
		// setUp left no current playlist, so the expand has nothing to fill.
		assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), run(expandIntent()));
	}

	@Test
	public void saveWritesTheCurrentPlaylist() throws Exception {
		context.deleteFile(FILE);
		call("setCurrentPlaylist", new Playlist("id-2", "Saved"));
		// SAVE needs no playlist in the intent; it writes the current one.
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(intent("SAVE")));
		assertTrue(context.getFileStreamPath(FILE).isFile());

		call("setCurrentPlaylist", (Object) null);
		// With no current playlist, the save fails.
		assertEquals(Arrays.asList("ERROR ERROR_SAVING"), run(intent("SAVE")));
	}

	@Test
	public void cancelStopsTheLoad() throws Exception {
		// The saved file exists, so only the cancel can stop the load.
		expandAndSave();
		broadcasts.clear();
		IntentServiceController<? extends IntentService> controller = Robolectric
				.buildIntentService(manager, (Intent) call("createLoadIntent", context, FILE)).create();
		// The cancel reaches the service through onStartCommand before the queued load is handled,
		// so the load ends as CANCELLED_LOADING.
		controller.get().onStartCommand(intent("CANCEL"), 0, 1);
		controller.handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), outcomes());
	}

	@Test
	public void helpersReportTheStoredStatus() throws Exception {
		ContextWrapper wrapper = new ContextWrapper(context);
		// The preferences are named by the prefix without its trailing dot.
		String prefs = prefix.substring(0, prefix.length() - 1);
		// commit writes at once, so the helpers read the new status.
		context.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
		assertEquals("EXPANDING", call("readStatus", wrapper).toString());
		// For every manager's helpers, EXPANDING counts as both loading and saving.
		assertEquals(true, call("isExpanding", wrapper));
		assertEquals(true, call(loadingHelper, wrapper));
		assertEquals(true, call(savingHelper, wrapper));

		context.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", "SAVING").commit();
		// SAVING counts only as saving.
		assertEquals(false, call("isExpanding", wrapper));
		assertEquals(false, call(loadingHelper, wrapper));
		assertEquals(true, call(savingHelper, wrapper));
	}
}
