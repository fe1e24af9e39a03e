package com.telnoria.sholawat_nissa_sabyan;

final class Audioplayer_1604773841_7a14769ea7$18 implements Runnable {
	final Audioplayer_1604773841_7a14769ea7 outer;
	final AudioItem item;
	Audioplayer_1604773841_7a14769ea7$18(Audioplayer_1604773841_7a14769ea7 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run(){
		outer.removeDialog(3);

		// Same outcome as onTrackInfo with no details, except that access$5500 runs before the
		// fields are filled.
		Audioplayer_1604773841_7a14769ea7.access$5300(outer);
		Audioplayer_1604773841_7a14769ea7.access$5500(outer);
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackPath = item.location;
		Audioplayer_1604773841_7a14769ea7.access$5100(outer);
		outer.trackDetailsReady = true;
		outer.showDialog(2);
	}
}
