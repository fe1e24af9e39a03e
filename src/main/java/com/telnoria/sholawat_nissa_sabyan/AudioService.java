/*
 * A static holder: loading or expanding a playlist both replace the single volatile reference, so
 * the last call wins on any thread.
 */
package com.telnoria.sholawat_nissa_sabyan;

/**
 * Receives the playlists that the playlist managers load and expand.
 */
final class AudioService {
	/**
	 * The playlist last handed to this service.
	 */
	static volatile Playlist playlist;

	private AudioService() {
	}

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
