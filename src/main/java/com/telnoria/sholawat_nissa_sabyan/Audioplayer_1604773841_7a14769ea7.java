/*
 * An activity that fills the hooks of TrackGridActivity for the playlist of
 * Audioplayer_1604773841_7a14769ea7_PlaylistManager and holds the track details shown in its
 * dialog. ResolveCallback forwards a resolved track to handleResolvedTrack and keeps some error
 * messages; TrackDetailsHandler and UntaggedTrackTask fill the six track fields, refresh them and
 * show dialog 2 with trackDetailsReady set, while FailureTask only shows a toast. All three remove
 * dialog 3 first.
 */
package com.telnoria.sholawat_nissa_sabyan;

import android.content.Intent;
import android.widget.Toast;

/**
 * The track grid of the playlist of Audioplayer_1604773841_7a14769ea7_PlaylistManager.
 */
public class Audioplayer_1604773841_7a14769ea7 extends TrackGridActivity {
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackComment;
	String trackPath;
	String lastErrorMessage;
	/**
	 * Stays false until a handler or task has filled every field; FailureTask never sets it and
	 * nothing here clears it.
	 */
	boolean trackDetailsReady;

	@Override
	String managerPrefix() {
		return Audioplayer_1604773841_7a14769ea7_PlaylistManager.getIntentPrefix();
	}

	@Override
	String extraPrefix() {
		return "com.example.sholawat_nissa_sabyan.PlaylistManager.extra.";
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audioplayer_1604773841_7a14769ea7_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1604773841_7a14769ea7_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1604773841_7a14769ea7_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackResolver.ResultCallback createResultCallback(AudioItem item) {
		return new ResolveCallback(this, item);
	}

	@Override
	String[] trackFields() {
		// Same order in which the fields are filled below: title, artist, album, genre, comment,
		// path.
		return new String[] { trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath };
	}

	@Override
	Runnable createFailureTask() {
		return new FailureTask(this);
	}

	@Override
	Runnable createUntaggedTask(AudioItem item) {
		return new UntaggedTrackTask(this, item);
	}

	@Override
	Runnable createTaggedTask(AudioItem item, String artist, String album, String genre) {
		final TrackDetailsHandler listener = new TrackDetailsHandler(this, item);
		final TrackDetails details = new TrackDetails(artist, album, genre);
		// The details object is made once, when the task is created, and handed over each time it
		// runs.
		return () -> listener.onTrackInfo(details);
	}

	/**
	 * Holds the activity and the item it was made for, so each resolve request reports against its
	 * own item.
	 */
	static final class ResolveCallback implements TrackResolver.ResultCallback {

		final Audioplayer_1604773841_7a14769ea7 outer;
		final AudioItem item;

		ResolveCallback(Audioplayer_1604773841_7a14769ea7 outer,
			AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onResolved(ResolvedTrack result){
			outer.handleResolvedTrack(item, result);
		}
	
		@Override
		public final void onError(String errorMessage, int errorCode) {
			// Only codes -3 and -1 store the message in lastErrorMessage; any other code is ignored.
			switch (errorCode) {
			case -3:
			case TrackResolver.ERROR_NOT_FOUND:
				// A later error overwrites an earlier message; the message is only stored, not
				// shown here.
				outer.lastErrorMessage = errorMessage;
				break;
			}
		}
	}

	static final class TrackDetailsHandler implements TrackDetailsListener {
		final Audioplayer_1604773841_7a14769ea7 outer;
		final AudioItem item;
		TrackDetailsHandler(Audioplayer_1604773841_7a14769ea7 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackDetails trackInfo) {
			outer.removeDialog(3);
			outer.stopProgress();
			outer.trackTitle = item.title;
			// A null trackInfo leaves artist, album and genre as empty strings, not null.
			if (trackInfo != null) {
				outer.trackArtist = trackInfo.artist;
				outer.trackAlbum = trackInfo.album;
				outer.trackGenre = trackInfo.genre;
			} else {
				outer.trackArtist = "";
				outer.trackAlbum = "";
				outer.trackGenre = "";
			}
			outer.trackComment = "";
			// The comment is always cleared and the path comes from the item's location, whatever
			// details arrived.
			outer.trackPath = item.location;
			outer.updateTrackFields();
			// Set only after every track field is filled, and before the dialog is shown.
			outer.trackDetailsReady = true;
			outer.prepareTrackDialog();
			// showDialog comes last, after prepareTrackDialog, both here and in UntaggedTrackTask.
			outer.showDialog(2);
		}
	}

	/**
	 * Built by createUntaggedTask; fills the fields as if no details were found.
	 */
	static final class UntaggedTrackTask implements Runnable {
		final Audioplayer_1604773841_7a14769ea7 outer;
		final AudioItem item;
		UntaggedTrackTask(Audioplayer_1604773841_7a14769ea7 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void run(){
			outer.removeDialog(3);

			// Same outcome as onTrackInfo with no details, except that prepareTrackDialog runs
			// before the fields are filled.
			outer.stopProgress();
			outer.prepareTrackDialog();
			outer.trackTitle = item.title;
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
			outer.trackComment = "";
			outer.trackPath = item.location;
			outer.updateTrackFields();
			outer.trackDetailsReady = true;
			outer.showDialog(2);
		}
	}

	/**
	 * Built by createFailureTask; it needs only the activity, not an item.
	 */
	static final class FailureTask implements Runnable {
		final Audioplayer_1604773841_7a14769ea7 outer;
		FailureTask(Audioplayer_1604773841_7a14769ea7 outer) {
			this.outer = outer;
		}

		@Override
		public final void run(){
			// Changes no track fields and leaves trackDetailsReady as it was.
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
