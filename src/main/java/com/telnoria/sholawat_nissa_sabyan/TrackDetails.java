/*
 * Immutable holder for three metadata strings that a player screen shows about one track.
 */
package com.telnoria.sholawat_nissa_sabyan;

/**
 * Metadata read from a track, as the track dialog of Audioplayer_1604773841_7a14769ea7 shows it.
 */
final class TrackDetails {
	final String artist;
	final String album;
	final String genre;

	TrackDetails(String artist, String album, String genre) {
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}
}
