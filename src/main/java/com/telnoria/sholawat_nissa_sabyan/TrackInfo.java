/*
 * Immutable holder for three metadata strings, the creator, album and annotation, that a player
 * screen shows about one track.
 */
package com.telnoria.sholawat_nissa_sabyan;

/**
 * Metadata read from a track, as the track dialog of Audioplayer_1604773446_12a6531d01 shows it.
 */
final class TrackInfo {
	final String creator;
	final String album;
	final String annotation;

	TrackInfo(String creator, String album, String annotation) {
		this.creator = creator;
		this.album = album;
		this.annotation = annotation;
	}
}
