package com.telnoria.sholawat_nissa_sabyan;

final class Audioplayer_1604773841_7a14769ea7$16 implements TrackResolver.ResultCallback {

	final Audioplayer_1604773841_7a14769ea7 outer;
	final AudioItem item;

	Audioplayer_1604773841_7a14769ea7$16(Audioplayer_1604773841_7a14769ea7 outer,
		AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResolved(ResolvedTrack result){
		Audioplayer_1604773841_7a14769ea7.access$3300(outer, item, result);
	}
	
	@Override
	public final void onError(String errorMessage, int errorCode) {
		// Only codes -3 and -1 store the message in lastErrorMessage; any other code is ignored.
		switch (errorCode) {
		case -3:
		case -1:
			outer.lastErrorMessage = errorMessage;
			break;
		}
	}
}
