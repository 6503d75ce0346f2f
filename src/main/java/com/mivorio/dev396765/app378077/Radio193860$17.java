/*
 * Runnable that shows track info for one item without metadata. It fills Radio193860's fields with
 * the item's title and description, blanks the other fields, opens the same dialog 2 as the
 * metadata path, and logs this case to analytics.
 */
package com.mivorio.dev396765.app378077;

final class Radio193860$17 implements Runnable {
			private final Radio193860 radio;
			private final AudioItem item;

			Radio193860$17(Radio193860 radio, AudioItem audioitem) {
				this.radio = radio;
				item = audioitem;
			}

			@Override
			public final void run() {
				radio.removeDialog(3);
				radio.hideProgress();
				radio.considerShowingAds();
				radio.trackInfoTitle = item.title;
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
				radio.trackInfoShoutcast = "";
				radio.trackInfoDescription = item.description;
				radio.getTrackInfo();
				radio.showingTrackInfo = true;
				radio.showDialog(2);
				Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
			}
}
