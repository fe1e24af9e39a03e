package com.telnoria.sholawat_nissa_sabyan;

final class Audioplayer_1604773841_7a14769ea7$17 implements TrackDetailsListener {
	final Audioplayer_1604773841_7a14769ea7 outer;
	final AudioItem item;
	Audioplayer_1604773841_7a14769ea7$17(Audioplayer_1604773841_7a14769ea7 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackDetails trackInfo) {
		outer.removeDialog(3);
		Audioplayer_1604773841_7a14769ea7.access$5300(outer);
		outer.trackTitle = item.title;
		// A null trackInfo leaves artist, album and genre as empty strings, not null.
		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackGenre = trackInfo.genre;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		outer.trackComment = "";
		outer.trackPath = item.location;
		Audioplayer_1604773841_7a14769ea7.access$5100(outer);
		// Set only after every track field is filled, and before the dialog is shown.
		outer.trackDetailsReady = true;
		Audioplayer_1604773841_7a14769ea7.access$5500(outer);
		outer.showDialog(2);
	}
}
