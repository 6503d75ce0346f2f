package com.mivorio.dev396765.app378077;

import com.mivorio.dev396765.app378077.TrackLoader.ResultListener;

final class TrackInfoResultListener implements ResultListener {
	final Radio68924 radio;
	final AudioItem item;

	TrackInfoResultListener(Radio68924 aRadio, AudioItem aItem) {
		radio = aRadio;
		item = aItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo aInfo) {
		Radio68924.access$3100(radio, item, aInfo);
	}

	@Override
	public final void onError(String aHtml, int aErrorCode) {
		// Codes -1 and -3 keep the returned HTML on the radio; -2 and every other code are
		// ignored.
		switch (aErrorCode) {
		case -3:
		case -1:
			radio.lastBadHtml = aHtml;
			break;
		case -2:
		default:
			break;
		}
	}
}
