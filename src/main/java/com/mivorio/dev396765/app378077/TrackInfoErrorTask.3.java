/*
 * Shows the track-info dialog for an item when its metadata is unavailable: removes dialog 3,
 * stops the refresh animation, hides the audio panels, fills the title and description from the
 * item with the other fields blank, refreshes the views and shows dialog 2.
 */
package com.mivorio.dev396765.app378077;

final class TrackInfoErrorTask implements Runnable {
	final Radio68956 outer;
	final AudioItem item;
	
	TrackInfoErrorTask(Radio68956 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.stopRefreshAnimation();
		outer.hideAudioPanels();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
