/*
 * Single-method callback that hands a TrackInfo value to its receiver.
 */
package com.telnoria.sholawat_nissa_sabyan;

/**
 * Receives, on the UI thread, the metadata read from a track.
 */
interface TrackInfoCallback {
	void onTrackInfo(TrackInfo info);
}
