/*
 * An immutable value holding a track's title, location, description and type, as read from
 * playlist JSON or resource arrays.
 */
package com.telnoria.sholawat_nissa_sabyan;

/**
 * One track of a playlist.
 */
final class AudioItem {
	final String title;
	final String location;
	final String description;
	final String trackType;

	AudioItem(String title, String location, String description, String trackType) {
		this.title = title;
		this.location = location;
		this.description = description;
		this.trackType = trackType;
	}
}
