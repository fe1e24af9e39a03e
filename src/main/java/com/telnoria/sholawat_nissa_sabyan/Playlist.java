/*
 * A playlist header with a mutable track list, stored as JSON through toJson and fromJson.
 * PlaylistLoader reads or writes that JSON in the app's files directory and keeps a volatile state
 * that another thread may set to CANCELLED; PlaylistExpander collects header fields and tracks
 * from parallel arrays and builds a Playlist from them. Both check cancellation between steps
 * rather than interrupting I/O.
 */
package com.telnoria.sholawat_nissa_sabyan;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: a header and its tracks. The playlist file is a JSON object holding the header
 * fields and a "tracks" array.
 */
final class Playlist {
	final String id;
	final String title;
	String description;
	String artist;
	String category;
	String coverArt;
	List<AudioItem> tracks = new ArrayList<AudioItem>();

	Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	private JSONObject toJson() throws JSONException {
		JSONArray items = new JSONArray();
		for (AudioItem track : tracks) {
			// Android's org.json drops a key whose value is null, and fromJson reads a missing key
			// back as null, so null fields survive a round trip.
			items.put(new JSONObject().put("title", track.title).put("location", track.location)
					.put("description", track.description).put("type", track.trackType));
		}
		return new JSONObject().put("id", id).put("title", title).put("description", description)
				.put("artist", artist).put("category", category).put("coverArt", coverArt)
				.put("tracks", items);
	}

	private static Playlist fromJson(JSONObject json) throws JSONException {
		// Header fields are optional, but a missing tracks array throws JSONException.
		Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null));
		playlist.description = json.optString("description", null);
		playlist.artist = json.optString("artist", null);
		playlist.category = json.optString("category", null);
		playlist.coverArt = json.optString("coverArt", null);
		JSONArray items = json.getJSONArray("tracks");
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			playlist.tracks.add(new AudioItem(item.optString("title", null), item.optString("location", null),
					item.optString("description", null), item.optString("type", null)));
		}
		return playlist;
	}

	/**
	 * Loads a playlist from, or saves one to, a file in the application's files directory.
	 * Another thread may set {@link #state} to CANCELLED to stop a load or save under way.
	 */
	static final class PlaylistLoader {
		enum StorageState { PENDING, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		/**
		 * Written by this loader and by a cancelling thread; volatile so each sees the other's
		 * writes.
		 */
		volatile StorageState state = StorageState.PENDING;
		/**
		 * Last-modified time of the file loaded, in milliseconds since the epoch.
		 */
		long timestamp;
		/**
		 * Set by load, or given to the constructor for save; createPlaylist returns it as it is,
		 * null if neither happened.
		 */
		private Playlist playlist;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		void load(Context context, String filename) throws IOException {
			// A load cancelled before it starts returns quietly, unlike save, which throws.
			if (isCancelled()) {
				return;
			}
			state = StorageState.LOADING;
			File file = context.getFileStreamPath(filename);
			try {
				// A directory or missing file throws here and is caught below, setting FAILED.
				if (!file.isFile()) {
					throw new FileNotFoundException(file.getPath());
				}
				// Taken before reading, so it holds the file's time even if the load is later
				// cancelled or fails.
				timestamp = file.lastModified();
				StringBuilder text = new StringBuilder();
				try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
					char[] buffer = new char[4096];
					int count;
					while (!isCancelled() && (count = reader.read(buffer)) > 0) {
						text.append(buffer, 0, count);
					}
				}
				// A cancelled read returns without parsing, leaving any earlier playlist and the
				// CANCELLED state in place.
				if (isCancelled()) {
					return;
				}
				playlist = fromJson(new JSONObject(text.toString()));
			} catch (IOException | JSONException e) {
				state = StorageState.FAILED;
				// JSONException is wrapped so callers handle a single exception type.
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
			// Guarded so a cancel that arrives during parsing is not overwritten by LOADED.
			if (!isCancelled()) {
				state = StorageState.LOADED;
			}
		}

		Playlist createPlaylist(Context context) {
			return playlist;
		}

		void save(Context context, String filename) throws IOException {
			if (isCancelled()) {
				// InterruptedIOException is an IOException, so callers see a cancelled save as a
				// failed one.
				throw new InterruptedIOException("saving " + filename + " was cancelled");
			}
			state = StorageState.SAVING;
			// MODE_PRIVATE replaces any existing file of that name.
			try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				out.write(playlist.toJson().toString().getBytes(StandardCharsets.UTF_8));
			} catch (IOException | JSONException e) {
				state = StorageState.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
			if (!isCancelled()) {
				state = StorageState.SAVED;
			}
		}

		boolean isCancelled() {
			return state == StorageState.CANCELLED;
		}

		boolean isFailed() {
			return state == StorageState.FAILED;
		}

		boolean isLoading() {
			return state == StorageState.LOADING;
		}

		boolean isSaving() {
			return state == StorageState.SAVING;
		}
	}

	/**
	 * Builds a playlist from a header and tracks taken from resource arrays.
	 */
	static final class PlaylistExpander {
		private enum ExpansionState { PENDING, EXPANDING, EXPANDED, CANCELLED }

		final String id;
		final String title;
		String description;
		String artist;
		String category;
		String coverArt;
		List<AudioItem> tracks = new ArrayList<AudioItem>();
		private volatile ExpansionState state = ExpansionState.PENDING;

		PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Appends one track for each entry of files; the arrays run in parallel.
		 */
		PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (isCancelled()) {
				return this;
			}
			state = ExpansionState.EXPANDING;
			// Appended to a copy, so a list shared with another playlist is left as it is.
			List<AudioItem> expanded = (tracks != null) ? new ArrayList<AudioItem>(tracks) : new ArrayList<AudioItem>();
			// Stops early on cancel; the tracks added so far are still kept below.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				// Each array must have at least files.length entries, or this throws
				// ArrayIndexOutOfBoundsException.
				expanded.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
			}
			tracks = expanded;
			if (!isCancelled()) {
				state = ExpansionState.EXPANDED;
			}
			return this;
		}

		Playlist build() {
			Playlist playlist = new Playlist(id, title);
			playlist.description = description;
			playlist.artist = artist;
			playlist.category = category;
			playlist.coverArt = coverArt;
			// tracks is a non-final package field that may be null; build copies it into the new
			// playlist's own list.
			if (tracks != null) {
				playlist.tracks.addAll(tracks);
			}
			return playlist;
		}

		void cancel() {
			// Stops an addTracks under way at its next step, and a later addTracks returns at
			// once.
			state = ExpansionState.CANCELLED;
		}

		boolean isCancelled() {
			return state == ExpansionState.CANCELLED;
		}

		boolean isPending() {
			return state == ExpansionState.PENDING;
		}

		boolean isExpanding() {
			return state == ExpansionState.EXPANDING;
		}
	}
}
