package com.telnoria.sholawat_nissa_sabyan;

import android.widget.Toast;

final class Audioplayer_1604773841_7a14769ea7$19 implements Runnable {
	final Audioplayer_1604773841_7a14769ea7 outer;
	Audioplayer_1604773841_7a14769ea7$19(Audioplayer_1604773841_7a14769ea7 outer) {
		this.outer = outer;
	}

	@Override
	public final void run(){
		// Changes no track fields and leaves trackDetailsReady as it was.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
