/*
 * Base player screen that asks its playlist manager service to load a playlist file and listens
 * for the manager's local broadcasts. It shows the tracks in a grid once a playlist is loaded or
 * expanded. A missing or stale file makes it ask the manager to rebuild the playlist from bundled
 * arrays and save it. Tapping a track shows a progress dialog and resolves the track on a
 * background thread; handleResolvedTrack then reads its tags and posts a task made by the subclass
 * back to the UI thread. Subclasses supply the manager's prefixes, the intents, access to the
 * playlist and the tasks.
 */
package com.telnoria.sholawat_nissa_sabyan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

/**
 * A player screen: loads its playlist through its playlist manager, shows the tracks in a grid,
 * and shows the info of the track chosen in dialog 2, with progress dialog 3 while it is read.
 */
abstract class TrackGridActivity extends Activity {
	static final int DEFAULT_COLUMNS = 2;

	private static final int[] TRACK_FIELD_IDS = { R.id.track_title, R.id.track_artist, R.id.track_album,
			R.id.track_genre, R.id.track_comment, R.id.track_location };

	RecyclerView trackGrid;
	private ProgressDialog progressDialog;
	private View trackDialogView;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String status = intent.getStringExtra(extraPrefix() + "STATUS");
			// Any NOT_LOADED status other than NOT_FOUND or STALE, such as ERROR_LOADING, leaves
			// the grid empty; both LOADED and EXPANDED redraw from the current playlist.
			if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
				if (PlaylistStatus.NOT_FOUND.name().equals(status) || PlaylistStatus.STALE.name().equals(status)) {
					expandPlaylist();
				}
			} else {
				showTracks();
			}
		}
	};

	/** The prefix of the actions and broadcasts of this screen's playlist manager. */
	abstract String managerPrefix();

	/** The prefix of the extras of this screen's playlist manager. */
	abstract String extraPrefix();

	abstract Intent createLoadIntent(String filename);

	abstract Playlist getCurrentPlaylist();

	abstract void setCurrentPlaylist(Playlist playlist);

	abstract TrackResolver.ResultCallback createResultCallback(AudioItem item);

	/** The values of the track dialog's views, in the order of TRACK_FIELD_IDS. */
	abstract String[] trackFields();

	abstract Runnable createFailureTask();

	abstract Runnable createUntaggedTask(AudioItem item);

	abstract Runnable createTaggedTask(AudioItem item, String artist, String album, String genre);

	/**
	 * Uses the runtime class, so each subclass gets its own file: a subclass named X reads and
	 * writes X.playlist.
	 */
	String playlistFilename() {
		return getClass().getSimpleName() + ".playlist";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		trackGrid = new RecyclerView(this);
		trackGrid.setLayoutManager(new ColumnGridLayoutManager(this, DEFAULT_COLUMNS));
		setContentView(trackGrid);

		IntentFilter filter = new IntentFilter();
		filter.addAction(managerPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(managerPrefix() + "broadcast.PLAYLIST_EXPANDED");
		filter.addAction(managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load starts, so a reply from the service cannot arrive before the
		// receiver exists.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(createLoadIntent(playlistFilename()));
	}

	@Override
	protected void onDestroy() {
		// Unregistering here stops the manager's broadcasts from reaching a destroyed screen.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	/**
	 * Starts from an empty playlist, fills it from the bundled track arrays and saves it.
	 */
	private void expandPlaylist() {
		// The manager's EXPAND fills the current playlist and reports ERROR_EXPANDING when there
		// is none, so a fresh playlist is set first, with the filename as its id and the app name
		// as its title.
		setCurrentPlaylist(new Playlist(playlistFilename(), getString(R.string.app_name)));
		// Built from the load intent so it keeps that intent's target and extras; only the action
		// is replaced.
		Intent intent = createLoadIntent(playlistFilename()).setAction(managerPrefix() + "action.EXPAND");
		intent.putExtra(extraPrefix() + "FILES_RES_ID", R.array.track_files);
		intent.putExtra(extraPrefix() + "TITLES_RES_ID", R.array.track_titles);
		intent.putExtra(extraPrefix() + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
		intent.putExtra(extraPrefix() + "TRACK_TYPES_RES_ID", R.array.track_types);
		intent.putExtra(extraPrefix() + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	private void showTracks() {
		Playlist playlist = getCurrentPlaylist();
		// Nothing is shown until the manager has set a current playlist.
		if (playlist != null) {
			trackGrid.setAdapter(new TrackAdapter(playlist.tracks));
		}
	}

	void chooseTrack(AudioItem item) {
		// Dialog 3 is the indeterminate progress dialog built in onCreateDialog.
		showDialog(3);
		new TrackResolver(this).resolve(item, createResultCallback(item));
	}

	/**
	 * Runs on the resolver's thread: reads the track's tags, then shows the outcome on the UI
	 * thread. A null track is a resolve that ended in an error.
	 */
	void handleResolvedTrack(AudioItem item, ResolvedTrack track) {
		Runnable task;
		if (track == null) {
			task = createFailureTask();
		} else if (!track.tagged) {
			task = createUntaggedTask(item);
		} else {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(this, track.uri);
				// extractMetadata gives null for a key the file lacks, so the tagged task may
				// receive nulls.
				task = createTaggedTask(item, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
			} catch (RuntimeException e) {
				// A URI that setDataSource cannot open is reported the same way as a failed
				// resolve.
				task = createFailureTask();
			} finally {
				// Release is attempted even after a failed read; an error from it changes nothing,
				// because the task is already chosen.
				try {
					retriever.release();
				} catch (IOException | RuntimeException e) {
					// nothing more to release
				}
			}
		}
		// Dialogs and views may only be touched on the UI thread, so the task is posted there.
		runOnUiThread(task);
	}

	void stopProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Clearing the field makes a second call do nothing.
			progressDialog = null;
		}
	}

	void prepareTrackDialog() {
		// The view is inflated once and kept, so later calls to updateTrackFields refresh the same
		// dialog.
		if (trackDialogView == null) {
			trackDialogView = getLayoutInflater().inflate(R.layout.track_dialog, null);
		}
		updateTrackFields();
	}

	void updateTrackFields() {
		// Does nothing before the dialog view exists.
		if (trackDialogView != null) {
			String[] values = trackFields();
			// trackFields() must return at least six values, one for each id, or the indexing
			// fails.
			for (int i = 0; i < TRACK_FIELD_IDS.length; i++) {
				((TextView) trackDialogView.findViewById(TRACK_FIELD_IDS[i])).setText(values[i]);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 3) {
			// Kept in a field so stopProgress can dismiss it later.
			progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage(getString(R.string.loading_track_info));
			return progressDialog;
		}
		if (id == 2) {
			prepareTrackDialog();
			// The OK button has no listener; it only closes the dialog.
			return new AlertDialog.Builder(this).setView(trackDialogView).setPositiveButton(android.R.string.ok, null)
					.create();
		}
		return super.onCreateDialog(id);
	}

	private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private final List<AudioItem> tracks;

		TrackAdapter(List<AudioItem> tracks) {
			this.tracks = tracks;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			TextView view = new TextView(parent.getContext());
			// Converts 16 dp to pixels: at density 2.0 this is 32.
			int padding = (int) (16 * parent.getResources().getDisplayMetrics().density);
			view.setPadding(padding, padding, padding, padding);
			// ViewHolder is abstract, so an empty anonymous subclass is created.
			return new RecyclerView.ViewHolder(view) {
			};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			final AudioItem item = tracks.get(position);
			((TextView) holder.itemView).setText(item.title);
			// Set on every bind because a recycled view may now show a different track.
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					chooseTrack(item);
				}
			});
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	}
}
