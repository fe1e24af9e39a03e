/*
 * Callback that takes TrackInfo for an AudioItem and shows dialog 2: title and location come from
 * the item, while creator, album and annotation come from the info.
 */
package com.telnoria.sholawat_nissa_sabyan;

final class TrackInfoHandler implements TrackInfoCallback {
	final private Audioplayer_1604773446_12a6531d01 owner;
	final private AudioItem item;

	TrackInfoHandler(Audioplayer_1604773446_12a6531d01 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.stopProgress();
		owner.trackTitle = this.item.title;
		// A null info gives empty strings instead of nulls, the same field values
		// ShowTrackDialogTask sets.
		if (info != null) {
	        owner.trackCreator = info.creator;
	        owner.trackAlbum = info.album;
	        owner.trackAnnotation = info.annotation;
		} else {
        	owner.trackCreator = "";
        	owner.trackAlbum = "";
        	owner.trackAnnotation = "";
		}
        owner.trackComment = "";
        owner.trackLocation = this.item.location;
        owner.updateTrackFields();
        owner.trackDialogRequested = true;
        owner.prepareTrackDialog();
        owner.showDialog(2);
	}			
}
