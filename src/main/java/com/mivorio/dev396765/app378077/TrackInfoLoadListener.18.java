/*
 * Receives StreamInfoTask results for one item: a result goes to Radio69017.showTrackInfo, and
 * error codes -3 and -1 store the info text in lastBadTrackInfoHtml.
 */
package com.mivorio.dev396765.app378077;

final class TrackInfoLoadListener implements StreamInfoTask.LoadListener {

    TrackInfoLoadListener(Radio69017 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
    }

    @Override
    public final void onResult(StreamInfo trackInfo) {
		Radio69017.showTrackInfo(radio, item, trackInfo);
    }

    @Override
    public final void onError(String info, int errorCode) {
		switch (errorCode) {
	    case -3:
	    case -1:
	    	radio.lastBadTrackInfoHtml = info;
	    	break;
		}
    }
	
    final AudioItem item;
    final Radio69017 radio;
}
