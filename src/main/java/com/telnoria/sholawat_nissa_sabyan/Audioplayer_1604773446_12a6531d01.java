/*
 * An activity that fills the hooks of TrackGridActivity for one playlist: it forwards loading and
 * the current playlist to the static methods of Audioplayer_1604773446_12a6531d01_PlaylistManager,
 * names its intent prefixes, and supplies the callback and tasks that fill or report track
 * details.
 */
package com.telnoria.sholawat_nissa_sabyan;

import android.content.Intent;

/**
 * The app's start: the track grid of the playlist of Audioplayer_1604773446_12a6531d01_PlaylistManager.
 */
public class Audioplayer_1604773446_12a6531d01 extends TrackGridActivity {
	String trackTitle;
	String trackCreator;
	String trackAlbum;
	String trackAnnotation;
	String trackComment;
	String trackLocation;
	String resolveErrorMessage;
	boolean trackDialogRequested;

	@Override
	String managerPrefix() {
		return Audioplayer_1604773446_12a6531d01_PlaylistManager.getActionPrefix();
	}

	@Override
	String extraPrefix() {
		return "com.telnoria.sholawat_nissa_sabyan.PlaylistManager.extra.";
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audioplayer_1604773446_12a6531d01_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1604773446_12a6531d01_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1604773446_12a6531d01_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackResolver.ResultCallback createResultCallback(AudioItem item) {
		return new TrackResultCallback(this, item);
	}

	@Override
	String[] trackFields() {
		// The order is title, creator, album, annotation, comment, location; entries are null
		// until something sets those fields.
		return new String[] { trackTitle, trackCreator, trackAlbum, trackAnnotation, trackComment, trackLocation };
	}

	@Override
	Runnable createFailureTask() {
		return new TrackInfoFailureTask(this);
	}

	@Override
	Runnable createUntaggedTask(AudioItem item) {
		return new ShowTrackDialogTask(this, item);
	}

	@Override
	Runnable createTaggedTask(AudioItem item, String artist, String album, String genre) {
		// The handler and info are built when the task is created, so the artist, album and genre
		// passed here are the ones delivered when it runs.
		final TrackInfoHandler handler = new TrackInfoHandler(this, item);
		final TrackInfo info = new TrackInfo(artist, album, genre);
		return () -> handler.onTrackInfo(info);
	}
}
