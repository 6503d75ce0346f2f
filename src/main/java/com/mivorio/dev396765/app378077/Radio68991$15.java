/*
 * Receives the result of a track-info lookup for one AudioItem and passes it to its Radio68991:
 * the track info goes to showTrackInfo, and some status texts are stored in lastBadHtml.
 */
package com.mivorio.dev396765.app378077;

	final class Radio68991$15 implements TrackInfoLoader.ResultListener {
	final Radio68991 radio;
	final AudioItem item;
		Radio68991$15(Radio68991 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
		radio.showTrackInfo(item, trackInfo);
		}
		@Override
		public final void onStatus(String infoText, int code) {
			// only codes -3 and -1 keep the text
			if (code == -3 || code == -1) {
				radio.lastBadHtml = infoText;
		}
	}
	};
