/*
 * Listener that passes loaded track metadata to showTrackInfo for its AudioItem. On error it
 * stores the response text in lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev396765.app378077;

final class Radio69020$15 implements LoadTrackInfoTask.LoadListener {
	final com.mivorio.dev396765.app378077.Radio69020 radio;
	final com.mivorio.dev396765.app378077.AudioItem audioItem;
	
	Radio69020$15(com.mivorio.dev396765.app378077.Radio69020 radio, com.mivorio.dev396765.app378077.AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onLoaded(com.mivorio.dev396765.app378077.TrackMetadata2 trackMetadata) {
		radio.showTrackInfo(audioItem, trackMetadata);
	}

	@Override
	public final void onError(String s, int i) {
		// Only these error codes keep the failing response
		if (i != -3 && i != -1) {
			return;
		} else {
			radio.lastBadHtml = s;
			return;
		}
	}
}
