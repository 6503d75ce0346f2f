/*
 * Passes track info results to the radio: a result goes to gotTrackInfo, error codes -1 and -3
 * store the returned HTML in lastBadTrackInfoHtml, and other codes are ignored.
 */
package com.mivorio.dev396765.app378077;

final class TrackInfoListener implements TrackInfoRequest.ResultListener {
final Radio68940 radio;
final AudioItem item;
TrackInfoListener(Radio68940 radio, AudioItem item) {
	this.radio = radio;
	this.item = item;
}
@Override
public final void onTrackInfo(TrackInfo trackInfo) {
	radio.gotTrackInfo(item, trackInfo);
}
@Override
public final void onError(String html, int statusCode) {
	switch(statusCode) {
		case -1:
		case -3:
			radio.lastBadTrackInfoHtml = html;
			break;
		default:
	}
}
}
