/*
 * Passes a resolver's outcome for an AudioItem to the owner; a resolved track goes to
 * handleResolvedTrack.
 */
package com.telnoria.sholawat_nissa_sabyan;

final class TrackResultCallback implements TrackResolver.ResultCallback {
	final private Audioplayer_1604773446_12a6531d01 owner;
	final private AudioItem item;

	TrackResultCallback(Audioplayer_1604773446_12a6531d01 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onResolved(ResolvedTrack track) {
		owner.handleResolvedTrack(item, track);
	}

	@Override
	public void onError(String message, int code) {
		// Only code -3 or ERROR_NOT_FOUND keeps the message in owner.resolveErrorMessage; other
		// errors are dropped.
		if ((code == -3) || (code == TrackResolver.ERROR_NOT_FOUND)) {
	        // remember the error message
	        owner.resolveErrorMessage = message;
		}
	}		
}
