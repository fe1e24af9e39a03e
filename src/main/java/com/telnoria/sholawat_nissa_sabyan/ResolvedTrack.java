/*
 * Pairs a track's audio URI with a flag the grid screen uses to decide whether to read tags from
 * it.
 */
package com.telnoria.sholawat_nissa_sabyan;

import android.net.Uri;

/**
 * Where the audio of a track is found, and whether its format carries tags to read.
 */
final class ResolvedTrack {
	final Uri uri;
	final boolean tagged;

	ResolvedTrack(Uri uri, boolean tagged) {
		this.uri = uri;
		this.tagged = tagged;
	}
}
