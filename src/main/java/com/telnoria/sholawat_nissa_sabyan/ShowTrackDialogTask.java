/*
 * Runnable that shows dialog 2 for an AudioItem without fetching track info: it closes dialog 3,
 * stops progress, fills the owner's track fields from the item and sets trackDialogRequested
 * before showing.
 */
package com.telnoria.sholawat_nissa_sabyan;

final class ShowTrackDialogTask implements Runnable {
	final private Audioplayer_1604773446_12a6531d01 owner;
	final private AudioItem item;

	ShowTrackDialogTask(Audioplayer_1604773446_12a6531d01 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
		// remove the track info dialog
		owner.removeDialog(3);
		owner.stopProgress();
        owner.prepareTrackDialog();
        
        // prepare field values and show the track dialog
        owner.trackTitle = this.item.title;
        // Only title and location come from the item; these shared owner fields are reset to empty
        // so values from an earlier track don't remain.
        owner.trackCreator = "";
        owner.trackAlbum = "";
        owner.trackAnnotation = "";
        owner.trackComment = "";
        owner.trackLocation = this.item.location;
        owner.updateTrackFields();
        owner.trackDialogRequested = true;
        owner.showDialog(2);
	}

}
