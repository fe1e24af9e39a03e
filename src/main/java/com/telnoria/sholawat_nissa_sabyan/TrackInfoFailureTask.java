/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the owner as context.
 */
package com.telnoria.sholawat_nissa_sabyan;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
	final private Audioplayer_1604773446_12a6531d01 owner;

	TrackInfoFailureTask(Audioplayer_1604773446_12a6531d01 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();		
	}
}
