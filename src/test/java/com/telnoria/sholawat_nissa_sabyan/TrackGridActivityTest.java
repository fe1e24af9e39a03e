/*
 * Runs each scenario against both player screen classes under Robolectric. A test launches a
 * screen, then drains the services it started by running each IntentService by hand and idling the
 * main looper, so the grid is filled before any assertion. Both playlist managers are reset before
 * each test, and every launched controller is destroyed after it, because that state outlives a
 * single activity. Choosing a track clicks a grid child and polls until the progress dialog gives
 * way or a toast appears. Track metadata is faked through ShadowMediaMetadataRetriever, keyed by
 * each raw resource's Uri.
 */
package com.telnoria.sholawat_nissa_sabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The two player screens, each from its own start.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackGridActivityTest {
	/**
	 * The name pattern labels each run with its screen class.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] { { Audioplayer_1604773446_12a6531d01.class },
				{ Audioplayer_1604773841_7a14769ea7.class } });
	}

	/**
	 * The screen under test, which the runner supplies from screens() for each run.
	 */
	private final Class<? extends TrackGridActivity> screen;
	private final Application context = RuntimeEnvironment.getApplication();
	/**
	 * Every controller launched in a test, so that tearDown can destroy it.
	 */
	private final List<ActivityController<? extends TrackGridActivity>> started = new ArrayList<>();

	public TrackGridActivityTest(Class<? extends TrackGridActivity> screen) {
		this.screen = screen;
	}

	@Before
	public void setUp() {
		// Clears the current playlist in both managers, so each launch starts without one. The
		// first test calls this again between its two launches.
		Audioplayer_1604773446_12a6531d01_PlaylistManager.setCurrentPlaylist(null);
		Audioplayer_1604773841_7a14769ea7_PlaylistManager.setCurrentPlaylist(null);
	}

	/** Destroyed, so that their receivers leave the process-wide LocalBroadcastManager. */
	@After
	public void tearDown() {
		for (ActivityController<? extends TrackGridActivity> controller : started) {
			controller.pause().stop().destroy();
		}
	}

	private ActivityController<? extends TrackGridActivity> launch() {
		// setup() takes the activity through create, start, resume and visible, so any services it
		// starts on the way are already queued.
		ActivityController<? extends TrackGridActivity> controller = Robolectric.buildActivity(screen).setup();
		started.add(controller);
		return controller;
	}

	/** Runs every service that the app started, as the system would; returns their actions. */
	@SuppressWarnings("unchecked")
	private List<String> runStartedServices() throws Exception {
		List<String> actions = new ArrayList<>();
		Intent intent;
		// The loop also picks up services that a service run here starts in turn. On first start,
		// LOAD is followed by EXPAND. Only the text after the last dot is kept, so "x.y.LOAD"
		// gives "LOAD".
		while ((intent = shadowOf(context).getNextStartedService()) != null) {
			actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			Class<? extends IntentService> service = (Class<? extends IntentService>) Class
					.forName(intent.getComponent().getClassName());
			// handleIntent runs the service's work on the test thread, and the idle delivers what
			// it posted to the main looper.
			Robolectric.buildIntentService(service, intent).create().handleIntent();
			shadowOf(Looper.getMainLooper()).idle();
		}
		return actions;
	}

	private TrackGridActivity start() throws Exception {
		TrackGridActivity activity = launch().get();
		runStartedServices();
		return activity;
	}

	private static String text(RecyclerView grid, int position) {
		// getChildAt counts laid-out children, so it matches the adapter position only while the
		// grid is unscrolled and every item is laid out.
		return ((TextView) grid.getChildAt(position)).getText().toString();
	}

	private Uri audio(int rawId) {
		// Builds the same resource Uri that the metadata shadow uses as its key.
		return Uri.parse("android.resource://" + context.getPackageName() + "/" + rawId);
	}

	/** Chooses a track, then waits for what the resolver's thread hands back to the UI thread. */
	private void choose(TrackGridActivity activity, int position) throws InterruptedException {
		activity.trackGrid.getChildAt(position).performClick();
		// Polls at most 500 times at 10 ms, about five seconds, and stops once the latest dialog
		// is no longer a ProgressDialog or a toast has shown.
		for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static String field(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void firstStartShowsTheBundledTracksAndSavesThePlaylist() throws Exception {
		TrackGridActivity activity = launch().get();
		// With no saved playlist, LOAD runs first and then EXPAND.
		assertEquals(Arrays.asList("LOAD", "EXPAND"), runStartedServices());
		assertEquals(3, activity.trackGrid.getAdapter().getItemCount());
		assertEquals("Track 1", text(activity.trackGrid, 0));
		assertEquals("Track 3", text(activity.trackGrid, 2));
		assertTrue(context.getFileStreamPath(activity.playlistFilename()).isFile());

		// Removing the controller from started keeps tearDown from destroying it twice.
		started.remove(0).pause().stop().destroy();
		setUp();
		TrackGridActivity next = launch().get();
		// Once the playlist file exists, a fresh launch runs only LOAD and still shows the same
		// tracks.
		assertEquals(Arrays.asList("LOAD"), runStartedServices());
		assertEquals("Track 2", text(next.trackGrid, 1));
	}

	@Test
	public void aTaggedTrackShowsItsInfo() throws Exception {
		// The tags are keyed to the data source built from track 1's resource Uri.
		DataSource source = DataSource.toDataSource(context, audio(R.raw.track_1));
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "The Genre");
		TrackGridActivity activity = start();
		choose(activity, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Track 1", field(dialog, R.id.track_title));
		assertEquals("The Artist", field(dialog, R.id.track_artist));
		assertEquals("The Album", field(dialog, R.id.track_album));
		assertEquals("The Genre", field(dialog, R.id.track_genre));
		// The location field shows the raw resource's entry name.
		assertEquals("track_1", field(dialog, R.id.track_location));
	}

	@Test
	public void anUntaggedTrackShowsTitleAndLocation() throws Exception {
		TrackGridActivity activity = start();
		choose(activity, 2);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Track 3", field(dialog, R.id.track_title));
		// An absent tag leaves its field empty rather than failing.
		assertEquals("", field(dialog, R.id.track_artist));
		assertEquals("track_3", field(dialog, R.id.track_location));
	}

	@Test
	public void aFailingReadShowsTheToast() throws Exception {
		// Makes any metadata read of track 2 throw, so the failure path is taken.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(context, audio(R.raw.track_2)),
				new IllegalArgumentException("unreadable"));
		TrackGridActivity activity = start();
		choose(activity, 1);
		assertEquals(context.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getDialogById(3));
	}

	@Test
	@Config(qualifiers = "w1200dp-large")
	public void aLargeScreenHasMoreColumns() throws Exception {
		TrackGridActivity activity = start();
		int columns = ((GridLayoutManager) activity.trackGrid.getLayoutManager()).getSpanCount();
		// On failure, the message shows the column count that was found.
		assertTrue("columns: " + columns, columns > TrackGridActivity.DEFAULT_COLUMNS);
	}
}
