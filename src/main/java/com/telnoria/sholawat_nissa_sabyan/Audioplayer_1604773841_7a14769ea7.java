package com.telnoria.sholawat_nissa_sabyan;

import android.content.Intent;

/**
 * The track grid of the playlist of Audioplayer_1604773841_7a14769ea7_PlaylistManager. Its track
 * callbacks are the classes Audioplayer_1604773841_7a14769ea7$16 to $19, so the anonymous classes
 * of this class must stay fewer than 16.
 */
public class Audioplayer_1604773841_7a14769ea7 extends TrackGridActivity {
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackComment;
	String trackPath;
	String lastErrorMessage;
	boolean trackDetailsReady;

	/** Handles the resolved track. */
	static void access$3300(Audioplayer_1604773841_7a14769ea7 outer, AudioItem item, ResolvedTrack track) {
		outer.handleResolvedTrack(item, track);
	}

	/** Fills the track fields. */
	static void access$5100(Audioplayer_1604773841_7a14769ea7 outer) {
		outer.updateTrackFields();
	}

	/** Stops the progress. */
	static void access$5300(Audioplayer_1604773841_7a14769ea7 outer) {
		outer.stopProgress();
	}

	/** Prepares the track dialog. */
	static void access$5500(Audioplayer_1604773841_7a14769ea7 outer) {
		outer.prepareTrackDialog();
	}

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
		return new Audioplayer_1604773841_7a14769ea7$16(this, item);
	}

	@Override
	String[] trackFields() {
		return new String[] { trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath };
	}

	@Override
	Runnable createFailureTask() {
		return new Audioplayer_1604773841_7a14769ea7$19(this);
	}

	@Override
	Runnable createUntaggedTask(AudioItem item) {
		return new Audioplayer_1604773841_7a14769ea7$18(this, item);
	}

	@Override
	Runnable createTaggedTask(AudioItem item, String artist, String album, String genre) {
		final Audioplayer_1604773841_7a14769ea7$17 listener = new Audioplayer_1604773841_7a14769ea7$17(this, item);
		final TrackDetails details = new TrackDetails(artist, album, genre);
		return () -> listener.onTrackInfo(details);
	}
}
