/*
 * Forwards one track loader's results for one audio item to Radio193860: track info goes to
 * showTrackInfo together with that item, and some errors store their text in lastBadHtml.
 */
package com.mivorio.dev396765.app378077;

final class Radio193860$15 implements TrackLoader.ResultListener {
			private final Radio193860 radio;
			private final AudioItem item;

			Radio193860$15(Radio193860 radio, AudioItem audioitem) {
				this.radio = radio;
				item = audioitem;
			}

			@Override
			public final void onTrackInfo(TrackInfo trackinfo) {
				radio.showTrackInfo(item, trackinfo);
			}

			@Override
			public final void onError(String s, int i) {
				// Only these error codes keep the received text.
				if (i == -3 || i == -1) {
					radio.lastBadHtml = s;
				}
			}
}
